/*
 * Robolectric tests of the photo editor, each opening PhotoEditorActivity on a generated 400x300
 * JPEG with the extras the uploader passes. Tests drive the toolbars by clicking views, then check
 * the operations held in the GL surface's editorActionQueue, their JSON form, and what DONE writes
 * and returns. Three threads are involved: the main looper, run by idle(); the GL thread, reached
 * with queueEvent and latches; and the saving task, awaited by polling isFinishing. Apply commits
 * a tool's pending change and returns to the main toolbar. Billing answers come from
 * BillingService's static test switch, which the paid test resets in finally so later tests see
 * unpaid.
 */
package com.caltefen.snoxter.photoeditor;

import static com.caltefen.snoxter.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.options.billing.BillingService;
import com.caltefen.snoxter.photoeditor.filters.IPicturesFilter;
import com.caltefen.snoxter.photoeditor.frames.IPremiumPictureFrame;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue;
import com.caltefen.snoxter.photoeditor.renderer.ICropPicture;
import com.caltefen.snoxter.photoeditor.renderer.PhotoGLSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Directory the editor saves into. open sets it so that tests can find the output files.
	 */
	private File m_saveDir;

	/**
	 * Kept so that a test can recreate the same activity.
	 */
	private ActivityController<PhotoEditorActivity> m_editor;

	/** The editor as the uploader starts it, on a 400x300 JPEG */
	private PhotoEditorActivity open(boolean uploader) throws Exception {
		// The blank 400x300 image fixes the 4:3 shape on which every crop and frame figure below
		// depends.
		File jpeg = tmp.newFile("photo.jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		m_saveDir = new File(tmp.getRoot(), "photoeditor");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
		intent.putExtra(PhotoEditorActivity.KEY_SOURCE, jpeg.getPath());
		intent.putExtra(PhotoEditorActivity.KEY_SAVE_PATH, m_saveDir.getPath());
		intent.putExtra(PhotoEditorActivity.KEY_HASH, "abc123");
		intent.putExtra(PhotoEditorActivity.KEY_UID, "1234");
		intent.putExtra(PhotoEditorActivity.KEY_TOKEN, "sess.1234.s1");
		intent.putExtra(PhotoEditorActivity.KEY_TIME, "1700000000");
		intent.putExtra(PhotoEditorActivity.KEY_IS_UPLOADER, uploader);
		// setup runs create, start and resume; idle then runs whatever those steps posted.
		m_editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
		idle();
		return m_editor.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static PhotoGLSurfaceView gl(PhotoEditorActivity activity) {
		// In these tests the renderer field holds the GL surface view, which owns the action
		// queue.
		return (PhotoGLSurfaceView) activity.pictureRenderer;
	}

	private static Fragment toolbar(PhotoEditorActivity activity) {
		// The fragment in the toolbar container shows which tool is open.
		return activity.getSupportFragmentManager().findFragmentById(R.id.phedt_toolbars_container);
	}

	/** The n-th button a tool's toolbar made */
	private static void clickToolButton(PhotoEditorActivity activity, int buttonsId, int n) {
		((ViewGroup) activity.findViewById(buttonsId)).getChildAt(n).performClick();
		idle();
	}

	private static void apply(PhotoEditorActivity activity) {
		// Apply is only visible while the open tool has a change pending, so this also checks that
		// the tool recorded something.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.phedt_apply_btn).getVisibility());
		click(activity, R.id.phedt_apply_btn);
	}

	private static IActionQueue.IOperation lastOperation(PhotoEditorActivity activity) {
		// The most recently added operation, the one the last apply committed.
		return gl(activity).editorActionQueue.getLastOperation();
	}

	@Test
	public void opensOnTheJpegAndBuildsThePresetStrip() throws Exception {
		PhotoEditorActivity activity = open(true);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.phedt_toolbars_container) instanceof MainToolbarFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container) instanceof TitleFragment);
		assertTrue(((ViewGroup) activity.findViewById(R.id.phedt_surface_container)).getChildAt(0) instanceof PhotoGLSurfaceView);

		PopupWindow strip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ViewGroup thumbnails = (ViewGroup) strip.getContentView().findViewById(R.id.phedt_content_view_lo);
		// Thumbnails arrive one by one as each look is rendered, so the test polls until all 19
		// are present.
		waitFor(() -> thumbnails.getChildCount() == 19);

		// every look but the first starts with brightness/contrast -5/10; tapping one applies it
		thumbnails.getChildAt(1).performClick();
		idle();
		// Operation 0 is the first step of the tapped look.
		IActionQueue.IFilterOperation first = (IActionQueue.IFilterOperation) gl(activity).editorActionQueue.getOperation(0);
		assertEquals("brightness_contrast", first.getFilterName());
		// Each option is a pair whose second field carries the value.
		assertEquals(-5, first.getFilterOptionStr()[0].second);
		assertEquals(10, first.getFilterOptionStr()[1].second);
	}

	@Test
	public void rotationToolbarRecordsTurnsAndFlips() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_rotationtb_btn);
		assertTrue(toolbar(activity) instanceof RotationToolbarFragment);
		assertEquals("Orientation", ((TextView) activity.findViewById(R.id.phedt_toolbar_title_txt)).getText().toString());

		// A right turn followed by a left turn cancels out; with no net change, apply goes
		// INVISIBLE.
		click(activity, R.id.phedt_rotate_img_right_btn);
		click(activity, R.id.phedt_rotate_img_left_btn);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.phedt_apply_btn).getVisibility());
		click(activity, R.id.phedt_rotate_img_right_btn);
		click(activity, R.id.phedt_horiz_flip_img_btn);
		apply(activity);

		assertTrue(toolbar(activity) instanceof MainToolbarFragment);
		IActionQueue queue = gl(activity).editorActionQueue;
		// Only the net quarter turn and the flip are recorded, and the right turn is stored as an
		// angle of -90.
		assertEquals(2, queue.getOperationsCount());
		assertEquals(-90f, ((IActionQueue.IRotationOperation) queue.getOperation(0)).getAngle(), 0);
		assertEquals(IActionQueue.IOperation.TYPE_HORIZ_FLIP, queue.getOperation(1).getType());
	}

	@Test
	public void cropToolbarCropsWithTheChosenFrame() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_cropframe_btn);
		assertTrue(toolbar(activity) instanceof CropToolbarFragment);
		click(activity, R.id.phedt_square_framing_btn);
		apply(activity);

		// Borders are in -1..1 surface units. The square is 300 of the 400 pixels wide, which
		// gives 300/400 = 0.75 each side of centre, and it keeps the full height of ±1.
		ICropPicture.CropRect rc = ((IActionQueue.ICropOperation) lastOperation(activity)).getCurCropRect();
		assertEquals(-0.75f, rc.leftBorder, 1e-6);
		assertEquals(0.75f, rc.rightBorder, 1e-6);
		assertEquals(1f, rc.topBorder, 1e-6);
		assertEquals(-1f, rc.bottomBorder, 1e-6);
	}

	@Test
	public void filtersToolbarAddsTheTriedFilter() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_filterstb_btn);
		assertTrue(toolbar(activity) instanceof FiltersToolbarFragment);
		// Button 1 is the first filter. Clicking it only previews the filter; apply moves it into
		// the queue and clears the preview.
		clickToolButton(activity, R.id.phedt_toolbar_buttons_lo, 1);
		assertTrue(activity.pictureRenderer.isAppliedFilter());
		apply(activity);

		IActionQueue.IFilterOperation op = (IActionQueue.IFilterOperation) lastOperation(activity);
		assertEquals(IActionQueue.IOperation.TYPE_FILTER, op.getType());
		assertEquals("vivid", op.getFilterName());
		assertFalse(activity.pictureRenderer.isAppliedFilter());
	}

	@Test
	public void enhancesToolbarAddsTheEnhanceWithItsSettings() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_enchance_btn);
		assertTrue(toolbar(activity) instanceof EnhancesToolbarFragment);
		// Button 0 is brightness/contrast. The slider at 120 is recorded as 20, and one tap of
		// less-contrast as -1.
		clickToolButton(activity, R.id.phedt_toolbar_buttons_lo, 0);
		((SeekBar) activity.findViewById(R.id.phedt_brightness_seek)).setProgress(120);
		click(activity, R.id.phedt_lesscontrast_btn);
		apply(activity);

		IActionQueue.IFilterOperation op = (IActionQueue.IFilterOperation) lastOperation(activity);
		assertEquals(IActionQueue.IOperation.TYPE_ENHANCE, op.getType());
		assertEquals("brightness_contrast", op.getFilterName());
		assertEquals(20, op.getFilterOptionStr()[0].second);
		assertEquals(-1, op.getFilterOptionStr()[1].second);
	}

	@Test
	public void framesToolbarShowsAndAppliesAFrame() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_framestb_btn);
		assertTrue(toolbar(activity) instanceof FramesToolbarFragment);
		// Button 1 previews the frame with tool id 17. Apply queues it, keeps the id in frameID
		// and clears the preview.
		clickToolButton(activity, R.id.phedt_frames_buttons_lo, 1);
		assertEquals(17, activity.pictureRenderer.getCurrentFrame().getToolID());
		apply(activity);

		assertEquals(17, ((IActionQueue.IFrameOperation) lastOperation(activity)).getFrameID());
		assertEquals(17, gl(activity).frameID);
		assertNull(activity.pictureRenderer.getCurrentFrame());
	}

	/** The operations as the upload sends them to the server */
	private static JSONArray operationsJson(PhotoEditorActivity activity) throws Exception {
		// The same uid, hash, token and time that open put into the intent.
		return gl(activity).actionQueueToJSON("1234", "abc123", "sess.1234.s1", "1700000000").getJSONArray("operations");
	}

	@Test
	public void anEnhanceGoesIntoTheJsonAsThePresetLooksGiveIt() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_enchance_btn);
		clickToolButton(activity, R.id.phedt_toolbar_buttons_lo, 1);
		((SeekBar) activity.findViewById(R.id.phedt_sharpness_seek)).setProgress(7);
		apply(activity);
		// The sharpness enhance is written as name "sharp" with its slider value as a string.
		assertEquals("{\"name\":\"sharp\",\"value\":\"7\"}", operationsJson(activity).getJSONObject(0).toString());
	}

	@Test
	public void aSecondCropIsGivenWithinTheFirst() throws Exception {
		PhotoEditorActivity activity = open(true);
		// A square crop, then a 16:9 crop applied to the result.
		for (int framing : new int[] { R.id.phedt_square_framing_btn, R.id.phedt_16x9_framing_btn }) {
			click(activity, R.id.phedt_show_cropframe_btn);
			click(activity, framing);
			apply(activity);
		}
		// The second crop is given relative to the first square. Its 16:9 height is 300*9/16 =
		// 168.75, so y1 = (300-168.75)/2/300 = 0.21875, written as "0.2188", and y2 = 0.78125,
		// written as "0.7813".
		JSONObject crop = operationsJson(activity).getJSONObject(1);
		assertEquals("0.0", crop.getString("x1"));
		assertEquals("1.0", crop.getString("x2"));
		assertEquals("0.2188", crop.getString("y1"));
		assertEquals("0.7813", crop.getString("y2"));
		// 400x300, its middle 300x300, then 16:9 of that
		Bitmap result = gl(activity).getResultImage(1200);
		// 168.75 comes out as 169 rows, and the width stays at the square's 300 even though 1200
		// was asked for.
		assertEquals(300, result.getWidth());
		assertEquals(169, result.getHeight());
	}

	@Test
	public void everyStepOfThePresetLooksIsAppliedAndTheFiltersToolbarOffersTheirFilters() throws Exception {
		PhotoEditorActivity activity = open(true);
		int steps = 0;
		// Each rule is a JSON array of steps, and applying a rule queues one operation per step,
		// so the queue length equals the sum of the steps.
		for (int i = 0; i < activity.presetFilteringRules.getFilteringRulessCount(); i++) {
			activity.imageProcessor.applyRule(activity.presetFilteringRules.getFilteringRule(i));
			steps += new JSONArray(activity.presetFilteringRules.getFilteringRule(i)).length();
		}
		assertEquals(steps, gl(activity).editorActionQueue.getOperationsCount());

		click(activity, R.id.phedt_show_filterstb_btn);
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.phedt_toolbar_buttons_lo);
		String[] names = { "vivid", "sobel", "grayscale", "sepia", "polaroid", "posterize", "sketch", "toon" };
		// One more child than named filters: the filter buttons start at index 1.
		assertEquals(names.length + 1, buttons.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((IPicturesFilter) buttons.getChildAt(i + 1).getTag()).getFilterName());
		}
	}

	/** What a shown 300x300 surface does: it draws, which places the picture on it (GL draws nothing here) */
	private static void showSurface(PhotoGLSurfaceView gl) throws Exception {
		// The renderer callbacks are run on the GL thread, and the latch holds the test until they
		// have finished.
		CountDownLatch drawn = new CountDownLatch(1);
		gl.queueEvent(() -> {
			gl.onSurfaceChanged(null, 300, 300);
			gl.onDrawFrame(null);
			drawn.countDown();
		});
		assertTrue(drawn.await(10, TimeUnit.SECONDS));
	}

	/** A touch of one or two fingers, given as x, y pairs */
	private static void touch(View view, int action, float... xy) {
		// Pointers get ids 0, 1, ... in the order their x, y pairs are given.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Times, meta state and edge flags are all 0, with precision 1 on both axes.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesPlaceThePictureInAScalableFrame() throws Exception {
		PhotoEditorActivity activity = open(true);
		click(activity, R.id.phedt_show_framestb_btn);
		clickToolButton(activity, R.id.phedt_frames_buttons_lo, 4); // Frame26, scalable
		showSurface(gl(activity));
		// the frame takes the picture's shape: 300x225 from y 37
		touch(gl(activity), MotionEvent.ACTION_DOWN, 150, 100);
		// The first finger moves 30 and 45 pixels, which is 30/300 = 0.1 and 45/225 = 0.2 of the
		// frame, taking the centre from 0.5 to 0.6 and 0.7.
		touch(gl(activity), MotionEvent.ACTION_MOVE, 180, 145);
		// Pointer index 1, shifted into the action, marks the second finger going down 100 pixels
		// to the right of the first.
		touch(gl(activity), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 145, 280, 145);
		touch(gl(activity), MotionEvent.ACTION_MOVE, 180, 145, 280, 145);
		// The second finger swings from 100 to the right to 200 straight down, doubling the spread
		// and turning the line by 90 degrees.
		touch(gl(activity), MotionEvent.ACTION_MOVE, 180, 145, 180, 345);
		apply(activity);

		// moved by a tenth and a fifth, spread from 100 to 200, turned a quarter clockwise
		assertEquals("{\"name\":\"frame2\",\"num\":\"26\",\"angle\":\"90\",\"scale\":\"2.0\",\"x\":\"0.6\",\"y\":\"0.7\"}",
				operationsJson(activity).getJSONObject(0).toString());
	}

	/** Position 7 of the frames is Frame22, a premium frame */
	private static DialogFragment tryPremiumFrame(PhotoEditorActivity activity) {
		click(activity, R.id.phedt_show_framestb_btn);
		// Child 8 of the frames layout holds the frame numbered 7 in framesCollection.
		ViewGroup premium = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.phedt_frames_buttons_lo)).getChildAt(8);
		assertEquals(2, premium.getChildCount()); // the frame's button and its coin
		clickToolButton(activity, R.id.phedt_frames_buttons_lo, 8);
		apply(activity);
		// The seller dialog is found by its tag; the lookup gives null if it was never shown.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SELLER_DLG_TAG");
	}

	private static boolean framesBought(Context context) {
		return context.getSharedPreferences(context.getString(R.string.premium_frames_settings), Context.MODE_PRIVATE)
				.getBoolean(context.getString(R.string.premium_frames_bought_key), false);
	}

	@Test
	public void premiumFrameOpensTheSellerAndBuyingAnswersUnpaid() throws Exception {
		PhotoEditorActivity activity = open(true);
		DialogFragment seller = tryPremiumFrame(activity);
		assertTrue(seller.getDialog().isShowing());
		// Nothing is queued while the seller is open.
		assertEquals(0, gl(activity).editorActionQueue.getOperationsCount());

		seller.getDialog().findViewById(R.id.frm_seller_buy_btn).performClick();
		idle();

		assertEquals(0, gl(activity).editorActionQueue.getOperationsCount());
		assertFalse(framesBought(activity));
		// Unpaid, the editor stays on the frames toolbar and the frame stays locked.
		assertTrue(toolbar(activity) instanceof FramesToolbarFragment);
		assertFalse(((IPremiumPictureFrame) activity.framesCollection.getFrameByNum(7)).hasBeenBought());
	}

	@Test
	public void premiumFrameIsAppliedAndUnlockedWhenBillingAnswersPaid() throws Exception {
		// The switch is static, so the finally block resets it even if an assertion fails.
		BillingService.setAnswerPaidForTest(true);
		try {
			PhotoEditorActivity activity = open(true);
			tryPremiumFrame(activity).getDialog().findViewById(R.id.frm_seller_buy_btn).performClick();
			idle();

			// Paid, the held frame is applied as frame 22 and the editor returns to the main
			// toolbar.
			assertEquals(22, ((IActionQueue.IFrameOperation) lastOperation(activity)).getFrameID());
			assertTrue(framesBought(activity));
			assertTrue(((IPremiumPictureFrame) activity.framesCollection.getFrameByNum(7)).hasBeenBought());
			assertTrue(toolbar(activity) instanceof MainToolbarFragment);
		} finally {
			BillingService.setAnswerPaidForTest(false);
		}
	}

	@Test
	public void undoAndRedoMoveThroughTheOperationsWithinBounds() throws Exception {
		PhotoEditorActivity activity = open(true);
		// Two different filters are applied, at queue positions 0 and 1.
		for (int i = 0; i < 2; i++) {
			click(activity, R.id.phedt_show_filterstb_btn);
			clickToolButton(activity, R.id.phedt_toolbar_buttons_lo, 1 + i);
			apply(activity);
		}
		IActionQueue queue = gl(activity).editorActionQueue;
		View undo = activity.findViewById(R.id.phedit_undo_btn);
		View redo = activity.findViewById(R.id.phedit_redo_btn);
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());

		click(activity, R.id.phedit_undo_btn);
		click(activity, R.id.phedit_undo_btn);
		// Two undos move the position before the first operation, to -1, which disables undo.
		assertEquals(-1, queue.getCurrentPos());
		assertFalse(undo.isEnabled());
		// Undoing past the start leaves the position at -1.
		activity.operHistory.undoOperation();
		assertEquals(-1, queue.getCurrentPos());

		click(activity, R.id.phedit_redo_btn);
		click(activity, R.id.phedit_redo_btn);
		assertEquals(1, queue.getCurrentPos());
		assertFalse(redo.isEnabled());
		// Likewise, redoing past the last operation leaves the position at 1.
		activity.operHistory.redoOperation();
		assertEquals(1, queue.getCurrentPos());

		// Undoing once and then applying a new flip drops the undone filter: the count stays 2 and
		// there is nothing left to redo.
		click(activity, R.id.phedit_undo_btn);
		click(activity, R.id.phedt_show_rotationtb_btn);
		click(activity, R.id.phedt_vert_flip_img_btn);
		apply(activity);
		assertEquals(2, queue.getOperationsCount());
		assertEquals(IActionQueue.IOperation.TYPE_VERT_FLIP, queue.getOperation(1).getType());
		assertFalse(activity.operHistory.isNexOperation());
	}

	/** DONE, then waits for the saving task to finish the activity */
	private static void done(PhotoEditorActivity activity) throws Exception {
		click(activity, R.id.phedt_done_btn);
		// Saving runs off the main thread and ends by finishing the activity, so finishing is the
		// signal to check.
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void doneWritesThePictureAndTheJsonOfARotationFlipCropAndFrame() throws Exception {
		// Opened with the uploader flag false: the result carries no intent and the JSON says
		// "offline".
		PhotoEditorActivity activity = open(false);
		click(activity, R.id.phedt_show_rotationtb_btn);
		click(activity, R.id.phedt_rotate_img_right_btn);
		click(activity, R.id.phedt_horiz_flip_img_btn);
		apply(activity);
		click(activity, R.id.phedt_show_cropframe_btn);
		click(activity, R.id.phedt_square_framing_btn);
		apply(activity);
		click(activity, R.id.phedt_show_framestb_btn);
		clickToolButton(activity, R.id.phedt_frames_buttons_lo, 1);
		apply(activity);
		assertEquals("DONE", ((TextView) activity.findViewById(R.id.phedt_done_btn)).getText().toString());
		done(activity);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getResultIntent());
		assertTrue(new File(m_saveDir, "abc123_f").length() > 0);
		assertTrue(new File(m_saveDir, "abc123").length() > 0);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(m_saveDir, "abc123.json").toPath()),
				StandardCharsets.UTF_8));
		assertEquals("offline", json.getString("proc"));
		assertEquals("abc123", json.getString("hash"));
		assertEquals("1234", json.getString("uid"));
		JSONArray ops = json.getJSONArray("operations");
		// The right turn stored as -90 in the queue is written as "90" here.
		assertEquals("{\"name\":\"rotation\",\"angle\":\"90\"}", ops.getJSONObject(0).toString());
		assertEquals("{\"name\":\"flip\",\"orientation\":\"h\"}", ops.getJSONObject(1).toString());
		JSONObject crop = ops.getJSONObject(2);
		assertEquals("crop", crop.getString("name"));
		assertEquals("0.0", crop.getString("x1"));
		assertEquals("1.0", crop.getString("x2"));
		// After the quarter turn the picture is 300x400, so the square keeps the full width and
		// (400-300)/2/400 = 0.125 of the height off each end.
		assertEquals("0.125", crop.getString("y1"));
		assertEquals("0.875", crop.getString("y2"));
		JSONObject frame = ops.getJSONObject(3);
		// A frame that was never touched is written unturned, unscaled and centred.
		assertEquals("frame2", frame.getString("name"));
		assertEquals("17", frame.getString("num"));
		assertEquals("0", frame.getString("angle"));
		assertEquals("1.0", frame.getString("scale"));
		assertEquals("0.5", frame.getString("x"));
		assertEquals("0.5", frame.getString("y"));
		assertEquals(4, ops.length());
	}

	@Test
	public void sharingOptionsGoIntoTheResultOfSaveAndShare() throws Exception {
		PhotoEditorActivity activity = open(true);
		// The sharing-mode icon opens the list dialog under the tag "dialog".
		click(activity, R.id.photoeditor_title_fragment_ext_fb_lay_sharmode_iv);
		DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView modes = (ListView) share.getDialog().findViewById(R.id.share_dialog_list_view);
		assertEquals(4, modes.getAdapter().getCount());
		// Picking list item 1 sets mode 1 and relabels the DONE button; the result intent later
		// carries 2.
		modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
		idle();
		assertEquals(1, TitleFragment.s_sharingMode);
		assertEquals("Save & Share", ((TextView) activity.findViewById(R.id.phedt_done_btn)).getText().toString());

		// what the friends dialog hands back when friends are chosen
		((TitleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container))
				.onFriendsSelected("11,22");
		// Both checkboxes are clicked, leaving Facebook sharing and saving on the device off in
		// the result.
		click(activity, R.id.photoeditor_title_fragment_ext_fb_lay_checkbox);
		click(activity, R.id.photoeditor_title_fragment_ext_saveondevice_lay_checkbox);
		assertFalse(((CheckBox) activity.findViewById(R.id.photoeditor_title_fragment_ext_fb_lay_checkbox)).isChecked());
		done(activity);

		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(2, result.getIntExtra(PhotoEditorActivity.SHAR_MODE, -1));
		assertEquals("11,22", result.getStringExtra(PhotoEditorActivity.KEY_SELECTED_FRIENDS));
		assertFalse(result.getBooleanExtra(PhotoEditorActivity.RESULT_FBSHARE, true));
		assertFalse(result.getBooleanExtra(PhotoEditorActivity.RESULT_SAVE_TO_DEVICE, true));
		assertEquals("abc123", result.getStringExtra(PhotoEditorActivity.RESULT_HASH));
		assertEquals("1700000000", result.getStringExtra(PhotoEditorActivity.RESULT_TIME));
		assertEquals(new File(tmp.getRoot(), "photo.jpg").getPath(), result.getStringExtra(PhotoEditorActivity.RESULT_SOURCE));
		assertEquals(new File(m_saveDir, "abc123_f").getPath(), result.getStringExtra(PhotoEditorActivity.RESULT_PATH_IMAGE_FULL));
		// The small image's path comes only from the result, so the test checks that the file was
		// written there.
		assertTrue(new File(result.getStringExtra(PhotoEditorActivity.RESULT_PATH_IMAGE_SMALL)).length() > 0);
		// nothing was applied: no operations file
		assertFalse(new File(m_saveDir, "abc123.json").exists());
	}

	/** Waits until the GL thread has run what was queued on it, then runs what it posted */
	private static void drainGl(PhotoEditorActivity activity) throws Exception {
		// GL events run in the order they were queued, so once this marker has run, everything
		// queued before it has too; idle then runs what those events posted.
		CountDownLatch ran = new CountDownLatch(1);
		gl(activity).queueEvent(ran::countDown);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		idle();
	}

	@Test
	public void thePresetStripPausedByAToolbarGoesOnWithoutRepeatingALook() throws Exception {
		PhotoEditorActivity activity = open(true);
		ViewGroup thumbnails = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.phedt_content_view_lo);
		// At least two thumbnails, so that a look is still rendering when the toolbar opens.
		waitFor(() -> thumbnails.getChildCount() >= 2);
		click(activity, R.id.phedt_show_rotationtb_btn);
		drainGl(activity); // the look in flight comes back while the strip is paused
		click(activity, R.id.phedt_rotate_img_right_btn);
		apply(activity);
		waitFor(() -> thumbnails.getChildCount() >= 19);
		drainGl(activity);
		assertEquals(19, thumbnails.getChildCount());
		for (int i = 0; i < 19; i++) {
			// Each thumbnail's tag is its look's index, so 0..18 in order shows that no look was
			// repeated or skipped.
			assertEquals(i, thumbnails.getChildAt(i).getTag());
		}
	}

	@Test
	public void doneShowsTheSavingDialogWhileThePictureIsSaved() throws Exception {
		PhotoEditorActivity activity = open(false);
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks the GL thread for up to 5 seconds so that the save cannot finish while the dialog
		// is checked.
		gl(activity).queueEvent(() -> {
			try {
				busy.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		click(activity, R.id.phedt_done_btn);
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving.isShowing());
		assertFalse(activity.isFinishing());
		// Releasing the GL thread lets the save run; finishing closes the dialog.
		busy.countDown();
		waitFor(() -> activity.isFinishing());
		assertFalse(saving.isShowing());
		assertTrue(new File(m_saveDir, "abc123_f").length() > 0);
	}

	@Test
	public void theShareDialogComesBackWhenTheEditorIsRecreated() throws Exception {
		click(open(true), R.id.photoeditor_title_fragment_ext_fb_lay_sharmode_iv);
		// Recreating destroys and rebuilds the activity, and the fragment manager restores the
		// share dialog fragment with it.
		m_editor.recreate();
		idle();
		DialogFragment share = (DialogFragment) m_editor.get().getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(share.getDialog().isShowing());
	}
}
