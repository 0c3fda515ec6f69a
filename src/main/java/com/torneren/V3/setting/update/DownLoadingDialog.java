/*
 * Bottom-anchored dialog that shows download progress as a whole percentage and gives the caller
 * its cancel button. Views are looked up in onCreate, which the platform runs on the first show,
 * so callers must show the dialog before setting the listener or the progress.
 */
package com.torneren.V3.setting.update;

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

public class DownLoadingDialog extends Dialog {

    private Button cancelButton;
    private TextView progressText;

    public DownLoadingDialog(Context context) {
        this(context, R.style.confirm_dialog);
    }

    public DownLoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_down_loading);
        progressText = findViewById(R.id.loading_progress_text);
        cancelButton = findViewById(R.id.dialog_button_cancel);

        Window window = getWindow();

        // set width
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenWidth(getContext());

        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    /**
     * Needs a prior show(); until onCreate has run the button field is still null.
     */
    public void setCancelClickListener(View.OnClickListener lis) {
        cancelButton.setOnClickListener(lis);
    }

    public void setProgress(float progress) {
        // Rounds up, so 0.123 becomes 13% and any progress above zero shows at least 1%.
        progressText.setText((int) Math.ceil(progress * 100) + "%");
    }
}
