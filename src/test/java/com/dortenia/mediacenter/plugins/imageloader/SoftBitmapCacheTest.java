/*
 * Checks, on Robolectric's Android classes, two behaviours of SoftBitmapCache: once its byte total
 * passes the limit it evicts the least recently used bitmap, and remove recycles the bitmap it
 * drops.
 */
package com.dortenia.mediacenter.plugins.imageloader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftBitmapCacheTest {

    @Test
    public void evictsLeastRecentlyUsedPastItsSize() {
        // each 10x10 bitmap counts 400 bytes
        SoftBitmapCache cache = new SoftBitmapCache(1000);
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cache.putBitmap("a", a);
        cache.putBitmap("b", b);
        assertSame(a, cache.getBitmap("a"));
        // a and b already hold 800 bytes, and c brings the total to 1200, which is over 1000.
        // Since a was read just now, b is the least recently used entry and is the one evicted.
        cache.putBitmap("c", c);
        assertNull(cache.getBitmap("b"));
        assertSame(a, cache.getBitmap("a"));
        assertSame(c, cache.getBitmap("c"));
        cache.remove("a");
        assertTrue(a.isRecycled());
        assertNull(cache.getBitmap("a"));
    }
}
