/*
 * Takes a camera photo, passes it through PhotoEditorActivity, records the result and queues it
 * for upload through the bound SnoxterService. onResume starts the camera only when the "img_mode"
 * preference is "camera". onActivityResult handles two steps in order. The camera result picks the
 * source file and launches the editor. The editor result moves the editor's files into
 * CONTENT_FULL, optionally publishes a gallery copy and prepends a line to Latest.list. It then
 * hands the file to the DataUploader that onServiceConnected obtained.
 */
package com.caltefen.snoxter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.caltefen.snoxter.photoeditor.PhotoEditorActivity;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.service.ImagesManagerDefault;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class ImageUploadActivity extends Activity implements ServiceConnection
{
	/**
	 * Request codes that onActivityResult switches on: this one is for the camera, and
	 * PHOTOEDITOR_REQUEST is for the editor.
	 */
	public final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private final static int PROGRESS_DIALOG = 10;
    private final static int SENDING_PERSENT = 23;
    private final static int SENDING_BITMAP = 33;
    /**
     * In loadBitmap, this caps both the width and the height, first when the sample size is chosen
     * and again for the final scaled size.
     */
    private static final int MAX_UPLOAD_PIC_WIDTH = 1200;
    /**
     * The new list is written to TEMP_LIST and then copied over LATEST_LIST. Both files live in
     * Storage.LISTS_IMAGES_DIR.
     */
    private static final String TEMP_LIST = "temp_list";
    private static final String LATEST_LIST = "Latest.list";
    private static final String TAG = "Image upload activity";
    private static final int PHOTOEDITOR_REQUEST = 432;
	
	public String[] dlgItems = {"Save to MySnoxter", 
								"Save and Share with my friends", 
								"Save and Share with selected friends",
								"Don't save"};
	/**
	 * Points at CAMERA_PHOTO_RESULT_PATH after onCreate and switches to TMP_IMAGE_DIR once a
	 * capture succeeds.
	 */
	private static File m_tmpImageDir;
	private boolean m_isBound;
	private boolean m_serviceBinded;
	/**
	 * Static: set to true on a successful capture, and cleared by the back key and after the
	 * upload is queued.
	 */
	private static boolean m_imageMade = false;
	private ImagesManagerDefault m_imgMng;
	private Context m_context;
	private String m_fbToken;
	private File srcImage;
	private Button uploadB;
	private String m_newHash;
	private SnoxterService.LocalBinder m_sharBinder;
	/**
	 * Static, so it keeps the camera target path as long as the process lives. When it is null in
	 * onActivityResult, the name saved in the "img_file" preference rebuilds the path instead.
	 */
	private static File m_tmpImage;
	/**
	 * Volatile because a background AsyncTask thread polls this field until onServiceConnected
	 * assigns it on the main thread.
	 */
	volatile DataUploader m_dataUploader;
	private ProgressDialog progressDialog;
	private Thread progressThread;
	private boolean isCanceled = false;
	private DialogInterface.OnCancelListener m_progresDlgCancel = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			isCanceled = true;
		}
	};
	private String m_fileName;
	/**
	 * Capture time in milliseconds. onResume sets it before getFileName reads it.
	 */
	private long file_time;
	private Bitmap m_bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow();
		// The feature must be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		m_context = this;
		
		if (!Storage.CAMERA_PHOTO_RESULT_PATH.exists())
			Storage.CAMERA_PHOTO_RESULT_PATH.mkdirs();
		
		m_tmpImageDir = Storage.CAMERA_PHOTO_RESULT_PATH;
		
		if (!m_tmpImageDir.isDirectory())
			m_tmpImageDir.mkdir();
	}
	
	@SuppressLint("CommitPrefEdits") @Override
    protected void onResume()
    {
    	super.onResume();
		Logger.log(this, "RESUME");
    	// The flag is cleared before the camera starts. Without that, the onResume that follows
    	// the camera's return would start the camera again.
    	if (getSharedPreferences("pref", MODE_PRIVATE).getString("img_mode", "").equals("camera"))
    	{
    		file_time = System.currentTimeMillis();
    		
			m_fileName = getFileName();
			
			getSharedPreferences("pref", MODE_PRIVATE).edit().putString("img_mode", "").commit();
			// Keeps the name so onActivityResult can find the photo if m_tmpImage is null there.
			getSharedPreferences("pref", MODE_PRIVATE).edit().putString("img_file",  m_fileName).commit();
			
			m_tmpImage = new File(m_tmpImageDir, m_fileName);
			Logger.log(this, m_fileName);
			
			Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full picture to m_tmpImage instead of
			// returning only a thumbnail in the result Intent.
			pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_tmpImage));
			
			startActivityForResult(pictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    	}
    }
	
	/**
	 * Builds "IMG_" + year, month, day + "_" + hour, minute, second + ".jpg" from file_time. Each
	 * field with one digit gets a leading zero, so month 3 becomes "03" and 9:05:07 becomes
	 * "090507".
	 */
	private String getFileName() 
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(file_time);
		
		String year   = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, so 1 is added.
		String month  = String.valueOf(cal.get(Calendar.MONTH) + 1);
		String day    = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		String hour   = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		String sec    = String.valueOf(cal.get(Calendar.SECOND));
		
		return "IMG_" + year + (month.length() == 1 ?"0"+month:month)+ (day.length() == 1 ?"0"+day:day)+"_"+
			   	(hour.length() == 1 ?"0"+hour:hour) + (minute.length() == 1 ?"0"+minute:minute) + (sec.length() == 1 ?"0"+sec:sec)+".jpg"; 
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Guards against binding twice. onActivityResult can also bind, and it sets the same flag.
		if (!m_isBound)
		{
			Intent sharIntent = new Intent(this, SnoxterService.class);
			bindService(sharIntent, ImageUploadActivity.this, Context.BIND_AUTO_CREATE);
			m_isBound = true;
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Pairs with the bind in onStart. Clearing the flag lets the next onStart bind again.
		if (m_isBound)
		{
			unbindService(this);
			m_isBound = false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			m_imageMade = false;
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		// The cast works only for the service's in-process LocalBinder. Assigning m_dataUploader
		// here releases any background task that is waiting for it.
		m_sharBinder = (SnoxterService.LocalBinder)service;
		m_fbToken = m_sharBinder.getFacebookToken();
		m_imgMng = m_sharBinder.getImagesManager();
		m_dataUploader = m_sharBinder.getDataUploader();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		// Only the binder reference is cleared; m_dataUploader and m_imgMng keep their last
		// values.
		m_sharBinder = null;
	}

	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Picks the smallest whole scale at which half of width/scale and half of height/scale
		// both fall below 1200. For a 4000×3000 file, scale 1 gives 2000, which is too large.
		// Scale 2 gives 1000 and 750, so the loop stops at 2.
		int scale = 1;
		while (options.outWidth / scale / 2 >= MAX_UPLOAD_PIC_WIDTH
				|| options.outHeight / scale / 2 >= MAX_UPLOAD_PIC_WIDTH) {
			scale++;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = scale;

		Bitmap bm = BitmapFactory.decodeFile(path, options);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// MaxW is twice the longer display side, capped at MAX_UPLOAD_PIC_WIDTH. An 800-pixel long
		// side gives 1600, which is capped to 1200.
		int MaxW = display.getHeight();

		if (display.getWidth() > MaxW)
			MaxW = display.getWidth();

		MaxW *= 2;
		if (MaxW > MAX_UPLOAD_PIC_WIDTH)
			MaxW = MAX_UPLOAD_PIC_WIDTH;

		float delimerX = bm.getWidth() / (float) MaxW;
		float delimerY = bm.getHeight() / (float) MaxW;

		// The larger of the two ratios keeps the whole image within MaxW. Clamping it to at least
		// 1 means the image is never enlarged. For example, 2400×1800 with MaxW 1200 gives a ratio
		// of 2 and a result of 1200×900.
		float delimer = (delimerX > delimerY ? delimerX : delimerY);

		if (delimer < 1.0f)
			delimer = 1.0f;

		int newx = (int) (bm.getWidth() / delimer);

		// Odd sizes are raised by one, so a computed 899 becomes 900. Both output dimensions are
		// even.
		if (newx % 2 != 0)
			++newx;

		int newy = (int) (bm.getHeight() / delimer);

		if (newy % 2 != 0)
			++newy;

		return Bitmap.createScaledBitmap(bm, newx, newy, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log(this, "ONACTRESULT");
		switch (requestCode) {
		
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				m_imageMade = true;
				
				// Binds here too if no binding is active, so the uploader can still arrive through
				// onServiceConnected.
				if (!m_isBound)
				{
					Intent sharIntent = new Intent(this, SnoxterService.class);
					bindService(sharIntent, ImageUploadActivity.this, Context.BIND_AUTO_CREATE);
					m_isBound = true;
				}
				
				Logger.log(this, "getPicture");
				
				if (!Storage.TMP_IMAGE_DIR.exists())
					Storage.TMP_IMAGE_DIR.mkdirs();
				
				// From here on, m_tmpImageDir points at TMP_IMAGE_DIR, which is the target of the
				// re-encode branch below.
				m_tmpImageDir = Storage.TMP_IMAGE_DIR;
				
				if (!m_tmpImageDir.isDirectory())
					m_tmpImageDir.mkdir();
						
				// If the static path survived, the camera's own file is the source. Otherwise the
				// photo is re-encoded as JPEG at quality 70 from CAMERA_PHOTO_RESULT_PATH into
				// TMP_IMAGE_DIR under the saved name.
				if (m_tmpImage != null)
				{
					srcImage = m_tmpImage;
				}
				else
				{
					Logger.log(this, m_tmpImageDir.getAbsolutePath());
					
					m_fileName = getSharedPreferences("pref", MODE_PRIVATE).getString("img_file", "");
					
					Logger.log(this, "OO: " + m_fileName);
					
					srcImage = new File(m_tmpImageDir, m_fileName);
					
					try {
						// Opening the stream creates srcImage, and that is the file the background
						// wait below checks for.
						FileOutputStream out = new FileOutputStream(srcImage);
						
						if (srcImage == null)
							finish();
						
						// The camera wrote the picture under that name in its own folder; it is copied here.
						BitmapFactory.decodeFile(new File(Storage.CAMERA_PHOTO_RESULT_PATH, m_fileName).getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 70, out);					
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				
				// The current time is appended to the path, so the same file captured at different
				// moments yields different hashes.
				m_newHash = ShariumUtils.takeHash(srcImage.getAbsolutePath() + System.currentTimeMillis());
				// The background thread spins until srcImage exists. onPostExecute then runs on
				// the main thread and launches the editor with the source, hash, token and time.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						
						// Wait until the captured image file appears
						while (!srcImage.exists());
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						// Time in whole seconds.
						String time = Long.toString(System.currentTimeMillis() / 1000);
						String token = getSharedPreferences("pref", MODE_PRIVATE).getString("token", "");
						
						Intent startEditor = new Intent(m_context, PhotoEditorActivity.class);

						startEditor.putExtra("key_save_path", Storage.TMP_IMAGE_DIR.getAbsolutePath());
						startEditor.putExtra("key_source", srcImage.getAbsolutePath());
						startEditor.putExtra("key_hash", m_newHash);
						// The uid is the second dot-separated part of the stored token. A token
						// without a dot throws ArrayIndexOutOfBoundsException here.
						startEditor.putExtra("key_uid", token.split("\\.")[1]);
						startEditor.putExtra("key_token", token);
						startEditor.putExtra("key_time", time);
						startEditor.putExtra("key_is_uploader", true);
						
						startActivityForResult(startEditor, PHOTOEDITOR_REQUEST);
					}
				}.execute();
			} else
				this.finish();
			
			break;
			
		case PHOTOEDITOR_REQUEST:
			switch (resultCode)
			{
				case RESULT_OK:
					Logger.log(this, "imageUploadAct: resOk");
					
					// The editor leaves "hash_f" and "hash" in TMP_IMAGE_DIR;
					// both are moved to CONTENT_FULL.
					
					if (!Storage.CONTENT_FULL.exists())
						Storage.CONTENT_FULL.mkdir();
					
					if (!Storage.TMP_IMAGE_DIR.exists())
						Storage.TMP_IMAGE_DIR.mkdirs();
					
					// Everything below comes from the editor's result extras: hash, source path,
					// sharing mode, selected friends, time and the two flags.
					m_newHash = data.getExtras().getString("result_hash");
					srcImage = new File(data.getExtras().getString("result_source"));
					
					int sharingMode = data.getExtras().getInt("shar_mode");
					String selectedFiends = data.getExtras().getString("key_selected");
					String time_s = data.getExtras().getString("result_time");
					
					Boolean fbShare = data.getExtras().getBoolean("fb_share");
					Boolean saveToDevice = data.getExtras().getBoolean("save_to_device_flag");

					Logger.log(this, "CURRRENT RESULT 1: " + srcImage.getAbsolutePath());
					
					// The editor's full image is named hash + "_f" and its thumbnail is named
					// hash. Copying each file and then deleting the original moves both from
					// TMP_IMAGE_DIR into CONTENT_FULL.
					File to_full = new File(Storage.CONTENT_FULL, m_newHash + "_f");
					File to_thumb = new File(Storage.CONTENT_FULL, m_newHash);
					
					File from_full = new File(Storage.TMP_IMAGE_DIR, m_newHash + "_f");
					File from_thumb = new File(Storage.TMP_IMAGE_DIR, m_newHash);
					
					try
					{
						// Moving images from TMP_IMAGE_DIR to CONTENT_FULL
						
						ShariumUtils.copyFile(from_full, to_full);
						ShariumUtils.copyFile(from_thumb, to_thumb);
						
						from_full.delete();
						from_thumb.delete();
						
						// With "Save on device" ticked, the public copy keeps the source file's name,
						// and the MediaStore row below points at it so the image is listed there.
						if (saveToDevice)
						{
							// The public copy goes into the shared Pictures directory under the
							// source file's name.
							File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), srcImage.getName());
							ShariumUtils.copyFile(to_full, f);
						
							ContentValues image = new ContentValues();
						
							image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());

							image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							image.put(MediaStore.MediaColumns.DISPLAY_NAME, srcImage.getName());
							image.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());

							getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
						}
						
						String cntLine; 
						
						// The list is rebuilt as a new entry followed by the old lines in
						// TEMP_LIST, which is then copied over Latest.list. createNewFile does
						// nothing if the file exists. If it does not, an empty file is created so
						// the reader can open it on the first upload.
						File  newFile = new File(Storage.LISTS_IMAGES_DIR, TEMP_LIST);
						File  oldFile = new File(Storage.LISTS_IMAGES_DIR, LATEST_LIST);
						Storage.LISTS_IMAGES_DIR.mkdirs();
						oldFile.createNewFile();
						BufferedWriter bf = new BufferedWriter(new FileWriter(newFile));
						BufferedReader br = new BufferedReader(new FileReader(oldFile));
						
						String sharStroke;
						
						// Maps the editor's mode to the list's sharing field. Mode 0 gives an
						// empty string and 1 gives "friends". Mode 2 gives the selected friends
						// string, or "selected" when that is null. Mode 3 gives "friendsplus", and
						// any other value gives an empty string.
						switch (sharingMode)
						{
							case 0:
								sharStroke = "";
								break;
								
							case 1:
								sharStroke = "friends";
								break;
								
							case 2: 
								if (selectedFiends != null)
									sharStroke = selectedFiends;
								else
									sharStroke = "selected";
								break;
								
							case 3:
								sharStroke = "friendsplus";
								break;
								
							default:
								sharStroke = "";
								break;
						}
						
						// The line has 16 fields, each followed by "|#|". In order they are the
						// hash, the sharing field, the source name twice, fixed values, the time,
						// "-" and an empty field.
						cntLine = m_newHash + "|#|"
								+ sharStroke + "|#|"
								+ srcImage.getName() + "|#|"
								+ srcImage.getName() + "|#|" + "0" + "|#|" + 
								"0" + "|#|" + "0" + "|#|" 
								+ "12314" + "|#|"
								+ "" + "|#|" + "0" + "|#|" 
								+ "0" + "|#|"+ "0" + "|#|" + "0" + "|#|" 
								+ time_s + "|#|" + "-" + "|#|" + "" + "|#|";
						
						// Prepend the new entry to the existing list
						bf.write(cntLine); 
						bf.newLine();
						
						String line = "";
						
						// Every old line is copied after the new one, so Latest.list stays newest
						// first.
						while (true)
						{
							line = br.readLine();
							if (line == null)
								break;
							
							bf.append(line);
							bf.newLine();
						}
						
						// The reader is closed before Latest.list is deleted and replaced by the
						// temp list.
						bf.close();
						br.close();
						oldFile.delete();
						ShariumUtils.copyFile(newFile, oldFile);

					} catch (IOException e) {
						// An IOException is only logged, and the upload below is still queued.
						Logger.log(this, e != null ? e.getLocalizedMessage() : "Ex in write new file to list");
					}
					
					// If the service has not yet delivered the uploader, a background task waits
					// for it, then queues the file and finishes from onPostExecute. The return
					// stops the code below from finishing the activity before that happens.
					if (m_dataUploader == null)
					{
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params) {
								
								// Wait for the service connection to provide the uploader
								while (m_dataUploader == null);
								
								return null;
							}
							
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								
								// sharingMode is used as an index into SharingType's constants, so
								// a mode outside that range throws.
								m_dataUploader.putDatatoQueue(srcImage, DataUploader.DataType.IMAGES,  DataUploader.SharingType.class.getEnumConstants()[sharingMode], selectedFiends, m_imgMng, "", m_newHash, fbShare);
								
								m_imageMade = false;
								// Sets the main screen's current tab to the content tab before
								// this activity closes.
								ShariumMainActivity.m_CurrentTab = ShariumMainActivity.CONTENT_TAB_TAG;
								ImageUploadActivity.this.finish();
							};
						}.execute();
						
						return;
					}
					else
					{
						m_dataUploader.putDatatoQueue(srcImage, DataUploader.DataType.IMAGES,  DataUploader.SharingType.class.getEnumConstants()[sharingMode], selectedFiends, m_imgMng, "", m_newHash, fbShare);
					}

					m_imageMade = false;
					ShariumMainActivity.m_CurrentTab = ShariumMainActivity.CONTENT_TAB_TAG;
					this.finish();
					
				break;
				
				// A cancelled edit closes the activity without touching the lists or the upload
				// queue.
				case RESULT_CANCELED:
					this.finish();
					Logger.log(this, "imageUploadAct: resCanceled");
				break;
					
				default:
					
				break;
			}
				
			break;
		}
	}
}
