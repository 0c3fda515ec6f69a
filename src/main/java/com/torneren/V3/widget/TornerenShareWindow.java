/*
 * Bottom popup that offers share targets for one media item. An image is shared through the social
 * share library; a video is sent with an explicit ACTION_SEND intent to one stored app. Callers
 * first call setImageShare or setVideoTargets, which set the share type, the context and the data
 * each target needs, and then show the window. Clicking a target records the platform and the
 * view, closes the popup and passes through startShare, dispatchShare and performShare. When
 * wifiHelper.isCurrentWifiAvailable() is true and offline mode is off, dispatchShare first asks
 * WifiHelper to reconnect a saved network, and the handler polls every second until a connection
 * exists. Image share results come back through shareListener and are shown with TopToast.
 */
package com.torneren.V3.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.util.MediaOpener;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.meltelin.un.tool.util.CCGlobal;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.List;

public class TornerenShareWindow extends PopupWindow implements View.OnClickListener {

    /**
     * The only message the handler uses. Each delivery checks the network once and posts itself
     * again if there is still no connection.
     */
    private static final int MSG_CHECK_SHARE = 0x2000;

    /**
     * Replaced by each setter, so a share runs against the context given last; performShare casts
     * it to Activity for image shares.
     */
    private Context context;
    private WifiHelper wifiHelper;
    private SHARE_MEDIA shareMedia;
    private View shareView;
    /**
     * Starts as image; whichever setter ran last decides which branch performShare takes.
     */
    private SHARE_TYPE shareType = SHARE_TYPE.TYPE_IMAGE;
    private UMImage umImage;
    private TextView wechatView;
    private TextView wechatCircleView;
    private TextView qqView;
    private ConfirmLoadingDialog loadingDialog;
    private ConfirmDialog networkDialog;

    /**
     * Polls once per second until a network is connected, then shares. The loop has no retry limit
     * and stops when a connection appears or the user cancels the loading dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_SHARE:
                    // For example, if a connection appears 3 s after dispatchShare, the checks at
                    // 1 s and 2 s repost and the check at 3 s shares.
                    if (wifiHelper.isNetworkConnected(context)) {
                        performShare();
                    } else {
                        sendEmptyMessageDelayed(MSG_CHECK_SHARE, 1000);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public enum SHARE_TYPE {
        TYPE_IMAGE, TYPE_VIDEO
    }

    public TornerenShareWindow(Context context) {
        super(context);
        this.context = context;
        wifiHelper = WifiHelper.getInstance(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.view_custom_share_window,
                null);


        this.wechatView = ViewUtils.findView(v, R.id.wechat);
         this.wechatCircleView = ViewUtils.findView(v, R.id.wechat_circle);
         this.qqView = ViewUtils.findView(v, R.id.qq);
        this.wechatView.setOnClickListener(this);
        this.wechatCircleView.setOnClickListener(this);
         this.qqView.setOnClickListener(this);

        // 设置弹出窗口的View
        this.setContentView(v);

        // 设置弹出窗口的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗口的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗口可点击
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        // 设置动画
       this.setAnimationStyle(R.style.style_bottom_window_animation);

        ViewUtils.setClickListener(v, R.id.share_cancel_view, this);
    }

    public void setVideoTargets(Context context, List<ResolveInfo> appList,
                                String path, String mimeType) {
        // Only apps whose activity name matches index 0 or index 2 of MediaOpener.shareActivities
        // are stored. Each match tags a target view with the ResolveInfo, the file path and the
        // MIME type, which performShare reads back. If a view has no ResolveInfo tag, performShare
        // starts nothing for it.
        for (ResolveInfo info : appList) {
            String name = info.activityInfo.name;
            if (name.equals(MediaOpener.shareActivities[0])) {
                this.wechatView.setTag(R.id.tag_first, info);
                this.wechatView.setTag(R.id.tag_second, path);
                this.wechatView.setTag(R.id.tag_third, mimeType);
            } else if (name.equals(MediaOpener.shareActivities[2])) {
                this.qqView.setTag(R.id.tag_first, info);
                this.qqView.setTag(R.id.tag_second, path);
                this.qqView.setTag(R.id.tag_third, mimeType);

            }
        }

        this.context = context;
        // 视频不能分享到朋友圈
       this.wechatCircleView.setVisibility(View.GONE);
        this.shareType = SHARE_TYPE.TYPE_VIDEO;
    }

    public void setImageShare(Context context, X1File file) {
        // The bitmap is decoded from the file path once, here, rather than at share time.
        umImage = new UMImage(context, BitmapFactory.decodeFile(file
                .getLocation()));
        this.context = context;
        this.wechatCircleView.setVisibility(View.VISIBLE);
        this.shareType = SHARE_TYPE.TYPE_IMAGE;

        // The dialog is not shown here; it is handed to the share library through Config.dialog.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.file_share_processing));
        Config.dialog = progressDialog;

    }

    @Override
    public void onClick(View v) {

        // Every click, whether on a target or on cancel, ends in dismiss(), so the popup is closed
        // before the share goes on in dialogs or other apps.
        switch (v.getId()) {
            case R.id.wechat:
                startShare(SHARE_MEDIA.WEIXIN, v);
                break;
            case R.id.wechat_circle:
                startShare(SHARE_MEDIA.WEIXIN_CIRCLE, v);
                break;
            case R.id.qq:
                startShare(SHARE_MEDIA.QQ, v);
                break;
            case R.id.share_cancel_view:
                this.dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }

    private void startShare(SHARE_MEDIA media, View v) {

        this.shareMedia = media;
        this.shareView = v;

        // In offline mode the share goes ahead at once. Otherwise the network dialog appears
        // first: confirming continues the share and cancelling drops it.
        if (CCGlobal.isOffLineMode) {
            dispatchShare();
        } else {
            showNetworkDialog();

        }
    }

    private void showNetworkDialog() {
        // A new dialog is built on every call.
        this.networkDialog = new ConfirmDialog(context);
        this.networkDialog.show();
        this.networkDialog.setCancelable(true);
        this.networkDialog.setContentText(R.string.file_share_netwrok_unavailable);
        this.networkDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                dispatchShare();
            }
        });
        this.networkDialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
            }
        });
    }

    /**
     * The reconnect path needs both conditions. In offline mode, or when isCurrentWifiAvailable is
     * false, the share runs at once on the current connection.
     */
    private void dispatchShare() {
        // 如果当前在设备的WiFi下，需要断开设备的WiFi，然后扫描出家里可用的WiFi，连接上家里的WiFi
        if (wifiHelper.isCurrentWifiAvailable() && !CCGlobal.isOffLineMode) {
            wifiHelper.scanWifi();
            wifiHelper.reconnectSavedNetwork(context);
            // The wait dialog stays up until performShare dismisses it, or until the user cancels,
            // which also removes the pending check.
            showLoadingDialog();
            // 由于连接耗时操作，需要延迟1秒中后开始执行分享动作
            this.handler.sendEmptyMessageDelayed(MSG_CHECK_SHARE, 1000);
        } else {
            this.performShare();
        }
    }

