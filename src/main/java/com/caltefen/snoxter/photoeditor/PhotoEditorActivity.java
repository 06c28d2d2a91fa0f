/*
 * Hosts a full-screen photo editor. It loads a source image and hands it to a PhotoGLSurfaceView,
 * which holds the edit history, then swaps toolbar fragments as the user picks a tool. The GL view
 * is exposed through several interface fields that the fragments use. toolbarsManager replaces the
 * title and toolbar containers and pushes each tool onto the fragment back stack, so Back returns
 * to the main toolbar. On each resume the source file is decoded again, scaled to a working size
 * and the stored history replayed onto it. Saving writes a full JPEG, a thumbnail and, when
 * anything was edited, a JSON history, sets the activity result and finishes; buying premium
 * frames goes through the billing service and records the purchase in shared preferences.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.options.billing.BillingService;
import com.caltefen.snoxter.options.billing.Consts;
import com.caltefen.snoxter.options.billing.PurchaseObserver;
import com.caltefen.snoxter.options.billing.ResponseHandler;
import com.caltefen.snoxter.options.billing.Security;
import com.caltefen.snoxter.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.snoxter.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.snoxter.photoeditor.renderer.ICropPicture;
import com.caltefen.snoxter.photoeditor.renderer.IPictureRenderer;
import com.caltefen.snoxter.photoeditor.renderer.IPictureRotation;
import com.caltefen.snoxter.photoeditor.renderer.IUndoRedoOperations;
import com.caltefen.snoxter.photoeditor.renderer.PhotoGLSurfaceView;
import com.caltefen.snoxter.utils.Logger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements IPictureManager for the editor and acts as the listener of FramesSellerDialog, whose
 * positive click starts the frames purchase.
 */
