/*
 * Stand-in for the recorder (dash cam) SDK's live-video view helper, written from the app's
 * callers. No video is decoded: the "stream" is a plain dark View placed in the host layout; the
 * first-frame, end and shot-cut callbacks are reported on the main thread.
 */
package com.meltelin.un.tool.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

public class UNVideoViewHelper {
    /** Colour of the stand-in picture, and of the shot cut taken from it. */
    private static final int FRAME_COLOR = 0xFF303030;
    /** Size of a shot cut when the host view has not been laid out. */
    private static final int SHOT_WIDTH = 640;
    private static final int SHOT_HEIGHT = 360;

    private final RelativeLayout hostView;
    private final View frameView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UNVideoViewListener listener;
    private boolean streaming;
    private Bitmap shotCut;

    public UNVideoViewHelper(Context context, RelativeLayout hostView) {
        this.hostView = hostView;
        this.frameView = new View(context);
        this.frameView.setBackgroundColor(FRAME_COLOR);
    }

    public void setVideoViewListener(UNVideoViewListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the picture.
     */
    public void setVideoViewShow(final boolean show) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                frameView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Grabs the current picture; videoViewShotCutEnd reports it is ready for getShotCut. Without a
     * running stream there is no picture and nothing is reported.
     */
    public void goShotCut() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!streaming) {
                    return;
                }
                int width = hostView.getWidth() > 0 ? hostView.getWidth() : SHOT_WIDTH;
                int height = hostView.getHeight() > 0 ? hostView.getHeight() : SHOT_HEIGHT;
                shotCut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                shotCut.eraseColor(FRAME_COLOR);
                if (listener != null) {
                    listener.videoViewShotCutEnd();
                }
            }
        });
    }

    public Bitmap getShotCut() {
        return shotCut;
    }

    /**
     * Called by the stand-in recorder (UNTool.sendStartVideoStream): puts the picture into the
     * host view and reports the first frame.
     */
    public void startStream() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (frameView.getParent() == null) {
                    hostView.addView(frameView, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                frameView.setVisibility(View.VISIBLE);
                streaming = true;
                if (listener != null) {
                    listener.videoViewShow();
                }
            }
        });
    }

    /**
     * Called by the stand-in recorder (UNTool.sendStopVideoStream): removes the picture and reports
     * the end of the stream.
     */
    public void stopStream() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                hostView.removeView(frameView);
                streaming = false;
                if (listener != null) {
                    listener.videoViewEnd();
                }
            }
        });
    }

    public boolean isStreaming() {
        return streaming;
    }

    public interface UNVideoViewListener {
        /** The first frame is shown. */
        void videoViewShow();

        /** A frame is shown (not reported by the stand-in). */
        void videoViewShowing();

        /** The stream has ended. */
        void videoViewEnd();

        /** A shot cut is ready for getShotCut. */
        void videoViewShotCutEnd();
    }
}
