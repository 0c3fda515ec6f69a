/*
 * Renders comment text into a TextView. Each reply mark that parses as JSON is replaced with a
 * colored "@name ", and all other text is copied unchanged.
 */
package com.torneren.V3.social.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.torneren.V3.R;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * 评论富文本：把回复标记 @{"uin":N[,"nick":"..."]} 显示成高亮的 "@昵称"（没有昵称时显示uin），其余原样显示
 */
public class RichTextEditor {
	private static final String MARK_START = "@{";

	private int markColor;

	public RichTextEditor(Context context) {
		markColor = context.getResources().getColor(R.color.color_torneren_blue);
	}

	public void setRichText(TextView textView, String content) {
		if (content == null) {
			textView.setText("");
			return;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int index = 0;
		int start;
		// Trace: for hi @{"uin":7} ok, start is 3 and end is 12, and substring(4, 13) is
		// {"uin":7}. The builder gets "hi ", then "@7 " with only "@7" colored, then the tail "
		// ok".
		while ((start = content.indexOf(MARK_START, index)) != -1) {
			int end = content.indexOf('}', start);
			// An @{ without a closing brace ends the scan, and the rest of the text is appended
			// unchanged after the loop.
			if (end == -1) {
				break;
			}
			String name;
			try {
				JSONObject mark = JSONObject.parseObject(content.substring(start + 1, end + 1));
				name = mark.containsKey("nick") ? mark.getString("nick") : mark.getString("uin");
			} catch (JSONException e) {
				// 不是回复标记，按普通文字显示
				builder.append(content, index, end + 1);
				index = end + 1;
				continue;
			}
			builder.append(content, index, start);
			int spanStart = builder.length();
			builder.append("@").append(name).append(" ");
			builder.setSpan(new ForegroundColorSpan(markColor), spanStart, builder.length() - 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = end + 1;
		}
		builder.append(content, index, content.length());
		textView.setText(builder);
	}
}