public class PhotoEditorActivity extends FragmentActivity implements
		IPictureManager, FramesSellerDialog.NoticeDialogListener {

	/**
	 * Upper bound in pixels for either side of the decoded working bitmap and of the image
	 * requested from the GL view when saving.
	 */
	private static final int MAX_SIDE_SIZE = 1200;
	/**
	 * Width and height in pixels of the square thumbnail written next to the full image.
	 */
	private static final int SMALL_THUMB_SIDE = 90;

	/**
	 * Read from the launching intent; passed to the interaction handler threads and into the JSON
	 * history.
	 */
	String m_token;
	private String m_uid;
	private String m_hash;
	private String m_time;
	private String m_destDir;

	public static final int MAIN_TITLE = 2000;
	public static final int TOOLBAR_TITLE = 2001;

	public static final String KEY_IS_UPLOADER = "key_is_uploader";

	/**
	 * Extra keys read from the launching intent in onCreate and savePicture.
	 */
	public static final String KEY_SOURCE = "key_source";
	public static final String KEY_SAVE_PATH = "key_save_path";
	public static final String KEY_UID = "key_uid";
	public static final String KEY_HASH = "key_hash";
	public static final String KEY_TOKEN = "key_token";
	public static final String KEY_TIME = "key_time";

	private String m_sourcePath;

	public static final String KEY_PROGRESS_DLG = "showing";

	/**
	 * Extra keys of the result intent built in uploader mode.
	 */
	public static final String KEY_SELECTED_FRIENDS = "key_selected";
	public static final String RESULT_SOURCE = "result_source";
	public static final String SHAR_MODE = "shar_mode";
	public static final String SHAR_SELECTED = "shar_selected";
	public static final String RESULT_FBSHARE = "fb_share";
	public static final String RESULT_HASH = "result_hash";
	public static final String RESULT_TIME = "result_time";
	public static final String RESULT_SAVE_TO_DEVICE = "save_to_device_flag";

	public static final String RESULT_PATH_IMAGE_FULL = "result_path_image_full";
	public static final String RESULT_PATH_IMAGE_SMALL = "result_path_image_small";

	public static final String SP_FILE_NAME = "phedt_settings";

	/**
	 * Tool ids kept in m_currentToolbar and passed to ToolbarTitleFragment so the title matches
	 * the tool.
	 */
	public static final int TOOLBAR_MAIN = 1000;
	public static final int TOOLBAR_ROTATION = 1001;
	public static final int TOOLBAR_CROP = 1002;
	public static final int TOOLBAR_FILTERS = 1003;
	public static final int TOOLBAR_FRAMES = 1004;
	public static final int TOOLBAR_PROPERTIES = 1005;
	public static final int TOOLBAR_ENHANCES = 1006;

	private static final String TOOLBAR_KEY_NAME = "curtoolbar";
	private static final String CURRENT_FRAME_ID = "curframeid";
	private static final String TITLE_KEY_NAME = "curtitle";
	private static final String HISTORYPOS_KEY_NAME = "histpos";

	/**
	 * Static, so the value read from the last launching intent is shared by all instances; when
	 * true the save result carries paths and sharing options back to the caller.
	 */
	protected static boolean m_isUploader = false;

	/**
	 * Set by each toolbarsManager show method and reset to TOOLBAR_MAIN by the back stack listener
	 * once the stack empties.
	 */
	public int m_currentToolbar = TOOLBAR_MAIN;
	private int m_curTitle = MAIN_TITLE;
	/**
	 * Tool id of the frame applied when the frames toolbar opened, or -1 when none; saved and
	 * restored with the instance state.
	 */
	private int m_curFrameID;
	/**
	 * Position in the GL view's action queue, captured in onPause and read back from the saved
	 * state in onCreate.
	 */
	private int m_historyPos = -1;

	int crop_count = 0;
	int rotate_count = 0;
	int effect_count = 0;
	int frame_count = 0;

	private PhotoGLSurfaceView m_GLView;

	public static final int PHOTOEDITOR_REQUEST = 432;

	private JSONObject m_history;

	public ICropPicture cropPicture;
	public IPictureRotation pictureRotation;
	public IPictureRenderer pictureRenderer;
	public IPicturesFramesCollection framesCollection;
	public IPicturesFiltersCollection filtersCollection;
	public IPictureEnhancesCollections enhancesCollection;
	public IUndoRedoOperations operHistory;
	public IPresetFilteringRules presetFilteringRules;
	public IImageProcessor imageProcessor;
	public IPictureManager pictureManager;

	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private Handler mHandler;
	private boolean m_isBoundShariumService;
	/**
	 * Shared by the frame and tilt hints; set to null once the touch interceptor has dismissed it.
	 */
	private PopupWindow m_frameHintWnd; // popup window with frame hint

	/**
	 * Sent as the developer payload with every purchase request.
	 */
	private String mPayloadContents = "DEVELOPER_PAYLOAD";

	// callback deciding whether a back press only hides something
	public interface OnBackPressed {
		public boolean onPressedToHide();
	}

	/**
	 * Must be set before the first back press, because onBackPressed calls it directly.
	 */
	public OnBackPressed m_onBackPressed;

	public void setOnBackPressed(OnBackPressed onBackPressed) {
		m_onBackPressed = onBackPressed;
	}

	/**
	 * Back is consumed when the callback reports it only hid something; otherwise default handling
	 * pops the fragment back stack or closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!m_onBackPressed.onPressedToHide()) {
			super.onBackPressed();
		}
	}

	public int getPhotoGLSViewOperCount() {
		return m_GLView.getOperationCount();
	}

	/**
	 * Operations the toolbar fragments use to switch tools; the single implementation below works
	 * on this activity's support FragmentManager.
	 */
	public interface IToolbarsManager {
		public void showRotationToolbar();

		public void showFramesToolbar();

		public void showFiltersToolbar();

		public void showCropToolbar();

		public void showEnhancesToolbar();

		public boolean showHidePreviewToolbar();

		public boolean isPreviewToolbarShown();

		public void deletePreviewToolbar();

		public void showMainToolbar();

		public Fragment getCurrentToolbar();

		public int getCurrentToolbarID();
	}

	/**
	 * Each tool's show method replaces the title and toolbar containers in one transaction and
	 * adds it to the back stack, so one Back press restores the previous pair; showMainToolbar
	 * skips the back stack because it is the root state.
	 */
	public IToolbarsManager toolbarsManager = new IToolbarsManager() {

		@Override
		public void showRotationToolbar() {

			// Set before the fragments are built because ToolbarTitleFragment.newInstance receives
			// this id.
			m_currentToolbar = TOOLBAR_ROTATION;

			// Create new fragments and transaction
			Fragment RotationToolbar = new RotationToolbarFragment();
			Fragment TitleToolbar = ToolbarTitleFragment.newInstance(
					m_currentToolbar, false);

			// Get a reference to the FragmentManager
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();

			// Start a new FragmentTransaction
			FragmentTransaction transaction = fm.beginTransaction();

			transaction.replace(R.id.phedt_title_container, TitleToolbar);
			transaction.replace(R.id.phedt_toolbars_container, RotationToolbar);
			transaction.addToBackStack(null);
			transaction.commit();

			// Runs a PhotoeditorUIInteractionHandler for this tool on its own thread, passing the
			// token and the tool's constant.
			new Thread(new PhotoeditorUIInteractionHandler(m_token, PhotoeditorUIInteractionHandler.PHOTOED_ORIENT))
					.start();

		}

		@Override
		public void showFramesToolbar() {

			// Reopening the frames tool while it is already current does nothing, so no second
			// identical entry is stacked.
			if (m_currentToolbar == TOOLBAR_FRAMES) {
				return;
			}
			m_currentToolbar = TOOLBAR_FRAMES;

			// The current frame's tool id goes to the frames list and the title fragment is told
			// whether a frame is applied; with no frame the id is -1.
			boolean isCurFrame = (pictureRenderer.getCurrentFrame() != null);
			m_curFrameID = isCurFrame ? pictureRenderer.getCurrentFrame()
					.getToolID() : -1;

			// Create new fragments and transaction
			Fragment FramesToolbar = FramesToolbarFragment
					.newInstance(m_curFrameID);
			Fragment TitleToolbar = ToolbarTitleFragment.newInstance(
					m_currentToolbar, isCurFrame);

			// Get a reference to the FragmentManager
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();

			// Start a new FragmentTransaction
			FragmentTransaction transaction = fm.beginTransaction();

			transaction.replace(R.id.phedt_title_container, TitleToolbar);
			transaction.replace(R.id.phedt_toolbars_container, FramesToolbar);
			transaction.addToBackStack(null);
			transaction.commit();

			new Thread(new PhotoeditorUIInteractionHandler(m_token, PhotoeditorUIInteractionHandler.PHOTOED_FRAMES))
					.start();

		}

		@Override
		public void showFiltersToolbar() {

			m_currentToolbar = TOOLBAR_FILTERS;

			// Create new fragments and transaction
			Fragment FiltersToolbar = new FiltersToolbarFragment();
			Fragment TitleToolbar = ToolbarTitleFragment.newInstance(
					m_currentToolbar, false);

			// Get a reference to the FragmentManager
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();

			// Start a new FragmentTransaction
			FragmentTransaction transaction = fm.beginTransaction();

			transaction.replace(R.id.phedt_title_container, TitleToolbar);
			transaction.replace(R.id.phedt_toolbars_container, FiltersToolbar);
			transaction.addToBackStack(null);
			transaction.commit();

			new Thread(new PhotoeditorUIInteractionHandler(m_token, PhotoeditorUIInteractionHandler.PHOTOED_EFFECTS))
					.start();

		}

		@Override
		public void showCropToolbar() {

			m_currentToolbar = TOOLBAR_CROP;

			// Create new fragments and transaction
			Fragment CropToolbar = new CropToolbarFragment();
			Fragment TitleToolbar = ToolbarTitleFragment.newInstance(
					m_currentToolbar, false);

			// Get a reference to the FragmentManager
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();

			// Start a new FragmentTransaction
			FragmentTransaction transaction = fm.beginTransaction();

			transaction.replace(R.id.phedt_title_container, TitleToolbar);
			transaction.replace(R.id.phedt_toolbars_container, CropToolbar);
			transaction.addToBackStack(null);
			transaction.commit();

			new Thread(new PhotoeditorUIInteractionHandler(m_token, PhotoeditorUIInteractionHandler.PHOTOED_CROP))
					.start();

		}

		public void showEnhancesToolbar() {

			m_currentToolbar = TOOLBAR_ENHANCES;

			// Create new fragments and transaction
			Fragment cfiltersToolbar = new EnhancesToolbarFragment();
			Fragment TitleToolbar = ToolbarTitleFragment.newInstance(
					m_currentToolbar, false);

			// Get a reference to the FragmentManager
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();

			// Start a new FragmentTransaction
			FragmentTransaction transaction = fm.beginTransaction();

			transaction.replace(R.id.phedt_title_container, TitleToolbar);
			transaction
					.replace(R.id.phedt_toolbars_container, cfiltersToolbar);
			transaction.addToBackStack(null);
			transaction.commit();

		}

		// Toggles the preview fragment: a visible one is hidden and true returned, a hidden one is
		// shown and false returned, and when none exists it is added and false returned. None of
		// these use the back stack, so Back does not undo them.
		public boolean showHidePreviewToolbar() {

			boolean res = false;

			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.phedt_preview_container);

			if (f != null) {

				FragmentTransaction transaction = fm.beginTransaction();

				if (!f.isHidden()) {
					transaction.hide(f);
					res = true;

				} else {
					transaction.show(f);
					res = false;
				}
				transaction.commit();

			} else {

				// Create new fragments and transaction
				Fragment PreviewToolbar = new PreviewToolbarFragment();

				// Start a new FragmentTransaction
				FragmentTransaction transaction = fm.beginTransaction();

				transaction.add(R.id.phedt_preview_container, PreviewToolbar);
				transaction.commit();
			}

			return res;
		}

		public boolean isPreviewToolbarShown() {
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.phedt_preview_container);
			return (f != null && !f.isHidden());
		}

		// Removes the preview fragment entirely, so the next showHidePreviewToolbar call adds a
		// new one.
		public void deletePreviewToolbar() {
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.phedt_preview_container);
			if (f != null) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(f);
				transaction.commit();
			}
		}

		public Fragment getCurrentToolbar() {
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();
			return fm.findFragmentById(R.id.phedt_toolbars_container);
		}

		// Not added to the back stack; the main toolbar is the base that popping returns to.
		public void showMainToolbar() {

			m_currentToolbar = TOOLBAR_MAIN;

			// Create new fragments and transaction
			Fragment MainToolbar = new MainToolbarFragment();
			Fragment TitleToolbar = new TitleFragment();

			// Get a reference to the FragmentManager
			FragmentManager fm = PhotoEditorActivity.this
					.getSupportFragmentManager();

			// Start a new FragmentTransaction
			FragmentTransaction transaction = fm.beginTransaction();

			transaction.replace(R.id.phedt_title_container, TitleToolbar);
			transaction.replace(R.id.phedt_toolbars_container, MainToolbar);
			transaction.commit();

		}

		public int getCurrentToolbarID() {
			return m_currentToolbar;
		}

	};

	/**
	 * Pops one back stack entry, returning from a tool to the toolbar shown before it.
	 */
	public void backToMain() {
		FragmentManager fm = PhotoEditorActivity.this
				.getSupportFragmentManager();
		fm.popBackStack();
	}

	/**
	 * Decodes the image in two passes and returns a copy turned upright by its EXIF orientation
	 * and scaled so neither side exceeds the working limit, with both sides even.
	 */
	private Bitmap loadBitmap(String path) {

		// ROTATE BITMAP
		float angle = 0;
		// A missing or unreadable EXIF block leaves the angle at 0; decoding still proceeds.
		try {
			ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			default:
				angle = 0;
				break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the dimensions and allocates no pixel memory.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);

		int scale = 1;
		// Finds the smallest subsample factor whose halved result puts both sides below
		// MAX_SIDE_SIZE. For 4000 x 3000, scale 1 gives 2000 and 1500, still too large, so scale
		// becomes 2; 1000 and 750 stop the loop and the file decodes at about 2000 x 1500.
		while (o.outWidth / scale / 2 >= MAX_SIDE_SIZE
				|| o.outHeight / scale / 2 >= MAX_SIDE_SIZE) {
			scale++;
		}

		Bitmap bm;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		bm = BitmapFactory.decodeFile(path, o2);

		/*
		 * Limit the working size to twice the larger screen side, but never
		 * more than the maximum side size
		 */

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The limit is twice the longer display side, capped at MAX_SIDE_SIZE; a 1280 x 720
		// display gives 2560, capped to 1200.
		int max = display.getHeight();
		int w = display.getWidth();
		if (w > max) {
			max = w;
		}
		max *= 2;
		if (max > MAX_SIDE_SIZE)
			max = MAX_SIDE_SIZE;

		// scale2 is the larger of width/max and height/max, floored at 1 so small images are never
		// enlarged. For 2000 x 1500 and max 1200 it is 2000/1200, about 1.667.
		float scale2 = bm.getWidth() / (float)max;
		if ((float)bm.getHeight() / max > scale2){

			scale2 = bm.getHeight() / (float)max;
		}
		if (scale2 < 1) {

			scale2 = 1;
		}

		// Correct rotation
		Matrix rotationMatrix = new Matrix();
		// scale2 is taken before rotating, but the same limit bounds both sides, so swapping width
		// and height keeps the result within it.
		if (angle != 0) {
			rotationMatrix.postRotate(angle);
		}

		Bitmap newbmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), rotationMatrix, false);

		// Both sides are rounded up to even numbers. Continuing the example with a 90-degree EXIF
		// angle, the rotated 1500 x 2000 bitmap becomes 900 x 1200.
		int newx = (int)(newbmp.getWidth() / scale2);
		if(newx % 2 != 0){
			newx++;
		}
		int newy = (int)(newbmp.getHeight() / scale2);
		if(newy % 2 != 0){
			newy++;
		}

		return Bitmap.createScaledBitmap(newbmp, newx, newy,
				false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen and no title bar are set before setContentView, since requestWindowFeature
		// must precede content being set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoeditor_main_activity);

		pictureManager = this;

		m_sourcePath = getIntent().getExtras().getString(KEY_SOURCE);
		File srcFile = new File(m_sourcePath);
		if (!srcFile.exists()) {
			finish();
		}

		m_destDir = getIntent().getExtras().getString(KEY_SAVE_PATH);
		m_uid = getIntent().getExtras().getString(KEY_UID);
		m_hash = getIntent().getExtras().getString(KEY_HASH);
		m_token = getIntent().getExtras().getString(KEY_TOKEN);
		m_time = getIntent().getExtras().getString(KEY_TIME);

		m_isUploader = getIntent().getExtras()
				.getBoolean(KEY_IS_UPLOADER, false);

		FrameLayout glLayout = (FrameLayout) findViewById(R.id.phedt_surface_container);

		m_GLView = new PhotoGLSurfaceView(PhotoEditorActivity.this);
		m_GLView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT)); // in order to fill parent
		// DEBUG_CHECK_GL_ERROR makes GLSurfaceView check for a GL error after each GL call and
		// throw when one occurs.
		m_GLView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR); // set flag
																	// to check
																	// GL errors
		glLayout.addView(m_GLView);

		Bitmap cropIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.pointer);
		m_GLView.setCornerIcon(cropIcon);

		// The GL view implements rotation, rendering, crop, undo/redo and image processing itself
		// and supplies the frame, filter and enhance collections, so all these fields lead to the
		// same object; only the preset filtering rules are separate.
		pictureRotation = m_GLView;
		pictureRenderer = m_GLView;
		cropPicture = m_GLView;
		operHistory = m_GLView;
		framesCollection = m_GLView.getFramesCollections();
		filtersCollection = m_GLView.getFiltersCollection();
		enhancesCollection = m_GLView.getEnhancesCollections();
		imageProcessor = m_GLView;
		presetFilteringRules = new ConstPresetFiltersCollection();

		// After a configuration change the retained list holds the history JSON at index 0 and the
		// crop rectangle at index 1, in the order written by
		// onRetainCustomNonConfigurationInstance; any other size is ignored.
		@SuppressWarnings("unchecked")
		ArrayList<Object> savedObj = (ArrayList<Object>) getLastCustomNonConfigurationInstance();
		if (savedObj != null && savedObj.size() == 2) {

			m_history = (JSONObject) savedObj.get(0);
			cropPicture.setCropRect(((ICropPicture.CropRect) savedObj.get(1)));
		}

		// A fresh start shows the main toolbar; on recreation the fragment manager restores the
		// fragments itself, so only the toolbar id, frame id, history position and progress dialog
		// flag are read back.
		if (savedInstanceState != null) {

			m_historyPos = savedInstanceState.getInt(HISTORYPOS_KEY_NAME);
			m_currentToolbar = savedInstanceState.getInt(TOOLBAR_KEY_NAME,
					TOOLBAR_MAIN);
			m_curFrameID = savedInstanceState.getInt(CURRENT_FRAME_ID, 0);

			m_GLView.showHistoryProcDialog = savedInstanceState.getBoolean(
					KEY_PROGRESS_DLG, false);
		} else {
			// show main toolbar
			toolbarsManager.showMainToolbar();
		}

		// when the back stack becomes empty the main toolbar is current again
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
							m_currentToolbar = TOOLBAR_MAIN;
						}
					}
				});

		// Add context to application required by Google Analytics
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Add Google Analytics tracker
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		// Paired with activityStart in onStart.
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Keys written here must match those read in onCreate; the history position comes from the
		// GL view's queue, not from m_historyPos.
		outState.putInt(TOOLBAR_KEY_NAME, m_currentToolbar);
		outState.putInt(TITLE_KEY_NAME, m_curTitle);
		outState.putInt(HISTORYPOS_KEY_NAME, m_GLView.editorActionQueue
				.getCurrentPos());
		outState.putInt(CURRENT_FRAME_ID, m_curFrameID);

		outState.putBoolean(KEY_PROGRESS_DLG, m_GLView.showHistoryProcDialog);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// if popup is opened
		// close it
		if (m_frameHintWnd != null) {
			m_frameHintWnd.dismiss();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The bitmap is decoded anew from the source file on every resume; the GL view then
		// resumes and replays the recorded history onto it, so after a pause the image shows the
		// source plus all edits.
		if (m_GLView != null) {
			m_GLView.setSourceBitmap(loadBitmap(m_sourcePath));

			m_GLView.onResume();
			m_GLView.editorActionQueue.getOperationsCount();
			m_GLView.applyAllHistory();
		}

	}

	// keeps the editing history and the crop rectangle across
	// configuration changes; read back in onCreate
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Index order is fixed: onCreate expects the history at 0 and the crop rectangle at 1.
		ArrayList<Object> res = new ArrayList<Object>();
		JSONObject history = m_GLView.actionQueueToJSON(m_uid, m_hash, m_token,
				m_time);
		ICropPicture.CropRect rect = cropPicture.getCropRect();

		res.add(history);
		res.add(rect);

		return res;
	}

	@Override
	protected void onPause() {
		if (m_GLView != null) {
			// The queue position is captured before the GL view is paused.
			m_historyPos = m_GLView.editorActionQueue.getCurrentPos();
			m_GLView.onPause();
		}
		Log.i("PhotoeditorActivity", "onPause");
		super.onPause();
	}

	@Override
	public void savePicture() {
		Logger.log(this, "savePict");
		// Runs the export off the UI thread behind a modal, non-cancelable progress dialog;
		// onPostExecute always finishes the activity, whatever result was set.
		AsyncTask<Void, Void, Void> savingTask = new AsyncTask<Void, Void, Void>() {
			ProgressDialog procDlg;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				m_GLView.dismissDialogs();
				procDlg = ProgressDialog.show(PhotoEditorActivity.this, "",
						"Saving image...", true, false);
			}

			@Override
			protected void onPostExecute(Void result) {
				procDlg.dismiss();
				Runtime rt = Runtime.getRuntime();
				rt.gc();

				PhotoEditorActivity.this.finish();
			}

			@Override
			protected Void doInBackground(Void... params) {
				Logger.log(this, "onSavePictBackground");
				// The GL view renders the final image with each side limited to MAX_SIDE_SIZE;
				// null means nothing was produced and the activity ends cancelled.
				Bitmap resImg = m_GLView.getResultImage(MAX_SIDE_SIZE);
				if (resImg == null) {
					setResult(RESULT_CANCELED);
				}

				else {

					try {

						// Falls back to reading the save path from the intent again.
						if (m_destDir == null) {
							m_destDir = getIntent().getExtras().getString(
									KEY_SAVE_PATH);
						}

						File f = new File(m_destDir);
						if (!f.exists()) {
							f.mkdirs();
						}

						// The full image is written under m_hash plus _f at JPEG quality 70, then
						// a SMALL_THUMB_SIDE square thumbnail, center-cropped by ThumbnailUtils,
						// under m_hash at quality 100.
						FileOutputStream out = new FileOutputStream(m_destDir
								+ "/" + m_hash + "_f");

						resImg.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.close();

						Bitmap bit = ThumbnailUtils.extractThumbnail(resImg,
								SMALL_THUMB_SIDE, SMALL_THUMB_SIDE);
						out = new FileOutputStream(m_destDir + "/" + m_hash);
						bit.compress(Bitmap.CompressFormat.JPEG, 100, out);

						out.close();
						// A JSON history is written only when the queue has operations or a frame
						// is applied (frameID not -1); an existing file of that name is deleted
						// first so it is replaced.
						if (m_GLView.editorActionQueue.getOperationsCount() > 0
								|| m_GLView.frameID != -1) {
							String res = m_GLView.actionQueueToJSON(m_uid,
									m_hash, m_token, m_time).toString();
							File historyFile = new File(m_destDir, m_hash
									+ ".json");
							if (historyFile.exists()) {
								historyFile.delete();
							}
							BufferedWriter buf = new BufferedWriter(
									new FileWriter(historyFile));
							buf.write(res);
							buf.flush();
							buf.close();
						}

						// uploader mode returns the saved paths and sharing
						// options to the caller
						if (m_isUploader) {
							Intent result = new Intent();
							// Sharing mode, selected friends and checkbox states are read from
							// static fields of TitleFragment; an absent checkbox counts as
							// unchecked.
							result.putExtra(SHAR_MODE,
									TitleFragment.s_sharingMode);
							result.putExtra(KEY_SELECTED_FRIENDS,
									TitleFragment.m_selectedFriends);
							result.putExtra(RESULT_PATH_IMAGE_SMALL, m_destDir
									+ "/" + m_hash);
							result.putExtra(RESULT_PATH_IMAGE_FULL, m_destDir
									+ "/" + m_hash + "_f");
							result.putExtra(RESULT_HASH, m_hash);
							result.putExtra(RESULT_SOURCE, m_sourcePath);
							result.putExtra(RESULT_TIME, m_time);
							result.putExtra(
									RESULT_FBSHARE,
									TitleFragment.m_fbCheckBox != null ? TitleFragment.m_fbCheckBox
											.isChecked() : false);
							result.putExtra(
									RESULT_SAVE_TO_DEVICE,
									TitleFragment.m_saveToDevCheckBox != null ? TitleFragment.m_saveToDevCheckBox
											.isChecked() : false);
							setResult(RESULT_OK, result);
						} else {
							setResult(RESULT_OK);
						}

					} catch (IOException e) {
						e.printStackTrace();
						// Any write failure turns the result into RESULT_CANCELED; files written
						// before the failure stay on disk.
						setResult(RESULT_CANCELED);
					}
				}

				return null;
			}
		};
		savingTask.execute();
	}

	/**
	 * Applies the current frame and stores that premium frames were bought
	 */
	private void apllyBoughtFrames() {
		// The frame is applied and the purchase flag committed before the back stack is popped and
		// the frames list is refreshed.
		pictureRenderer.applyCurrentFrame();

		// add the record with this purchase into storrage
		final String PREMIUM_FRAMES_SETTINGS = getString(R.string.premium_frames_settings);;
		// Preference file and key names come from string resources; the flag is only ever set to
		// true here.
		final String KEY = getString(R.string.premium_frames_bought_key);
		SharedPreferences pref = getSharedPreferences(PREMIUM_FRAMES_SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(KEY, true);
		ed.commit();

		backToMain();
		framesCollection.updateFrames();
	}

	/**
	 * Show popup window with hint on first start
	 */
	public void showPhotoeditorFrameHint() {
		// The hint shows once: the flag is stored before the popup opens, so later calls find the
		// key and do nothing.
		SharedPreferences sp = getSharedPreferences("pref", 0);

		if (!sp.contains("frame_hint")) {
			sp.edit().putBoolean("frame_hint", true).commit();
			RelativeLayout list = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.photoeditor_hint, null);
			m_frameHintWnd = new PopupWindow(list);
			// Touches anywhere are caught by the interceptor, which dismisses the hint, clears the
			// field and returns true so the touch goes no further.
			m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());
			m_frameHintWnd
					.setTouchInterceptor(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (m_frameHintWnd != null) {
								m_frameHintWnd.dismiss();
								m_frameHintWnd = null;
							}
							return true;
						}
					});

			View v = findViewById(R.id.phedt_mail_lo);
			// The popup takes the size of the phedt_mail_lo view and is anchored to the bottom of
			// the window.
			m_frameHintWnd.setWidth(v.getWidth());
			m_frameHintWnd.setHeight(v.getHeight());
			m_frameHintWnd.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Show popup window with hint on first start
	 */
	public void showPhotoeditorTiltHint() {
		// Works like the frame hint but is keyed on tilt_hint; both share m_frameHintWnd, so one
		// hide method closes either.
		SharedPreferences sp = getSharedPreferences("pref", 0);

		if (!sp.contains("tilt_hint")) {
			sp.edit().putBoolean("tilt_hint", true).commit();
			RelativeLayout list = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.photoeditor_hint, null);
			m_frameHintWnd = new PopupWindow(list);
			m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());
			m_frameHintWnd
					.setTouchInterceptor(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (m_frameHintWnd != null) {
								m_frameHintWnd.dismiss();
								m_frameHintWnd = null;
							}
							return true;
						}
					});

			View v = findViewById(R.id.phedt_mail_lo);
			m_frameHintWnd.setWidth(v.getWidth());
			m_frameHintWnd.setHeight(v.getHeight());
			m_frameHintWnd.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Hide hint about tilt
	 */
	public void hideTiltHint() {
		hideFrameHint(); // same rules for posible actions
	}

	/**
	 * Hide hint of frame editing
	 */
	public void hideFrameHint() {
		// Dismisses whichever hint popup the shared field holds.
		if (m_frameHintWnd != null) {
			m_frameHintWnd.dismiss();
		}
	}

	// user clicked OK bar "buy frames"
	public void onDialogPositiveClick(DialogFragment dialog) {

		// start the billing service; the observer receives the purchase result
		BillingService mBillingService = new BillingService();
		// A new BillingService is built per click. The observer is registered with ResponseHandler
		// before the request so it receives the response through mHandler, bound to the thread
		// running this click.
		mBillingService.setContext(this);

		mHandler = new Handler();
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
		ResponseHandler.register(mDungeonsPurchaseObserver);

		// Requests the in-app item with mPayloadContents as its payload.
		mBillingService.requestPurchase("frames1", Consts.ITEM_TYPE_INAPP,
				mPayloadContents);

	}

	// user clicked NO bar "buy frames"
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	/**
	 * Receives billing callbacks; only onRequestPurchaseResponse changes app state, the others
	 * only log.
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver {
		public DungeonsPurchaseObserver(Handler handler) {
			super(PhotoEditorActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {

			if (type == null || type.equals(Consts.ITEM_TYPE_INAPP)) {
			} else if (type.equals(Consts.ITEM_TYPE_SUBSCRIPTION)) {
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			Logger.log(this, "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState);

			if (developerPayload == null) {
				Logger.log(this, itemId, purchaseState.toString());
			} else {
				Logger.log(this, itemId, purchaseState + "\n\t"
						+ developerPayload);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

			Logger.log(this, "PURCHASE RESPONCE: " + request.mProductId + ": "
					+ responseCode);

			// On RESULT_OK the frames are unlocked only when Security.s_isOk is set; the log lines
			// are written either way.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {

				// purchase has been requested and acknowledged

				if (Security.s_isOk) {

					apllyBoughtFrames();
				}

				Logger.log(this, "purchase was successfully sent to server");
				Logger.log(this, request.mProductId, "sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Logger.log(this, "user canceled purchase");
				Logger.log(this, request.mProductId,
						"dismissed purchase dialog");
			} else {
				Logger.log(this, "purchase failed");
				Logger.log(this, request.mProductId,
						"request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {

			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Logger.log(this, "completed RestoreTransactions request");
			} else {

				Logger.log(this, "RestoreTransactions error: " + responseCode);
			}

		}
	}

	private enum Managed {
		MANAGED,
		UNMANAGED,
		SUBSCRIPTION
	}

}
