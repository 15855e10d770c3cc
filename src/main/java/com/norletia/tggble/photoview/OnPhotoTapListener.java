/*
 * Receives the tapped ImageView together with an x and y position for the tap.
 */
package com.norletia.tggble.photoview;

import android.widget.ImageView;

/**
 * 图片被点击的回调.
 */
public interface OnPhotoTapListener {

    void onPhotoTap(final ImageView view, float x, float y);

}
