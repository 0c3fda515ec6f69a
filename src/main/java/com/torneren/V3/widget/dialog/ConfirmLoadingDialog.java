/*
 * A dialog in the confirm_dialog style, built from view_progress_dialog. messageView is assigned
 * only in onCreate, so it is null until the first show().
 */
package com.torneren.V3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * 加载中对话框：进度圈和一行提示文字。与其它对话框一样，视图在第一次show()时创建，所以setMessage要在show()之后调用
 */
public class ConfirmLoadingDialog extends Dialog {

	private TextView messageView;

	public ConfirmLoadingDialog(Context context) {
		super(context, R.style.confirm_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_progress_dialog);
		messageView = findViewById(R.id.progress_message);
	}

	public void setMessage(int resId) {
		// resId is a string resource id, passed on to TextView.setText(int).
		messageView.setText(resId);
	}
}
