/*
 * A dialog docked to the bottom of the screen at full width, with two text options and a cancel
 * button. Callers set both texts and attach a click listener to each of the three views. The views
 * are looked up in onCreate, so those setters work only once the dialog has been created.
 */
package com.torneren.V3.social.widget.dialog;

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

public class OperateDialog extends Dialog {

    private Button cancelButton;
    private TextView topText, bottomText;

    public OperateDialog(Context context) {
        this(context, R.style.confirm_dialog);
    }

    public OperateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Views are bound here and nowhere else, so topText, bottomText and cancelButton stay null
     * until onCreate has run.
     */
    private void initViews() {
        setContentView(R.layout.dialog_operation);

        cancelButton = findViewById(R.id.operate_cancel);
        topText = findViewById(R.id.operate_textTop);
        bottomText = findViewById(R.id.operate_textBottom);

        Window window = getWindow();
        // getAttributes returns the window's own attribute object, so the width set below is
        // written into it directly. onWindowAttributesChanged then reports the change.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenWidth(getContext());
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setWindowAnimations(R.style.style_bottom_window_animation);
        onWindowAttributesChanged(params);
    }

    /**
     * Throws NullPointerException if called before the dialog is created, because the text views
     * are assigned only in initViews. The same applies to the three listener setters.
     */
    public void setTexts(String top, String bottom) {
        topText.setText(top);
        bottomText.setText(bottom);
    }

    public void setTopClickListener(View.OnClickListener listener) {
        topText.setOnClickListener(listener);
    }

    public void setBottomClickListener(View.OnClickListener listener) {
        bottomText.setOnClickListener(listener);
    }

    /**
     * The dialog does not dismiss itself on any click, so each listener has to close the dialog if
     * it should close.
     */
    public void setCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
