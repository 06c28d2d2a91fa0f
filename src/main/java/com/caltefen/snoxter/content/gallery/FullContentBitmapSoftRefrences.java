/*
 * Returns full-size content bitmaps by key. It serves them from an in-memory cache of soft
 * references, or else decodes the file under Storage.CONTENT_FULL named with the key plus "_f". It
 * falls back to the empty_file drawable when the key is null, the file is missing or the decode
 * fails. get and decodeFile share the static map, because every successful decode is cached, and
 * clear empties it.
 */
package com.caltefen.snoxter.content.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Sharium;
import com.caltefen.snoxter.Storage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

class FullContentBitmapSoftRefrences {
    /**
     * Keys are weakly held, so an entry can vanish once nothing else references its key string;
     * values are soft, so a cached bitmap can still be reclaimed under memory pressure.
     */
    public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();
    public static String TAG = "BitmapSoftRefrences";

    public static Bitmap get(String url) {
        Bitmap b;

        if (url == null){
            b = BitmapFactory.decodeResource(Sharium.getAppContext().getResources(), R.drawable.empty_file);
        } else {
            try {
                if (mCache.containsKey(url)) {
                    SoftReference<Bitmap> sBitmap = mCache.get(url);
                    b = sBitmap.get();
                    // A cleared soft reference returns null; decoding again also re-puts a fresh
                    // reference under the same key.
                    if (b == null) {
                        b = decodeFile(url);
                    }
                    return b;
                }
            } catch (Exception e) {
                // fall back to loading from disk
            }
            // Cache miss: for url "abc" this checks CONTENT_FULL + "/abc_f" before decoding, so a
            // missing file goes straight to the placeholder.
            File file = new File(Storage.CONTENT_FULL + "/" + url + "_f");
            if (file.exists()) {
                b = decodeFile(url);
            } else {
                b = BitmapFactory.decodeResource(Sharium.getAppContext()
                        .getResources(), R.drawable.empty_file);
            }
        }
        return b;
    }
    
    public static Bitmap decodeFile(String path){
        Bitmap b = BitmapFactory.decodeFile(Storage.CONTENT_FULL + "/" + path + "_f");
        // Failed decodes return the placeholder without caching it, so the next call tries the
        // file again.
        if (b == null) {
                b = BitmapFactory.decodeResource(Sharium.getAppContext()
                        .getResources(), R.drawable.empty_file);
        } else {
        	mCache.put(path, new SoftReference<Bitmap>(b));
        }
        return b;
    }

    public static void clear(){
    	mCache.clear();
    }
}
