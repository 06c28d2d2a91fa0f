/*
 * Applies a straight-band tilt-shift effect whose band is set by touch: one finger drags its
 * centre, a two-finger pinch changes its height, and a rotation gesture turns it. setMouseParams
 * turns touch events into centre offset, height and angle in normalised viewport units, using the
 * viewport rectangle that applyFilter stored on its last call, then asks for a repaint.
 * applyFilter rebuilds the rotate-then-translate band matrix from that state on every call. While
 * a finger is down it draws a preview that whitens everything outside the band; otherwise it
 * blends the sharp source with a blurred copy into a new texture that replaces the destination
 * slot. initialize must run with a current GL context before applyFilter, since it compiles and
 * links both programs.
 */
package com.caltefen.snoxter.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.filters.IGLBasePictureFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Band state: centre (m_offsetX, m_offsetY), where 0.5,0.5 is the middle; full height of the sharp
 * strip m_height; and rotation m_angle, which rotateM reads as degrees.
 */
public class LineTiltShift extends BaseTiltShiftEnhance implements ITouchManagedEnhance {
    private final static int FILTER_ID = 11004;

    protected final static String FILTER_NAME = "tiltline";
    private static final String SERV_PARAM_X = "x";
    private static final String SERV_PARAM_Y = "y";
    private static final String SERV_PARAM_GRADIENT = "gradient";
    private static final String SERV_PARAM_H = "h";
    private static final String SERV_PARAM_ANGLE = "angle";

    protected final String TS_BLURED_IMAGE = "inputImageTexture2";
    protected final String TS_BLURED_IMAGE_COORDS = "inputTextureCoordinate2";
    protected final String TS_IN_FOCUS_AREA = "focusWidth";
    protected final String TS_ANGLE_FACTOR = "transformMatrix";
    protected final String TS_MODE="mode";
    protected final float MODE_SELECTION = 0.5f;
    protected final float MODE_MERGING = 1.5f;
    /**
     * Lower bound for m_height while pinching; at zero or negative height the shaders' smoothstep
     * edges would meet or cross, and GLSL leaves smoothstep undefined in that case.
     */
    protected final float MIN_HEIGTH = 0.03f;

    /**
     * Position is multiplied on the right of uMVPMatrix, which is row-vector form, so
     * params.mvpMatrix acts as its transpose; the merging vertex shader uses the same convention.
     */
    private static final String selectionModeShader =
      "attribute vec4 position;"+
      "attribute vec4 inputTextureCoordinate;"+

      "uniform mat4 uMVPMatrix;"+
      "varying vec2 textureCoordinate;"+

      "void main()"+
      "{"+
        "gl_Position = position* uMVPMatrix;"+
        "textureCoordinate = inputTextureCoordinate.xy;"+
      "}";

    /**
     * Moves the texture coordinate into band space, where y is the signed distance across the
     * band, then whitens pixels away from it: with focusWidth 0.2 the strip |y| <= 0.1 stays
     * sharp, whitening ramps up between 0.1 and 0.3 on each side, and beyond 0.3 pixels are pure
     * white.
     */
    private static final String selectionModeFragmentShader =
      "varying highp vec2 textureCoordinate;"+
      "uniform sampler2D inputImageTexture;"+
      "uniform highp float focusWidth;"+
      "uniform highp mat4 transformMatrix;"+

      "void main()"+
      "{"+
        "lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);"+
        "lowp vec4 blurredImageColor = vec4(1.0, 1.0, 1.0, 1.0);"+
        "highp vec4 transformedCoordinate =  transformMatrix*vec4(textureCoordinate.x, textureCoordinate.y, 1.0, 1.0);"+
        "highp float top = -focusWidth*0.5;"+
        "highp float bottom = focusWidth*0.5;"+
        "highp float topFall = top-focusWidth;"+
        "highp float bottomFall = bottom+focusWidth;"+
        "lowp float blurIntensity = 1.0 - smoothstep(topFall, top, transformedCoordinate.y);"+
        "blurIntensity+= smoothstep(bottom, bottomFall, transformedCoordinate.y);"+

        "gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);"+
      "}";

    /**
     * Only textureCoordinate is passed on, and the fragment shader samples both images with it, so
     * the blurred texture must share the source's layout.
     */
    protected static final String tiltShiftVertexShader =
      "attribute vec4 position;"+
      "attribute vec4 inputTextureCoordinate;"+
      "attribute vec4 inputTextureCoordinate2;"+

