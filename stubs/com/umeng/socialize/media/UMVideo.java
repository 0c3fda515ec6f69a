/*
 * Stand-in for the Umeng share SDK's video content, written from the app's callers: a video URL
 * with a thumbnail.
 */
package com.umeng.socialize.media;

public class UMVideo {
    public final String url;
    public UMImage thumb;

    public UMVideo(String url) {
        this.url = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
