/*
 * Caches bitmaps by string key behind soft references, so the garbage collector may reclaim them
 * under memory pressure, inside a synchronized, size-bounded map that drops its least recently
 * accessed entries. A lookup discards an entry whose bitmap was already reclaimed; explicit
 * removal and clearing recycle any bitmap still reachable, freeing its native memory.
 */
package com.dortenia.mediacenter.plugins.imageloader;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;

public class SoftBitmapCache implements IImageCache<String> {
    private final Map<String, SoftReference<Bitmap>> softBitmaps;

    public SoftBitmapCache(long maxSize) {
        softBitmaps = Collections.synchronizedMap(new SoftLinkedHashMap<String>(maxSize));
    }

    @Override
    public void clear() {
        // Iterating a synchronized map's view needs a manual lock on the map itself, or a
        // concurrent put could throw ConcurrentModificationException.
        synchronized (softBitmaps) {
            for(SoftReference<Bitmap> softReference : softBitmaps.values()) {
                Bitmap bitmap = softReference != null ? softReference.get() : null;
                if(bitmap != null) {
                    bitmap.recycle();
                    Log.d("BitmapCache", "Clear bitmap native memory");
                }
            }

            softBitmaps.clear();
        }
    }

    @Override
    public Bitmap getBitmap(String key) {
        SoftReference<Bitmap> softReference = softBitmaps.get(key);
        if (softReference == null) {
            return null;
        }

        Bitmap bitmap = softReference.get();
        // The referent was reclaimed, so the stale entry is dropped and the caller sees a miss, as
        // for an absent key.
        if (bitmap == null) {
            softBitmaps.remove(key);
        }

        return bitmap;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        softBitmaps.put(key, new SoftReference<>(bitmap));
    }

    @Override
    public void remove(String key) {
        // The entry leaves the map before recycling, so later lookups never return the recycled
        // bitmap.
        SoftReference<Bitmap> softReference = softBitmaps.remove(key);
        Bitmap bitmap = softReference != null ? softReference.get() : null;
        if(bitmap != null) {
            bitmap.recycle();
            Log.d("BitmapCache", "Recycle bitmap native memory");
        }
    }
}
