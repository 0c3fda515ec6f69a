/*
 * TextView for a post's body text, with 12dp padding on every side and 1.2x line spacing.
 * setContent only sets the text.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 详情页正文
 */
public class SocialDetailContent extends TextView {

	public SocialDetailContent(Context context) {
		this(context, null);
	}

	public SocialDetailContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		// On a screen with density 3, 12 * 3 gives 36px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setLineSpacing(0, 1.2f);
	}

	public void setContent(String content) {
		setText(content);
	}
}
