/*
 * Reports two-finger twists to its listener; it must be fed every touch event in order, and
 * getAngle is read inside the callback. Any event other than a move ends the gesture, so the first
 * move after a finger change only records a starting angle.
 */
package com.caltefen.snoxter.photoeditor.filters.touchmanaged;

import android.view.MotionEvent;

/**
 * Two-finger twist: after each move it reports, through getAngle(), how many degrees the line
 * between the first two fingers turned since the previous report.
 */
public class RotationGestureDetector {

	public interface OnRotationGestureListener {
		public boolean OnRotation(RotationGestureDetector rotationDetector);
	}

	private OnRotationGestureListener m_listener;
	private boolean m_active = false;
	private float m_prevAngle;
	private float m_angle;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		m_listener = listener;
	}

	public float getAngle() {
		return m_angle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
							event.getX(1) - event.getX(0)));
					if (m_active) {
						float delta = angle - m_prevAngle;
						// Keeps the step within -180..180 across the atan2 jump: going from 170 to
						// -170 degrees gives a raw difference of -340, which is reported as 20.
						if (delta > 180) {
							delta -= 360;
						} else if (delta <= -180) {
							delta += 360;
						}
						m_angle = delta;
						m_listener.OnRotation(this);
					}
					m_prevAngle = angle;
					m_active = true;
				}
				break;
			default:
				// a finger went down or up: the pair of fingers may have changed
				m_active = false;
				break;
		}
		return true;
	}
}
