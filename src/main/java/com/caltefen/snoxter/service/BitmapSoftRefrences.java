/*
 * Builds grid thumbnails with like and comment badges drawn onto them, and keeps results in a
 * static soft-reference cache keyed by thumbnail path. get chooses the source: a placeholder
 * resource when the path is null or the file is absent, a cached bitmap, or a fresh decode.
 * decodeFile decodes, composes via createLikedBitmap and caches. The overlay flags used for each
 * cached bitmap are kept beside it, so a cached bitmap is reused only when the flags match. All
 * state is static and shared by every caller.
 */
package com.caltefen.snoxter.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Pair;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Sharium;
import com.caltefen.snoxter.Storage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.WeakHashMap;

class BitmapSoftRefrences {

	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();

	public static String TAG = "BitmapSoftRefrences";

	/**
	 * Overlay flags per path, written together with mCache in decodeFile.
	 */
	private static HashMap<String, Pair<Boolean, Boolean>> m_hashPairs = new HashMap<String, Pair<Boolean, Boolean>>();

	private static Bitmap m_likeBmp;
	private static Bitmap m_commentBmp;

	/**
	 * Set to one fifth of the like badge size with integer division, e.g. a 42px-wide badge gives
	 * 8.
	 */
	private static float m_paddingW;
	private static float m_paddingH;

	public static Bitmap get(String thumbPath, Pair<Boolean, Boolean> hasLikesHasComments) {
		Bitmap ret = null;

		if (thumbPath == null) {
			Bitmap tmp = BitmapFactory.decodeResource(Sharium.getAppContext()
					.getResources(), R.drawable.empty_file);
			ret = createLikedBitmap(tmp, hasLikesHasComments);
		} else if (mCache.containsKey(thumbPath)) {
				SoftReference<Bitmap> bmpRef = mCache.get(thumbPath);
				// The soft referent may already be collected, giving null and a re-decode below.
				ret = bmpRef.get();
				if (ret != null) {
					// reuse the cached bitmap only if it was drawn with the same overlays
					Pair<Boolean, Boolean> item = m_hashPairs.get(thumbPath);
					if (m_hashPairs.containsKey(thumbPath)
							&& item.first.booleanValue() == hasLikesHasComments.first.booleanValue()
							&& item.second.booleanValue() == hasLikesHasComments.second.booleanValue()) {
						return ret;
					}
				}
				// Reached when the referent is gone or the flags differ; overwrites both maps for
				// this path.
				ret = decodeFile(thumbPath, hasLikesHasComments);
		} else {
			boolean exists = false;
			File newPath = null;
			newPath = new File(Storage.CONTENT_THUMBS + "/" + thumbPath);
			if (newPath.exists()) {
				exists = true;
			}

			if (exists == true) {
				ret = decodeFile(thumbPath, hasLikesHasComments);
			} else { // file doesn't exist
				// Placeholder results are composed each call and never cached.
				Bitmap tmp = BitmapFactory.decodeResource(
						Sharium.getAppContext().getResources(), R.drawable.empty_file);
				ret = createLikedBitmap(tmp, hasLikesHasComments);
			}
		}
		return ret;
	}

	public static Bitmap decodeFile(String path, Pair<Boolean, Boolean> hasLikesHasComments) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the file's pixel size instead of scaling it for screen density.
		options.inScaled = false;
		Bitmap tmp = BitmapFactory.decodeFile(Storage.CONTENT_THUMBS + "/" + path, options);

		Bitmap resultBmp = createLikedBitmap(tmp, hasLikesHasComments);
		mCache.put(path, new SoftReference<Bitmap>(resultBmp));
		m_hashPairs.put(path, hasLikesHasComments);

		return resultBmp;
	}

	public static void clear() {
		mCache.clear();
		m_likeBmp = null;
		m_commentBmp = null;
	}

	private static Bitmap createLikedBitmap(Bitmap bmp, Pair<Boolean, Boolean> hasLikesHasComments) {
		// Badges load lazily and load again after clear drops them.
		if (m_likeBmp == null || m_commentBmp == null) {
			m_likeBmp = BitmapFactory.decodeResource(Sharium.getAppContext()
					.getResources(), R.drawable.grid_item_like);
			m_commentBmp = BitmapFactory.decodeResource(Sharium.getAppContext()
					.getResources(), R.drawable.grid_item_comment);

			m_paddingW = m_likeBmp.getWidth()/5;
			m_paddingH = m_likeBmp.getHeight()/5;
		}

		Bitmap ret = null;
		if (bmp == null) {
			// A failed decode falls back to the empty-file image, drawn with no badges.
			ret = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
		} else {
			// Badges go onto a new mutable ARGB copy, leaving the source bitmap as it was.
			ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			canvas.drawBitmap(bmp, 0, 0, null);
			if (hasLikesHasComments.first && hasLikesHasComments.second) {
				canvas.drawBitmap(m_likeBmp, 0+m_paddingW, bmp.getHeight() - m_likeBmp.getHeight()-m_paddingH, null);
				// Comment badge x is the like width plus a third of it, e.g. 30px gives 40.
				canvas.drawBitmap(m_commentBmp, (m_likeBmp.getWidth() + (m_likeBmp.getWidth()/3)), bmp.getHeight() - m_likeBmp.getHeight()-m_paddingH, null);
			} else if (hasLikesHasComments.first && !hasLikesHasComments.second) {
				canvas.drawBitmap(m_likeBmp, 0+m_paddingW, bmp.getHeight() - m_likeBmp.getHeight()-m_paddingH, null);
			} else if (!hasLikesHasComments.first && hasLikesHasComments.second) {
				// A lone comment badge takes the left slot used by the like badge.
				canvas.drawBitmap(m_commentBmp, 0+m_paddingW, bmp.getHeight() - m_commentBmp.getHeight()-m_paddingH, null);
			} else if (!hasLikesHasComments.first && !hasLikesHasComments.second) {
				// no overlay
			}
		}
		return ret;
	}
}
