/*
 * Sets the order of onCreate for its subclasses: no title bar, then the layout from getLayoutId,
 * then initView with the saved state. This order means initView can find its views at once.
 */
package com.norletia.tggble.base;

import android.os.Bundle;
import android.view.Window;

import com.norletia.tggble.BaseActivity;

/**
 * Screens that give their layout and build their views in initView.
 */
public abstract class BaseOneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView. Android throws if content
        // was added first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        initView(savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected abstract void initView(Bundle savedInstanceState);
}
