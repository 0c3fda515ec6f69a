/*
 * Footer view at the bottom of a list that shows one of four states: loading with a spinner,
 * failed with a retry hint, all loaded, or idle with nothing shown. Each show method records the
 * state and updates the spinner and the text together. isFailed and isEnd let the list decide
 * whether to retry or stop loading.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * 列表加载Footer：加载中 / 加载失败点击重试 / 已全部加载 / 空闲
 */
public class ListLoadFooter extends LinearLayout {

	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_FAILED = 2;
	private static final int STATE_END = 3;

	private ProgressBar progressBar;
	private TextView tipText;
	private int state;

	public ListLoadFooter(Context context) {
		super(context);
		View view = inflate(context, R.layout.item_social_load_more, this);
		progressBar = view.findViewById(R.id.item_progress);
		tipText = view.findViewById(R.id.item_tip);
	}

	/**
	 * 默认状态：加载中
	 */
	public void reset() {
		showLoading(R.string.social_loadTip_loading);
	}

	public void showLoading(int strRes) {
		show(STATE_LOADING, true, strRes);
	}

	public void showRetry(int strRes) {
		show(STATE_FAILED, false, strRes);
	}

	public void showEnd(int strRes) {
		show(STATE_END, false, strRes);
	}

	/**
	 * 一页加载完成、还有更多：不显示进度和文字
	 */
	public void showIdle() {
		state = STATE_IDLE;
		progressBar.setVisibility(GONE);
		tipText.setText("");
	}

	public boolean isFailed() {
		return state == STATE_FAILED;
	}

	public boolean isEnd() {
		return state == STATE_END;
	}

	/**
	 * The string resource is passed straight to setText, so strRes must be a valid string id.
	 */
	private void show(int state, boolean progress, int strRes) {
		this.state = state;
		progressBar.setVisibility(progress ? VISIBLE : GONE);
		tipText.setText(strRes);
	}
}
