/*
 * Shows a popup strip of preview thumbnails over an anchor view, one per preset filtering rule,
 * and applies a rule to the edited image when its thumbnail is tapped. Thumbnails are built one
 * rule at a time: showContentView asks the image processor for rule 0, and each onFinishBuilding
 * callback adds a thumbnail and requests the next rule until all are done, with a blocking
 * progress dialog shown meanwhile. m_state and m_currRule carry this chain between calls, and
 * pauseProcessing and continueProcessing suspend it and restart it at the current rule. A toggle
 * button expands or collapses the strip and stores that choice in shared preferences, and update()
 * resizes the popup after each visibility change.
 */
package com.caltefen.snoxter.photoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.renderer.IPictureUpdater;

public class PreviewGallery implements IImageProcessor.OnFinishBuildingImageListener {
	private static final String KEY_CONTENT_SHOWN = "isShown";

	private PhotoEditorActivity m_parentActivity;
	private PopupWindow m_popupMenu;
	private View m_anchorView;
	private LinearLayout m_mainView;
	private LinearLayout m_contentLayout;
	private View m_contentView;
	/**
	 * Index of the rule whose thumbnail is being built; after the build it equals the rule count.
	 */
	private int m_currRule;
	
	/**
	 * Build lifecycle: NOT_BUILT until the first request, PROCESSING while a rule is in flight,
	 * IS_PAUSED after pauseProcessing, and IS_BUILT once every rule has a thumbnail.
	 */
	public static final int STATE_PROCESSING = 0;
	public static final int STATE_IS_BUILT = 1;
	public static final int STATE_IS_PAUSED = 2;
	public static final int STATE_NOT_BUILT = 3;
	
	private int m_state = STATE_NOT_BUILT;
	
