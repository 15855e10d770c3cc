/*
 * Reports a drag as dx and dy offsets, the same shape as OnGestureListener.onDrag.
 */
package com.norletia.tggble.photoview;

/**
 * 视图被拖动的回调.
 */
public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}
