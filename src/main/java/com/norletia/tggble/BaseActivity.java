/*
 * Base screen that keeps one status dialog in mStatusDialog. Each show method first dismisses the
 * dialog held there, then builds and shows a new progress, success or error dialog from a string
 * resource id.
 */
package com.norletia.tggble;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.norletia.tggble.widget.IStatusDialog;

public class BaseActivity extends FragmentActivity {

  private IStatusDialog mStatusDialog;

  public void showProgressDialog(int msgId, boolean isDismissable) {
    dismissDialog();
    mStatusDialog = new IStatusDialog(this, msgId, IStatusDialog.DialogStyle.PROGRESS);
    mStatusDialog.setCancelable(isDismissable);
    mStatusDialog.show();
  }

  public void showProgressDialog(int msgId) {
    // Progress dialogs opened through this overload can be cancelled by the user.
    showProgressDialog(msgId, true);
  }

  public void showStatusDialog(int msgId, boolean success) {
    showStatusDialog(msgId, success, null);
  }

  public void showStatusDialog(int msgId, boolean success,
      DialogInterface.OnDismissListener onDismissListener) {
    dismissDialog();
    // The boolean picks the dialog style: true gives OK, false gives ERROR.
    mStatusDialog = new IStatusDialog(this, msgId, success ? IStatusDialog.DialogStyle.OK : IStatusDialog.DialogStyle.ERROR);
    mStatusDialog.show();
    // The dismiss listener is attached after show(); it still runs when the dialog is later
    // dismissed, and may be null.
    mStatusDialog.setOnDismissListener(onDismissListener);
  }

  public void dismissDialog() {
    // Dismisses only a dialog that is still showing; the field keeps its reference afterwards.
    if (mStatusDialog != null && mStatusDialog.isShowing()) {
      mStatusDialog.dismiss();
    }
  }
}
