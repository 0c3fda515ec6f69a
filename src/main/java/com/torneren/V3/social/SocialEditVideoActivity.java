/*
 * Sets up the shared media-post screen for video. It extends SocialEditPhotoActivity and overrides
 * its hooks so that the picker asks for video with a limit of one item and the title names a video
 * share. The chosen file is uploaded through uploadFile, and the returned URL is added to the
 * create request.
 */
package com.torneren.V3.social;

import com.torneren.V3.R;
import com.torneren.V3.social.model.HttpResult;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发布视频分享：标题、内容、1个视频（PhotoSelectorActivity选择），先上传视频再创建分享
 */
public class SocialEditVideoActivity extends SocialEditPhotoActivity {

    @Override
    protected int getMediaType() {
        return PhotoSelectorActivity.TYPE_VIDEO;
    }

    @Override
    protected int getMaxCount() {
        return 1;
    }

    @Override
    protected int getTitleRes() {
        return R.string.social_shareVideo;
    }

    /**
     * 上传视频，成功时data为{"url":"..."}
     */
    @Override
    protected HttpResult uploadMedia(String path) {
        return uploadFile("http://up.vendor.example/upvideo", "video", "application/octet-stream", path);
    }

    @Override
    protected void addMediaParams(List<NameValuePair> params, List<String> urls) {
        // Only urls.get(0) is read, and it is sent as video_url.
        params.add(new BasicNameValuePair("video_url", urls.get(0)));
    }
}
