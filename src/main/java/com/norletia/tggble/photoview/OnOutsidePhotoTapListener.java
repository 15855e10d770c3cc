/*
 * Single-method callback that receives only the ImageView, with no tap coordinates.
 */
package com.norletia.tggble.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView imageView);
}
