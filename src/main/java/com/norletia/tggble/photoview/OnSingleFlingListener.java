package com.norletia.tggble.photoview;

import android.view.MotionEvent;

/**
 * Return true to stop the default fling handling from running.
 */
public interface OnSingleFlingListener {
    /**
     * 当视图识别为被快速滑动时候的回调.
     * @param e1 开始事件
     * @param e2 停止事件
     * @param velocityX X 方向的速度
     * @param velocityY Y 方向的速度
     * @return 是否此回调被消费了
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY);
}
