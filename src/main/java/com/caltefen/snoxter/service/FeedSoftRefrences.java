/*
 * Keeps decoded feed thumbnails from the Storage.FEED_THUMBS folder in a static map of soft
 * references keyed by file name. get returns the cached bitmap until memory pressure clears it,
 * then decodes the file again. A null name or a missing file gets the empty_file drawable instead.
 * decodeFile is the only method that fills the map, and clear empties it.
 */
package com.caltefen.snoxter.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Sharium;
import com.caltefen.snoxter.Storage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

class FeedSoftRefrences {

	/**
	 * Being a WeakHashMap, an entry can also vanish once no strong reference to its key string
	 * remains.
	 */
	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();
	public static String TAG = "BitmapSoftRefrences";

	
	static public Bitmap get(String fname) {
		Bitmap bmp = null;
		if (fname==null){
			bmp = BitmapFactory.decodeResource(Sharium.getAppContext().getResources(), R.drawable.empty_file);
			
		} else {
			try{
				if (mCache.containsKey(fname)) {
					SoftReference<Bitmap> ref = mCache.get(fname);
					bmp = ref.get();
					if (bmp == null){
						bmp = decodeFile(fname);
					}
					return bmp;
				}
			}catch(Exception exc){
				Log.d("DEBUG", "feedsoftrefernces");
			}
			// not cached (or the cached lookup failed): load from the thumbs folder
			File image = new File(Storage.FEED_THUMBS + "/"
					+ fname);
			
			if (image.exists()) {
				bmp = decodeFile(fname);
			} else {
				bmp = BitmapFactory.decodeResource(Sharium.getAppContext().getResources(), R.drawable.empty_file);
			}
		}
		return bmp;
	}

	static public Bitmap decodeFile(String fname){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inScaled false the bitmap keeps the file's own pixel size, with no density scaling.
		opt.inScaled = false;

		Bitmap bmp = BitmapFactory.decodeFile(Storage.FEED_THUMBS + "/" + fname, opt);
		mCache.put(fname, new SoftReference<Bitmap>(bmp));
		return bmp;
	}
	static public void clear() {
		mCache.clear();
	}
}
