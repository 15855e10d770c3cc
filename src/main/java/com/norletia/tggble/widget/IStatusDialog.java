/*
 * A themed dialog whose layout is chosen by its style and whose tip text comes from a string
 * resource. OK and error dialogs close themselves 1.5 seconds after being shown. A progress dialog
 * stays open until its caller dismisses it.
 */
package com.norletia.tggble.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.norletia.tggble.R;

/**
 * 状态对话框: a progress dialog, or an OK / error notice that dismisses itself after a moment.
 */
public class IStatusDialog extends Dialog {
    /**
     * Delay in milliseconds before an OK or error dialog closes itself.
     */
    private static final long AUTO_DISMISS_DELAY = 1500;

    private DialogStyle style;

    public IStatusDialog(Context context, int msgId, DialogStyle style) {
        super(context, R.style.DialogTheme);
        this.style = style;
        if (style == DialogStyle.OK) {
            setContentView(R.layout.dialog_ok);
        } else if (style == DialogStyle.ERROR) {
            setContentView(R.layout.dialog_error);
        } else {
            setContentView(R.layout.dialog_progress);
        }
        ((TextView) findViewById(R.id.txt_tips)).setText(msgId);
    }

    @Override
    public void show() {
        super.show();
        if (style != DialogStyle.PROGRESS) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips dismissing a dialog that was already closed before the delay ran out.
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }, AUTO_DISMISS_DELAY);
        }
    }

    public enum DialogStyle {
        PROGRESS, OK, ERROR
    }
}
