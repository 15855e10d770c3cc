/*
 * Loads the edittext_shark animation resource and starts it on the given field; nothing is
 * returned or awaited.
 */
package com.norletia.tggble.utils;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.norletia.tggble.R;

public class AnimUtils {

    /**
     * 输入框抖动提示
     */
    public static void sharkEditText(Context context, EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.edittext_shark));
    }
}