	private ProgressDialog frameProcDlg;
	
	
	public PreviewGallery(PhotoEditorActivity parentActivity, View anchor) {
		m_parentActivity = parentActivity;
		// KEY_CONTENT_SHOWN stores whether the content is expanded. It defaults to true, so the
		// first run starts expanded.
		boolean isContentShown = m_parentActivity.getSharedPreferences(PhotoEditorActivity.SP_FILE_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CONTENT_SHOWN, true);
		m_anchorView = anchor;
		m_mainView = (LinearLayout) ((LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photoeditor_preview_gallery_layout, null);
		m_contentView = m_mainView.findViewById(R.id.phedt_content_view);
		
		final View tipView = m_mainView.findViewById(R.id.phedt_preview_gallary_btn);
		tipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = m_parentActivity.getSharedPreferences(PhotoEditorActivity.SP_FILE_NAME, Context.MODE_PRIVATE);
				// Collapsed: expand, which starts the build on the first expansion. Expanded:
				// collapse and give the button a 10 dp padding.
				if(m_contentView.getVisibility() == View.GONE) {
					((ImageView)v).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.up4));
					sp.edit().putBoolean(KEY_CONTENT_SHOWN, true).commit();
					v.setPadding(0, 0, 0, 5);
					showContentView();
					update();
				} else {
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m_parentActivity.getResources().getDisplayMetrics());
					((ImageView)v).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.down4));
					v.setPadding(px, px, px, px);
					sp.edit().putBoolean(KEY_CONTENT_SHOWN, false).commit();
					m_contentView.setVisibility(View.GONE);
					update();
				}
			}
		});
		
		// Raw ints passed as MeasureSpecs have mode bits of zero, meaning UNSPECIFIED, so the
		// layout measures to its content size.
		m_mainView.measure(320, 200);
		
		m_popupMenu = new PopupWindow(parentActivity);
		m_popupMenu.setWidth(m_mainView.getMeasuredWidth());
		m_popupMenu.setHeight(m_mainView.getMeasuredHeight());
		m_popupMenu.setTouchable(true);
		m_popupMenu.setContentView(m_mainView);
		m_popupMenu.setOutsideTouchable(false);
		
		if (m_popupMenu.isShowing()) {
			m_popupMenu.dismiss();
		}
		
		// A negative y offset equal to the anchor height puts the popup's top level with the
		// anchor's top instead of below it.
		m_popupMenu.showAsDropDown(m_anchorView, 0, -m_anchorView.getHeight());

		if(isContentShown) {
			((ImageView)tipView).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.up4));
			showContentView();
		} else {
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m_parentActivity.getResources().getDisplayMetrics());
			tipView.setPadding(px,px,px,px);
			((ImageView)tipView).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.down4));
			m_contentView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		m_anchorView = null;
		m_mainView = null;
		m_popupMenu = null;
		super.finalize();
	}
	

	protected void showContentView() {
		// The content layout is set once a build has started, so later expansions only show and
		// resize it instead of building again.
		if(m_contentLayout != null) {
			m_contentView.setVisibility(View.VISIBLE);
			m_mainView.measure(320, 200);
			m_popupMenu.update(m_anchorView.getWidth(), m_mainView.getMeasuredHeight());
		} else {
			if(m_state == STATE_NOT_BUILT) {
				m_contentView.setVisibility(View.VISIBLE);
				m_contentLayout = (LinearLayout)m_contentView.findViewById(R.id.phedt_content_view_lo);		
				m_currRule = 0;
				// Not cancelable; it is dismissed in onFinishBuilding once the last rule is done.
				frameProcDlg = ProgressDialog.show(m_parentActivity, "", "Preparing image...", true, false);
			}
			String rule = m_parentActivity.presetFilteringRules.getFilteringRule(m_currRule);			
			m_parentActivity.imageProcessor.processImage(rule, this);
			m_state = STATE_PROCESSING;
		}
	}
	
	public int getState() {
		return m_state;
	}
	
	public void hide() {
		m_mainView.setVisibility(View.GONE);
		update();
	}
	
	public void show() {
		m_mainView.setVisibility(View.VISIBLE);
		update();
	}
	
	public void pauseProcessing() {
		// Only flags the state; a request already in flight still calls back, and onFinishBuilding
		// drops its result.
		if(m_state == STATE_PROCESSING) m_state = STATE_IS_PAUSED;
	}
	
	public void continueProcessing() {		
		// Re-requests m_currRule, the rule whose result was dropped while paused.
		if(m_state == STATE_IS_PAUSED) {
			m_state = STATE_PROCESSING;
			String rule = m_parentActivity.presetFilteringRules.getFilteringRule(m_currRule);			
			m_parentActivity.imageProcessor.processImage(rule, this);
		}
	}
	
	/**
	 * Sizes the popup by case: with content shown it uses the full display width, when collapsed
	 * it uses the measured size, and a hidden main view shrinks it to 0 by 0.
	 */
	public synchronized void update() {
		if(m_popupMenu != null) {
			m_mainView.measure(100, 100);
			
			if(m_contentView != null && m_contentView.getVisibility() == View.VISIBLE && m_mainView.getVisibility() != View.GONE) {
				WindowManager wm = (WindowManager) m_parentActivity.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if (m_popupMenu != null) {
					m_popupMenu.update(display.getWidth(), m_mainView.getMeasuredHeight());
				}
			} else if(m_mainView.getVisibility() != View.GONE){
				if (m_popupMenu != null) {
					m_popupMenu.update(m_mainView.getMeasuredWidth(), m_mainView.getMeasuredHeight());
				}
			} else {
				if(m_popupMenu != null) {
					m_popupMenu.update(0,0);
				}
			}
		}
	}
	
	@Override
	public void onFinishBuilding(Bitmap resImg) {		
		// The bitmap from a paused request is discarded without adding a thumbnail.
		if(m_state == STATE_IS_PAUSED) {
			// paused in the middle of the image processing: m_currRule was not advanced, so
			// continueProcessing requests this rule again
		} else {
			WindowManager wm = (WindowManager) m_parentActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			float ratio = (float)resImg.getWidth() / (float)resImg.getHeight();
			int bh; //button view params
			// Thumbnail side is 20% of the longer display side, clamped to 70..200 px: 1280 gives
			// 256, clamped to 200, and 320 gives 64, raised to 70. The margin is 6% of the side,
			// 12 px for 200.
			int h = display.getHeight() < display.getWidth() ? display.getWidth() : display.getHeight();
			bh = (int) (((float)h)*0.2);
			if(bh < 70) bh = 70; //min size
			if(bh > 200) bh = 200; //max size
			int marg = (int) (((float)bh)*0.06f);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(marg, marg, marg, marg);
			ImageView btn = new ImageView(m_parentActivity);
			btn.setAdjustViewBounds(true);
			// The rule index is stored on the view so m_onImageSelected can look the rule up.
			btn.setTag(m_currRule);
			// A square result is scaled to bh by bh; any other ratio is center-cropped to a square
			// by extractThumbnail.
			if (ratio == 1.0f) {
				btn.setImageBitmap(Bitmap.createScaledBitmap(resImg, bh, bh, false));
			} else {
				btn.setImageBitmap(ThumbnailUtils.extractThumbnail(
						resImg, bh, bh));
			}
			btn.setOnClickListener(m_onImageSelected);
			m_contentLayout.addView(btn, lp);	
			
			m_currRule++;
			
			if(m_currRule < m_parentActivity.presetFilteringRules.getFilteringRulessCount()) {
				String rule = m_parentActivity.presetFilteringRules.getFilteringRule(m_currRule);			
				m_parentActivity.imageProcessor.processImage(rule, this);
				// Percent of rules finished: with 10 rules, after the third thumbnail this shows
				// 30 %.
				frameProcDlg.setMessage("Preparing image ("+(m_currRule*100/m_parentActivity.presetFilteringRules.getFilteringRulessCount())+" %)");
			} else {
				// Last rule done: close the dialog, resize the popup, mark the gallery built and
				// repaint the picture.
				if(frameProcDlg != null) {
					frameProcDlg.dismiss();
					frameProcDlg = null;
					update();
					m_state = STATE_IS_BUILT;
					((IPictureUpdater)m_parentActivity.pictureRenderer).repaint();
				}
			}	
			
			// The popup is resized again right after the second thumbnail is added.
			if(m_currRule == 2) {
				update();
			}
		}
	}
	
	private android.view.View.OnClickListener m_onImageSelected = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// The tag set in onFinishBuilding gives the rule index, and that rule is then passed
			// to the image processor's applyRule.
			Integer currRule = (Integer) v.getTag();
			String selectedRule = m_parentActivity.presetFilteringRules.getFilteringRule(currRule);
			m_parentActivity.imageProcessor.applyRule(selectedRule);
		}
	};

	float sx = -1f,sy=-1f;


}
