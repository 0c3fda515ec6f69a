/*
 * Runs the live-preview page for a recording device reached over Wi-Fi: it finds the device,
 * connects to it, streams its video and sends it commands. The private handler is the hub, and
 * every step goes through it. checkConnection either polls the saved Wi-Fi or starts the LAN
 * search loop. A search reply leads to connectToDevice, and a connect-success reply requests the
 * device config and starts the stream. Device replies arrive through onIOCtrlReturn, are re-posted
 * to the handler, and are dispatched by handleIOCtrlReturn, which updates the shared
 * CCGlobal.device cache and the controls. Button taps only send commands, so cached state such as
 * recording or sound changes only when the matching reply reports success.
 */
package com.torneren.V3.recorder;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.AppConfig;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.animation.TranslationHelper;
import com.torneren.V3.animation.ArrowAnimator;
import com.torneren.V3.http.UrlConnectionRequest;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.media.loader.MediaFileLoader;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.model.X1File;
import com.torneren.V3.network.AdasDbDownloader;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.VideoLanOptDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNLog;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Preview fragment that also listens for video-view callbacks (shown, ended, screenshot ready) and
 * device command replies from UNVideoViewHelper.
 */
public class RecorderShowFragment extends BaseFragment implements View.OnClickListener, UNVideoViewHelper
        .UNVideoViewListener {
    /**
     * Handler message codes: what values select the case in handleMessage, so each code must stay
     * unique within this set.
     */
    private static final int MSG_VIDEO_START = 0;
    private static final int MSG_VIDEO_STOP = 1;
    private static final int MSG_IOCTRL_LAN_LAND = 3;
    private static final int MSG_IOCTRL_LAN_PORT = 2;
    private static final int MSG_IOCTRL_SEND = 4;
    private static final int MSG_IOCTRL_RESP = 5;
    private static final int MSG_CONNECT_FAIL = 6;
    private static final int MSG_SEARCH_DEVICE = 7;
    private static final int MSG_CHECK_RESP = 8;
    private static final int MSG_VIDEO_SHOW = 100;

    private static final int MSG_SHOT_CUT_SHOW = 10;
    private static final int MSG_SHOT_CUT_HIDE = 11;
    private static final int MSG_SHOW_LOAD_VIEW = 14;
    private static final int MSG_HIDE_LOAD_VIEW = 15;
    private static final int MSG_UPLOAD = 16;
    private static final int MSG_CONNECT_WIFI = 17;

    private static final String TAG = "RecorderShowFragment";

    /**
     * These three flags are static, so they are shared by every instance and readable from other
     * classes; portrait in particular decides whether tips use TopToast or a plain Toast and
     * whether the slide offset applies.
     */
    public static boolean streaming = false;
    public static boolean portrait = true;
    public static boolean recording = false;
    /**
     * Set when a LAN search reply arrives and cleared on connect failure, disconnect or power-off;
     * resumeVideo and isDeviceOnline both require it.
     */
    private boolean deviceFound = false;

    /**
     * Counts search broadcasts in the current round; MSG_SEARCH_DEVICE gives up once it exceeds
     * maxSearchDeviceCount, so at most 3 broadcasts go out before the connect-fail path runs.
     */
    private int searchDeviceCount = 0;
    private final int maxSearchDeviceCount = 3;

    //是否正在短录像
    private boolean shortRecording = false;

    private TornerenHeadView headView;
    private RelativeLayout videoContainer;
    private RelativeLayout videoOptLayout; //视频按钮布局
    private RelativeLayout videoParentView; //视频显示容器
    private TornerenLoadingLayout loadingLayout;    //加载布局，显示黑色背景
    private ImageView shotcutView; //截屏图片显示

    private ImageButton soundSwitch; //声音开关
    private ImageButton capturePhotoButton; //拍照
    private ImageButton recordButton; //录像
    private View recordingView; //录制中

    private ImageView changeCameraView; //切换摄像头
    private ImageView changeOrientationView; //切换屏幕方向
    private ImageView regulateAdasView; //adas调节
    private ImageView baseLineView; //adas基线
    private ImageView settingView; //设置
    private AppCompatSeekBar slideSeekBar;
    /**
     * Layout params prepared once in initLayouts and swapped in by enterFullscreen and
     * exitFullscreen; portraitParams, portraitOverlayParams and optLayoutParams are the views' own
     * params objects, modified in place.
     */
    private LinearLayout.LayoutParams fullscreenParams;
    private LinearLayout.LayoutParams portraitParams;
    private RelativeLayout.LayoutParams landscapeParams;
    private RelativeLayout.LayoutParams portraitOverlayParams;
    private RelativeLayout.LayoutParams optLayoutParams;

    /**
     * Latest frame captured from the stream; it is written to shotCutPath when shown and recycled
     * when hidden or on destroy.
     */
    private Bitmap shotCutBitmap;
    private String shotCutPath;

    private WifiHelper wifiHelper;
    private VideoLanOptDialog lanOptDialog;
    private RecorderAdasDialog adasDialog;
    private UNVideoViewHelper videoViewHelper;

    private Context context;
    /**
     * videoStarting and videoStopping, together with streaming, form the stream state machine: at
     * most one start or stop request is in flight, and the other request is retried after a delay
     * until the in-flight one finishes.
     */
    private boolean videoStarting = false;
    private boolean videoStopping = false;
    private final int maxRetryCount = 10;   //最大重试次数

    /**
     * Advanced by isDeviceReady on each MSG_CONNECT_WIFI poll, not by the handler itself; with
     * maxConnectRetry 30 and a 1 s delay, polling gives up after about 30 s.
     */
    private int connectRetryCount = 0;  //连接wifi重试次数
    private final int maxConnectRetry = 30; //连接WiFi最大重试次数
    /**
     * Horizontal offset of the oversized portrait video container, kept so it can be reapplied
     * after a rotation and used to aim the screenshot shrink animation.
     */
    private int slideDistance = 0; //当前滑动距离
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags in portrait pan the video; in landscape the container is
            // screen-sized and is not translated.
            if (fromUser && portrait) {
                int containerWidth = videoContainer.getWidth();
                int screenWidth = ScreenUtils.getScreenWidth(context);
                // Maps progress 0..100 onto the overflow width: with container 1877 and screen
                // 1080 the overflow is 797, so progress 0 gives 398, 50 gives 0 and 100 gives -398
                // (integer division truncates toward zero).
                slideDistance = (containerWidth - screenWidth) * (50 - progress) / 100;
                TranslationHelper.setTranslationX(videoContainer, slideDistance);
                // The controls layer is shifted the opposite way so it stays fixed on screen while
                // the video moves underneath it.
                TranslationHelper.setTranslationX(videoOptLayout,  -slideDistance);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            AnalyticsEvents.onEvent(context, "slide_video_angle_event");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    /**
     * Used by the offline error view; tapping retry switches the parent fragment to its Wi-Fi page
     * instead of retrying here.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyParentFragment(RecorderFragment.PAGE_WIFI);
        }
    };
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the fragment; all stream, search and reply handling is funneled through it so these steps
     * run one at a time on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_SHOW:
                    // The background is reset to black because showOfflineView replaces it with
                    // the offline image.
                    loadingLayout.setVisibility(View.GONE);
                    loadingLayout.setBackgroundResource(R.color.color_black);
                    videoParentView.setVisibility(View.VISIBLE);
                    changeCameraView.setVisibility(View.VISIBLE);
                    changeOrientationView.setVisibility(View.VISIBLE);
                    regulateAdasView.setVisibility(View.VISIBLE);
                    settingView.setVisibility(View.VISIBLE);
                    // The slide bar only makes sense in portrait, where the video is wider than
                    // the screen.
                    if (portrait) {
                        slideSeekBar.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_VIDEO_START:
                    startStream();
                    break;
                case MSG_VIDEO_STOP:
                    stopStream();
                    break;
                case MSG_IOCTRL_SEND:
                    // Commands are sent from the handler thread; sendIOCtrlMessage wraps each
                    // command into this message.
                    UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                    break;
                case MSG_IOCTRL_RESP:
                    handleIOCtrlReturn((IOCtrlReturnMsg) msg.obj);
                    break;
                case MSG_CONNECT_FAIL:
                    // Resetting the count lets a later reconnect start a fresh round of searches.
                    searchDeviceCount = 0;
                    showOfflineView();
                    CCGlobal.isOffLineMode = true;
                    TopToast.showRes(R.string.device_connect_overtime, false);
                    break;
                case MSG_SEARCH_DEVICE:
                    Logger.debug("RecorderShowFragment--->mHasSearchDev = " + deviceFound + "; mSearchDeviceCount = " +
                            searchDeviceCount);
                    // A reply that already set deviceFound stops the loop. Otherwise each round
                    // increments the count: rounds 1 to 3 broadcast and schedule a check after 2.5
                    // s, and round 4 (count 4 > 3) fails, which is roughly 7.5 s after the first
                    // search.
                    if (!deviceFound) {
                        searchDeviceCount++;
                        if (searchDeviceCount > maxSearchDeviceCount) {
                            handler.sendEmptyMessage(MSG_CONNECT_FAIL);
                        } else {
                            handler.sendEmptyMessageDelayed(MSG_CHECK_RESP, 2500);
                            UNTool.getInstance().sendSearchDevice();
                        }
                    }
                    break;
                case MSG_CHECK_RESP:
                    // Drops any duplicate pending checks so only one follow-up search is queued
                    // per round.
                    if (handler.hasMessages(MSG_CHECK_RESP)) {
                        handler.removeMessages(MSG_CHECK_RESP);
                    }
                    if (!deviceFound) {
                        handler.sendEmptyMessage(MSG_SEARCH_DEVICE);
                    }
                    break;
                case MSG_SHOT_CUT_SHOW:
                    showShotCut();
                    break;
                case MSG_SHOT_CUT_HIDE:
                    hideShotCut();
                    break;
                case MSG_SHOW_LOAD_VIEW:
                    // Shown during rotation to hide the layout swap; MSG_HIDE_LOAD_VIEW is
                    // scheduled 1 s later to undo it.
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.showLoading();
                    break;
                case MSG_HIDE_LOAD_VIEW:
                    changeCameraView.setVisibility(View.VISIBLE);
                    changeOrientationView.setVisibility(View.VISIBLE);
                    regulateAdasView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    // enterFullscreen zeroes the translation but keeps slideDistance, so returning
                    // to portrait reapplies the previous pan.
                    if (portrait) {
                        settingView.setVisibility(View.VISIBLE);
                        slideSeekBar.setVisibility(View.VISIBLE);
                        TranslationHelper.setTranslationX(videoContainer, slideDistance);
                        TranslationHelper.setTranslationX(videoOptLayout, - slideDistance);
                    } else {
                        slideSeekBar.setVisibility(View.INVISIBLE);
                        settingView.setVisibility(View.INVISIBLE);
                        // In landscape the on-screen buttons give way to the landscape option
                        // dialog, which holds the capture, record and sound controls.
                        showLanOptDialog();
                    }
                    break;

                case MSG_UPLOAD:
                    // Sent 15 s after a successful connect while visible, and cancelled by
                    // connectToDevice; auto-download and the ADAS database refresh only start once
                    // the link has stayed up that long.
                    if (SettingPreferences.isWifiAutoDownload(context)) {
                        MediaFileLoader.getInstance().loadTab(MediaFileLoader.TAB_WONDERFUL);
                    }
                    if (!SettingPreferences.isAdasFileToday(context)) {
                        AdasDbDownloader dbDownloader = AdasDbDownloader.getInstance(context);
                        dbDownloader.setCallback(adasDbCallback);
                        dbDownloader.startDownload();
                    }
                    break;
                case MSG_CONNECT_WIFI:
                    // isDeviceReady also advances connectRetryCount, so each poll counts as one
                    // attempt even when it succeeds.
                    if (isDeviceReady()) {
                        // The phone is now on the device's saved Wi-Fi, so offline mode is cleared
                        // and the stream flags reset before the LAN search starts.
                        CCGlobal.isOffLineMode = false;
                        streaming = false;
                        videoStarting = false;
                        videoStopping = false;
                        connectRetryCount = 0;
                        handler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE, 1000);
                    } else {
                        if (connectRetryCount < maxConnectRetry) {
                            handler.sendEmptyMessageDelayed(MSG_CONNECT_WIFI, 1000);
                        } else {
                            connectRetryCount = 0;
                            TopToast.showRes(R.string.device_wifi_auto_connent_fail, false);
                            showOfflineView();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The views are looked up once here; every later method assumes these fields are set and
        // does not null-check them, except recordingView and baseLineView in a few places.
        View view = inflater.inflate(R.layout.fragment_recorder_show, container, false);
        headView = ViewUtils.findView(view, R.id.head_view);
        videoContainer = ViewUtils.findView(view, R.id.video_container);
        videoOptLayout = ViewUtils.findView(view, R.id.video_opt_layout);
        videoParentView = ViewUtils.findView(view, R.id.video_parentview);
        loadingLayout = ViewUtils.findView(view, R.id.video_parentview_bg);
        shotcutView = ViewUtils.findView(view, R.id.video_shotcut);
        soundSwitch = ViewUtils.findView(view, R.id.video_sound_switch);
        capturePhotoButton = ViewUtils.findView(view, R.id.video_por_capture);
        recordButton = ViewUtils.findView(view, R.id.video_por_record);
        recordingView = ViewUtils.findView(view, R.id.recoding_view);
        changeCameraView = ViewUtils.findView(view, R.id.video_change_camera);
        changeOrientationView = ViewUtils.findView(view, R.id.video_change_orientation);
        regulateAdasView = ViewUtils.findView(view, R.id.video_regulate_adas);
        baseLineView = ViewUtils.findView(view, R.id.video_base_line);
        settingView = ViewUtils.findView(view, R.id.video_setting);
        slideSeekBar = ViewUtils.findView(view, R.id.video_slide_seekbar);

        // Uses the view's context because the context field is only assigned later, in
        // onActivityCreated.
        initLayouts(view.getContext());

        headView.setCenterDetail(R.string.torneren_tab_recorder);
        soundSwitch.setOnClickListener(this);
        // Level 1 picks a state of the sound button's level-list drawable, before any device
        // config arrives.
        soundSwitch.setImageLevel(1);
        recordButton.setOnClickListener(this);
        capturePhotoButton.setOnClickListener(this);
        videoParentView.setOnClickListener(this);
        shotcutView.setOnClickListener(this);
        changeCameraView.setOnClickListener(this);
        changeOrientationView.setOnClickListener(this);
        regulateAdasView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        slideSeekBar.setOnSeekBarChangeListener(seekBarListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context field is first assigned here; listeners and handler cases that use it rely
        // on this having run.
        context = getContext();
        streaming = false;
        wifiHelper = WifiHelper.getInstance(context);
        // Passing true lets checkConnection try to join the saved device Wi-Fi when the app is
        // offline.
        reconnect(true);
    }

    @Override
    public void onDestroy() {
        // Frees the screenshot bitmap so it does not outlive the fragment.
        recycleShotCut();
        super.onDestroy();
    }


    /**
     * Derives all the video sizes from the screen size once, taking the screen width as the short
     * side and the height as the long side.
     */
    private void initLayouts(Context context) {
        int shortSide = ScreenUtils.getScreenWidth(context);
        int longSide = ScreenUtils.getScreenHeight(context);
        fullscreenParams = new LinearLayout.LayoutParams(longSide, shortSide);

        // 竖屏视频尺寸，固定16:9
        portraitParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        // The portrait video is 11/20 of the long side tall at 16:9, so it is usually wider than
        // the screen; for 1080x1920 the height is 1056 and the width is 1877.
        int videoHeight = longSide * 11 / 20;
        portraitParams.width = videoHeight * 16 / 9;
        portraitParams.height = videoHeight;
        videoContainer.setLayoutParams(portraitParams);
        // 横屏视频尺寸
        boolean pad = longSide / shortSide > 1;
        int fullWidth = pad ? shortSide * 16 / 9 : longSide;
        int fullHeight = pad ? shortSide : longSide * 9 / 16;
        landscapeParams = new RelativeLayout.LayoutParams(fullWidth, fullHeight);
        landscapeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        portraitOverlayParams = (RelativeLayout.LayoutParams) videoParentView.getLayoutParams();
        portraitOverlayParams.width = videoHeight * 16 / 9;
        portraitOverlayParams.height = videoHeight;
        videoParentView.setLayoutParams(portraitOverlayParams);
        shotcutView.setLayoutParams(portraitOverlayParams);

        optLayoutParams = (RelativeLayout.LayoutParams) videoOptLayout.getLayoutParams();
        // The controls layer is as wide as the screen, not the video, which is why the seek bar
        // translates it opposite to the container.
        optLayoutParams.width = shortSide;
        optLayoutParams.height = videoHeight;
        optLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoOptLayout.setLayoutParams(optLayoutParams);
    }

    /**
     * Swaps the loading view to an offline image with a retry action; MSG_VIDEO_SHOW later
     * restores the black background.
     */
    public void showOfflineView() {
        loadingLayout.setBackgroundResource(R.mipmap.bg_video_show_offline);
        loadingLayout.showErrorWithRetry(retryClickListener);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void notifyParentFragment(int index) {
        // Works only when this fragment is nested in a RecorderFragment; otherwise the cast
        // throws, and a null parent is skipped.
        RecorderFragment parentFragment = (RecorderFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.selectTab(index);
        }
    }

    /**
     * Rotation handler: any dialogs and the screenshot animation tied to the old layout are
     * removed before the new layout params are applied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissAdasDialog();
        ArrowAnimator.cancelRunning();
        shotcutView.setVisibility(View.GONE);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Must run before exitFullscreen, because dismissLanOptDialog only acts while portrait
            // is still false.
            dismissLanOptDialog();
            exitFullscreen();
        }
        // While online, the controls stay hidden behind the loading view for 1 s, and
        // MSG_HIDE_LOAD_VIEW then restores the set that fits the new orientation.
        if (!CCGlobal.isOffLineMode) {
            changeCameraView.setVisibility(View.INVISIBLE);
            changeOrientationView.setVisibility(View.INVISIBLE);
            regulateAdasView.setVisibility(View.INVISIBLE);
            settingView.setVisibility(View.INVISIBLE);
            slideSeekBar.setVisibility(View.INVISIBLE);
            baseLineView.setVisibility(View.GONE);
            handler.sendEmptyMessage(MSG_SHOW_LOAD_VIEW);
            handler.sendEmptyMessageDelayed(MSG_HIDE_LOAD_VIEW, 1000);
        }
    }

    private void enterFullscreen() {
        // Flipping portrait first matters: the seek bar, tips and MSG_HIDE_LOAD_VIEW all read it
        // to choose landscape behavior.
        portrait = false;
        headView.setVisibility(View.GONE);
        videoContainer.setLayoutParams(fullscreenParams);
        videoParentView.setLayoutParams(landscapeParams);
        shotcutView.setLayoutParams(landscapeParams);

        videoOptLayout.setLayoutParams(landscapeParams);
        // Landscape shows the video centered at screen size, so any portrait pan is cleared;
        // slideDistance itself is kept for the return to portrait.
        TranslationHelper.setTranslationX(videoContainer, 0);
        TranslationHelper.setTranslationX(videoOptLayout, 0);

        changeOrientationView.setImageResource(R.drawable.selector_video_fullscreen_close);
        baseLineView.setBackgroundResource(R.mipmap.icon_adas_lan_base_line);
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Hides the status bar and lets the window extend under the system bars; exitFullscreen
        // clears the same two flags.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        handler.sendEmptyMessage(MSG_IOCTRL_LAN_LAND);
    }

    /**
     * Mirror of enterFullscreen, reapplying the portrait params prepared in initLayouts and
     * clearing the full-screen window flags.
     */
    public void exitFullscreen() {
        portrait = true;
        headView.setVisibility(View.VISIBLE);
        videoContainer.setLayoutParams(portraitParams);
        videoParentView.setLayoutParams(portraitOverlayParams);
        shotcutView.setLayoutParams(portraitOverlayParams);

        videoOptLayout.setLayoutParams(optLayoutParams);
        changeOrientationView.setImageResource(R.drawable.selector_video_fullscreen_open);
        baseLineView.setBackgroundResource(R.mipmap.icon_adas_por_base_line);
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags &= (~ WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(attrs);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        handler.sendEmptyMessage(MSG_IOCTRL_LAN_PORT);
    }

    /**
     * Shows or hides the blinking recording badge; the inner indicator view is looked up on each
     * call.
     */
    private void setRecordingIndicator(boolean show) {
        if (recordingView != null) {
            View view = ViewUtils.findView(recordingView, R.id.recoding_indicator_view);
            if (show) {
                recordingView.setVisibility(View.VISIBLE);
                ArrowAnimator.blink(view);

            } else {
                recordingView.setVisibility(View.GONE);
                view.clearAnimation();
            }
        }
    }

    private void dismissAdasDialog() {
        if (adasDialog != null && adasDialog.isShowing()) {
            adasDialog.dismiss();
        }
    }

    /**
     * Acts only in landscape, the only orientation in which showLanOptDialog opens the dialog.
     */
    private void dismissLanOptDialog() {
        if (!portrait && lanOptDialog != null && lanOptDialog.isShowing()) {
            lanOptDialog.dismiss();
        }
    }

    /**
     * Clears all stream state and the retry counter before rechecking, so a stale start or stop in
     * flight cannot block the new stream.
     */
    public void reconnect(boolean joinSavedWifi) {
        streaming = false;
        videoStarting = false;
        videoStopping = false;
        connectRetryCount = 0;
        loadingLayout.showLoading();
        checkConnection(joinSavedWifi);
    }

    /**
     * Three outcomes. Online goes straight to the LAN search after 1 s. Offline with a saved
     * device network and no current connection tries to join that Wi-Fi and polls via
     * MSG_CONNECT_WIFI. Anything else shows the offline view.
     */
    private void checkConnection(boolean joinSavedWifi) {
        if (!CCGlobal.isOffLineMode) {
            handler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE, 1000);
        } else if (joinSavedWifi && wifiHelper.isDeviceWifiSaved(context) && !wifiHelper.isNetworkConnected
                (context)) {
            // Joining is only requested if the helper is not already connected, but polling starts
            // either way to detect when the network comes up.
            if (!wifiHelper.isConnected()) {
                String ssid = DeviceInfoPrefs.getWifiSsid(context);
                String pwd = DeviceInfoPrefs.getPassword(context);
                wifiHelper.connectWifi(ssid, pwd, 3);
            }
            handler.sendEmptyMessageDelayed(MSG_CONNECT_WIFI, 1000);
        } else {
            showOfflineView();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the visibility hint so video resumes when the page returns to the foreground
        // while it is the visible tab.
        if (visibleToUser) {
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (visibleToUser) {
            // Pausing with a false hint stops the video; visibleToUser is then forced back to true
            // so the following onResume knows to restart it.
            setUserVisibleHint(false);
            visibleToUser = true;
        }
    }

    /**
     * Every visibility change maps to a stream start or stop request through the handler.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            resumeVideo();
        } else {
            pauseVideo();
        }
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    public void resumeVideo() {
        // A start is only requested once a device has answered the search; before that,
        // handleConnectSuccess starts the stream itself.
        if (!CCGlobal.isOffLineMode && deviceFound) {
            handler.sendEmptyMessage(MSG_VIDEO_START);
        }
    }

    /**
     * Hides the ADAS base line, which belongs to an open adjustment session, and requests a stream
     * stop unless offline.
     */
    public void pauseVideo() {
        if (baseLineView != null) {
            baseLineView.setVisibility(View.GONE);
        }
        if (!CCGlobal.isOffLineMode) {
            handler.sendEmptyMessage(MSG_VIDEO_STOP);
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg data) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_IOCTRL_RESP;
        msg.obj = data;
        msg.sendToTarget();
    }

    /**
     * Builds a set command for the connected session, with the value packed by the AW_cdr_set_cmd
     * layout; nothing is sent when no device is known.
     */
    private void sendCdrSetCmd(int inIoType, int value) {
        if (CCGlobal.device != null) {
            sendIOCtrlMessage(new IOCtrlMessage(CCGlobal.device.getSid(), inIoType, UNIOCtrlDefs.AW_cdr_set_cmd
                    .combindContent(value), UNIOCtrlDefs
                    .AW_cdr_set_cmd.getTotalSize()));
        }
    }

    private void sendIOCtrlMessage(IOCtrlMessage ioCtrlMessage) {
        if (ioCtrlMessage != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_IOCTRL_SEND;
            msg.obj = ioCtrlMessage;
            msg.sendToTarget();
        }
    }

    /**
     * 连接WiFi成功并且SSID与保存的一致
     */
    private boolean isDeviceReady() {
        connectRetryCount++;
        boolean connect = wifiHelper.isNetworkConnected(context);
        String ssid = wifiHelper.getConnectedSsid();
        String savedSsid = DeviceInfoPrefs.getWifiSsid(context);
        // A missing or empty SSID counts as not ready, and the comparison is exact, so a similar
        // but different network is rejected.
        return connect && !StringUtils.isEmpty(ssid) && ssid.equals(savedSsid);
    }

    /**
     * Runs after videoViewShotCutEnd has stored a frame; the frame is saved to the path chosen in
     * prepareShotCut, shown, and shrunk toward the screen edge.
     */
    private void showShotCut() {
        int distance = 0;
        // A pending hide is cancelled and a new one is scheduled 3.5 s later, so a second capture
        // extends the preview instead of cutting it short.
        if (handler.hasMessages(MSG_SHOT_CUT_HIDE)) {
            handler.removeMessages(MSG_SHOT_CUT_HIDE);
        }
        if (shotCutBitmap != null) {
            BitmapSaver.save(shotCutBitmap, shotCutPath);
            shotcutView.setVisibility(View.VISIBLE);
            shotcutView.setImageBitmap(shotCutBitmap);
            // In portrait the animation target is offset by the current pan so the thumbnail lands
            // where the edge is on screen; in landscape the offset stays 0.
            distance = portrait ? slideDistance : distance;
            ArrowAnimator.shrinkToEdge(shotcutView, distance);
        }
        handler.sendEmptyMessageDelayed(MSG_SHOT_CUT_HIDE, 3500);
    }

    private void hideShotCut() {
        shotcutView.setVisibility(View.GONE);
        shotcutView.setBackgroundResource(R.color.color_transparent);
        // The bitmap is recycled only after the view is hidden, so it is never drawn after
        // recycling; shotCutPath is kept so tapping can still open the saved photo.
        recycleShotCut();
        ArrowAnimator.cancelRunning();
    }

    private void recycleShotCut() {
        if (shotCutBitmap != null) {
            shotCutBitmap.recycle();
            shotCutBitmap = null;
        }
    }

    /**
     * Pending start and stop messages are removed first so the latest request wins. A start is
     * sent only when idle; during a stop it is retried every 1 s until videoViewEnd clears
     * videoStopping; when already streaming or starting it is dropped.
     */
    private void startStream() {
        handler.removeMessages(MSG_VIDEO_START);
        handler.removeMessages(MSG_VIDEO_STOP);
        if (!streaming && !videoStarting && !videoStopping) {
            if (CCGlobal.device != null) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLayout.showLoading();
                videoStarting = true;
                // videoStarting stays true until the helper reports videoViewShow, which sets
                // streaming.
                UNTool.getInstance().sendStartVideoStream(videoViewHelper, CCGlobal.device.getSid());
            }
        } else if (videoStopping) {
            handler.sendEmptyMessageDelayed(MSG_VIDEO_START, 1000);
        }
    }

    /**
     * Counterpart of startStream. A live stream is stopped at once when a device session exists,
     * or retried every 500 ms until one does; a stream still starting is retried every 1 s until
     * it is either streaming or no longer starting.
     */
    public void stopStream() {
        handler.removeMessages(MSG_VIDEO_START);
        handler.removeMessages(MSG_VIDEO_STOP);
        if (streaming) {
            if (CCGlobal.device == null) {
                handler.sendEmptyMessageDelayed(MSG_VIDEO_STOP, 500);
            } else {
                streaming = false;
                videoStopping = true;
                UNTool.getInstance().sendStopVideoStream(CCGlobal.device.getSid());
            }
        } else if (videoStarting) {
            handler.sendEmptyMessageDelayed(MSG_VIDEO_STOP, 1000);
        }
    }

    private void refreshSoundIcon() {
        if (CCGlobal.device != null) {
            // A positive record_sound selects the sound-off icon, and the same value is mirrored
            // into the landscape dialog if it exists.
            int mute = CCGlobal.device.getRecord_sound();
            if (mute > 0) {
                soundSwitch.setImageResource(R.drawable.selector_video_sound_off);
            } else {
                soundSwitch.setImageResource(R.drawable.selector_video_sound_on);
            }
            if (lanOptDialog != null) {
                lanOptDialog.setSoundState(mute);
            }
        }
    }

    /**
     * Dispatches device replies by type code. Most command replies carry an AW_cdr_cmd_resp whose
     * value 0 means success, and several paths follow a state change by sending code 41002 with 1.
     * Many cases dereference CCGlobal.device without a check, so they assume a connected device.
     */
    private void handleIOCtrlReturn(IOCtrlReturnMsg msg) {
        switch (msg.getIOCTRLType()) {
            case 841: //超时重连
                Logger.debug("RecorderShowFragment--->AW_IOTYPE_USER_IPCAM_TIMEOUT_RECONNECT_RESP");
                // Clears the stream state and hides the video before reconnecting with the same
                // cached device, so the stream restarts from scratch once the connect reply
                // arrives.
                streaming = false;
                videoStarting = false;
                videoStopping = false;
                if (videoViewHelper != null) {
                    videoViewHelper.setVideoViewShow(false);
                }
                connectToDevice(CCGlobal.device);
                break;

            case 12289: //链接成功
                handleConnectSuccess(msg);
                break;

            case 12290: //链接失败
                handleConnectFail(msg);
                break;

            case 12291: //链接断开
                deviceFound = false;
                showOfflineView();
                TopToast.showRes(R.string.device_has_connet_phone, false);
                break;

            case 12322: //局域网设备回复
                // A reply ends the search loop: the counter resets and any queued search is
                // dropped so no further broadcasts go out.
                deviceFound = true;
                searchDeviceCount = 0;
                handleLanSearchResult(msg);
                if (handler.hasMessages(MSG_SEARCH_DEVICE)) {
                    handler.removeMessages(MSG_SEARCH_DEVICE);
                }
                break;
            case 40978:
                UNIOCtrlDefs.AW_cdr_cmd_resp nat_cmd_set_time_resp = new UNIOCtrlDefs
                        .AW_cdr_cmd_resp(msg.getData
                        ());
                UNLog.debug_print(0, TAG, "NAT_CMD_SET_TIME_RESP result = " + nat_cmd_set_time_resp.value);
                break;
            case 40974:
                //设置是否有声录制
                UNIOCtrlDefs.AW_cdr_cmd_resp set_sound_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                // toggleSound does not change the cached value; on success the cached flag is
                // flipped here, e.g. 1 becomes 0, and the icons follow.
                if (set_sound_resp.value == 0) {
                    int mute = CCGlobal.device.getRecord_sound() > 0 ? 0 : 1;
                    CCGlobal.device.setRecord_sound(mute);
                    refreshSoundIcon();
                }
                int tipsId = set_sound_resp.value == 0 ? R.string.set_success : R.string.set_fail;
                showTip(tipsId, set_sound_resp.value == 0);
                break;
            case 41017:
                //影像拍照
                UNIOCtrlDefs.AW_cdr_cmd_resp set_photo_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                // On success, a frame is grabbed from the live stream to show locally, and code
                // 41002 is sent; on failure the tip is chosen by orientation.
                if (set_photo_resp.value == 0) {
                    prepareShotCut();
                    sendCdrSetCmd(41002, 1);
                } else {
                    if (portrait) {
                        TopToast.showRes(R.string.capture_error_check_tfcard, false);
                    } else {
                        Toast.makeText(context, getString(R.string.capture_error_check_tfcard), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 41015:
                //切换摄像头
                UNIOCtrlDefs.AW_cdr_cmd_resp set_camera_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                // Any non-negative value counts as success and only animates the button; the video
                // itself comes from the stream.
                if (set_camera_resp.value >= 0) {
                    ObjectAnimator.ofFloat(changeCameraView, "rotationY", 0, 360)
                            .setDuration(500)
                            .start();
                } else {
                    showTip(R.string.tips_device_change_cam_fail, false);
                }
                break;
            case 41069:
                UNIOCtrlDefs.AW_cdr_cmd_resp out_storage_post = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg
                        .getData());
                // Value 0 clears the cached storage and recording state; any other value sends
                // code 41002 and reports the card as inserted.
                if (out_storage_post.value == 0) {    //出卡
                    clearStorageInfo();
                    showTip(R.string.tfcard_removed, false);
                } else {
                    sendCdrSetCmd(41002, 1);
                    showTip(R.string.tfcard_inserted, true);
                }
                break;
            case 41019:
                //录像开关
                UNIOCtrlDefs.AW_cdr_cmd_resp set_evt_record_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg
                        .getData());
                if (set_evt_record_resp.value == 0) {
                    // The cached switch is inverted only after the device confirms, e.g. 0 becomes
                    // 1, and stopping also sends code 41002.
                    int recordState = CCGlobal.getOppValue(CCGlobal.device.getRecord_switch());
                    updateRecordButton(recordState);
                    CCGlobal.device.setRecord_switch(recordState);
                    updateRecordButton(recordState);
                    if (recordState == 1) {
                        setRecordingIndicator(true);
                    } else {
                        setRecordingIndicator(false);
                        sendCdrSetCmd(41002, 1);
                    }
                }
                break;
            case 41003:
                UNIOCtrlDefs.AW_cdr_tf_capacity cdr_tf_status_info = new UNIOCtrlDefs.AW_cdr_tf_capacity(msg
                        .getData());
                // Caches card capacity; isStorageAvailable later reads these fields to gate
                // recording.
                CCGlobal.device.setRemain(cdr_tf_status_info.remain);
                CCGlobal.device.setTotal(cdr_tf_status_info.total);
                break;
            case 41013:
                UNIOCtrlDefs.AW_cdr_net_config_cdr config_cdr_param = new UNIOCtrlDefs
                        .AW_cdr_net_config_cdr(
                        msg.getData());
                // Config arrives in reply to requestRecordConfig, and the phone clock is pushed to
                // the device right after it is applied.
                applyDeviceConfig(config_cdr_param);
                syncDeviceTime();
                break;
            case 41072:
                //设备关机重启
                resetRecordState();
                hideDeviceControls();
                if (!portrait) {
                    toggleOrientation();
                }
                showTip(R.string.device_power_off_soon, false);
                break;

            case 41071:
                Logger.debug("UNIOCtrlDefs.NAT_CMD_DELETE_DATAFILE_RESP");
                break;
            case 41057:
                shortRecording = true;
                if (portrait) {
                    TopToast.showRes(R.string.short_begin_resp, true);
                } else {
                    Toast.makeText(context, R.string.short_begin_resp, Toast.LENGTH_SHORT).show();
                }
                break;
            case 41058:
                UNLog.debug_print(0, TAG,
                        "NAT_CMD_SHOT_RECORD_FINISH_RESP 抓拍完成去下载//");
                shortRecording = false;
                if (msg.getData() != null && SettingPreferences.isWifiAutoDownload(context)) {
                    // The payload is read as text with NUL characters removed, and the part before
                    // the first ';' is taken as the device-relative file path; e.g. "a/b.mp4;x"
                    // gives "a/b.mp4", which is queued for download under the device base URL.
                    String path = new String(msg.getData()).trim().replace("\0", "");
                    String neatPath = path.substring(0, path.indexOf(";"));
                    Logger.debug("path = " + neatPath);
                    X1File x1File = new X1File(neatPath);
                    x1File.setUrl(AppConfig.DEVICE_BASE_URL + neatPath);
                    MediaDownloadManager.getInstance().addFile(x1File);
                }
                break;
            case 41065:
                setRecordingIndicator(true);
                break;
            case 41066:
                setRecordingIndicator(false);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the LAN search reply into UID and IP. String.trim drops leading and trailing
     * characters up to space, NUL included, so zero-padded fixed-size fields shrink to their text.
     */
    private void handleLanSearchResult(IOCtrlReturnMsg msg) {
        String uid = "";
        String ip = "";
        try {
            UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(msg
                    .getData(), 0);
            uid = new String(info.UID, "UTF-8").trim();
            uid = uid.trim();

            ip = new String(info.IP, "UTF-8").trim();
            ip = ip.trim();

            // Only a non-empty UID creates a new cached device, named by the phone's current SSID,
            // and starts the connect handshake.
            if (!StringUtils.isEmpty(uid)) {
                String ssid = wifiHelper.getConnectedSsid();
                CCGlobal.device = new X1Device(ssid);
                CCGlobal.device.setUid(uid);
                CCGlobal.device.setIp(ip);
                CCGlobal.device.setState(0);
                CCGlobal.initDirs();
                connectToDevice(CCGlobal.device);
                searchDeviceCount = 0;

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any upload scheduled by an earlier connection is cancelled so it cannot fire during the new
     * handshake.
     */
    private void connectToDevice(X1Device device) {
        handler.removeMessages(MSG_UPLOAD);
        if (device != null) {
            UNTool.getInstance().sendConnectDevice(device.getUid(), device
                    .getPassword());
        }
    }

    private void handleConnectSuccess(IOCtrlReturnMsg msg) {
        if (CCGlobal.device != null) {
            // The session id from this reply is what every later IOCtrlMessage targets, so it must
            // be stored before requestRecordConfig runs.
            CCGlobal.device.setSid(msg.getSid());
            CCGlobal.device.setState(2);
        }
        CCGlobal.sendConnectState(1);
        CCGlobal.isInitDevice = true;
        requestRecordConfig();
        // The video helper is created once and reused across reconnects, with this fragment as its
        // listener.
        if (videoViewHelper == null) {
            videoViewHelper = new UNVideoViewHelper(context, videoParentView);
            videoViewHelper.setVideoViewListener(this);
        }
        // The stream and the delayed upload start only if the page is visible; otherwise
        // setUserVisibleHint(true) starts the stream later.
        if (visibleToUser) {
            handler.sendEmptyMessage(MSG_VIDEO_START);
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, 15000);
        }
    }

    private void handleConnectFail(IOCtrlReturnMsg msg) {
        // Drops the cached device and searches again after 500 ms; the search counter was reset
        // when the device answered, so a full new round of up to 3 searches follows.
        CCGlobal.device = null;
        deviceFound = false;
        handler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE, 500);
    }

    public void requestRecordConfig() {
        if (CCGlobal.device != null) {
            // Code 41012 with no payload; the reply is handled as code 41013 and applied by
            // applyDeviceConfig.
            IOCtrlMessage ioCtrlMessage = new IOCtrlMessage(CCGlobal.device.getSid(), 41012, null, 0);
            sendIOCtrlMessage(ioCtrlMessage);
        }
    }

    /**
     * Copies the device config into the cached device and persists identity fields, so
     * CCGlobal.device must be non-null. Byte fields are decoded as UTF-8, which every Java
     * platform supports, and trimmed of padding.
     */
    private void applyDeviceConfig(UNIOCtrlDefs.AW_cdr_net_config_cdr config_carMirror) {
        CCGlobal.device.setRecord_quality(config_carMirror.record_quality);
        CCGlobal.device.setRecord_duration(config_carMirror.record_duration);
        CCGlobal.device.setPhoto_quality(config_carMirror.photo_quality);
        CCGlobal.device.setWhite_balance(config_carMirror.white_balance);
        CCGlobal.device.setExposure(config_carMirror.exposure);
        CCGlobal.device.setBoot_record(config_carMirror.boot_record);
        CCGlobal.device.setLanguage(config_carMirror.language);
        CCGlobal.device.setWatermark(config_carMirror.watermark);
        CCGlobal.device.setRecord_switch(config_carMirror.record_switch);
        CCGlobal.device.setRecord_sound(config_carMirror.mute);
        CCGlobal.device.setSmartDetect(config_carMirror.smart_detect);
        CCGlobal.device.setgSensor_sensitivity(config_carMirror.impact_sensitivity);
        CCGlobal.device.setCrash_sensitivity(config_carMirror.frontcar_crash_sensitivity);
        CCGlobal.device.setShort_record(config_carMirror.shotRecord);

        String fmVersion = "", ckBuildTime = "", ckManufacturer = "", ckOtaVersion = "", ckSsidPwd = "", ckSn = "", ckMac = "", ckCpuid = "";

        try {
            fmVersion = new String(config_carMirror.firmware_version, "UTF-8").trim();
            ckBuildTime = new String(config_carMirror.buildTime, "UTF-8").trim();
            ckManufacturer = new String(config_carMirror.manufacturer, "UTF-8").trim();
            ckOtaVersion = new String(config_carMirror.otaVersion, "UTF-8").trim();
            ckSsidPwd = new String(config_carMirror.wifiPsd, "UTF-8").trim();
            ckSn = new String(config_carMirror.productSN, "UTF-8").trim();
            ckMac = new String(config_carMirror.productMAC, "UTF-8").trim();
            ckCpuid = new String(config_carMirror.productCPUID, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        CCGlobal.device.setFirmware_version(fmVersion);
        CCGlobal.device.setBuildTime(ckBuildTime);
        CCGlobal.device.setManufacturer(ckManufacturer);
        CCGlobal.device.setOtaVersion(ckOtaVersion);
        CCGlobal.device.setSsidpwd(ckSsidPwd);
        CCGlobal.device.setDevSN(ckSn);
        CCGlobal.device.setDevMAC(ckMac);
        CCGlobal.device.setDevCPUID(ckCpuid);
        DeviceInfoPrefs.saveSn(context, ckSn);
        DeviceInfoPrefs.saveMac(context, ckMac);
        DeviceInfoPrefs.saveCpuId(context, ckCpuid);
        DeviceInfoPrefs.saveOtaVersion(context, ckOtaVersion);

        // Headers are prepared only after the serial, MAC, CPU id and OTA version have been saved
        // above.
        UrlConnectionRequest.prepareHeaders(context);
        updateRecordButton(CCGlobal.device.getRecord_switch());
        refreshSoundIcon();
        capturePhotoButton.setImageResource(R.drawable.selector_take_photo);
        sendCdrSetCmd(41002, 1);
        if (CCGlobal.device.getRecord_switch() > 0) {
            setRecordingIndicator(true);
        } else {
            setRecordingIndicator(false);
        }
        // Saving the SSID and password here is what lets checkConnection rejoin this device's
        // Wi-Fi on a later start.
        DeviceInfoPrefs.saveSsid(context, CCGlobal.device.getSsid());
        DeviceInfoPrefs.setWifiPassword(context, ckSsidPwd);

        VersionRecorder.recordVersion(context, ckManufacturer, ckOtaVersion, ckBuildTime);
    }

    /**
     * Used when the card is removed: storage and recording state are zeroed so isStorageAvailable
     * blocks recording until new capacity is reported.
     */
    private void clearStorageInfo() {
        if (CCGlobal.device != null) {
            CCGlobal.device.setRemain(0l);
            CCGlobal.device.setTotal(0l);
            CCGlobal.device.setWonSize(0l);
            CCGlobal.device.setWarnSize(0l);
            CCGlobal.device.setRecord_switch(0);
        }
        updateRecordButton(0);
        setRecordingIndicator(false);
    }

    @Override
    public void onClick(View v) {
        // The landscape dialog's buttons share these handlers through the lan_opt ids, because
        // showLanOptDialog registers this fragment as their listener.
        switch (v.getId()) {
            case R.id.video_lan_opt_record_sound:
            case R.id.video_sound_switch:
                toggleSound();
                break;
            case R.id.video_lan_opt_record:
            case R.id.video_por_record:
                toggleRecord();
                break;
            case R.id.video_lan_opt_capture:
            case R.id.video_por_capture:
                takePhoto();
                break;
            case R.id.video_parentview:
                // Tapping the video opens or closes the landscape option dialog; showLanOptDialog
                // ignores the tap in portrait.
                if (!CCGlobal.isOffLineMode && CCGlobal.device != null) {
                    showLanOptDialog();
                }
                break;
            case R.id.video_regulate_adas:
                toggleAdasDialog();
                break;
            case R.id.video_change_camera:
                switchCamera();
                break;
            case R.id.video_setting:
                notifyParentFragment(RecorderFragment.PAGE_SETTINGS);
                AnalyticsEvents.onRecorderSettingClick(context, R.string.torneren_tab_recorder);
                break;
            case R.id.video_change_orientation:
                toggleOrientation();
                break;
            case R.id.video_shotcut:
                openShotPhotos();
                break;
            default:
                break;
        }
    }

    private void requestStorageCheck() {
        // The checks are in order, and && stops at the first failure, so at most one tip is shown.
        if (isDeviceOnline() && isStorageAvailable() && CCGlobal.device != null) {
            sendCdrSetCmd(41056, 0);
        }
    }

    private void toggleOrientation() {
        V3MainActivity activity = (V3MainActivity) getActivity();
        if (activity != null) {
            // Passing portrait requests landscape when currently portrait and portrait otherwise;
            // the layout change itself happens in onConfigurationChanged.
            activity.setLandscapeMode(portrait);
        }
        AnalyticsEvents.onEventWithOrientation(context, "click_change_screen_event", portrait);
    }

    private void toggleSound() {
        if (isDeviceOnline() && CCGlobal.device != null) {
            // Requests the opposite of the cached state; the cache is flipped only by the code
            // 40974 reply.
            int recordSound = CCGlobal.device.getRecord_sound() > 0 ? 0 : 1;
            sendCdrSetCmd(40973, recordSound);
        }
        AnalyticsEvents.onEventWithOrientation(context, "click_change_video_voice_event", portrait);
    }

    private boolean isDeviceOnline() {
        // Requires offline mode off, a finished connect handshake and a search reply; on failure
        // it also shows an orientation-appropriate tip.
        boolean success = !CCGlobal.isOffLineMode && CCGlobal.isInitDevice && deviceFound;
        if (!success) {
            if (portrait) {
                TopToast.showRes(R.string.device_offline, false);
            } else {
                Toast.makeText(context, R.string.tips_device_disconnected, Toast.LENGTH_SHORT).show();
            }
        }
        return success;
    }

    private void takePhoto() {
        if (isDeviceOnline() && CCGlobal.device != null) {
            // Only requests the capture; the local screenshot and its preview follow the code
            // 41017 reply.
            sendCdrSetCmd(41016, 1);
            CCGlobal.device.setTake_photo(0);
        }
        AnalyticsEvents.onEventWithOrientation(context, "click_take_photo_event", portrait);
    }

    /**
     * The path is chosen before the frame is requested, so showShotCut saves to it when
     * videoViewShotCutEnd fires; without a video helper nothing is captured.
     */
    private void prepareShotCut() {
        if (videoViewHelper != null) {
            shotCutPath = FileUtils.newPhotoPath();
            videoViewHelper.goShotCut();
        }
    }

    private void toggleRecord() {
        if (isDeviceOnline() && isStorageAvailable() && CCGlobal.device != null) {
            // Requests the opposite of the cached switch; the code 41019 reply confirms it and
            // updates the cache.
            int record = CCGlobal.device.getRecord_switch() > 0 ? 0 : 1;
            sendCdrSetCmd(41018, record);
        }
        AnalyticsEvents.onEventWithOrientation(context, "click_video_record_event", portrait);
    }

    /**
     * Zero means stopped; any other value shows the stop icon and sets the static recording flag
     * read by resetRecordState.
     */
    private void updateRecordButton(int record_switch) {
        if (record_switch == 0) {
            recordButton.setImageResource(R.mipmap.icon_video_start);
            recording = false;
        } else {
            recordButton.setImageResource(R.mipmap.icon_video_stop);
            recording = true;
        }
        if (lanOptDialog != null) {
            lanOptDialog.setRecordState(record_switch);
        }

    }

    /**
     * No device or a non-positive total means no card. Otherwise a remaining value above 10
     * passes: 11 passes, while 10 fails with the storage-limit tip.
     */
    private boolean isStorageAvailable() {
        boolean tfEnable;
        int tipsId = R.string.dev_has_no_card;
        if (CCGlobal.device == null) {
            tfEnable = false;
        } else if (CCGlobal.device.getTotal() <= 0) {
            tfEnable = false;
        } else {
            if (CCGlobal.device.getRemain() > 10) {
                tfEnable = true;
            } else {
                tipsId = R.string.dev_storage_limit;
                tfEnable = false;
            }
        }
        if (!tfEnable) {
            showTip(tipsId, false);
        }
        return tfEnable;
    }

    /**
     * Portrait uses TopToast with a success style, and landscape falls back to a plain short
     * Toast.
     */
    private void showTip(int resId, boolean success) {
        if (portrait) {
            TopToast.showRes(resId, success);
        } else {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    private void showLanOptDialog() {
        // The dialog is created lazily and toggles on each call; listeners and state are set after
        // show, so it always opens with the current cached record and sound values.
        if (!portrait && CCGlobal.device != null) {
            if (lanOptDialog == null) {
                lanOptDialog = new VideoLanOptDialog(context);
            }
            if (lanOptDialog.isShowing()) {
                lanOptDialog.dismiss();
            } else {
                lanOptDialog.show();
                lanOptDialog.setCaptureListener(this);
                lanOptDialog.setRecordListener(this);
                lanOptDialog.setRecordSoundListener(this);
                lanOptDialog.setRecordState(CCGlobal.device.getRecord_switch());
                lanOptDialog.setSoundState(CCGlobal.device.getRecord_sound());
            }

        }
    }

    private void openShotPhotos() {
        // Opens the last saved screenshot as a one-item list; the list is handed over through the
        // static AppConfig.x1Files field rather than the intent.
        if (!StringUtils.isEmpty(shotCutPath)) {
            ArrayList<X1File> x1Files = ListFactory.newArrayList();
            X1File x1File = new X1File(shotCutPath);
            x1File.setThumbUrl("file:///" + shotCutPath);
            x1Files.add(x1File);
            AppConfig.x1Files = x1Files;
            Intent intent = new Intent(getActivity(), ShowPhotosActivity.class);
            intent.putExtra(X1File.PARAM_INDEX, 0);
            startActivity(intent);
        }
    }

    private void switchCamera() {
        if (isDeviceOnline() && CCGlobal.device != null) {
            // Code 41014 carries no payload; the code 41015 reply animates the button or reports
            // failure.
            IOCtrlMessage ctrlMessage = new IOCtrlMessage(CCGlobal.device.getSid(), 41014, null, 0);
            sendIOCtrlMessage(ctrlMessage);
        }
        AnalyticsEvents.onEventWithOrientation(context, "click_change_carmera_event", portrait);
    }

    private void toggleAdasDialog() {
        // The base line's visibility serves as the on/off state. Opening creates a new dialog each
        // time and, in portrait, recenters any pan, since progress 50 maps to offset 0 in the seek
        // bar formula.
        if (baseLineView.getVisibility() != View.VISIBLE) {
            adasDialog = new RecorderAdasDialog(context);
            if (!portrait) {
                adasDialog.adjustForLandscape(context);
            } else if (slideDistance != 0) {
                TranslationHelper.setTranslationX(videoContainer, 0);
                TranslationHelper.setTranslationX(videoOptLayout, 0);
                slideSeekBar.setProgress(50);
                slideDistance = 0;
            }
            adasDialog.show();
            baseLineView.setVisibility(View.VISIBLE);

        } else {
            baseLineView.setVisibility(View.GONE);
        }
        AnalyticsEvents.onEventWithOrientation(context, "click_adas_button_event", portrait);
    }

    private void syncDeviceTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March (2) is sent as 3; HOUR_OF_DAY gives the 24-hour
        // clock.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        byte[] bytes = UNIOCtrlDefs.AW_cdr_set_time.combindContent(year, month, day, hour, minute, seconds);
        // Code 40977 with the packed date and time; the code 40978 reply only logs its result.
        // CCGlobal.device must be set, which holds on its only call path, after the config reply.
        sendIOCtrlMessage(new IOCtrlMessage(CCGlobal.device.getSid(), 40977,
                bytes, UNIOCtrlDefs.AW_cdr_set_time.getTotalSize()));
    }

    /**
     * Used before power-off: the cached recording state is cleared only if recording, then the
     * stream is stopped and any landscape dialog closed.
     */
    public void resetRecordState() {
        if (CCGlobal.device != null) {
            if (recording) {
                CCGlobal.device.setRecord_switch(0);
                updateRecordButton(0);
                setRecordingIndicator(false);
            }
            stopStream();
            dismissLanOptDialog();
        }
    }

    /**
     * Returns the page to offline mode: controls are hidden, the search, connect and stream flags
     * are cleared, and the buttons show their idle icons, so reconnect must run again before
     * commands work.
     */
    public void hideDeviceControls() {
        videoParentView.setVisibility(View.GONE);
        changeCameraView.setVisibility(View.GONE);
        changeOrientationView.setVisibility(View.GONE);
        regulateAdasView.setVisibility(View.GONE);
        baseLineView.setVisibility(View.GONE);
        setRecordingIndicator(false);
        settingView.setVisibility(View.GONE);
        slideSeekBar.setVisibility(View.GONE);
        if (adasDialog != null && adasDialog.isShowing()) {
            adasDialog.dismiss();
        }
        showOfflineView();
        searchDeviceCount = 0;
        deviceFound = false;
        CCGlobal.isOffLineMode = true;
        CCGlobal.isInitDevice = false;
        streaming = false;
        videoStarting = false;
        videoStopping = false;
        recording = false;
        if (videoViewHelper != null) {
            videoViewHelper.setVideoViewShow(false);
        }
        recordButton.setImageResource(R.mipmap.icon_video_start);
        soundSwitch.setImageResource(R.mipmap.icon_video_sound_on_pressed);
        capturePhotoButton.setImageResource(R.mipmap.icon_video_take_photo_pressed);
    }

    @Override
    public void videoViewShow() {
        // Ignored in offline mode, so a late callback after hideDeviceControls does not mark the
        // stream live.
        if (!CCGlobal.isOffLineMode) {
            handler.sendEmptyMessage(MSG_VIDEO_SHOW);
            streaming = true;
            videoStarting = false;
        }
    }

    @Override
    public void videoViewShowing() {

    }

    /**
     * Ends any stop in flight, which lets a queued startStream retry go through.
     */
    @Override
    public void videoViewEnd() {
        streaming = false;
        videoStopping = false;
    }

    @Override
    public void videoViewShotCutEnd() {
        // Called once the frame requested in prepareShotCut is ready; showing is posted to the
        // handler so it runs with the other UI steps.
        shotCutBitmap = videoViewHelper.getShotCut();
        handler.sendEmptyMessage(MSG_SHOT_CUT_SHOW);
    }

    /**
     * After the ADAS database download succeeds, code 41070 is sent with 1 to the connected
     * device; without a device nothing is sent.
     */
    private AdasDbDownloader.DownloadCallback adasDbCallback = new AdasDbDownloader.DownloadCallback() {
        @Override
        public void onSuccess() {
            // 上传适配文件
            sendCdrSetCmd(41070, 1);
        }
    };
}
