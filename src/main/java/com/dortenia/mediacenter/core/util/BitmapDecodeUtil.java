package com.dortenia.mediacenter.core.util;

import android.graphics.BitmapFactory;

public class BitmapDecodeUtil {

    /**
     * Reads only the image bounds, e.g. "640x480". Returns null when the file gives no size.
     */
    public static String getImageResolution(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return options.outWidth + "x" + options.outHeight;
    }
}
