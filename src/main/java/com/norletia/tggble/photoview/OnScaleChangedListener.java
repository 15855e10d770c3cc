package com.norletia.tggble.photoview;

/**
 * Callback when the scale changes
 */
public interface OnScaleChangedListener {
    /**
     * 缩放变化的回调
     *
     * @param scaleFactor 缩放因子
     * @param focusX      X 上的焦点
     * @param focusY      Y 上的焦点
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
