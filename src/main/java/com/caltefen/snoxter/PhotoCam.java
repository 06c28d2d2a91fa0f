package com.caltefen.snoxter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragment showing the camera preview. A tap starts autofocus, and only a successful focus takes a
 * JPEG, which goes with the token to ImageUploadActivity.
 */
public class PhotoCam extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback, View.OnClickListener
{
    //Camera variables
    //a surface holder
    private SurfaceHolder surfaceHolder;
    //a variable to control the camera
    private Camera camera;
    //the camera parameters
    private Camera.Parameters m_Parameters;
    private View m_mainFragmentView;

    private OrientationEventListener myOrientationEventListener;
    private String m_token;
    private OrientationEventListener m_Corrector;
    private SurfaceView preview;

    //a flag to know whether the camera preview is running or not
    private boolean isPreviewRunning;

    private static final String TAG = "PhotoCam";
    public final int END_PHOTO = 1;

    /**
     * The system recreates the fragment through this constructor; the token comes back from the
     * arguments in onCreate.
     */
    public PhotoCam()
    {
    }

    /**
     * The token is only stored here, and in the arguments for a recreated fragment, and passed on
     * unchanged with each picture.
     */
    public PhotoCam(String a_token)
    {
        m_token = a_token;
        Bundle args = new Bundle();
        args.putString("token", a_token);
        setArguments(args);
    }

    @Override
    public void onClick(View v)
    {
        // No picture is taken here; it waits for onAutoFocus, so a failed focus needs another tap.
        camera.autoFocus(this);
    }


