/*
 * Click callback with three overloads, for a button alone or with one or two EditText fields; by
 * default all do nothing, and both input variants return true.
 */
package com.alvoza.lib.magicdialog;

import android.view.View;
import android.widget.EditText;

public class OnMagicDialogClickCallback {


    public void onClick(View v, MagicDialog.MagicDialogButton which,
                        boolean dontShow) {
    }

    public boolean onClick(View v, MagicDialog.MagicDialogButton which,
                           EditText input, boolean dontShow) {
        return true;
    }

    public boolean onClick(View v, MagicDialog.MagicDialogButton which,
                           EditText first, EditText second, boolean dontShow) {
        return true;
    }

}
