package com.dortenia.mediacenter.plugins.imageloader;

import android.graphics.Bitmap;

/**
 * A bitmap cache keyed by K.
 */
public interface IImageCache<K> {
    void clear();

    Bitmap getBitmap(K key);

    void putBitmap(K key, Bitmap bitmap);

    void remove(K key);
}
