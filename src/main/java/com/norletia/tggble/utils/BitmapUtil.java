package com.norletia.tggble.utils;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * 缩放图片到指定宽高; a null source or a size of 0 returns the source unchanged.
     */
    public static Bitmap downSizeBitmap(Bitmap src, int width, int height) {
        if (src == null || width <= 0 || height <= 0) return src;
        // Same size returns src itself, not a copy, so recycling the result recycles the source.
        if (src.getWidth() == width && src.getHeight() == height) return src;
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}
