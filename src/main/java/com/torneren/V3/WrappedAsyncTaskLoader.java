/*
 * Loader that caches its last delivered result and hands it straight back on start, loading in the
 * background only when nothing is cached or the content changed.
 */
package com.torneren.V3;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 缓存加载结果的AsyncTaskLoader：已有结果时直接返回，内容变化或尚无结果时才重新加载
 */
public abstract class WrappedAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

	private T data;

	public WrappedAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T data) {
		if (!isReset()) {
			this.data = data;
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (this.data != null) {
			deliverResult(this.data);
		}
		// takeContentChanged also clears the flag, so one change causes one reload.
		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		this.data = null;
	}
}