      "uniform mat4 uMVPMatrix;"+
      "varying highp vec2 textureCoordinate;"+

      "void main()"+
      "{"+
        "gl_Position = position * uMVPMatrix;"+
        "textureCoordinate = inputTextureCoordinate.xy;"+
      "}";

    /**
     * Same band test as the preview but with a shorter falloff that ends at twice the half-width:
     * for focusWidth 0.2 the strip |y| <= 0.1 is sharp and the blurred copy is fully used from |y|
     * = 0.2 outward.
     */
    protected static final String tiltShiftFragmentShader =
      "varying highp vec2 textureCoordinate;"+
      "varying highp vec2 textureCoordinate2;"+
      "uniform sampler2D inputImageTexture;"+
      "uniform sampler2D inputImageTexture2;"+
      "uniform highp float focusWidth;"+
      "uniform highp mat4 transformMatrix;"+

      "void main()"+
      "{"+
        "lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);"+
        "lowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate);"+
        "highp vec4 transformedCoordinate =  transformMatrix*vec4(textureCoordinate.x, textureCoordinate.y, 1.0, 1.0);"+
        "highp float top = -focusWidth*0.5;"+
        "highp float bottom = focusWidth*0.5;"+
        "highp float topFall = 2.0*top;"+
        "highp float bottomFall = 2.0*bottom;"+
        "lowp float blurIntensity = 1.0 - smoothstep(topFall, top, transformedCoordinate.y);"+
        "blurIntensity+= smoothstep(bottom, bottomFall, transformedCoordinate.y);"+

        "gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);"+
      "}";


    /**
     * Handles for the merging program, -1 until initialize runs; the preview uses the inherited
     * m_glProgram instead.
     */
    protected int m_tiltShiftFilterProgram=-1;
    int m_tfVertexShaderID=-1;
    int m_tfFragmentShaderID=-1;
    /**
     * Viewport rectangle in pixels from the last applyFilter; setMouseParams subtracts the origin
     * and divides by the size to map touches into 0..1 band coordinates.
     */
    private int imgX0,imgY0,imgW,imgH;
    /**
     * Pointer id at index 0 when the drag baseline was taken; if a different id is found there,
     * the baseline is reset so the band does not jump.
     */
    private int fID;
    /**
     * Column-major matrix as android.opengl.Matrix builds it: identity, rotate by m_angle about z,
     * then translate by minus the offset, so a coordinate is first moved relative to the band
     * centre and then rotated.
     */
    private float m_transformMatrix[] = new float[16];
    /**
     * Finger spacing in normalised units at the previous resize step; each move adds the change in
     * spacing to m_height.
     */
    private float m_baseHeight = 0;
    private float m_height;
    /**
     * Last drag position in normalised units; -1,-1 means no baseline yet.
     */
    private float m_PreviousX;
    private float m_PreviousY;
    /**
     * Volatile, so writes from setMouseParams are visible to any other thread that later reads
     * them in applyFilter.
     */
    private volatile float m_offsetX;
    private volatile float m_offsetY;
    private volatile float m_angle;
    /**
     * True between ACTION_DOWN and ACTION_UP; applyFilter then draws the preview and skips the
     * blur pass.
     */
    private boolean m_selectionMode;
    /**
     * Set while two pointers are down, so moves resize the band instead of dragging it.
     */
    private boolean m_resizingMode;
    private RotationGestureDetector m_rotDetector;

