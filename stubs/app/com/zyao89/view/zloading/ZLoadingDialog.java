// Stand-in for the ZLoading library's ZLoadingDialog (not served by any registry):
// a plain dialog with a progress spinner, with only the members the app calls.
package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class ZLoadingDialog {
    private final Dialog dialog;

    public ZLoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void cancel() {
        dialog.cancel();
    }
}
