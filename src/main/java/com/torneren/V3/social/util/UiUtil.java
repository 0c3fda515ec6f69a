/*
 * Small UI helpers that read the status bar inset from the window frame and check required text
 * fields.
 */
package com.torneren.V3.social.util;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * 界面工具
 */
public class UiUtil {

	/**
	 * 状态栏高度(px)：窗口可见区域的顶部
	 */
	public static int getTopInset(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	/**
	 * 输入框都不为空时返回true；否则第一个空输入框获取焦点，并以其提示文字作为错误提示
	 */
	public static boolean validateNotEmpty(EditText... inputs) {
		// Stops at the first empty field. With no arguments the loop is skipped and true is
		// returned.
		for (EditText input : inputs) {
			if (TextUtils.isEmpty(input.getText())) {
				input.requestFocus();
				input.setError(input.getHint());
				return false;
			}
		}
		return true;
	}
}