    private void performShare() {

        // The wait dialog is dismissed first, so it closes whether the share came from polling or
        // from a direct call.
        dismissLoadingDialog();
        // An image share needs a chosen platform and a UMImage; if either is missing, nothing is
        // sent. The context is cast to Activity because ShareAction is built from one.
        if (shareType == SHARE_TYPE.TYPE_IMAGE && this.shareMedia != null && null != this.umImage) {
            new ShareAction((Activity) context).setPlatform(shareMedia)
                    .setCallback(shareListener).withMedia(umImage).share();
        }


        if (shareType == SHARE_TYPE.TYPE_VIDEO) {

            if (null != shareView) {
                ResolveInfo info = (ResolveInfo) shareView.getTag(R.id.tag_first);
                String path = (String) shareView.getTag(R.id.tag_second);
                String mimeType = (String) shareView.getTag(R.id.tag_third);

                if (null != info && !StringUtils.isEmpty(path)) {
                    Uri uri = Uri.parse("file:///" + path);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // Naming the stored package and activity sends the intent straight to that
                    // app, with no chooser. NEW_TASK lets the start work when the context is not
                    // an Activity.
                    share.setComponent(new ComponentName(
                            info.activityInfo.packageName,
                            info.activityInfo.name));
                    share.setType(mimeType);
                    share.putExtra(Intent.EXTRA_STREAM, uri); // 传输视频文件
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(share);
                }
            }
        }
    }

    /**
     * Only image shares report here; video intents hand off to the other app and produce no toast.
     */
    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA mediaType) {
            // The message is formatted with the platform's display name; for example, WEIXIN fills
            // file_share_success with the share_to_weixin string.
            String platformName = getPlatformName(mediaType);
            TopToast.showText(context.getString(R.string.file_share_success, platformName),
                    true);
        }

        @Override
        public void onError(SHARE_MEDIA mediaType, Throwable throwable) {
            String platformName = getPlatformName(mediaType);
            TopToast.showText(context.getString(R.string.file_share_fail, platformName),
                    false);
        }

        @Override
        public void onCancel(SHARE_MEDIA mediaType) {
            String platformName = getPlatformName(mediaType);
            TopToast.showText(context.getString(
                    R.string.file_share_cancel, platformName), false);
        }
    };

    private void showLoadingDialog() {
        // The dialog and its cancel listener are created once and reused by later shares; the
        // cancelable flag and the message are set again after every show().
        if (loadingDialog == null) {
            this.loadingDialog = new ConfirmLoadingDialog(context);
            // Back cancels the wait for a network, and with it the share.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.removeMessages(MSG_CHECK_SHARE);
                }
            });
        }
        loadingDialog.show();
        loadingDialog.setCancelable(true);
        loadingDialog
                .setMessage(R.string.wifi_change_device_to_net);
    }

    private void dismissLoadingDialog() {
        // Does nothing when no wait dialog was ever created or it is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private String getPlatformName(SHARE_MEDIA platform) {
        // Platforms other than the three listed give an empty name, which leaves a blank where the
        // name would go in the toast text.
        String platformName = "";
        switch (platform) {
            case WEIXIN:
                platformName = context.getString(R.string.share_to_weixin);
                break;
            case WEIXIN_CIRCLE:
                platformName = context.getString(R.string.share_to_weixin_cricle);
                break;
            case QQ:
                platformName = context.getString(R.string.share_to_QQ);
                break;
        }

        return platformName;
    }
}
