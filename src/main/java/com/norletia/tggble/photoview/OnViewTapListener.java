/*
 * Receives the plain View with x and y, unlike OnPhotoTapListener's ImageView.
 */
package com.norletia.tggble.photoview;

import android.view.View;

/**
 * 用户点击的回调.
 */
public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);

}
