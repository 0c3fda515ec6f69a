/*
 * Stand-in for the Umeng share SDK's ShareAction, written from the app's callers. No platform is
 * reached: share() reports the result to the listeners on the main thread, onResult when there is
 * something to share, onError when the media carries no content.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setters store the share's parts and return this for chaining; share() counts an image bitmap or
 * URL, a video URL, a target URL or text as content, so a title alone gives onError to every
 * listener.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private final List<UMShareListener> listeners = new ArrayList<UMShareListener>();
    private String title;
    private String text;
    private String targetUrl;
    private UMImage extra;
    private UMImage image;
    private UMVideo video;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        listeners.add(listener);
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withExtra(UMImage image) {
        this.extra = image;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMVideo video) {
        this.video = video;
        return this;
    }

    public void share() {
        final boolean hasContent = (image != null && (image.bitmap != null || image.url != null))
                || (video != null && video.url != null) || targetUrl != null || text != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UMShareListener listener : listeners) {
                    if (hasContent) {
                        listener.onResult(platform);
                    } else {
                        listener.onError(platform, new IllegalArgumentException("nothing to share"));
                    }
                }
            }
        });
    }
}
