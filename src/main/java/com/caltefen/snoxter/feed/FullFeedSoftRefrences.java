/*
 * Keeps full-size feed bitmaps in a static map from key to soft reference, loading them from
 * "<key>_f" files under Storage.FEED_FULL. get returns the cached bitmap, decodes again if the
 * reference was cleared, decodes the file if it exists, and falls back to the empty_file drawable.
 * Only successful decodes are cached, and each decoded image is downsampled and then scaled so its
 * longer side fits a screen-based limit.
 */
package com.caltefen.snoxter.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Sharium;
import com.caltefen.snoxter.Storage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

class FullFeedSoftRefrences {

	/**
	 * Soft values can be reclaimed under memory pressure, and weak keys let an entry drop once its
	 * key string is no longer referenced elsewhere.
	 */
	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();
	public static String TAG = "BitmapSoftRefrences";

	public static Bitmap get(String key) {
		Bitmap retVal = null;
		// A null key gets the placeholder, which is not cached.
		if (key == null) {
			retVal = BitmapFactory.decodeResource(Sharium.getAppContext()
					.getResources(), R.drawable.empty_file);
			return retVal;
		}
		// Any exception here is ignored and lookup falls through to the file check.
		try {
			if (mCache.containsKey(key)) {
				SoftReference<Bitmap> ref = mCache.get(key);
				retVal = ref.get();
				if (retVal == null) {
					retVal = decodeFile(key);
				}
				return retVal;
			}
		} catch (Exception e) {
		}

		File file = new File(Storage.FEED_FULL + "/" + key + "_f");
		if (file.exists()) {
			retVal = decodeFile(key);
		} else {
			retVal = BitmapFactory.decodeResource(Sharium
					.getAppContext().getResources(),
					R.drawable.empty_file);
		}

		return retVal;
	}

	private static Bitmap loadBitmap(String bitmapPath) {
		// Decode file for getting size
		Bitmap bm = null;
		BitmapFactory.Options options1 = new BitmapFactory.Options();
		options1.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapPath, options1);

		int scale = 1;
		int REQUIRED_SIZE = 1200;
		// Steps scale up until half the downsampled size is below 1200; for a 4000x3000 image,
		// scale 1 gives 2000 (too big), and scale 2 gives 1000 and 750, so scale ends at 2.
		while ((options1.outWidth / scale / 2 >= REQUIRED_SIZE)
				|| (options1.outHeight / scale / 2 >= REQUIRED_SIZE)) {
			scale++;
		}

		// decoding
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		bm = BitmapFactory.decodeFile(bitmapPath, options2);
		if (bm == null) {
			return null;
		}

		WindowManager wm = (WindowManager) Sharium.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		// For a 720x1280 display, the longer side 1280 doubled is 2560, which is capped to 1200; a
		// 2000x1500 bitmap then gets divider max(1.667, 1.25) = 1.667 and becomes 1200x900.
		int bigSize = width > height ? width : height;
		bigSize *= 2;
		bigSize = bigSize > 1200 ? 1200 : bigSize;
		float divider = (float) bm.getWidth() / bigSize;
		if (((float) bm.getHeight() / bigSize) > divider)
			divider = (float) bm.getHeight() / bigSize;
		divider = divider < 1 ? 1 : divider; // if divider<1 then do not scale

		bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / divider),
				(int) (bm.getHeight() / divider), false);

		return bm;

	}

	public static Bitmap decodeFile(String key) {
		Bitmap bit = loadBitmap(Storage.FEED_FULL + "/" + key + "_f");

		// A failed decode returns the placeholder without caching it, so the next request tries
		// the file again.
		if (bit == null) {
			bit = BitmapFactory.decodeResource(Sharium.getAppContext()
					.getResources(), R.drawable.empty_file);
		} else {
			mCache.put(key, new SoftReference<Bitmap>(bit));
		}
		return bit;
	}

	public static void clear() {
		mCache.clear();
	}
}
