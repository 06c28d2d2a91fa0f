/*
 * Applies a hue rotation and a saturation change to a texture in one GPU pass, and provides the
 * slider toolbar that drives them. Slider and button input is converted into two fields: hue in
 * radians and a saturation mix factor. applyFilter uploads these as shader uniforms before drawing
 * into the destination texture. getFilterOptions and setFilterOptions save and restore the same
 * two fields in user units. initialize must run before applyFilter, and an updater must be set
 * before the sliders move, since each change asks it to repaint.
 */
package com.caltefen.snoxter.photoeditor.filters.customizable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.snoxter.photoeditor.filters.IGLPictureFilter;

public class HueSaturationEnhance extends PictureEnhance implements IGLPictureFilter, SeekBar.OnSeekBarChangeListener {
    private static final String SATURATION_PARAM = "value_saturation";
    private static final String HUE_PARAM = "value_hue";
    private static final String FILTER_NAME = "hue_saturation";
    /**
     * Identity values: saturation 1 keeps the hue-adjusted colour as it is, and hue 0 rotates
     * nothing.
     */
    private static final float BASE_SATURATION_VALUE = 1;
    private static final float BASE_HUE_VALUE = 0;
    private static final int FILTER_ID = 11003;

    /**
     * Saturation slider scale: progress*2/200 is progress/100, so slider 100 maps to 1.0 and 200
     * maps to 2.0.
     */
    private static final int MAX_SCALE_VAL_SATURATION = 200;
    /**
     * Hue half-range in degrees: slider offsets from 100 are scaled to at most plus or minus 180
     * degrees.
     */
    private static final int MAX_SCALE_VAL_HUE = 180;

    /**
     * Hue in radians, as sent to the shader, where it is subtracted from each pixel's YIQ hue
     * angle.
     */
    private float m_curHue = BASE_HUE_VALUE;
    private float m_curSaturation = BASE_SATURATION_VALUE;

    private SeekBar m_hueScale;
    private SeekBar m_saturationScale;

    private static final String SHADER_HUE_PARAM = "hueAdjust";
    private static final String SHADER_SATURATION_PARAM = "saturation";

    /**
     * Converts each pixel to YIQ and rotates its I/Q chroma vector by -hueAdjust radians, keeping
     * luma and chroma length, then converts back. It then mixes by the saturation factor between a
     * grey made from the source sample's luminance and that result. Factor 0 gives grey, 1 gives
     * the rotated colour, and values above 1 push past it. Alpha stays the source alpha, since
     * only r, g and b are overwritten.
     */
    private static final String hueSaturationFragmentShaderCode =
            "precision highp float;"+
                    "varying highp vec2 textureCoordinate;"+
                    "uniform sampler2D inputImageTexture;"+
                    "uniform mediump float hueAdjust;"+
                    "uniform lowp float saturation;"+

                    "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);"+
                    "const highp  vec4  kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);"+
                    "const highp  vec4  kRGBToI     = vec4 (0.595716, -0.274453, -0.321263, 0.0);"+
                    "const highp  vec4  kRGBToQ     = vec4 (0.211456, -0.522591, 0.31135, 0.0);"+

                    "const highp  vec4  kYIQToR   = vec4 (1.0, 0.9563, 0.6210, 0.0);"+
                    "const highp  vec4  kYIQToG   = vec4 (1.0, -0.2721, -0.6474, 0.0);"+
                    "const highp  vec4  kYIQToB   = vec4 (1.0, -1.1070, 1.7046, 0.0);"+

                    "void main()"+
                    "{"+
                    // Sample the input pixel
                    "highp vec4 color   = texture2D(inputImageTexture, textureCoordinate);"+

                    // Convert to YIQ
                    "highp float   YPrime  = dot (color, kRGBToYPrime);"+
                    "highp float   I      = dot (color, kRGBToI);"+
                    "highp float   Q      = dot (color, kRGBToQ);"+

                    // Calculate the hue and chroma
                    "highp float   hue     = atan (Q, I);"+
                    "highp float   chroma  = sqrt (I * I + Q * Q);"+

                    // Make the user's adjustments
                    "hue += (-hueAdjust);" +
                    // Convert back to YIQ
                    "Q = chroma * sin (hue);"+
                    "I = chroma * cos (hue);"+

