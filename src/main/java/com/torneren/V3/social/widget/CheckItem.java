/*
 * A CheckedTextView row whose setCheck forwards to setChecked, so the check mark drawable follows
 * the checked state.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * 单选行：文字(android:text)加选中标记(android:checkMark)
 */
public class CheckItem extends CheckedTextView {

	public CheckItem(Context context) {
		super(context);
	}

	public CheckItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCheck(boolean checked) {
		setChecked(checked);
	}
}
