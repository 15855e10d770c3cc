/*
 * Collects dialog settings through chained setters, each storing a field and returning the same
 * instance, then show() builds and opens an Android Dialog from them. show() picks a layout from
 * which texts are set, fills or hides the title and content views, and binds each button present.
 * It stores the input field in shared state, and every click handler reads that field later. An
 * input dialog calls the listener overload that returns a boolean; any other dialog calls the void
 * one and always closes. dissmiss() can be called at any point after show().
 */
package com.alvoza.lib.magicdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Fluent dialog: a notice (one button), a confirm (two buttons) or, once hint() is set, an input
 * dialog. A click goes to the listener overload that matches the dialog; the input overload
 * returning false keeps the dialog open.
 */
public class MagicDialog {

    public enum MagicDialogButton {
        POSITIVE, NEGATIVE
    }

    /**
     * Used to inflate the layout and to resolve strings and colours, so it must be able to reach
     * the app's resources.
     */
    private Context context;
    /**
     * Null until show() runs; dissmiss() checks for that.
     */
    private Dialog dialog;
    /**
     * Set only in show() when a hint was given; the click handlers use a non-null value to choose
     * the input overload.
     */
    private EditText input;

    private String title;
    private String content;
    private String hint;
    private String positive;
    private String negative;
    private boolean warning = false;
    private boolean cancelable = true;
    /**
     * Null by default, so `which == bold` matches neither button and no button is styled.
     */
    private MagicDialogButton bold;
    private MagicDialogButton right = MagicDialogButton.POSITIVE;
    private OnMagicDialogClickCallback listener;

    public MagicDialog(Context context) {
        this.context = context;
    }

    public MagicDialog title(String title) {
        this.title = title;
        return this;
    }

    public MagicDialog content(String content) {
        this.content = content;
        return this;
    }

    /**
     * The resource is resolved at once through the context, not when the dialog is shown.
     */
    public MagicDialog content(@StringRes int resId) {
        return content(context.getString(resId));
    }

    public MagicDialog hint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * Shows the content text in red.
     */
    public MagicDialog warning() {
        this.warning = true;
        return this;
    }

    public MagicDialog positive(String positive) {
        this.positive = positive;
        return this;
    }

    public MagicDialog negative(String negative) {
        this.negative = negative;
        return this;
    }

    public MagicDialog bold(MagicDialogButton button) {
        this.bold = button;
        return this;
    }

    /**
     * Which button takes the right place of a two-button dialog; the positive one unless set.
     */
    public MagicDialog right(MagicDialogButton button) {
        this.right = button;
        return this;
    }

    public MagicDialog cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MagicDialog listener(OnMagicDialogClickCallback listener) {
        this.listener = listener;
        return this;
    }

    public MagicDialog show() {
        // A hint takes priority over the button texts. For example, hint "Name" with negative
        // "Cancel" gives the edit layout; no hint and no negative gives the notice layout; no hint
        // with negative "Cancel" gives the confirm layout.
        int layout = hint != null ? R.layout.magic_dialog_edit
                : (negative == null ? R.layout.magic_dialog_notice : R.layout.magic_dialog_confirm);
        View view = LayoutInflater.from(context).inflate(layout, null);

        setText((TextView) view.findViewById(R.id.txt_dialog_title), title);
        TextView contentTxt = (TextView) view.findViewById(R.id.txt_dialog_content);
        // contentTxt is still used below for the warning colour, even when setText has hidden it.
        setText(contentTxt, content);
        if (warning) {
            contentTxt.setTextColor(context.getResources().getColor(R.color.red));
        }
        if (hint != null) {
            input = (EditText) view.findViewById(R.id.et_dialog_input);
            input.setHint(hint);
        }

        TextView positiveBtn = (TextView) view.findViewById(R.id.btn_dialog_positive);
        // Bound even when no positive text was set; the layout's own button text then stays.
        bindButton(positiveBtn, MagicDialogButton.POSITIVE);
        if (negative != null) {
            TextView negativeBtn = (TextView) view.findViewById(R.id.btn_dialog_negative);
            bindButton(negativeBtn, MagicDialogButton.NEGATIVE);
            // The layouts put the positive button on the right, after the dividing line.
            if (right == MagicDialogButton.NEGATIVE) {
                // Traced on children negative, line, positive: removing positive and inserting it
                // at 0 gives positive, negative, line. Removing negative and appending it gives
                // positive, line, negative, so the line stays between the buttons.
                ViewGroup bottom = (ViewGroup) positiveBtn.getParent();
                bottom.removeView(positiveBtn);
                bottom.addView(positiveBtn, 0);
                bottom.removeView(negativeBtn);
                bottom.addView(negativeBtn);
            }
        }

        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        // One flag controls both the back key and touches outside the dialog.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        return this;
    }

    /**
     * Does nothing before show() or when the dialog is already hidden.
     */
    public void dissmiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setText(TextView view, String text) {
        // Only null hides the view; an empty string still leaves it visible, with no text.
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void bindButton(TextView button, final MagicDialogButton which) {
        String text = which == MagicDialogButton.POSITIVE ? positive : negative;
        // A null text keeps whatever text the layout gives the button.
        if (text != null) {
            button.setText(text);
        }
        if (which == bold) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextColor(context.getResources().getColor(R.color.primary));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to closing, so a dialog with no listener always closes on a click.
                boolean close = true;
                if (listener != null) {
                    if (input != null) {
                        close = listener.onClick(v, which, input, false);
                    } else {
                        listener.onClick(v, which, false);
                    }
                }
                if (close) {
                    dissmiss();
                }
            }
        });
    }
}