                    // Convert back to RGB
                    "highp vec4    yIQ   = vec4 (YPrime, I, Q, 0.0);"+
                    "color.r = dot (yIQ, kYIQToR);"+
                    "color.g = dot (yIQ, kYIQToG);"+
                    "color.b = dot (yIQ, kYIQToB);"+

                    				// Adjust the saturation
				"lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" + 
	    		"lowp float luminance = dot(textureColor.rgb, luminanceWeighting);"+ 
				"lowp vec3 greyScaleColor = vec3(luminance);"+ 
				
				"gl_FragColor = vec4(mix(greyScaleColor, color.rgb, saturation), color.w);"+ 
                "}";

    /**
     * convert gui saturation value into gl saturation value
     */
    private float GUI2GL_Saturation(int progress){
        // Float arithmetic, since the base value is a float: progress 50 gives 1*50*2/200 = 0.5.
        return BASE_SATURATION_VALUE*progress*2/MAX_SCALE_VAL_SATURATION;
    }

    /**
     * convert gl saturation value into gui saturation value
     */
    private Integer GL2GUI_Saturation(){
        // Inverse of the slider mapping, truncated by the int cast: 1.0 gives 100 and 1.234 gives
        // 123.
        return (int) (m_curSaturation*MAX_SCALE_VAL_SATURATION/2);
    }

    /**
     * convert gui hue value into gl hue value
     */
    private float GUI2GL_Hue(int progress){
        // Slider 100 is neutral, and the float cast keeps the division fractional. Progress 150
        // gives 0.5*180 = 90 degrees, about 1.571 rad; progress 0 gives -180 degrees.
        return (float) Math.toRadians((float)(progress - 100) / 100 * MAX_SCALE_VAL_HUE);
    }

    /**
     * convert gl hue value into gui hue value
     */
    private Integer GL2GUI_Hue(){
        // Returns whole degrees, not a slider position, truncated toward zero: pi/2 gives 90.
        return (int) Math.toDegrees(m_curHue);
    }

    public HueSaturationEnhance(Context context) {
        super(context);
    }

    public int getToolID(){
        return FILTER_ID;
    }