    /**
     * Needs preview to be set first, since it reads its holder, so it is called from onCreateView
     * after findViewById. Camera.open() with no argument opens the first back-facing camera.
     */
    private void initCamera()
    {
        //this gets the surfaceholder from the preview SurfaceView
        surfaceHolder = preview.getHolder();
        //this registers this fragment for the surface events
        surfaceHolder.addCallback(this);
        //the camera pushes its frames into the surface
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //this activates this view to match the parent's layout
        surfaceHolder.setSizeFromLayout();
        //this assigns the Camera object to this variable
        camera = Camera.open();
        //hook the camera with Camera.Parameters for easy camera parameter manipulation
        m_Parameters = camera.getParameters();
        //monitors the phone orientation angle
        m_Corrector = new OrientationEventListener(getActivity()) //the hosting activity is passed as the context
        {
            @Override
            public void onOrientationChanged(int a_orientation)
            {
                // ignore unknown orientation, which is -1
                if (a_orientation == ORIENTATION_UNKNOWN) return;

                // Parameters are re-read each time so the set below starts from the camera's
                // current values.
                m_Parameters = camera.getParameters();

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

                // Integer rounding to the nearest multiple of 90: 44 gives 0, 45 gives 90, 350
                // gives 360, not 0.
                a_orientation = (a_orientation + 45) / 90 * 90; // round to nearest 90 degrees
                int rotation = 0;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    rotation = (info.orientation - a_orientation + 360) % 360;
                }
                else
                {  // back-facing camera
                    // Example: sensor orientation 90 and device at 90 give (90 + 90 + 270) % 360 =
                    // 90.
                    rotation = (info.orientation + a_orientation + 270) % 360;
                }
                Log.i(TAG, "OrientationEventListener rotation: " + m_Parameters.get("orientation"));
                m_Parameters.set("orientation", "portrait");

                camera.setParameters(m_Parameters);
            }
        }; //end of OrientationEventListener
    } //end of initCamera

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            m_token = getArguments().getString("token");
        //this is happening at run time, after the define statements in the xml, so it will overwrite them
        //this locks the orientation to landscape
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //inflate the layout of this fragment
        m_mainFragmentView = inflater.inflate(R.layout.photo, container, false);
        //this is the surface the camera preview is painted on
        preview = (SurfaceView) m_mainFragmentView.findViewById(R.id.surfaceView1);
        // Puts the preview surface above the window, so views in the same window do not draw over
        // it.
        preview.setZOrderOnTop(true);
        //a tap focuses and takes the picture
        preview.setOnClickListener(this);
        initCamera();
        Log.i(TAG, "onCreateView");
        return m_mainFragmentView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (camera != null)
        {
            // The frame callback is cleared before stopPreview and release so no frame reaches a
            // released camera. Nulling camera makes a second onPause skip the release.
            isPreviewRunning = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause released the camera: it is opened again, and a surface that stayed gets the
        // preview back (a new one does in surfaceCreated).
        if (camera == null)
        {
            camera = Camera.open();
            m_Parameters = camera.getParameters();
            if (surfaceHolder.getSurface().isValid())
                surfaceCreated(surfaceHolder);
        }
    }

    public void onAutoFocus(boolean success, Camera cam)
    {
        if (success)
        {
            //the camera is shutting here
            cam.takePicture(null, null, null, this); //the last parameter is the JPEG callback (this)
        }
    }

    public void onPictureTaken(byte[] imgData, Camera cam) //this is the JPEG callback
    {
        try
        {
            // The JPEG is too big for the Intent extras: it is written to CAMERA_PHOTO_RESULT, and
            // "Image" carries that file's path.
            FileOutputStream out = new FileOutputStream(Storage.CAMERA_PHOTO_RESULT);
            out.write(imgData);
            out.close();
            Intent state = new Intent(getActivity(), ImageUploadActivity.class); //this includes the info which is to passed further to this activity
            state.putExtra("Image", Storage.CAMERA_PHOTO_RESULT.getAbsolutePath());
            state.putExtra("token", m_token);
            startActivity(state); //this line calls this activity to start with this intent some time in the future

        } //end of try
        catch (Exception a_ex)
        {
            // A failure here is only logged and the picture is dropped.
            Log.d("Saving photo", "exception");
        }
    }

    public void surfaceCreated(SurfaceHolder a_holder)
    {
        try
        {
            //assign the holder in which the pictures are to be seen
            camera.setPreviewDisplay(a_holder);
            camera.setPreviewCallback(this);
        }
        catch (IOException a_exception)
        {
            // The error is only printed and the code goes on to start the preview.
            a_exception.printStackTrace();
        }

        //modifications for device rotation
        Camera.Size previewSize = camera.getParameters().getPreviewSize(); //wanted camera size
        // Example: a 640x480 preview gives aspect 1.333, so a landscape surface 800 wide gets
        // height 600.
        float aspect = (float) previewSize.width / previewSize.height;
        int previewSurfaceWidth = preview.getWidth();
        int previewSurfaceHeight = preview.getHeight();
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        // set preview size and make any resize, rotate or reformatting changes here

        //choose the appropriate modification for the display size and configuration
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            // set the width according to the height
            lp.height = previewSurfaceHeight;
            // Portrait example: height 1200 with aspect 1.333 gives width 900.
            lp.width = (int) (previewSurfaceHeight / aspect);
        }
        else
        { // set the height according to the width
            lp.width = previewSurfaceWidth;
            lp.height = (int) (previewSurfaceWidth / aspect);
        }

        m_Parameters = camera.getParameters();
        m_Parameters.set("orientation", "portrait");
        // "rotation" is the key Camera.Parameters.setRotation writes. It applies to captured
        // pictures, not the preview.
        m_Parameters.set("rotation", 90);
        camera.setParameters(m_Parameters);

        //commit the layout parameter changes
        preview.setLayoutParams(lp);
        //this gets the camera preview running
        camera.startPreview();
    }

    //these are unnecessary methods for the current implementation here
    public void surfaceChanged(SurfaceHolder a_holder, int a_format, int a_width, int a_height) {}

    public void surfaceDestroyed(SurfaceHolder a_holder) {}

    public void onPreviewFrame(byte[] a_data, Camera a_camera) {}
}
