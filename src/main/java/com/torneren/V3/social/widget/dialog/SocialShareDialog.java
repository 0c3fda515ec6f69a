/*
 * A full-width dialog at the bottom of the screen that shares one Social item to a chosen platform
 * through the Umeng share SDK. A platform tap records the platform, builds a ShareAction from the
 * item's title, text, link and cover or video, starts it, and then closes the dialog. The outcome
 * comes back through shareListener, which shows a toast naming the platform. setSocial must be
 * called before a platform is tapped, and the dialog's context must be an Activity.
 */
package com.torneren.V3.social.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.social.model.SocialCover;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TopToast;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

public class SocialShareDialog extends Dialog implements View.OnClickListener {
    private TextView wechatView;
    private TextView wechatCircleView;
    private TextView qqView;

    private Social social;
    /**
     * The last platform chosen. share() writes it and doShare() reads it.
     */
    private SHARE_MEDIA shareMedia;
    private UMImage shareImage;
    /**
     * Cast to Activity when sharing, and used by the share listener to load strings.
     */
    private Context context;

    public SocialShareDialog(Context context) {
        this(context, R.style.confirm_dialog);
    }

    public SocialShareDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * Must be called before a platform tap. doShare reads social without a null check, so a
     * missing item throws NullPointerException.
     */
    public void setSocial(Social social) {
        this.social = social;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.view_custom_share_window);

        wechatView = findViewById(R.id.wechat);
        wechatCircleView = findViewById(R.id.wechat_circle);
        qqView = findViewById(R.id.qq);

        wechatView.setOnClickListener(this);
        wechatCircleView.setOnClickListener(this);
        qqView.setOnClickListener(this);

        findViewById(R.id.share_cancel_view).setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenWidth(getContext());
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setWindowAnimations(R.style.style_bottom_window_animation);
        onWindowAttributesChanged(params);
    }

    @Override
    public void onClick(View v) {
        // Cancel dismisses here as well. The dismiss after the switch runs for every tap, so the
        // dialog closes right after a share starts.
        switch (v.getId()) {
            case R.id.wechat:
                share(SHARE_MEDIA.WEIXIN, v);
                break;
            case R.id.wechat_circle:
                share(SHARE_MEDIA.WEIXIN_CIRCLE, v);
                break;
            case R.id.qq:
                share(SHARE_MEDIA.QQ, v);
                break;
            case R.id.share_cancel_view:
                dismiss();
                break;
        }
        dismiss();
    }

    private void share(SHARE_MEDIA shareMedia, View view) {
        this.shareMedia = shareMedia;
        doShare();
    }

    /*构建分享内容并分享到所选平台*/
    private void doShare() {
        // Throws ClassCastException if the dialog was built with a context that is not an
        // Activity.
        Activity activity = (Activity) context;
        if (shareMedia != null) {
            // The bundled default photo is used unless the cover has a non-empty URL, in which
            // case the cover URL replaces it.
            UMImage umImage = new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.social_default_photo));
            SocialCover cover = social.getCover();
            if (cover != null && !StringUtils.isEmpty(cover.getUrl())) {
                umImage = new UMImage(activity, cover.getUrl());
            }

            UMVideo umVideo = null;
            // A video item shares its share_url as the video, with the chosen image as thumbnail.
            if (!social.isPhoto()) {
                umVideo = new UMVideo(social.getShare_url());
                umVideo.setThumb(umImage);
            }
            ShareAction shareAction = new ShareAction(activity).setPlatform(shareMedia).
                    withTitle(social.getTitle()).withText(social.getContent()).withTargetUrl(social.getShare_url()).withExtra(umImage).setListenerList(shareListener);
            // Only one media object is attached: the video when there is one, otherwise the image.
            if (umVideo != null) {
                shareAction.withMedia(umVideo);
            } else {
                shareAction.withMedia(umImage);
            }
            shareAction.share();
        }
    }

    /**
     * Returns an empty string for any platform other than the three offered, so the formatted
     * message then has an empty name.
     */
    private String getShareName(SHARE_MEDIA shareMedia) {
        String shareTypeName = "";
        switch (shareMedia) {
            case WEIXIN:
                shareTypeName = context.getString(R.string.share_to_weixin);
                break;
            case WEIXIN_CIRCLE:
                shareTypeName = context.getString(R.string.share_to_weixin_cricle);
                break;
            case QQ:
                shareTypeName = context.getString(R.string.share_to_QQ);
                break;
        }
        return shareTypeName;
    }

    /**
     * Each outcome fills the matching format string with the platform name and shows it as a
     * toast. Only success passes true to TopToast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA shareMedia) {
            String shareTypeName = getShareName(shareMedia);
            TopToast.showText(context.getString(R.string.file_share_success, shareTypeName), true);
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
            String shareTypeName = getShareName(shareMedia);
            TopToast.showText(context.getString(R.string.file_share_fail, shareTypeName), false);
        }

        @Override
        public void onCancel(SHARE_MEDIA shareMedia) {
            String shareTypeName = getShareName(shareMedia);
            TopToast.showText(context.getString(R.string.file_share_cancel, shareTypeName), false);
        }


    };
}
