/*
 * Full-screen activity that plays one video from the "path" intent extra in a VideoView with a
 * MediaController. onCreate configures the window, wires the view and shows a progress dialog.
 * onPrepared then dismisses the dialog, shows the controls and starts playback, while onError
 * dismisses it and closes the activity. Tapping the layout shows the controls again, and playback
 * stops when the activity pauses. The activity reports start and stop to EasyTracker, and a
 * completed Facebook dialog also closes it.
 */
package com.caltefen.snoxter.content.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.service.ContentManager;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;

public class VideoViewer extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, Facebook.DialogListener {
	  
	  private static final String VIDEO_PATH_PARAM = "path";
	  private String videoPath;

	  private ProgressDialog m_progDialog;
	  private MediaController m_mediaController;
	  private VideoView m_videoView;
	  
	  private int currentVidIdx;
	  private String currentAlbum;
	  /**
	   * Milliseconds passed to MediaController.show, so controls stay visible for 3 seconds.
	   */
	  private final int CONTROLLER_DELAY = 3000;

	  private ContentManager.ItemDescription currentItem = null;
	  
	  private boolean m_isFeedVideo = false;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.video_player);

	    Intent videoParams = getIntent();
	    
	    m_isFeedVideo = videoParams.getBooleanExtra("feedVideo", false);

	    videoPath = videoParams.getStringExtra(VIDEO_PATH_PARAM);
	    // video view + media controller stuff
	    RelativeLayout lo = (RelativeLayout)findViewById(R.id.videoViewerLO);
	    lo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_mediaController.show(CONTROLLER_DELAY);
			}
		});
	    
	    // getExtras must be non-null; the "path" extra must also be set, since Uri.parse throws on
	    // null.
	    currentVidIdx = getIntent().getExtras().getInt("idx");
	    m_mediaController = new MediaController(this);		    
	    m_videoView = (VideoView) findViewById(R.id.videoView1);
	    m_videoView.setMediaController(m_mediaController);
	    m_videoView.setVideoURI(Uri.parse(videoPath));
	    m_videoView.requestFocus();
	    m_videoView.setOnPreparedListener(this);
	    m_videoView.setOnErrorListener(this);
	   
	    // Indeterminate dialog that stays up until either onPrepared or onError dismisses it.
	    m_progDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
	    
	    EasyTracker.getInstance().setContext(this);
	  }
	  
	  
	  @Override
	  public void onStart() {
		  super.onStart();
		  EasyTracker.getInstance().activityStart(this);
	  }

	  @Override
	  public void onStop() {
		  EasyTracker.getInstance().activityStop(this);
		  super.onStop();
	  }
	  
	  @Override
	  protected void onPause() {
		// stopPlayback is only called when something is actually playing.
		if(m_videoView.isPlaying()){
			m_videoView.stopPlayback();
		}
		
		super.onPause();
	  }
	  
	  @Override
	  protected void onResume() {
		super.onResume();
	  }
	  
	  @Override
	  public void onPrepared(MediaPlayer mp) {
		  m_progDialog.dismiss();
		  m_mediaController.show(CONTROLLER_DELAY);
		  m_videoView.start();
	  }
		
	  @Override
	  public boolean onError(MediaPlayer mp, int what, int extra) {
		  if (m_progDialog != null){
			  m_progDialog.dismiss();
		  }
		  // Returning true marks the error as handled, so VideoView shows no error dialog of its
		  // own and does not call a completion listener.
		  finish();
		  return true;
	  }

	@SuppressWarnings("deprecation")
	public void shareVideo(View v){
	  // Shows the managed dialog with this id; Activity builds it through onCreateDialog the first
	  // time.
	  showDialog(SELECT_ACT_DLG);
	}
	
	private final static int SELECT_ACT_DLG = 0;
	  
	@Override
	public void onComplete(Bundle values) {
  		// A successful Facebook dialog closes the viewer.
  		finish();
	}

	@Override
	public void onFacebookError(FacebookError e) {
	}

	/**
	 * Facebook DialogError overload, separate from the MediaPlayer onError above; it does nothing.
	 */
	@Override
	public void onError(DialogError e) {
	}

	@Override
	public void onCancel() {
	}
}
