/*
 * Turns the edit history held in an IActionQueue into a JSON object. The object has a header
 * (processing type, uid, hash, token and time) and an "operations" array with one object per
 * queued operation, in queue order. Rotation, flip, crop, filter, frame and enhance operations
 * each write their own keys, named by constants inherited from JsonParsers. Crop borders are
 * written as fractions of the picture left by earlier crops, so the loop carries the current
 * picture bounds from one crop to the next. createJSONString wraps the object builder and renders
 * the result as indented text, or null.
 */
package com.caltefen.snoxter.photoeditor;

import android.graphics.RectF;
import android.util.Pair;

import com.caltefen.snoxter.photoeditor.renderer.IActionQueue;
import com.caltefen.snoxter.photoeditor.renderer.ICropPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFileBuilder extends JsonParsers {

	//************************************************************

	protected static float round(float d, int decimal) {

	//************************************************************

		return ((float)Math.round(d * Math.pow(10, decimal))) / (float)Math.pow(10, decimal);

	}

	//************************************************************

	public static JSONObject createJSONSObject(
            final String uid,
            final String snx_pic_source,
            final IActionQueue actionQueue,
            final String token,
            final String time,
            final int curr_frame_id,
            final boolean noSaveMode
                    ) {

	//************************************************************

		JSONObject resJSON = null;

		try {

			// Index of the last operation to include; -1 means there are none.
			int iter_num = 0;
			
			// In noSaveMode every queued operation counts, up to the last index; otherwise only
			// those up to the queue's current position, inclusive.
			if ( noSaveMode ) {				
				iter_num = actionQueue.getOperationsCount() - 1;
			} else {
				iter_num = actionQueue.getCurrentPos();
			}

			// With no operations and a frame id of 0, nothing is built and null is returned; a
			// non-zero frame id still yields a header with an empty operations array.
			if ((iter_num >= 0) || (curr_frame_id != 0)) {

				resJSON = new JSONObject();
				resJSON.put(FIELD_NAME_PROCESSING, PROCESSING_TYPE);
				resJSON.put(FIELD_NAME_UID, uid);
				resJSON.put(FIELD_NAME_HASH, snx_pic_source);
				resJSON.put(FIELD_NAME_TOKEN, token);
				resJSON.put(FIELD_NAME_TIME, time);

				JSONArray operationList = new JSONArray();
				
				// Start bounds span -1 to 1 on both axes with the top at y = 1, so crop borders
				// map to 0..1 measured from the left and from the top: leftBorder -0.5 gives (-0.5
				// + 1) / 2 = 0.25, and topBorder 0.5 gives (1 - 0.5) / 2 = 0.25.
				float picWidth = 2;
				float picHeigth = 2;
				float X0 = -1;
				float Y0 = 1;

				for (int i = 0; i <= iter_num; i++) {

					JSONObject jOper = new JSONObject();

					final IActionQueue.IOperation op = actionQueue.getOperation(i);

					switch (op.getType()) {
					case IActionQueue.IOperation.TYPE_ROTATION:

						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_ROTATION);

						final IActionQueue.IRotationOperation rop = (IActionQueue.IRotationOperation) op;

						// The angle is negated and any result not above zero gets 360 added, so
						// values fall in (0, 360]: getAngle() 90 gives 270, and 0 gives 360.
						float angle = 0.f - rop.getAngle();

						if (!(angle > 0.f)) {
							angle += 360.f;
						}

						jOper.put(ROTATION_PARAM_ANGLE, Integer.toString(Math.round(angle)));
												

						break;

					case IActionQueue.IOperation.TYPE_VERT_FLIP:

						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION, FLIP_VERT_ORIENTATION);

						break;

					case IActionQueue.IOperation.TYPE_HORIZ_FLIP:

						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION, FLIP_HORIZ_ORIENTATION);

						break;

					case IActionQueue.IOperation.TYPE_CROP:

						final IActionQueue.ICropOperation cop = (IActionQueue.ICropOperation) op;
						final ICropPicture.CropRect cpr = cop.getCurCropRect();

						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_CROP);

						jOper.put(CROP_RECT_LEFT_BORDER,
								Float.toString(round((cpr.leftBorder - X0)/picWidth, 4)));
						jOper.put(CROP_RECT_RIGHT_BORDER,
								Float.toString(round((cpr.rightBorder - X0)/picWidth, 4)));
						jOper.put(CROP_RECT_BOTTOM_BORDER,
								Float.toString(round((Y0 - cpr.bottomBorder)/picHeigth, 4)));
						jOper.put(CROP_RECT_TOP_BORDER,
								Float.toString(round((Y0 - cpr.topBorder)/picHeigth, 4)));
						
						// From here on the crop rectangle is the picture, so a later crop is
						// written relative to it: after borders -0.5..0.5 the width is 1 and X0 is
						// -0.5, and a next leftBorder of 0 gives 0.5.
						picWidth = cpr.rightBorder - cpr.leftBorder;
						picHeigth = cpr.topBorder - cpr.bottomBorder;
						X0 = cpr.leftBorder;
						Y0 = cpr.topBorder;

						break;

					case IActionQueue.IOperation.TYPE_FILTER:

						final IActionQueue.IFilterOperation fop = (IActionQueue.IFilterOperation) op;

						jOper.put(OPERATION_FIELD_NAME, fop.getFilterName());

						break;
						
					case IActionQueue.IOperation.TYPE_FRAME:

						final IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation) op;

						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FRAME);
						jOper.put(FRAME_ID_PARAM_NAME, Integer.toString(frmop.getFrameID()));

						float pic_angle = 0.f - frmop.getAngle();

						// Here the test is >= 0, so an angle of 0 stays 0 and values fall in [0,
						// 360), unlike the rotation case.
						if (!(pic_angle >= 0.f)) {
							pic_angle += 360.f;
						}
						
						jOper.put(FRAME_ANGLE_PARAM_NAME, Integer.toString(Math.round(pic_angle)));

						jOper.put(FRAME_SCALE_PARAM_NAME, Float.toString(round(frmop.getScale(), 2)));

						final RectF frame = frmop.getCurPictureSize(); // actually frame size
						final RectF picture = frmop.getPrevPictureSize();
						
						// Center of the previous picture plus the user offset, measured from the
						// frame's left edge and, for y, down from its top edge.
						float frame_x = (picture.right + picture.left)/2 + frmop.getPictureOffset().x - frame.left;
						float frame_y = frame.top - 
								((picture.top + picture.bottom)/2 + frmop.getPictureOffset().y);
									
						jOper.put(FRAME_CENTER_PARAM_X, Float.toString(round(frame_x/frame.width(),4)));
						// Both coordinates are fractions of the frame size; y is divided by
						// -height(), which is top - bottom for a RectF, so with top 1 and bottom
						// -1 a center at y = 0 gives 1 / 2 = 0.5.
						jOper.put(FRAME_CENTER_PARAM_Y, Float.toString(round(frame_y/(-frame.height()),4)));

						break;

					case IActionQueue.IOperation.TYPE_ENHANCE: // its name and its options, as the preset rules give them

						final IActionQueue.IFilterOperation eop = (IActionQueue.IFilterOperation) op;

						jOper.put(OPERATION_FIELD_NAME, eop.getFilterName());

						// Each option becomes a string value; a repeated key, or one equal to the
						// name key, replaces the earlier entry because JSONObject.put overwrites.
						for (Pair<String, Object> option : eop.getFilterOptionStr()) {
							jOper.put(option.first, String.valueOf(option.second));
						}

						break;

					// Unknown types still add an empty object, so array positions keep matching
					// queue indices.
					default:

						break;

					}

					operationList.put(i, jOper);

				}
				
				resJSON.put(FIELD_NAME_OPERATIONS, operationList);

			}

		} catch (JSONException e) {

			e.printStackTrace();

			// Any JSON failure discards the partial result rather than returning an incomplete
			// one.
			resJSON = null;

		}

		return resJSON;

	}

	//************************************************************

	static String createJSONString(
            final String uid,
            final String snx_pic_source,
            final IActionQueue actionQueue,
            final String token,
            final String time,
            final int curr_frame_id,
            final boolean noSaveMode
                    ) {

	//************************************************************

		String resStr = null;

		try {

			JSONObject resJSON = createJSONSObject(uid, snx_pic_source,
					actionQueue, token, time, curr_frame_id,
					noSaveMode);

			if (resJSON != null) {

				// Rendered with four-space indentation.
				resStr = resJSON.toString(4);

			}

		} catch (JSONException e) {

			// Callers get null both for a formatting failure and when no object was built.
			resStr = null;

		}

		return resStr;

	}

}