    public LineTiltShift(Context context) {
        super(context);

        m_height = 0.2f;
        m_PreviousX = -1;
        m_PreviousY = -1;
        m_offsetX = 0.5f;
        m_offsetY = 0.5f;
        m_angle = 0;
        m_selectionMode = false;
        m_resizingMode = false;

        // Each rotation callback adds the reported angle to m_angle, so turns accumulate; the
        // matrix picks this up on the next applyFilter.
        m_rotDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
            @Override
            public boolean OnRotation(RotationGestureDetector rotationDetector) {
                m_angle += rotationDetector.getAngle();
                return true;
            }
        });

        // Gives the matrix the default band before any applyFilter call.
        Matrix.setIdentityM(m_transformMatrix, 0);
        Matrix.rotateM(m_transformMatrix, 0, m_angle, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(m_transformMatrix, 0, -m_offsetX, -m_offsetY, 0.0f);
    }

    @Override
    public void initialize()
    {
        super.initialize();

        m_tfVertexShaderID = loadShader(GLES20.GL_VERTEX_SHADER,
                tiltShiftVertexShader);
        m_tfFragmentShaderID = loadShader(GLES20.GL_FRAGMENT_SHADER,
                tiltShiftFragmentShader);
        m_tiltShiftFilterProgram =  GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_tiltShiftFilterProgram, m_tfVertexShaderID);   // add the vertex shader to program
        GLES20.glAttachShader(m_tiltShiftFilterProgram, m_tfFragmentShaderID); // add the fragment shader to program
        GLES20.glLinkProgram(m_tiltShiftFilterProgram);

        // The preview program goes into the inherited m_glProgram and shader fields, which
        // applyFilter uses in selection mode.
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                selectionModeShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                selectionModeFragmentShader);

        m_glProgram =  GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(m_glProgram);                  // creates OpenGL ES program executables
    }

    @Override
    public View getToolbar() {
        return null;
    }

    @Override
    public String getFilterName() {
        return FILTER_NAME;
    }

    @Override
    public Pair<String, Object>[] getFilterOptions() {
        // Angle is exported negated, and setFilterOptions negates it back, so a round trip
        // restores m_angle; the gradient entry repeats m_height and setFilterOptions does not read
        // it.
        Pair<String,Object>[] result = new Pair[5];
        result[0]= new Pair<String,Object>(SERV_PARAM_X,m_offsetX);
        result[1]= new Pair<String,Object>(SERV_PARAM_Y,m_offsetY);
        result[2]= new Pair<String,Object>(SERV_PARAM_ANGLE,-m_angle);
        result[3]= new Pair<String,Object>(SERV_PARAM_H,m_height);
        result[4]= new Pair<String,Object>(SERV_PARAM_GRADIENT,m_height);

        return result;
    }

    @Override
    public void setFilterOptions(Pair<String, Object>[] options) {
        // Null resets to the constructor defaults and returns before the matrix rebuild;
        // applyFilter rebuilds it anyway on the next draw.
        if (options==null){
            m_height = 0.2f;
            m_offsetX = 0.5f;
            m_offsetY = 0.5f;
            m_angle = 0;

            return;
        }
        // Entries are matched by name: unknown names are ignored, absent ones keep their values,
        // and a repeated name keeps its last value; values must be boxed Floats or the cast throws
        // ClassCastException.
        for(int i=0;i<options.length;i++){
            if (options[i].first.equals(SERV_PARAM_X))
                m_offsetX = (Float) options[i].second;
            if (options[i].first.equals(SERV_PARAM_Y))
                m_offsetY = (Float) options[i].second;
            if (options[i].first.equals(SERV_PARAM_ANGLE))
                m_angle = -((Float)options[i].second);
            if (options[i].first.equals(SERV_PARAM_H))
                m_height = (Float) options[i].second;
        }
        Matrix.setIdentityM(m_transformMatrix, 0);
        Matrix.rotateM(m_transformMatrix, 0, m_angle, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(m_transformMatrix, 0, -m_offsetX, -m_offsetY, 0.0f);
    }

    @Override
    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_linetilt_enhance);
    }

    @Override
    public int getToolID() {
        return LineTiltShift.FILTER_ID;
    }

    @Override
    public void setMouseParams(MotionEvent mouseParams, int offsetY) {
        // Only the masked action is switched on, so pointer down and up events of any index reach
        // the cases below.
        switch (mouseParams.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                m_selectionMode = true;
                // Normalise into viewport units: with imgX0 100 and imgW 800, a touch at x 500
                // gives 0.5.
                m_PreviousX = (mouseParams.getX()-imgX0)/imgW;
                m_PreviousY = (mouseParams.getY()-imgY0)/imgH;
                fID =  mouseParams.getPointerId(0);
            } break;
            case MotionEvent.ACTION_MOVE:
            {
                float dx,dy;
                // getX() without an index reads pointer index 0, so the drag follows whichever
                // finger is first in the event.
                float x = (mouseParams.getX()-imgX0)/imgW;
                float y = (mouseParams.getY()-imgY0)/imgH;
                if (m_resizingMode)
                {
                    // The square root of a square is the absolute difference; scaled by the
                    // viewport size, dx and dy give finger spacing in normalised units.
                    dx = (float)Math.sqrt((mouseParams.getX(0) - mouseParams.getX(1))*(mouseParams.getX(0) - mouseParams.getX(1)))/imgW;
                    dy = (float)Math.sqrt((mouseParams.getY(0) - mouseParams.getY(1))*(mouseParams.getY(0) - mouseParams.getY(1)))/imgH;
                    float distance = (float)Math.hypot(dx,dy);
                    // Height grows by the change in spacing: with base 0.4 and new spacing 0.5,
                    // height 0.2 becomes 0.3; anything below MIN_HEIGTH is clamped to 0.03.
                    float dH = distance-m_baseHeight;
                    m_height+=dH;
                    if (m_height<MIN_HEIGTH)
                        m_height = MIN_HEIGTH;
                    m_baseHeight = distance;
                }
                else {
                    // Take a fresh baseline when none exists or when index 0 now holds another
                    // finger after a lift, so this step moves by zero.
                    if (((m_PreviousX == -1) && (m_PreviousY == -1)) || (fID!=mouseParams.getPointerId(0))) {
                        m_PreviousX = x;
                        m_PreviousY = y;
                        fID = mouseParams.getPointerId(0);
                    }
                    dx = (x - m_PreviousX);
                    dy = (y - m_PreviousY);
                    // The centre moves by the same normalised amount as the finger: dragging a
                    // quarter of the width adds 0.25 to m_offsetX.
                    m_offsetX += dx;
                    m_offsetY += dy;
                    m_PreviousX = x;
                    m_PreviousY = y;
                }
            } break;
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Reaching exactly two pointers starts a pinch and records the starting spacing; a
                // third or later pointer turns resizing off.
                int ind = mouseParams.getPointerCount();
                if (ind==2)
                {
                    float dx = (float)Math.sqrt((mouseParams.getX(0) - mouseParams.getX(1))*(mouseParams.getX(0) - mouseParams.getX(1)))/imgW;
                    float dy = (float)Math.sqrt((mouseParams.getY(0) - mouseParams.getY(1))*(mouseParams.getY(0) - mouseParams.getY(1)))/imgH;
                    m_resizingMode = true;
                    m_baseHeight = (float)Math.hypot(dx,dy);
                }
                else m_resizingMode = false;
            } break;
            case MotionEvent.ACTION_POINTER_UP:{
                // During ACTION_POINTER_UP the count still includes the lifting pointer, so 3
                // means two remain and the pinch continues; any other count ends it.
                int ind = mouseParams.getPointerCount();
                if (ind!=3)m_resizingMode = false;
                else m_resizingMode = true;
            } break;
            case MotionEvent.ACTION_UP:
            {
                // Ending selection makes the next applyFilter render the blurred merge.
                m_selectionMode = false;
            } break;
        }
        // Every event, including ones the switch ignores, goes to the rotation detector, and a
        // repaint is requested each time.
        m_rotDetector.onTouchEvent(mouseParams);
        m_updater.repaint();
    }

    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params) {
        imgX0 = params.viewPortX0;
        imgY0 = params.viewPortY0;
        imgW = params.viewPortWidth;
        imgH = params.viewPortHeight;

        // Framebuffer for the destination texture; the merge branch binds fb[0] and attaches a new
        // texture to it, and it is deleted at the end in both branches.
        int[] fb = createFrameBufer(params.texArray[params.destTexture]);
        if (m_selectionMode) {
            GLES20.glUseProgram(m_glProgram);  // adds the program to OpenGL ES environment

            int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
            GLES20.glEnableVertexAttribArray(positionHandle);
            // Stride 12 is three floats per vertex; four vertices drawn as a triangle strip cover
            // the canvas.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
            int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
            int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

            // The texture unit number equals the source slot index, and the sampler uniform is set
            // to that same unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
            GLES20.glUniform1i(mTextureHandle, params.srcTexture);
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

            // uniforms
            Matrix.setIdentityM(m_transformMatrix, 0);
            Matrix.rotateM(m_transformMatrix, 0, m_angle, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(m_transformMatrix, 0, -m_offsetX, -m_offsetY, 0.0f);

            // Matrix and height come from the live offset, angle and height, so touch changes show
            // on the next frame without a setFilterOptions call.
            int angleFactorHandle = GLES20.glGetUniformLocation(m_glProgram, TS_ANGLE_FACTOR);
            GLES20.glUniformMatrix4fv(angleFactorHandle, 1, false, m_transformMatrix, 0);

            int focusAreaHandle = GLES20.glGetUniformLocation(m_glProgram, TS_IN_FOCUS_AREA);
            GLES20.glUniform1f(focusAreaHandle, m_height);

            int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

            // Render
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glFinish();
            GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glUseProgram(0);
        }
        else{
            // The base class builds the blurred copy; the merge below samples
            // texArray[destTexture] as inputImageTexture2.
            makeBluredImage(params.mvpMatrix,params.texArray,params.srcTexture,params.canvasCoords,params.texCoords,
                    params.glWidth/params.texWidth,
                    params.glHeight/params.texHeight);
            // The merged result goes into a new texture because the destination texture is itself
            // an input, and sampling a texture while rendering into it is undefined in OpenGL ES.
            int[] tmp_textures = new int[1];
            // Unit 6 is made active first, so the new texture is bound there rather than on
            // whichever unit was last active.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            ByteBuffer bb;
            Buffer texBuf;
            // Zero-filled storage sized to the texture at 4 bytes per pixel for RGBA8888 or 2 for
            // RGB565; for example, 1000x800 needs 3,200,000 or 1,600,000 bytes.
            if (params.useFullColor) {
                bb = ByteBuffer.allocateDirect(params.texWidth * params.texHeight*4);
                bb.order(ByteOrder.nativeOrder());
                texBuf = bb.asIntBuffer();
            }
            else {
                bb = ByteBuffer.allocateDirect(params.texWidth * params.texHeight*2);
                bb.order(ByteOrder.nativeOrder());
                texBuf = bb.asShortBuffer();
            }
            GLES20.glGenTextures(1,tmp_textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmp_textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S , GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T , GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            // Format and type must match the buffer chosen above so the upload reads exactly
            // texWidth*texHeight pixels of that size.
            if (params.useFullColor)
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, params.texWidth,params.texHeight, 0,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texBuf);
            else
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, params.texWidth,params.texHeight, 0,GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuf);
            GLES20.glFinish();
            // Point the framebuffer at the new texture and clear it before drawing the merge.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,tmp_textures[0],0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            GLES20.glFinish();

            GLES20.glUseProgram(m_tiltShiftFilterProgram);  // adds the program to OpenGL ES environment

            int positionHandle = GLES20.glGetAttribLocation(m_tiltShiftFilterProgram, "position");
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
            int mTextureHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "inputImageTexture");
            int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_tiltShiftFilterProgram, "inputTextureCoordinate");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
            GLES20.glUniform1i(mTextureHandle, params.srcTexture);
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

            // The blurred copy is bound on the unit numbered by the destination slot and sampled
            // with the same coordinates as the sharp source.
            int mTextureHandle2 = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "inputImageTexture2");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.destTexture);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.destTexture]);
            GLES20.glUniform1i(mTextureHandle2, params.destTexture);

            // uniforms
            Matrix.setIdentityM(m_transformMatrix, 0);
            Matrix.rotateM(m_transformMatrix, 0, m_angle, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(m_transformMatrix, 0, -m_offsetX, -m_offsetY, 0.0f);

            // Matrix and height are uploaded as in the preview; only the shader's falloff width
            // differs.
            int angleFactorHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_ANGLE_FACTOR);
            GLES20.glUniformMatrix4fv(angleFactorHandle, 1, false, m_transformMatrix, 0);

            int focusAreaHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_IN_FOCUS_AREA);
            GLES20.glUniform1f(focusAreaHandle, m_height);

            int MVPMatrixHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

            // Render
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glFinish();
            GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glUseProgram(0);
            GLES20.glFinish();

            // swap the rendered texture into the destination slot and free the old one
            int tmp = tmp_textures[0];
            tmp_textures[0] = params.texArray[params.destTexture];
            params.texArray[params.destTexture] = tmp;

            // tmp_textures now holds the old destination id, so this deletes the previous
            // destination texture and keeps the merged one in params.texArray; any copy of the old
            // id held elsewhere becomes stale.
            GLES20.glDeleteTextures(1, tmp_textures, 0);
            // Requests a collection after the large direct buffer from above is no longer
            // referenced; the runtime may ignore the request.
            Runtime rt = Runtime.getRuntime();
            rt.gc();
        }
        // Deleting the framebuffer object does not delete the texture attached to it.
        GLES20.glDeleteFramebuffers(1,fb,0);
        GLES20.glFinish();
    }
}
