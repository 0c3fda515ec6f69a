package com.torneren.V3.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;

import com.torneren.V3.model.X1File;
import com.torneren.V3.widget.TornerenShareWindow;

import java.util.List;

/**
 * Opens the share window for a local photo or video.
 */
public class MediaOpener {

    /**
     * Share activities of the target apps, matched against ResolveInfo.activityInfo.name:
     * WeChat chat, WeChat moments, QQ.
     */
    public static String[] shareActivities = {
            "com.tencent.mm.ui.tools.ShareImgUI",
            "com.tencent.mm.ui.tools.ShareToTimeLineUI",
            "com.tencent.mobileqq.activity.JumpActivity"
    };

    /**
     * MIME types of the media kinds: image, audio, video.
     */
    public static String[] PLAYER_TYPES = {"image/*", "audio/*", "video/*"};

    /**
     * At most one share window exists app-wide; both open paths release the previous one before
     * creating their own.
     */
    private static TornerenShareWindow shareWindow;

    private MediaOpener() {
    }

    /**
     * Shows the share window for a local photo at the bottom of the anchor's window.
     */
    public static void open(Activity activity, View anchor, X1File file) {
        // Dismisses any window still showing, so two share windows never stack.
        release();
        shareWindow = new TornerenShareWindow(activity);
        shareWindow.setImageShare(activity, file);
        shareWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the share window for a local file of the given MIME type (one of PLAYER_TYPES); the
     * targets are the installed apps that accept it.
     */
    public static void openMedia(Activity activity, View anchor, String path, String playerType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(playerType);
        // Every installed activity that accepts ACTION_SEND of this type; the list may be empty,
        // and the window gets it as is.
        List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent, 0);
        release();
        shareWindow = new TornerenShareWindow(activity);
        shareWindow.setVideoTargets(activity, apps, path, playerType);
        shareWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Closes the share window if one is open.
     */
    public static void release() {
        if (shareWindow != null && shareWindow.isShowing()) {
            shareWindow.dismiss();
        }
        // The reference is cleared even when the window was already dismissed, so a second release
        // does nothing.
        shareWindow = null;
    }
}
