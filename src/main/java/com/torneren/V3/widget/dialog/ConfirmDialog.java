/*
 * Shows a bottom-anchored dialog with a message and cancel/confirm buttons, built from
 * R.layout.dialog_confirm when the dialog is first created, with its width set from
 * ScreenUtils.getScreenWidth. The view fields stay null until onCreate runs initView, so the text
 * and listener setters must be called after that, typically after show(). By default the cancel
 * button closes the dialog, and the confirm button does nothing until a listener is given.
 */
package com.torneren.V3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ScreenUtils;

/**
 * @ClassName: ConfirmDialog
 * @Description: Universal confirmation dialog
 */

public class ConfirmDialog extends Dialog {
    private Button cancelButton, confirmButton;
    private TextView contentView;

    public ConfirmDialog(Context context) {
        this(context, R.style.confirm_dialog);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_confirm);
        cancelButton = findViewById(R.id.dialog_button_cancel);
        // By default cancel() dismisses the dialog and also fires any OnCancelListener.
        // setCancelListener replaces this listener, so a replacement must close the dialog itself
        // if that is still wanted.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        confirmButton = findViewById(R.id.dialog_button_confirm);
        contentView = findViewById(R.id.dialog_content);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenWidth(getContext()); // Set the width of the dialog window
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        window.setWindowAnimations(R.style.style_bottom_window_animation);
        // The width is written into the window's own attribute object, and this call passes that
        // object back to the dialog so the change is applied.
        onWindowAttributesChanged(params);
    }

    public void setContentText(int textId) {
        contentView.setText(textId);
    }

    public void setContentText(String text) {
        contentView.setText(text);
    }

    public void setConfirmListener(android.view.View.OnClickListener confirmListener) {
        confirmButton.setOnClickListener(confirmListener);
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        cancelButton.setOnClickListener(cancelListener);
    }
}
