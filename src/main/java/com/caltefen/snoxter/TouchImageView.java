/*
 * Shows an image through a single Matrix: fit resets it to the centred fitted size, zoomTo scales
 * it around a focus point, drags translate it, and fixTranslation then pulls it back over the
 * view. Touches go to a ScaleGestureDetector for pinches and a GestureDetector for taps and drags.
 * m_zoom decides both whether drags pan and whether the attached pager may page.
 */
package com.caltefen.snoxter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView fitted to the view, zoomed by pinch or double tap up to the max zoom and panned while
 * zoomed. The pager given by setPager pages only while the image is not zoomed.
 */
public class TouchImageView extends ImageView {

	public interface DoubleClickInterface {
		public void singleClick();
		public void doubleClick();
	}

	private Matrix m_matrix = new Matrix();
	/**
	 * Zoom over the fitted size: 1 is fitted, m_maxZoom the most.
	 */
	private float m_zoom = 1f;
	private float m_maxZoom = 3f;
	private LockableViewPager m_pager;
	private DoubleClickInterface m_interface;
	private ScaleGestureDetector m_scaleDetector;
	private GestureDetector m_gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is the change since the last event, so multiplying by it gives
				// the new absolute zoom, which zoomTo then clamps.
				zoomTo(m_zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector see the rest of the gesture.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (m_interface != null) m_interface.singleClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed image goes back to the fitted size, a fitted one zooms in to the max.
				zoomTo(m_zoom > 1f ? 1f : m_maxZoom, e.getX(), e.getY());
				if (m_interface != null) m_interface.doubleClick();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags pan only when zoomed; the distances are the finger's movement, so the
				// image moves by their negation.
				if (m_zoom > 1f) {
					m_matrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
				}
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		m_maxZoom = maxZoom;
	}

	/**
	 * The pager pages while the image is not zoomed in.
	 */
	public void setPager(LockableViewPager pager) {
		m_pager = pager;
		m_pager.setPagingEnabled(m_zoom <= 1f);
	}

	public void setInterface(DoubleClickInterface doubleClickInterface) {
		m_interface = doubleClickInterface;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_scaleDetector.onTouchEvent(event);
		m_gestureDetector.onTouchEvent(event);
		// Both detectors get every event, since a single stream of touches can hold both a pinch
		// and taps.
		return true;
	}

	/**
	 * Fits the image into the view, centred, and sets the zoom back to 1.
	 */
	private void fit() {
		// ImageView's constructor sets an XML drawable before init has run.
		if (m_matrix == null) return;
		// Reset before the drawable and size checks, so a missing drawable or an unmeasured view
		// still leaves the view unzoomed and the pager enabled.
		m_zoom = 1f;
		if (m_pager != null) m_pager.setPagingEnabled(true);
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		// Example: a 2000x1000 image in a 1000x1000 view scales by 0.5 to 1000x500, placed with
		// its top at 250.
		m_matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(m_matrix);
	}

	private void zoomTo(float zoom, float focusX, float focusY) {
		// Clamped to the range 1 to m_maxZoom: with a max of 3, a pinch to 5 gives 3, and one to
		// 0.8 gives 1, which refits instead of scaling.
		zoom = Math.max(1f, Math.min(zoom, m_maxZoom));
		if (zoom == 1f) {
			fit();
			return;
		}
		// The matrix already holds m_zoom, so it scales by the ratio: going from 1.5 to 3 scales
		// by 2 around the focus.
		m_matrix.postScale(zoom / m_zoom, zoom / m_zoom, focusX, focusY);
		m_zoom = zoom;
		if (m_pager != null) m_pager.setPagingEnabled(false);
		fixTranslation();
	}

	/**
	 * Keeps the zoomed image over the view: centred on an axis where it is smaller than the view,
	 * otherwise with no gap at its edges.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m_matrix.mapRect(r);
		// Example, view 1000 wide: an 800-wide image at left 50 moves by 50 to be centred; a
		// 3000-wide one at left 20 moves by -20; one spanning left -2500 to right 500 moves by
		// 500.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		m_matrix.postTranslate(dx, dy);
		setImageMatrix(m_matrix);
	}
}
