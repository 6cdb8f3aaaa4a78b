/*
 * Access-ordered map of soft bitmap references that bounds estimated pixel memory: after each
 * insertion it sums width × height × 4 bytes over live bitmaps and, above the limit, drops the
 * least recently accessed entry.
 */
package com.dortenia.mediacenter.plugins.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

class SoftLinkedHashMap<K> extends LinkedHashMap<K, SoftReference<Bitmap>> {
    private static final long serialVersionUID = 1L;

    private static final int INITIAL_CAPACITY = 32;
    private static final float LOAD_FACTOR = 0.75f;
    private static final long BYTES_PER_PIXEL = 4L;

    private final long mMaxSize;

    public SoftLinkedHashMap(long maxSize) {
        // The true flag selects access order, so get moves an entry to the end and the eldest is
        // the least recently used.
        super(INITIAL_CAPACITY, LOAD_FACTOR, true);
        this.mMaxSize = maxSize;
    }

    private static long sizeOf(Bitmap bitmap) {
        if(bitmap == null) {
            return 0L;
        }
        return bitmap.getWidth() * bitmap.getHeight() * BYTES_PER_PIXEL;
    }

    private static long totalSizeOf(Iterable<SoftReference<Bitmap>> values) {
        long totalSize = 0L;
        for (SoftReference<Bitmap> soft : values) {
            totalSize += sizeOf(soft.get());
        }
        return totalSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, SoftReference<Bitmap>> eldest) {
        // One eldest entry goes per insertion; for example, limit 1,000,000 with two 400×400
        // bitmaps (640,000 bytes each) evicts the older one.
        return (totalSizeOf(values()) > mMaxSize);
    }
}
