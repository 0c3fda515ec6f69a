/*
 * Shows a centered dialog with a title, a message and cancel/confirm buttons, inflated from
 * R.layout.dialog_midtips in onCreate. Every view field is assigned in initView, so each setter
 * must run after the dialog has been created, typically after show(). Neither button has a
 * listener of its own, so both do nothing until setCancelListener or setConfirmListener is called.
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
 * @ClassName: MidTipsDialog
 * @Description: Centrally popup dialog with title and two buttons
 */

public class MidTipsDialog extends Dialog {

	private Button cancelButton, confirmButton;
	private TextView titleView, contentView;
	private View separatorView;

	public MidTipsDialog(Context context) {
		this(context, R.style.confirm_dialog);
	}

	public MidTipsDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		setContentView(R.layout.dialog_midtips);

		cancelButton = findViewById(R.id.midtips_cancel);
		confirmButton = findViewById(R.id.midtips_confirm);
		titleView = findViewById(R.id.midtips_title);
		contentView = findViewById(R.id.midtips_content);
		separatorView = findViewById(R.id.midtips_sepview);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ScreenUtils.getScreenWidth(getContext()); //dialog window width
		window.setGravity(Gravity.CENTER);
		// Hands the edited attribute object back to the dialog so the screen-width setting is
		// applied.
		onWindowAttributesChanged(params);
	}

	/**
	 * Hides or shows the confirm button together with the separator view, which leaves only the
	 * cancel button when false. The cancel button is never hidden here.
	 */
	public void setButtonsVisible(boolean visible) {
		if (visible) {
            separatorView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
			separatorView.setVisibility(View.GONE);
			confirmButton.setVisibility(View.GONE);
		}
	}

	public void setTitleText(int textId) {
		titleView.setText(textId);
	}

	public void setTitleText(String text) {
		titleView.setText(text);
	}

	public void setContentText(int textId) {
		contentView.setText(textId);
	}

	public void setContentText(String text) {
		contentView.setText(text);
	}

	public void setCancelListener(android.view.View.OnClickListener cancelListener) {
        cancelButton.setOnClickListener(cancelListener);
    }

	public void setConfirmListener(View.OnClickListener confirmListener) {
        confirmButton.setOnClickListener(confirmListener);
    }
}
