/*
 * Builds and shows a confirm dialog from the dialog_confirm layout under DialogTheme. The
 * resource-id overload only resolves the strings and hands them to the string overload. That
 * overload fills the title and message, and hides the right button and its line when there is no
 * right text. Both buttons go through one click handler, which dismisses the dialog first and then
 * tells the listener which side was tapped.
 */
package com.norletia.tggble.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norletia.tggble.R;

/**
 * 确认对话框: a title, a message and one or two buttons.
 */
public class DialogUtils {

    /**
     * @param rightBtnRes -1 shows only the left button
     * @param listener    may be null
     */
    public static void showDialog(Context context, int titleRes, int msgRes, int leftBtnRes, int rightBtnRes,
                                  OnDialogClickListener listener) {
        // The -1 marker becomes null here, which the other overload reads as a single button;
        // every other id must be a valid string resource.
        showDialog(context, context.getString(titleRes), context.getString(msgRes), context.getString(leftBtnRes),
                rightBtnRes == -1 ? null : context.getString(rightBtnRes), listener);
    }

    /**
     * @param rightBtn null shows only the left button
     */
    public static void showDialog(Context context, String title, String msg, String leftBtn, String rightBtn,
                                  final OnDialogClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.txt_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.txt_dialog_content)).setText(msg);
        Button left = (Button) dialog.findViewById(R.id.btn_dialog_left);
        Button right = (Button) dialog.findViewById(R.id.btn_dialog_right);
        left.setText(leftBtn);
        if (rightBtn == null) {
            right.setVisibility(View.GONE);
            // The line_btn view is hidden along with the right button.
            dialog.findViewById(R.id.line_btn).setVisibility(View.GONE);
        } else {
            right.setText(rightBtn);
        }
        // One shared handler serves both buttons; the view id tells them apart, and any id other
        // than the left button's counts as the right.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the dialog closes even when no listener is
                // given.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v.getId() == R.id.btn_dialog_left);
                }
            }
        };
        left.setOnClickListener(click);
        right.setOnClickListener(click);
        dialog.show();
    }

    public interface OnDialogClickListener {
        /**
         * @param leftOrConfirm true for the left (confirm) button
         */
        void onClick(boolean leftOrConfirm);
    }
}
