package com.norletia.tggble.photoview;

import android.graphics.RectF;

/**
 * Callback when the Matrix has changed, holds a instance of
 * RectF which is updated with the latest Matrix bounds.
 */
public interface OnMatrixChangedListener {

    /**
     * Called with the display rectangle after each matrix update.
     */
    void onMatrixChanged(RectF rect);
}