    @Override
    public void initialize() {
        // The vertex shader passes texture coordinates through and multiplies position by
        // uMVPMatrix, with position on the left.
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                "attribute vec4 position;attribute vec4 inputTextureCoordinate;uniform mat4 uMVPMatrix;varying vec2 textureCoordinate;void main(){gl_Position = position* uMVPMatrix;textureCoordinate = inputTextureCoordinate.xy;}");
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, hueSaturationFragmentShaderCode);
        // Both shaders are linked into one program, and applyFilter relies on m_glProgram being
        // set here.
        m_glProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_glProgram, m_vertexShader);
        GLES20.glAttachShader(m_glProgram, m_fragmentShader);
        GLES20.glLinkProgram(m_glProgram);
        m_isInit = true;
    }


    @Override
    public View getToolbar() {
        // Inflates a fresh view on each call and rebinds both seek bar fields to it, so later
        // button clicks and progress events act on the newest view.
        LayoutInflater mInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.photoeditor_huesaturation_enhance_view, null, false);


        m_hueScale = (SeekBar) v.findViewById(R.id.phedt_hue_seek);
        m_hueScale.setOnSeekBarChangeListener(this);
        m_saturationScale = (SeekBar) v.findViewById(R.id.phedt_saturation_seek);
        m_saturationScale.setOnSeekBarChangeListener(this);

        ImageView lesshueBtn = (ImageView) v.findViewById(R.id.phedt_less_hue_btn);
        // The four buttons step a slider by one within 0 to getMax(). setProgress then fires
        // onProgressChanged, which updates the field and repaints.
        lesshueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_hueScale.getProgress();
                if (progress > 0) {
                    progress --;
                    m_hueScale.setProgress(progress);
                }
            }
        });

        ImageView morehueBtn = (ImageView) v.findViewById(R.id.phedt_more_hue_btn);
        morehueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_hueScale.getProgress();
                if (progress < m_hueScale.getMax()) {
                    progress ++;
                    m_hueScale.setProgress(progress);
                }
            }
        });


        ImageView lessSaturationBtn = (ImageView) v.findViewById(R.id.phedt_less_saturation_btn);
        lessSaturationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_saturationScale.getProgress();
                if (progress > 0) {
                    progress --;
                    m_saturationScale.setProgress(progress);
                }
            }
        });

        ImageView moreSaturationBtn = (ImageView) v.findViewById(R.id.phedt_more_saturation_btn);
        moreSaturationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_saturationScale.getProgress();
                if (progress < m_saturationScale.getMax()) {
                    progress ++;
                    m_saturationScale.setProgress(progress);
                }
            }
        });


        return v;
    }

    @Override
    public String getFilterName() {
        return FILTER_NAME;
    }


    @Override
    public Pair<String, Object>[] getFilterOptions() {

        // Hue is exported in degrees, and saturation as slider value minus 100, so the default 1.0
        // exports 0 and 1.5 exports 50.
        @SuppressWarnings("unchecked")
        Pair<String, Object>[] resParams = new Pair[]{new Pair<String, Object>(HUE_PARAM, GL2GUI_Hue()),
                new Pair<String, Object>(SATURATION_PARAM, GL2GUI_Saturation() - 100)};
        return resParams;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setFilterOptions(Pair<String, Object>[] option) {
        // Null restores the identity values.
        if (option == null){
            m_curSaturation = BASE_SATURATION_VALUE;		
            m_curHue = BASE_HUE_VALUE;
        } else {
            // Expects at least two Integer-valued entries in either order. When the first key is
            // not HUE_PARAM, the first entry is taken as saturation. Hue comes in degrees, as
            // exported. Saturation adds 100 back, so 0 -> 1.0.
            if (option[0].first.equals(HUE_PARAM)){
                m_curHue = (float) Math.toRadians((Integer)option[0].second);	
                m_curSaturation = GUI2GL_Saturation((Integer)option[1].second + MAX_SCALE_VAL_SATURATION/2);	

            } else {
                m_curHue = (float) Math.toRadians((Integer)option[1].second);	
                m_curSaturation = GUI2GL_Saturation((Integer)option[0].second + MAX_SCALE_VAL_SATURATION/2);	
            }
        }
    }

    @Override
    public Drawable getButtonImage() {
        return  m_context.getResources().getDrawable(R.drawable.photoeditor_huesaturation_enhance);
    }

    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params){

        // A framebuffer is created for the destination texture by the base helper and is deleted
        // once the quad is drawn.
        int[] fb = createFrameBufer(params.texArray[params.destTexture]);


        GLES20.glUseProgram(m_glProgram);
        int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Three floats per vertex, so the stride is 12 bytes (3 * 4).
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                12, params.canvasCoords);

        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

        // The texture unit and the sampler uniform below must both use srcTexture, so that the
        // shader reads the bound source.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);

        GLES20.glUniform1i(mTextureHandle, params.srcTexture);

        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Stride 0 means tightly packed two-float pairs.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
                GLES20.GL_FLOAT, false,
                0, params.texCoords);

        // Uniform locations are looked up on every call, and the current field values are sent
        // with each draw.
        int hueHandle = GLES20.glGetUniformLocation(m_glProgram, SHADER_HUE_PARAM);
        GLES20.glUniform1f(hueHandle, m_curHue);

        int saturationHandle = GLES20.glGetUniformLocation(m_glProgram, SHADER_SATURATION_PARAM);
        GLES20.glUniform1f(saturationHandle, m_curSaturation);		

        int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

	    // Four vertices drawn as a triangle strip cover the quad given by canvasCoords.
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); 

        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

        GLES20.glDeleteFramebuffers(1, fb, 0);
        GLES20.glUseProgram(0);

    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Any bar other than the hue bar is treated as saturation. fromUser is ignored, so
		// button-driven changes also apply.
		if (seekBar == m_hueScale){
			m_curHue = GUI2GL_Hue(progress);
		} else {
			m_curSaturation = GUI2GL_Saturation(progress);
		}
		// Throws a NullPointerException if setUpdeter was never called, since m_updater starts
		// null.
		m_updater.repaint();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
