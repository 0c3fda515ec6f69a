/*
 * Shows a one-line success or failure banner in a window added at the top of the screen, using one
 * static instance for the whole process. showText and showRes create that instance on first use
 * and rewrite its text and colours on later calls. Each call also cancels any pending hide and
 * schedules a new one two seconds out. The static shown flag records whether the view is currently
 * in the window manager, so it is added and removed at most once per showing. hide runs from that
 * delayed task or can be called directly.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

public class TopToast {

    /**
     * Time from the most recent showText call until the banner is removed.
     */
    private static final int DELAY_MS = 2 * 1000;
    private static boolean shown = false;
    /**
     * Created in a static initializer, so it binds to the looper of the thread that first loads
     * this class, and the hide task runs on that thread.
     */
    private static Handler handler = new Handler();
    private static Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private static TopToast instance;
    private TextView messageView;
    private ImageView iconView;
    private WindowManager windowManager;
    private View rootView;
    private LayoutParams layoutParams;

    public static void showRes(int strRes, boolean isSuccess) {
        Context context = TornerenApplication.getAppContext();
        showText(context.getString(strRes), isSuccess);
    }

    public static void showText(String text, boolean isSuccess) {
        // Because the pending hide is cancelled first, only the latest call's timer survives. For
        // example, showing A at 0 ms and B at 1500 ms hides the banner at 3500 ms, not 2000 ms.
        handler.removeCallbacks(hideTask);
        if (instance != null) {
            instance.messageView.setText(text);
            if (isSuccess) {
                instance.iconView.setBackgroundResource(R.mipmap.icon_tips_success);
                instance.rootView.setBackgroundResource(R.color.color_torneren_green);
            } else {
                instance.iconView.setBackgroundResource(R.mipmap.icon_tips_fail);
                instance.rootView.setBackgroundResource(R.color.color_torneren_red);
            }
        } else {
            instance = new TopToast(text, isSuccess);
        }

        handler.postDelayed(hideTask, DELAY_MS);
        // attachView skips addView while shown is true, so a banner already on screen only changes
        // its text and colours in place.
        instance.attachView();
    }

    private TopToast(String text, boolean isSuccess) {
        // The application context is used, so the long-lived singleton and its window are tied to
        // no activity.
        Context context = TornerenApplication.getAppContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = View.inflate(context, R.layout.view_top_toast, null);
        messageView = ViewUtils.findView(rootView, R.id.toast_tips);
        iconView = ViewUtils.findView(rootView, R.id.toast_icon);
        updateContent(text, isSuccess);
        initLayoutParams(context);
    }

    private void updateContent(String text, boolean isSuccess) {
        messageView.setText(text);
        if (isSuccess) {
            iconView.setBackgroundResource(R.mipmap.icon_tips_success);
            rootView.setBackgroundResource(R.color.color_torneren_green);
        } else {
            iconView.setBackgroundResource(R.mipmap.icon_tips_fail);
            rootView.setBackgroundResource(R.color.color_torneren_red);
        }
    }

    private void initLayoutParams(Context context) {
        layoutParams = new LayoutParams();
        // The banner is exactly as tall as the torneren_head_view_height dimension and spans the
        // full width.
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.torneren_head_view_height);
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.style_top_window_animation;
        layoutParams.type = LayoutParams.TYPE_TOAST;
        // Because the window is not touchable and not focusable, touches and key events go to the
        // windows beneath it. The screen stays on while the banner is attached.
        layoutParams.flags = LayoutParams.FLAG_KEEP_SCREEN_ON |
                LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
    }

    private void attachView() {
        if (!shown) {
            windowManager.addView(rootView, layoutParams);
            shown = true;
        }
    }

    private void detachView() {
        if (rootView != null) {
            windowManager.removeView(rootView);
        }
        // shown is reset even when rootView is null, so the next showText adds the view again.
        shown = false;
    }

    public static void hide() {
        // A second hide, or a hide before any show, returns without touching the window manager.
        if (shown && instance != null) {
            handler.removeCallbacks(hideTask);
            instance.detachView();
        }
    }
}
