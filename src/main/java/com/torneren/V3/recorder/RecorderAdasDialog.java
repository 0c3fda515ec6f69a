package com.torneren.V3.recorder;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torneren.V3.R;
import com.torneren.V3.util.ScreenUtils;

/**
 * ADAS calibration tips, shown over the live video together with the baseline: the user turns
 * the recorder until the horizon of the road lies on the baseline, then closes the tips. The
 * window does not dim, so the video and the baseline stay visible.
 */
public class RecorderAdasDialog extends Dialog {

	public RecorderAdasDialog(Context context) {
		super(context, R.style.confirm_dialog);
		setContentView(R.layout.dialog_recorder_adas);
		findViewById(R.id.adas_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = window.getAttributes();
		// Full screen width at the bottom in portrait; adjustForLandscape narrows it after
		// construction.
		params.width = ScreenUtils.getScreenWidth(context);
		params.gravity = Gravity.BOTTOM;
		// The edited attributes take effect only through setAttributes.
		window.setAttributes(params);
	}

	/**
	 * In landscape the video fills the screen, so the tips take the lower right half of it.
	 */
	public void adjustForLandscape(Context context) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Example: a 1920-pixel wide screen gives tips 960 pixels wide.
		params.width = ScreenUtils.getScreenWidth(context) / 2;
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		window.setAttributes(params);
	}
}
