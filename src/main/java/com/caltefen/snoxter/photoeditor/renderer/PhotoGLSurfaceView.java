/*
 * UI-thread calls change the queue, the pending rotations and flips, the filter or frame being
 * tried and the crop rectangle, then request a render; the GL thread reads those volatile fields
 * in onDrawFrame. appliedPicture uploads the source and runs renderOps over the queued operations,
 * keeping the result until queueChanged marks the chain dirty or a new bitmap arrives. Pictures
 * travel as {texture, width, height} arrays, and whichever step replaces one deletes it unless it
 * is that cached result. Jobs that need pixels, such as results and preset previews, are queued to
 * the GL thread and hand back through a latch or the main handler.
 */
package com.caltefen.snoxter.photoeditor.renderer;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.photoeditor.IImageProcessor;
import com.caltefen.snoxter.photoeditor.JSONFileBuilder;
import com.caltefen.snoxter.photoeditor.PhotoEditorActivity;
import com.caltefen.snoxter.photoeditor.PreviewGallery;
import com.caltefen.snoxter.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.snoxter.photoeditor.filters.IGLPictureFilter;
import com.caltefen.snoxter.photoeditor.filters.IPicturesFilter;
import com.caltefen.snoxter.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.snoxter.photoeditor.filters.PicturesFiltersCollection;
import com.caltefen.snoxter.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.snoxter.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.snoxter.photoeditor.filters.customizable.PictureEnhancesCollections;
import com.caltefen.snoxter.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.snoxter.photoeditor.filters.touchmanaged.RotationGestureDetector;
import com.caltefen.snoxter.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFrame;
import com.caltefen.snoxter.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.snoxter.photoeditor.frames.PicturesFramesCollection;
import com.caltefen.snoxter.photoeditor.frames.forpreview.PicPreviewFramesCollection;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IFilterOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IFrameOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IOperation;
import com.caltefen.snoxter.photoeditor.renderer.IActionQueue.IRotationOperation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo editor's picture, drawn with OpenGL ES 2.0. The edits applied so far are the operations
 * of editorActionQueue up to its cursor; they are replayed on the source picture in a chain of
 * textures (geometry passes, the filters' own passes, frame composition) whose result is kept until
 * the queue changes. The edit being chosen (pending rotations and flips, the filter or enhance being
 * tried, the frame being shown) is drawn on top of that, then the crop frame. Results and the preset
 * thumbnails are rendered off-screen and read back on the GL thread.
 */
public class PhotoGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, IPictureRenderer,
		ICropPicture, IPictureRotation, IUndoRedoOperations, IPictureUpdater, IImageProcessor {

	/**
	 * Longer side, in pixels, of the pictures processImage renders for preset previews.
	 */
	private static final int PREVIEW_SIDE = 200;
	/**
	 * Milliseconds applyFilterWithDelay waits; a newer call within that time replaces the pending
	 * one.
	 */
	private static final long FILTER_DELAY = 300;
	/**
	 * Smallest crop side in GL units, where the picture spans 2, so 0.1 is a twentieth of a side.
	 */
	private static final float MIN_CROP = 0.1f;
	/**
	 * How near, in GL units, a touch must land to a crop corner to drag it in free framing.
	 */
	private static final float CORNER_GRAB = 0.3f;
	/** The whole picture as a crop rectangle */
	private static final CropRect WHOLE = cropRect(-1, 1, 1, -1);

	/**
	 * Shared by all three programs; every draw here passes the identity matrix, so positions go
	 * through unchanged.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 position;" +
			"attribute vec2 inputTextureCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"varying vec2 textureCoordinate;" +
			"void main(){" +
				"gl_Position = position * uMVPMatrix;" +
				"textureCoordinate = inputTextureCoordinate;" +
			"}";

	private static final String COPY_SHADER =
			"precision mediump float;" +
			"varying vec2 textureCoordinate;" +
			"uniform sampler2D inputImageTexture;" +
			"void main(){" +
				"gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
			"}";

	/**
	 * The picture, placed by pictureMatrix, shows where the mask is white; elsewhere the frame art
	 * (white where the art is transparent).
	 */
	private static final String FRAME_SHADER =
			"precision mediump float;" +
			"varying vec2 textureCoordinate;" +
			"uniform sampler2D inputImageTexture;" +
			"uniform sampler2D frameTexture;" +
			"uniform sampler2D maskTexture;" +
			"uniform mat4 pictureMatrix;" +
			"void main(){" +
				"vec2 pc = (pictureMatrix * vec4(textureCoordinate, 0.0, 1.0)).xy;" +
				"float inside = step(0.0, pc.x) * step(pc.x, 1.0) * step(0.0, pc.y) * step(pc.y, 1.0);" +
				"vec4 f = texture2D(frameTexture, textureCoordinate);" +
				"float m = texture2D(maskTexture, textureCoordinate).r * inside;" +
				"gl_FragColor = vec4(mix(mix(vec3(1.0), f.rgb, f.a), texture2D(inputImageTexture, pc).rgb, m), 1.0);" +
			"}";

	/**
	 * Flat colour, used for the crop outline.
	 */
	private static final String COLOR_SHADER =
			"precision mediump float;" +
			"varying vec2 textureCoordinate;" +
			"uniform vec4 color;" +
			"void main(){" +
				"gl_FragColor = color;" +
			"}";

	/**
	 * Full-viewport quad in triangle-strip order: bottom left, bottom right, top left, top right.
	 */
	private static final float[] QUAD = { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 };
	/**
	 * Texture coordinates for QUAD's corners. Offscreen passes use these, so the bitmap's first
	 * row stays at t 0, which is the framebuffer's bottom row.
	 */
	private static final float[] STRAIGHT = { 0, 0, 1, 0, 0, 1, 1, 1 };
	/**
	 * t is reversed here: the screen draw uses it so the bitmap's first row appears at the top,
	 * and TYPE_VERT_FLIP uses it to mirror the picture.
	 */
	private static final float[] UPSIDE_DOWN = { 0, 1, 1, 1, 0, 0, 1, 0 };

	/**
	 * All committed edits; the picture shows the operations up to getCurrentPos, where -1 means
	 * none.
	 */
	public IActionQueue editorActionQueue = new ActionQueue();
	/**
	 * Set while applyAllHistory's progress dialog is up; if set beforehand, that call shows the
	 * dialog even with an empty queue.
	 */
	public boolean showHistoryProcDialog = false;
	/** ID of the last frame among the applied operations, -1 when none */
	public int frameID = -1;

	private final PhotoEditorActivity m_activity;
	/**
	 * Carries dialog updates, gallery creation and preview results from GL-thread jobs back to the
	 * UI thread.
	 */
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private final IPicturesFramesCollection m_framesCollection;
	/**
	 * Frames for preset previews; applyRule and the on-screen chain use m_framesCollection.
	 */
	private final IPicturesFramesCollection m_previewFrames;
	private final IPicturesFiltersCollection m_filtersCollection;
	private final IPictureEnhancesCollections m_enhancesCollection;
	private PreviewGallery m_gallery;
	/**
	 * Whether the preview strip has been asked for; createGalleryIfReady builds it only while this
	 * is true.
	 */
	private boolean m_galleryShown = false;
	private ProgressDialog m_historyDlg;
	/**
	 * The delayed filter apply still waiting, cancelled by the next delayed apply or by
	 * discardFilter.
	 */
	private Runnable m_delayedFilter;

	// what is shown, set on the UI thread and read on the GL thread
	private volatile Bitmap m_source;
	/**
	 * Operations up to the queue's cursor. queueChanged builds a new list and then swaps it in, so
	 * the GL thread never sees a list being filled.
	 */
	private volatile List<IOperation> m_appliedOps = Collections.emptyList();
	/**
	 * Rotations and flips not yet committed, replaced as a whole new list on each change for the
	 * same reason.
	 */
	private volatile List<IOperation> m_pending = Collections.emptyList();
	private volatile IPicturesFilter m_appliedFilter;
	private volatile IPicturesFrame m_currentFrame;
	private volatile CropRect m_cropRect;
	private volatile boolean m_showCrop = false;
	private volatile Bitmap m_cornerIcon;
	/**
	 * Set by queueChanged; appliedPicture clears it and rebuilds the cached result on the next GL
	 * pass.
	 */
	private volatile boolean m_chainDirty = true;
	/**
	 * 0 for free framing, otherwise the width/height ratio that setFraming used; corners can be
	 * dragged only while this is 0.
	 */
	private float m_cropRatio;
	/**
	 * Index into corners() of the corner being dragged, or -1 to move the whole rectangle.
	 */
	private int m_dragCorner;
	/**
	 * Previous touch in GL units, updated on every handled event, so each move is measured from
	 * the event before it.
	 */
	private float m_lastX, m_lastY;
	// the picture in the frame being shown: its scale, angle and centre (0..1 from the frame's top left)
	private volatile float m_frameScale, m_frameAngle, m_frameX, m_frameY;
	/**
	 * Pixel distance between the first two fingers at the previous event, or 0 with fewer than two
	 * fingers.
	 */
	private float m_lastSpread;
	private final RotationGestureDetector m_rotDetector = new RotationGestureDetector(
			new RotationGestureDetector.OnRotationGestureListener() {
				public boolean OnRotation(RotationGestureDetector rotationDetector) {
					// the detector turns clockwise on the screen; the operation's angle is anticlockwise
					m_frameAngle -= rotationDetector.getAngle();
					return true;
				}
			});
	/**
	 * Filled by each onDrawFrame and read by the touch code and runFilter; a width of 0 means
	 * nothing has been drawn yet.
	 */
	private final int[] m_viewPort = new int[4]; // x, y from the top, width, height

	// GL thread only
	private final HashSet<IGLBasePictureFilter> m_initFilters = new HashSet<IGLBasePictureFilter>();
	/**
	 * Created lazily by appliedPicture; onSurfaceCreated resets them to 0 so they are created
	 * again.
	 */
	private int m_copyProgram, m_frameProgram, m_colorProgram;
	/**
	 * The bitmap whose pixels m_sourceTex holds, compared by identity to spot a new source.
	 */
	private Bitmap m_uploaded;
	private int m_sourceTex;
	/**
	 * Cached result of the applied operations; its texture is m_sourceTex itself when no operation
	 * made a new one.
	 */
	private int[] m_applied;
	private int m_surfW, m_surfH;

	public PhotoGLSurfaceView(Context context) {
		super(context);
		// The context is cast, so the view must be created by a PhotoEditorActivity.
		m_activity = (PhotoEditorActivity) context;
		m_framesCollection = new PicturesFramesCollection(context);
		m_previewFrames = new PicPreviewFramesCollection(context);
		m_filtersCollection = new PicturesFiltersCollection(context);
		m_enhancesCollection = PictureEnhancesCollections.getInstance(context, this, true);

		// GLES 2 context, with frames drawn only on requestRender rather than continuously.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	// ------------------------------------------------------------ state of the activity

	public void setSourceBitmap(Bitmap source) {
		m_source = source;
		queueChanged();
		createGalleryIfReady();
	}

	public int getOperationCount() {
		return editorActionQueue.getOperationsCount();
	}

	public void applyAllHistory() {
		queueChanged();
		// With no operations there is nothing slow to build, so no dialog is shown unless the
		// caller set showHistoryProcDialog.
		if (editorActionQueue.getOperationsCount() == 0 && !showHistoryProcDialog) {
			return;
		}
		showHistoryProcDialog = true;
		m_historyDlg = ProgressDialog.show(getContext(), "", "Applying changes...", true, false);
		// The chain is built on the GL thread, and the dialog is closed on the UI thread once that
		// is done.
		queueEvent(new Runnable() {
			public void run() {
				appliedPicture();
				m_mainHandler.post(new Runnable() {
					public void run() {
						if (m_historyDlg != null) {
							m_historyDlg.dismiss();
							m_historyDlg = null;
						}
						showHistoryProcDialog = false;
					}
				});
			}
		});
	}

	public void dismissDialogs() {
		if (m_historyDlg != null) {
			m_historyDlg.dismiss();
			m_historyDlg = null;
		}
		if (m_gallery != null) {
			m_gallery.pauseProcessing();
			m_gallery.hide();
		}
	}

	public JSONObject actionQueueToJSON(String uid, String hash, String token, String time) {
		return JSONFileBuilder.createJSONSObject(uid, hash, editorActionQueue, token, time, frameID, false);
	}

	/**
	 * Renders the edited picture off-screen, its longer side at most maxSide, and reads it back; the
	 * caller waits for the GL thread. Null when there is no picture.
	 */
	public Bitmap getResultImage(final int maxSide) {
		// Blocks the calling thread until the GL thread has run the job, so it must not be called
		// on the GL thread itself, where the queued job could not run.
		final Bitmap[] result = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			public void run() {
				try {
					int[] img = appliedPicture();
					if (img != null) {
						// scaled returns m_applied itself when the picture is small enough, and
						// readBack then leaves it in place; otherwise readBack deletes the scaled
						// copy.
						result[0] = readBack(scaled(img, maxSide));
					}
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// If interrupted while waiting, this returns null, and the queued job may still run
			// later.
			return null;
		}
		return result[0];
	}

	/** The operations the queue holds up to its cursor, and the frame among them */
	private void queueChanged() {
		// Takes positions 0 to the cursor inclusive, so a cursor of -1 gives no operations; with
		// several frame operations, frameID ends as the last one's.
		ArrayList<IOperation> ops = new ArrayList<IOperation>();
		int pos = editorActionQueue.getCurrentPos();
		frameID = -1;
		for (int i = 0; i <= pos; i++) {
			IOperation op = editorActionQueue.getOperation(i);
			ops.add(op);
			if (op.getType() == IOperation.TYPE_FRAME) {
				frameID = ((IFrameOperation) op).getFrameID();
			}
		}
		editorActionQueue.setCurrentPos(pos);
		m_appliedOps = ops;
		m_chainDirty = true;
		requestRender();
	}

	// ------------------------------------------------------------ IPictureRenderer

	@Override
	public void showSourcePicture() {
		queueChanged();
	}

	@Override
	public void applyRotation() {
		// Pending operations go into the queue in the order they were made, and the chain is then
		// rebuilt with them.
		for (IOperation op : m_pending) {
			editorActionQueue.addOperation(op);
		}
		m_pending = Collections.emptyList();
		queueChanged();
	}

	@Override
	public void discardRotation() {
		m_pending = Collections.emptyList();
		requestRender();
	}

	@Override
	public boolean isRitationChanged() {
		return !m_pending.isEmpty();
	}

	@Override
	public void applyFilter(IPicturesFilter filterToApply) {
		m_appliedFilter = filterToApply;
		requestRender();
	}

	@Override
	public void applyFilterWithDelay(final IPicturesFilter filterToApply) {
		// Debounce: calls at 0, 100 and 250 ms apply only the last filter, at 550 ms.
		removeCallbacks(m_delayedFilter);
		m_delayedFilter = new Runnable() {
			public void run() {
				applyFilter(filterToApply);
			}
		};
		postDelayed(m_delayedFilter, FILTER_DELAY);
	}

	/** The enhance starts neutral, as its toolbar does */
	@Override
	public void applyEnhance(IPictureEnhance enhanceToApply) {
		enhanceToApply.setFilterOptions(null);
		applyFilter(enhanceToApply);
	}

	@Override
	public void discardFilter() {
		removeCallbacks(m_delayedFilter);
		m_appliedFilter = null;
		requestRender();
	}

	@Override
	public boolean isAppliedFilter() {
		return m_appliedFilter != null;
	}

	@Override
	public boolean isFilterProcessing() {
		return m_appliedFilter != null;
	}

	@Override
	public void addAppliedFilterToChain() {
		IPicturesFilter filter = m_appliedFilter;
		// The options are captured now, so later changes to the filter do not alter the recorded
		// step; from here on the picture shows it from the queue rather than as a preview.
		editorActionQueue.addOperation(filterOperation(filter, filter.getFilterOptions()));
		m_appliedFilter = null;
		queueChanged();
	}

	/** The picture starts unscaled, unturned and centred in the frame */
	@Override
	public void showFrame(IPicturesFrame frame) {
		m_frameScale = 1;
		m_frameAngle = 0;
		m_frameX = m_frameY = 0.5f;
		m_currentFrame = frame;
		requestRender();
	}

	@Override
	public void hideFrame() {
		m_currentFrame = null;
		requestRender();
	}

	@Override
	public void applyCurrentFrame() {
		IPicturesFrame frame = m_currentFrame;
		editorActionQueue.addOperation(frameOperation(frame));
		m_currentFrame = null;
		queueChanged();
	}

	@Override
	public boolean isFrameProessing() {
		return m_currentFrame != null;
	}

	@Override
	public IPicturesFrame getCurrentFrame() {
		return m_currentFrame;
	}

	@Override
	public IPicturesFiltersCollection getFiltersCollection() {
		return m_filtersCollection;
	}

	@Override
	public IPicturesFramesCollection getFramesCollections() {
		return m_framesCollection;
	}

	@Override
	public IPictureEnhancesCollections getEnhancesCollections() {
		return m_enhancesCollection;
	}

	/** An operation that applies the filter (an enhance or a one-shot filter) with these options */
	private IFilterOperation filterOperation(IPicturesFilter filter, Pair<String, Object>[] options) {
		IFilterOperation op = (IFilterOperation) editorActionQueue.createOperation(
				filter instanceof IPictureEnhance ? IOperation.TYPE_ENHANCE : IOperation.TYPE_FILTER);
		op.setFilterID(filter.getToolID());
		op.setFilterName(filter.getFilterName());
		op.setFilterOptionStr(options);
		return op;
	}

	/** The frame as it is shown and applied: the picture placed in it as touches left it */
	private IFrameOperation frameOperation(IPicturesFrame frame) {
		// Frames that are not scalable take a square cut of the picture.
		return frameOperation(frame.getToolID(), !frame.isScalable(), m_frameScale, m_frameAngle, m_frameX, m_frameY);
	}

	/**
	 * A frame operation: square frames take a square cut of the picture, the others its shape; (x, y)
	 * is the picture's centre in the frame, 0..1 from the top left. Both rectangles are the frame's
	 * box in GL coordinates.
	 */
	private IFrameOperation frameOperation(int id, boolean square, float scale, float angle, float x, float y) {
		IFrameOperation op = (IFrameOperation) editorActionQueue.createOperation(IOperation.TYPE_FRAME);
		op.setFrameID(id);
		op.setFrameType(square);
		op.setScale(scale);
		op.setAngle(angle);
		op.setCurPictureSize(new RectF(-1, 1, 1, -1));
		op.setPrevPictureSize(new RectF(-1, 1, 1, -1));
		// Converts the centre from 0..1 with y down to GL -1..1 with y up: (0.75, 0.25) gives
		// (0.5, 0.5).
		op.setPictureOffset(new PointF(2 * x - 1, 1 - 2 * y));
		return op;
	}

	// ------------------------------------------------------------ IPictureRotation

	@Override
	public void rotataPictureClockwise() {
		// Angles are anticlockwise, so a clockwise turn is -90.
		addPendingRotation(-90);
	}

	@Override
	public void rotatePictureAnticlockwise() {
		addPendingRotation(90);
	}

	@Override
	public void hFlipPicture() {
		addPendingFlip(IOperation.TYPE_HORIZ_FLIP);
	}

	@Override
	public void vFlipPicture() {
		addPendingFlip(IOperation.TYPE_VERT_FLIP);
	}

	/** Turns next to each other add up into one rotation; a full turn leaves none */
	private void addPendingRotation(float angle) {
		ArrayList<IOperation> ops = new ArrayList<IOperation>(m_pending);
		IOperation last = ops.isEmpty() ? null : ops.get(ops.size() - 1);
		if (last != null && last.getType() == IOperation.TYPE_ROTATION) {
			// Four clockwise turns give -90, -180, -270, then -360 % 360, which is -0 and equal to
			// 0, so no rotation is left. A flip in between stops the merging, since only the last
			// pending operation is checked.
			float sum = (((IRotationOperation) last).getAngle() + angle) % 360;
			ops.remove(last);
			angle = sum;
		}
		if (angle != 0) {
			IRotationOperation op = (IRotationOperation) editorActionQueue.createOperation(IOperation.TYPE_ROTATION);
			op.setAngle(angle);
			ops.add(op);
		}
		m_pending = ops;
		requestRender();
	}

	/** The same flip twice in a row is none */
	private void addPendingFlip(int type) {
		ArrayList<IOperation> ops = new ArrayList<IOperation>(m_pending);
		IOperation last = ops.isEmpty() ? null : ops.get(ops.size() - 1);
		// Only the last pending operation is compared: h, h leaves none, but h, v, h keeps all
		// three.
		if (last != null && last.getType() == type) {
			ops.remove(last);
		} else {
			ops.add(editorActionQueue.createOperation(type));
		}
		m_pending = ops;
		requestRender();
	}

	// ------------------------------------------------------------ ICropPicture

	@Override
	public void setCornerIcon(Bitmap corner) {
		m_cornerIcon = corner;
	}

	@Override
	public void setCropRect(CropRect rc) {
		m_cropRect = rc;
	}

	@Override
	public CropRect getCropRect() {
		return m_cropRect;
	}

	@Override
	public void setFreeFraming() {
		setFraming(0);
	}

	@Override
	public void setSquareFraming() {
		setFraming(1);
	}

	@Override
	public void set3x4RectangleFraming() {
		setFraming(3f / 4);
	}

	@Override
	public void set4x3RectangleFraming() {
		setFraming(4f / 3);
	}

	@Override
	public void set9x16RectangleFraming() {
		setFraming(9f / 16);
	}

	@Override
	public void set16x9RectangleFraming() {
		setFraming(16f / 9);
	}

	/** The largest centred rectangle of width/height ratio (0: the whole picture, moved freely) */
	private void setFraming(float ratio) {
		m_cropRatio = ratio;
		// Sizes come from the applied operations, not the pending ones, and a source picture must
		// be set.
		int[] size = sizeAfter(m_appliedOps, m_source.getWidth(), m_source.getHeight());
		float aspect = (float) size[0] / size[1];
		float hw = 1, hh = 1;
		// For a 400x300 picture (aspect 1.33), square framing gives hw 0.75, a 300x300 box, and
		// 16:9 gives hh 0.75, a 400x225 box.
		if (ratio > 0 && ratio < aspect) {
			hw = ratio / aspect;
		} else if (ratio > 0) {
			hh = aspect / ratio;
		}
		m_cropRect = cropRect(-hw, hh, hw, -hh);
		showCropFrame();
	}

	@Override
	public void showCropFrame() {
		m_showCrop = true;
		requestRender();
	}

	@Override
	public void hideCropFrame() {
		m_showCrop = false;
		requestRender();
	}

	/**
	 * The rectangle is chosen on the picture as the crops before left it; the operation holds it in
	 * the coordinates of the picture before any crop, as JSONFileBuilder reads it
	 */
	@Override
	public void cropPicture() {
		if (m_cropRect == null) {
			return;
		}
		CropRect outer = WHOLE;
		// The last crop among the applied operations describes the picture now shown, in the
		// coordinates before any crop.
		for (IOperation applied : m_appliedOps) {
			if (applied.getType() == IOperation.TYPE_CROP) {
				outer = ((IActionQueue.ICropOperation) applied).getCurCropRect();
			}
		}
		IActionQueue.ICropOperation op = (IActionQueue.ICropOperation) editorActionQueue
				.createOperation(IOperation.TYPE_CROP);
		// If outer spans x -1..0 (the left half) and the chosen rectangle spans x 0..1 (the right
		// half of that), the stored rectangle is -0.5..0 of the uncropped picture.
		op.setCurCropRect(remap(m_cropRect, WHOLE, outer));
		editorActionQueue.addOperation(op);
		m_cropRect = null;
		m_showCrop = false;
		queueChanged();
	}

	// ------------------------------------------------------------ IUndoRedoOperations, IPictureUpdater

	@Override
	public void undoOperation() {
		// The queue returns null when there is nothing to undo, and then nothing is rebuilt.
		if (editorActionQueue.getPrevOperation() != null) {
			queueChanged();
		}
	}

	@Override
	public void redoOperation() {
		if (editorActionQueue.getNextOperation() != null) {
			queueChanged();
		}
	}

	@Override
	public boolean isNexOperation() {
		// True when an operation exists past the cursor.
		return editorActionQueue.getCurrentPos() < editorActionQueue.getOperationsCount() - 1;
	}

	@Override
	public boolean isPrevOperation() {
		// True when at least one operation is applied.
		return editorActionQueue.getCurrentPos() >= 0;
	}

	@Override
	public void repaint() {
		requestRender();
	}

	// ------------------------------------------------------------ IImageProcessor

	/** The strip needs the picture and a window to show on; it is made once both are there */
	@Override
	public void showGallery() {
		m_galleryShown = true;
		// When the strip exists it is shown again and resumes; otherwise creation is tried on the
		// UI thread, and onAttachedToWindow and setSourceBitmap try again for whichever conditions
		// are still missing.
		if (m_gallery != null) {
			m_gallery.show();
			m_gallery.continueProcessing();
		} else {
			m_mainHandler.post(new Runnable() {
				public void run() {
					createGalleryIfReady();
				}
			});
		}
	}

	@Override
	public void hideGallery() {
		m_galleryShown = false;
		if (m_gallery != null) {
			m_gallery.pauseProcessing();
			m_gallery.hide();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		m_mainHandler.post(new Runnable() {
			public void run() {
				createGalleryIfReady();
			}
		});
	}

	private void createGalleryIfReady() {
		// All four conditions are needed, and each place that can make one of them true calls this
		// again.
		if (m_galleryShown && m_gallery == null && m_source != null && getWindowToken() != null) {
			m_gallery = new PreviewGallery(m_activity, m_activity.findViewById(R.id.phedt_preview_container));
		}
	}

	/** The rule on a small copy of the edited picture; the listener gets it on the UI thread */
	@Override
	public void processImage(final String rule, final OnFinishBuildingImageListener listener) {
		queueEvent(new Runnable() {
			public void run() {
				// renderOps deletes the scaled copy once its first operation replaces it, but
				// keeps the cached result when small is that result. readBack then frees whatever
				// texture is left unless it is the cache.
				int[] small = scaled(appliedPicture(), PREVIEW_SIDE);
				final Bitmap result = readBack(renderOps(small, parseRule(rule, m_previewFrames), m_previewFrames,
						small == m_applied));
				m_mainHandler.post(new Runnable() {
					public void run() {
						listener.onFinishBuilding(result);
					}
				});
			}
		});
	}

	@Override
	public void applyRule(String rule) {
		for (IOperation op : parseRule(rule, m_framesCollection)) {
			editorActionQueue.addOperation(op);
		}
		queueChanged();
	}

	/**
	 * The operations of a preset rule (notes: a JSON array of steps by name). A step whose filter
	 * has no class here is left out, as is a frame the collection lacks.
	 */
	private List<IOperation> parseRule(String rule, IPicturesFramesCollection frames) {
		ArrayList<IOperation> ops = new ArrayList<IOperation>();
		try {
			// On a JSON error, the steps parsed before it are kept and the rest are dropped.
			JSONArray steps = new JSONArray(rule);
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				String name = step.getString("name");
				if (name.startsWith("frame")) {
					int id = Integer.parseInt(step.getString("num"));
					if (frames.getFrameByID(id) != null) {
						// A rule's angle has the opposite sign to the operation's, hence the
						// minus; x and y default to the frame's centre.
						ops.add(frameOperation(id, "square".equals(step.optString("type")),
								Float.parseFloat(step.optString("scale", "1")),
								-Float.parseFloat(step.optString("angle", "0")),
								Float.parseFloat(step.optString("x", "0.5")),
								Float.parseFloat(step.optString("y", "0.5"))));
					}
					continue;
				}
				IPicturesFilter filter = findFilter(name);
				if (filter == null) {
					continue;
				}
				ops.add(filterOperation(filter, ruleOptions(filter, step)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ops;
	}

	private IPicturesFilter findFilter(String name) {
		// Filters are searched before enhances, so a name found in both gives the filter.
		IPicturesFilter filter = m_filtersCollection.getFilterByName(name);
		return filter != null ? filter : m_enhancesCollection.getFilterByName(name);
	}

	private IPicturesFilter findFilter(int id) {
		IPicturesFilter filter = m_filtersCollection.getFilterByID(id);
		return filter != null ? filter : m_enhancesCollection.getFilterByID(id);
	}

	/** The step's values (strings) as the filter's own options hold them; a value not given stays */
	@SuppressWarnings("unchecked")
	private static Pair<String, Object>[] ruleOptions(IPicturesFilter filter, JSONObject step) {
		// The filter's current options serve as the template for keys and types; a filter with no
		// options gets null.
		Pair<String, Object>[] current = filter.getFilterOptions();
		if (current == null) {
			return null;
		}
		Pair<String, Object>[] options = new Pair[current.length];
		for (int i = 0; i < current.length; i++) {
			String value = step.optString(current[i].first, null);
			Object v = current[i].second;
			if (value != null) {
				// A current ("radius", 0.2f) and a step value "0.35" give 0.35f; a value whose
				// current entry is not a Float is read as an Integer.
				v = (v instanceof Float) ? (Object) Float.valueOf(value) : (Object) Integer.valueOf(value);
			}
			options[i] = new Pair<String, Object>(current[i].first, v);
		}
		return options;
	}

	// ------------------------------------------------------------ touches

	/**
	 * Touches set a touch-managed enhance, place the picture in a scalable frame, or move the crop
	 * frame (free framing: its corners)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-managed enhance takes every event and nothing else is done with it; the viewport
		// runFilter passes already holds the picture's offset from the top, so offsetY is 0.
		IPicturesFilter filter = m_appliedFilter;
		if (filter instanceof ITouchManagedEnhance) {
			((ITouchManagedEnhance) filter).setMouseParams(event, 0);
			return true;
		}
		IPicturesFrame frame = m_currentFrame;
		boolean placing = frame != null && frame.isScalable();
		CropRect rc = m_cropRect;
		// Falls back to the view's default handling when there is neither a frame to place nor a
		// shown crop rectangle, or before the first frame has set the viewport.
		if (!placing && (!m_showCrop || rc == null) || m_viewPort[2] == 0) {
			return super.onTouchEvent(event);
		}
		// Converts pixels to GL units of the picture's viewport: with the viewport at x 100 and
		// width 800, a touch at 500 gives 0; y is flipped so up is positive.
		float x = (event.getX() - m_viewPort[0]) * 2 / m_viewPort[2] - 1;
		float y = 1 - (event.getY() - m_viewPort[1]) * 2 / m_viewPort[3];
		if (placing) {
			placePicture(event, x, y);
		} else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			m_dragCorner = -1;
			if (m_cropRatio == 0) {
				float[][] corners = corners(rc);
				// When two corners are in reach, the later one in corners() order wins; with none
				// in reach, the whole rectangle moves.
				for (int i = 0; i < 4; i++) {
					if (Math.hypot(corners[i][0] - x, corners[i][1] - y) < CORNER_GRAB) {
						m_dragCorner = i;
					}
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = x - m_lastX;
			float dy = y - m_lastY;
			if (m_dragCorner < 0) {
				// Clamped so the rectangle stays inside -1..1: with the left border at -0.9 and dx
				// -0.3, the rectangle moves by only -0.1.
				dx = Math.max(-1 - rc.leftBorder, Math.min(1 - rc.rightBorder, dx));
				dy = Math.max(-1 - rc.bottomBorder, Math.min(1 - rc.topBorder, dy));
				rc.leftBorder += dx;
				rc.rightBorder += dx;
				rc.topBorder += dy;
				rc.bottomBorder += dy;
			} else {
				// Corners 0 and 2 are on the left side, 1 and 3 on the right, and 0 and 1 on the
				// top. Each side stays within -1..1 and at least MIN_CROP from the opposite side.
				if (m_dragCorner % 2 == 0) {
					rc.leftBorder = Math.max(-1, Math.min(rc.rightBorder - MIN_CROP, rc.leftBorder + dx));
				} else {
					rc.rightBorder = Math.min(1, Math.max(rc.leftBorder + MIN_CROP, rc.rightBorder + dx));
				}
				if (m_dragCorner < 2) {
					rc.topBorder = Math.min(1, Math.max(rc.bottomBorder + MIN_CROP, rc.topBorder + dy));
				} else {
					rc.bottomBorder = Math.max(-1, Math.min(rc.topBorder - MIN_CROP, rc.bottomBorder + dy));
				}
			}
			// The rectangle is changed in place, so the object getCropRect returned sees the
			// change too.
			requestRender();
		}
		m_lastX = x;
		m_lastY = y;
		return true;
	}

	/** The rectangle rc in other coordinates: from is a rectangle in rc's, to the same one in the others */
	private static CropRect remap(CropRect rc, CropRect from, CropRect to) {
		// A linear map on each axis: with from as WHOLE and to spanning -1..0, x 0 becomes -0.5.
		float sx = (to.rightBorder - to.leftBorder) / (from.rightBorder - from.leftBorder);
		float sy = (to.topBorder - to.bottomBorder) / (from.topBorder - from.bottomBorder);
		return cropRect(to.leftBorder + (rc.leftBorder - from.leftBorder) * sx,
				to.topBorder + (rc.topBorder - from.topBorder) * sy,
				to.leftBorder + (rc.rightBorder - from.leftBorder) * sx,
				to.topBorder + (rc.bottomBorder - from.topBorder) * sy);
	}

	private static CropRect cropRect(float left, float top, float right, float bottom) {
		CropRect rc = new CropRect();
		rc.leftBorder = left;
		rc.topBorder = top;
		rc.rightBorder = right;
		rc.bottomBorder = bottom;
		return rc;
	}

	/**
	 * The picture in a scalable frame: one finger moves it, two scale it as their spread changes and
	 * turn it as they turn; (x, y) is the touch in the frame's GL coordinates
	 */
	private void placePicture(MotionEvent event, float x, float y) {
		float spread = event.getPointerCount() < 2 ? 0
				: (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// a move right after a finger went down or up only starts the gesture
			if (spread > 0 && m_lastSpread > 0) {
				// Scale follows the spread: going from 200 px to 300 px makes the picture 1.5
				// times larger.
				m_frameScale *= spread / m_lastSpread;
			} else if (spread == 0 && m_lastSpread == 0) {
				// Halved because GL units span 2 while the centre spans 0..1; y is subtracted
				// because the centre's y runs downward.
				m_frameX += (x - m_lastX) / 2;
				m_frameY -= (y - m_lastY) / 2;
			}
			requestRender();
		}
		// Fed every event so that finger changes reset it; it turns the picture through its
		// listener.
		m_rotDetector.onTouchEvent(event);
		m_lastSpread = spread;
	}

	/** The crop rectangle's corners (x, y): top left, top right, bottom left, bottom right */
	private static float[][] corners(CropRect rc) {
		// onTouchEvent's parity tests on m_dragCorner rely on this order.
		return new float[][] { { rc.leftBorder, rc.topBorder }, { rc.rightBorder, rc.topBorder },
				{ rc.leftBorder, rc.bottomBorder }, { rc.rightBorder, rc.bottomBorder } };
	}

	// ------------------------------------------------------------ sizes

	/** The picture's size after the operations (w, h of the picture before them) */
	private static int[] sizeAfter(List<IOperation> ops, int w, int h) {
		// Must follow renderOps' geometry, where flips, filters and non-square frames keep the
		// size. For example, 400x300 after one clockwise turn is 300x400, and a crop of x -1..0
		// then gives 150x400.
		CropRect outer = WHOLE;
		for (IOperation op : ops) {
			if (op.getType() == IOperation.TYPE_ROTATION && quarterTurns(op) % 2 == 1) {
				int t = w;
				w = h;
				h = t;
			} else if (op.getType() == IOperation.TYPE_CROP) {
				// The stored rectangle is in uncropped coordinates, so it is remapped into the
				// current picture's coordinates before measuring, as renderOps does.
				int[] size = cropSize(remap(((IActionQueue.ICropOperation) op).getCurCropRect(), outer, WHOLE), w, h);
				outer = ((IActionQueue.ICropOperation) op).getCurCropRect();
				w = size[0];
				h = size[1];
			} else if (op.getType() == IOperation.TYPE_FRAME && ((IFrameOperation) op).getFrameType()) {
				w = h = Math.min(w, h);
			}
		}
		return new int[] { w, h };
	}

	/** The size of a w x h picture cropped to rc (in its coordinates) */
	private static int[] cropSize(CropRect rc, int w, int h) {
		// The fraction of each side kept is the span over 2, rounded and never below 1: x
		// -0.5..0.5 on 400 px gives 200.
		return new int[] { Math.max(1, Math.round(w * (rc.rightBorder - rc.leftBorder) / 2)),
				Math.max(1, Math.round(h * (rc.topBorder - rc.bottomBorder) / 2)) };
	}

	/** Clockwise quarter turns of a rotation (its angle is anticlockwise, in degrees) */
	private static int quarterTurns(IOperation op) {
		// -90 gives 1, 90 gives 3 and 180 gives 2. Adding 4 before the last % keeps the result
		// non-negative, because Java's % keeps the sign of the dividend.
		return ((-Math.round(((IRotationOperation) op).getAngle() / 90)) % 4 + 4) % 4;
	}

	// ------------------------------------------------------------ GL thread

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// a new context: programs, textures and the filters' programs are made again
		m_copyProgram = 0;
		// The old GL names belong to the lost context, so they are dropped rather than deleted.
		m_initFilters.clear();
		m_uploaded = null;
		m_sourceTex = 0;
		m_applied = null;
		m_chainDirty = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_surfW = width;
		m_surfH = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Each frame starts on the default framebuffer cleared to black, because the offscreen
		// passes below rebind it.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, m_surfW, m_surfH);
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		int[] img = appliedPicture();
		if (img == null) {
			return;
		}
		// The on-screen viewport is sized for the picture after the pending operations and the
		// frame being tried, so the preview appears at its final shape.
		ArrayList<IOperation> preview = new ArrayList<IOperation>(m_pending);
		IPicturesFrame frame = m_currentFrame;
		if (frame != null) {
			preview.add(frameOperation(frame));
		}
		int[] size = sizeAfter(preview, img[1], img[2]);
		// Fits the whole picture: 400x300 on a 1080x1920 surface scales by 2.7 to 1080x810, placed
		// 555 px from the top.
		float scale = Math.min((float) m_surfW / size[0], (float) m_surfH / size[1]);
		int vw = Math.round(size[0] * scale);
		int vh = Math.round(size[1] * scale);
		m_viewPort[0] = (m_surfW - vw) / 2;
		m_viewPort[1] = (m_surfH - vh) / 2;
		m_viewPort[2] = vw;
		m_viewPort[3] = vh;

		// Pending operations are redrawn on a copy every frame, and the cache is kept as their
		// input.
		int[] shown = renderOps(img, new ArrayList<IOperation>(m_pending), m_framesCollection, true);
		IPicturesFilter filter = m_appliedFilter;
		if (filter instanceof IGLPictureFilter) {
			// The filter being tried comes after the pending operations and before the frame
			// preview; its input is deleted only when it is not the cache. Filters that are not
			// IGLPictureFilter are not previewed.
			shown = runFilter((IGLPictureFilter) filter, shown, shown != img);
		}
		if (frame != null) {
			// Only the frame operation, the last element of preview, is drawn here.
			shown = renderOps(shown, preview.subList(preview.size() - 1, preview.size()), m_framesCollection,
					shown == img);
		}

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// glViewport counts y from the bottom, which gives 1920 - 555 - 810 = 555 in the example
		// above.
		GLES20.glViewport(m_viewPort[0], m_surfH - m_viewPort[1] - vh, vw, vh);
		draw(m_copyProgram, shown[0], UPSIDE_DOWN, QUAD);
		// Every texture made for this frame is freed, and the cache stays.
		if (shown != img) {
			GLES20.glDeleteTextures(1, shown, 0);
		}
		if (m_showCrop && m_cropRect != null) {
			drawCropFrame(m_cropRect, vw, vh);
		}
	}

	/** The crop rectangle's outline and its corner icons, in the picture's viewport */
	private void drawCropFrame(CropRect rc, int vw, int vh) {
		// Drawn in GL units of the picture's viewport, which onDrawFrame left set.
		float[] outline = { rc.leftBorder, rc.topBorder, 0, rc.rightBorder, rc.topBorder, 0,
				rc.rightBorder, rc.bottomBorder, 0, rc.leftBorder, rc.bottomBorder, 0 };
		GLES20.glUseProgram(m_colorProgram);
		GLES20.glUniform4f(GLES20.glGetUniformLocation(m_colorProgram, "color"), 1, 1, 1, 1);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_colorProgram, "uMVPMatrix"), 1, false, identity(), 0);
		int position = GLES20.glGetAttribLocation(m_colorProgram, "position");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, buffer(outline));
		GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);

		Bitmap icon = m_cornerIcon;
		if (icon == null) {
			return;
		}
		// The icon is uploaded and deleted again on every frame that shows the crop frame.
		int iconTex = upload(icon);
		// Half extents in GL units that show the icon at its pixel size: 40 px in an 800 px
		// viewport gives 0.05, a 0.1-unit quad that is 40 px wide.
		float hw = (float) icon.getWidth() / vw;
		float hh = (float) icon.getHeight() / vh;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		for (float[] c : corners(rc)) {
			draw(m_copyProgram, iconTex, UPSIDE_DOWN, new float[] { c[0] - hw, c[1] - hh, 0, c[0] + hw, c[1] - hh, 0,
					c[0] - hw, c[1] + hh, 0, c[0] + hw, c[1] + hh, 0 });
		}
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDeleteTextures(1, new int[] { iconTex }, 0);
	}

	/**
	 * The source picture with the applied operations: {texture, width, height}, kept until the queue
	 * or the source changes; null before there is a picture.
	 */
	private int[] appliedPicture() {
		// The programs are made on the first GL call after a new context.
		if (m_copyProgram == 0) {
			m_copyProgram = program(VERTEX_SHADER, COPY_SHADER);
			m_frameProgram = program(VERTEX_SHADER, FRAME_SHADER);
			m_colorProgram = program(VERTEX_SHADER, COLOR_SHADER);
		}
		Bitmap source = m_source;
		if (source == null) {
			return null;
		}
		// A new bitmap replaces the texture and forces the chain to be rebuilt.
		if (m_uploaded != source) {
			if (m_sourceTex != 0) {
				GLES20.glDeleteTextures(1, new int[] { m_sourceTex }, 0);
			}
			m_sourceTex = upload(source);
			m_uploaded = source;
			m_chainDirty = true;
		}
		if (m_chainDirty || m_applied == null) {
			m_chainDirty = false;
			// m_applied may hold the source texture itself when no operation made a texture, and
			// that one must survive.
			if (m_applied != null && m_applied[0] != m_sourceTex) {
				GLES20.glDeleteTextures(1, m_applied, 0);
			}
			m_applied = renderOps(new int[] { m_sourceTex, source.getWidth(), source.getHeight() }, m_appliedOps,
					m_framesCollection, true);
		}
		return m_applied;
	}

	/**
	 * Replays operations on a picture {texture, width, height}: each pass draws into a new texture;
	 * the textures between passes are deleted, and so is the input unless keepInput.
	 */
	private int[] renderOps(int[] img, List<IOperation> ops, IPicturesFramesCollection frames, boolean keepInput) {
		int[] input = img;
		CropRect outer = WHOLE; // the picture the crops so far left, in the coordinates before any crop
		for (IOperation op : ops) {
			// next defaults to img, so an operation that makes nothing (an unknown type, a non-GL
			// filter or a missing frame) passes the picture through.
			int[] next = img;
			int w = img[1], h = img[2];
			switch (op.getType()) {
				case IOperation.TYPE_ROTATION: {
					// Texture coordinates for each QUAD corner, where t 0 is the picture's top.
					// With q 1, the output's top left reads the input's bottom left (0, 1), which
					// is a clockwise quarter turn; odd q also swaps width and height.
					int q = quarterTurns(op);
					float[] tc = new float[8];
					for (int i = 0; i < 4; i++) {
						float u = i % 2, v = i / 2;
						float[] st = q == 1 ? new float[] { v, 1 - u } : q == 2 ? new float[] { 1 - u, 1 - v }
								: q == 3 ? new float[] { 1 - v, u } : new float[] { u, v };
						tc[2 * i] = st[0];
						tc[2 * i + 1] = st[1];
					}
					next = pass(img, q % 2 == 1 ? h : w, q % 2 == 1 ? w : h, tc);
					break;
				}
				case IOperation.TYPE_HORIZ_FLIP:
					next = pass(img, w, h, new float[] { 1, 0, 0, 0, 1, 1, 0, 1 });
					break;
				case IOperation.TYPE_VERT_FLIP:
					next = pass(img, w, h, UPSIDE_DOWN);
					break;
				case IOperation.TYPE_CROP: {
					// The stored rectangle is in uncropped coordinates and is remapped into the
					// current picture's coordinates through the crop before it.
					CropRect rc = remap(((IActionQueue.ICropOperation) op).getCurCropRect(), outer, WHOLE);
					outer = ((IActionQueue.ICropOperation) op).getCurCropRect();
					// Maps GL -1..1 to texture 0..1, with y flipped so top 1 is t 0: a top border
					// of 0.5 gives t0 0.25.
					float s0 = (rc.leftBorder + 1) / 2, s1 = (rc.rightBorder + 1) / 2;
					float t0 = (1 - rc.topBorder) / 2, t1 = (1 - rc.bottomBorder) / 2;
					int[] size = cropSize(rc, w, h);
					next = pass(img, size[0], size[1], new float[] { s0, t0, s1, t0, s0, t1, s1, t1 });
					break;
				}
				case IOperation.TYPE_FILTER:
				case IOperation.TYPE_ENHANCE: {
					IFilterOperation fop = (IFilterOperation) op;
					IPicturesFilter filter = findFilter(fop.getFilterID());
					if (filter instanceof IGLPictureFilter) {
						// the filter's own settings may be in use by its toolbar: they come back after
						Pair<String, Object>[] current = filter.getFilterOptions();
						filter.setFilterOptions(fop.getFilterOptionStr());
						next = runFilter((IGLPictureFilter) filter, img, false);
						filter.setFilterOptions(current);
					}
					break;
				}
				case IOperation.TYPE_FRAME:
					next = composeFrame(img, (IFrameOperation) op, frames);
					break;
			}
			// A replaced texture is deleted unless it is the caller's input and keepInput is set,
			// so intermediate textures are always deleted.
			if (next != img && (img != input || !keepInput)) {
				GLES20.glDeleteTextures(1, img, 0);
			}
			img = next;
		}
		return img;
	}

	private int[] runFilter(IGLPictureFilter filter, int[] img, boolean deleteInput) {
		// initialize runs once per filter per GL context; onSurfaceCreated clears the set.
		if (m_initFilters.add(filter)) {
			filter.initialize();
		}
		IGLBasePictureFilter.FilterParams params = new IGLBasePictureFilter.FilterParams();
		// Index 0 is the input and 1 is a new texture of the same size for the filter to write.
		// Filters get the screen viewport so that touch-managed ones can map touches.
		params.texArray = new int[] { img[0], newTexture(img[1], img[2]) };
		params.srcTexture = 0;
		params.destTexture = 1;
		params.canvasCoords = buffer(QUAD);
		params.texCoords = buffer(STRAIGHT);
		params.glWidth = 1;
		params.glHeight = 1;
		params.texWidth = img[1];
		params.texHeight = img[2];
		params.mvpMatrix = identity();
		params.viewPortX0 = m_viewPort[0];
		params.viewPortY0 = m_viewPort[1];
		params.viewPortWidth = m_viewPort[2];
		params.viewPortHeight = m_viewPort[3];
		params.useFullColor = true;
		GLES20.glViewport(0, 0, img[1], img[2]);
		filter.applyFilter(params);
		if (deleteInput) {
			GLES20.glDeleteTextures(1, img, 0);
		}
		return new int[] { params.texArray[1], img[1], img[2] };
	}

	/** The picture in the frame: placed by the operation's centre, scale and angle, covering the box */
	private int[] composeFrame(int[] img, IFrameOperation op, IPicturesFramesCollection frames) {
		// A frame that cannot be drawn with GL leaves the picture as it is.
		IPicturesFrame frame = frames.getFrameByID(op.getFrameID());
		if (!(frame instanceof IGLPicturesFrame)) {
			return img;
		}
		Bitmap art = ((IGLPicturesFrame) frame).getBitmap();
		Bitmap mask = ((IGLPicturesFrame) frame).getMask();
		int[] size = sizeAfter(Collections.<IOperation> singletonList(op), img[1], img[2]);
		// Aspect correction so the picture covers the box without stretching: 400x300 in a 300x300
		// box gives fitX 0.75 and fitY 1, so the box shows 300 of the 400 columns.
		float fitX = Math.min(1f, ((float) size[0] / size[1]) / ((float) img[1] / img[2]));
		float fitY = Math.min(1f, ((float) img[1] / img[2]) / ((float) size[0] / size[1]));
		PointF offset = op.getPictureOffset();
		// frame coordinates (0..1 from the top left) to picture coordinates: the picture's centre at
		// (x, y) of the frame
		float[] m = identity();
		// Android's Matrix calls multiply on the right, so a frame point p becomes 0.5 +
		// rotate(scale(p - centre)). The frame's centre point therefore reads the picture's
		// centre, and scale 2 halves the part of the picture shown, making it twice as large.
		Matrix.translateM(m, 0, 0.5f, 0.5f, 0);
		Matrix.rotateM(m, 0, op.getAngle(), 0, 0, 1);
		Matrix.scaleM(m, 0, fitX / op.getScale(), fitY / op.getScale(), 1);
		Matrix.translateM(m, 0, -(offset.x + 1) / 2, -(1 - offset.y) / 2, 0);

		int[] out = { newTexture(size[0], size[1]), size[0], size[1] };
		int artTex = upload(art);
		int maskTex = upload(mask);
		int[] fb = bindTarget(out);
		GLES20.glUseProgram(m_frameProgram);
		bindTexture(m_frameProgram, "frameTexture", 1, artTex);
		bindTexture(m_frameProgram, "maskTexture", 2, maskTex);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_frameProgram, "pictureMatrix"), 1, false, m, 0);
		draw(m_frameProgram, img[0], STRAIGHT, QUAD);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glDeleteTextures(2, new int[] { artTex, maskTex }, 0);
		// The art and mask are recycled once uploaded, so they cannot be drawn again afterwards.
		art.recycle();
		mask.recycle();
		return out;
	}

	/** A copy of the picture scaled down to at most maxSide; the picture itself when it is smaller */
	private int[] scaled(int[] img, int maxSide) {
		// 1600x1200 at maxSide 200 gives 200x150; the caller owns the new texture, but not the
		// input when that is returned.
		float scale = (float) maxSide / Math.max(img[1], img[2]);
		if (scale >= 1) {
			return img;
		}
		return pass(img, Math.max(1, Math.round(img[1] * scale)), Math.max(1, Math.round(img[2] * scale)), STRAIGHT);
	}

	/** Reads a picture back into a bitmap, then deletes its texture unless it is the kept result */
	private Bitmap readBack(int[] img) {
		ByteBuffer pixels = ByteBuffer.allocateDirect(img[1] * img[2] * 4).order(ByteOrder.nativeOrder());
		// Reading from the framebuffer's bottom row, which is t 0 and the picture's top, puts the
		// rows in the bitmap's top-down order.
		int[] fb = bindTarget(img);
		GLES20.glReadPixels(0, 0, img[1], img[2], GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		if (img != m_applied) {
			GLES20.glDeleteTextures(1, img, 0);
		}
		Bitmap bmp = Bitmap.createBitmap(img[1], img[2], Bitmap.Config.ARGB_8888);
		pixels.rewind();
		bmp.copyPixelsFromBuffer(pixels);
		return bmp;
	}

	/** Copies a picture into a new texture of the given size, reading it at the texture coordinates */
	private int[] pass(int[] img, int w, int h, float[] texCoords) {
		int[] out = { newTexture(w, h), w, h };
		// bindTarget sets the viewport to the output's size; deleting the framebuffer after the
		// draw leaves the pixels in the texture.
		int[] fb = bindTarget(out);
		draw(m_copyProgram, img[0], texCoords, QUAD);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		return out;
	}

	private int[] bindTarget(int[] img) {
		int[] fb = new int[1];
		GLES20.glGenFramebuffers(1, fb, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				img[0], 0);
		GLES20.glViewport(0, 0, img[1], img[2]);
		return fb;
	}

	/** Draws the texture (unit 0) over the vertices with a program of VERTEX_SHADER */
	private void draw(int program, int texture, float[] texCoords, float[] vertices) {
		GLES20.glUseProgram(program);
		// Only unit 0 is set here; composeFrame binds units 1 and 2 itself before drawing.
		bindTexture(program, "inputImageTexture", 0, texture);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, identity(), 0);
		int position = GLES20.glGetAttribLocation(program, "position");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, buffer(vertices));
		int coords = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
		GLES20.glEnableVertexAttribArray(coords);
		GLES20.glVertexAttribPointer(coords, 2, GLES20.GL_FLOAT, false, 0, buffer(texCoords));
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(coords);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glUseProgram(0);
	}

	private static void bindTexture(int program, String sampler, int unit, int texture) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
	}

	private static int newTexture(int w, int h) {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		// Unit 7 is used so that making a texture leaves the bindings of units 0 to 2 untouched;
		// the new texture stays bound on the active unit, which upload relies on.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Null data gives uninitialised storage of w x h.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
		return tex[0];
	}

	private static int upload(Bitmap bmp) {
		int tex = newTexture(bmp.getWidth(), bmp.getHeight());
		// Fills the texture that newTexture left bound, at the bitmap's own size.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		return tex;
	}

	private static int program(String vertexShader, String fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		return program;
	}

	private static int shader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer buffer(float[] values) {
		// Direct, native-order buffers, as glVertexAttribPointer needs; the position is reset to 0
		// so GL reads from the start.
		FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values).position(0);
		return b;
	}

	private static float[] identity() {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		return m;
	}
}
