/*
 * A dialog that cannot be cancelled and shows only the progress layout as its content. It is
 * configured in onCreate, so the settings apply once the dialog is first created, normally on its
 * first show.
 */
package com.torneren.V3.social.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torneren.V3.R;

public class LoadingDialog extends AlertDialog {
    private int loadCount;
    private static final int SHOW_DELAY_MS = 150;
    private static final int TIMEOUT_MS = 1500;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public LoadingDialog(Context context, boolean cancelable,
                                DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the content after super.onCreate replaces the window content, so the dialog
        // shows this layout instead of AlertDialog's title, message and buttons.
        setContentView(R.layout.view_progress_dialog);
        setCanceledOnTouchOutside(false);
        // Because back-press cancelling is also turned off, the dialog closes only when code calls
        // dismiss.
        setCancelable(false);
    }


}
