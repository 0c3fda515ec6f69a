/*
 * Main screen with five tabs (social feed, recorder, video files, photo files, settings) switched
 * by a FragmentSwitcher over the bottom RadioGroup. UNTool control replies go to a handler or to a
 * broadcast plus every tab fragment. Connectivity is watched so that leaving the recorder's Wi-Fi
 * resets downloads and the live view and asks for a restart. An orientation listener allows
 * landscape only on the recorder tab, and the back key unwinds per-tab states before a double
 * press exits. State such as RecorderShowFragment.portrait and
 * WifiPasswordFragment.wifiSettingPending is shared through static fields.
 */
package com.torneren.V3;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.torneren.V3.media.AbsMediaFileFragment;
import com.torneren.V3.media.MediaFileContentFragment;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.recorder.RecorderFragment;
import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.setting.SettingContentFragment;
import com.torneren.V3.setting.SettingRecorderFragment;
import com.torneren.V3.setting.WifiPasswordFragment;
import com.torneren.V3.social.SocialFeedFragment;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.MidTipsDialog;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class V3MainActivity extends TornerenBaseActivity implements FragmentSwitcher.OnTabSelectedListener {

    /**
     * Back presses counted toward exit; a second press within 1500 ms exits, and handler message 1
     * resets the count to 0.
     */
    private int backPressCount = 0;
    private RecorderFragment recorderFragment;
    private MediaFileContentFragment videoFragment;
    private MediaFileContentFragment photoFragment;
    private SettingContentFragment settingFragment;
    private FragmentSwitcher fragmentSwitcher;
    private RadioGroup bottomTabs;
    public static final String ACTION_TURN_MSG = "V3MainActivity.action.turnmsg";
    public static final String EXTRA_IOCTRL_MSG = "V3MainActivity.IOCtrlReturnMsg";
    public static final String ACTION_RESET_RECORDER = "V3MainActivity.action.reset_recorder";
    private List<BaseFragment> tabFragments;
    private OrientationEventListener orientationListener;
    private MidTipsDialog confirmDialog;
    /**
     * Set by registerNetworkReceiver and cleared on unregister, so onPause and onLowMemory may
     * both run without a double unregister.
     */
    private boolean networkReceiverRegistered;
    /**
     * Main-thread handler: besides the back-press timeout it handles 3, sent one second after
     * forcing portrait on a Wi-Fi change, and 4, which only re-enables orientation tracking.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1: // 双击返回超时，重置计数
                    backPressCount = 0;
                    break;
                case 3: // 恢复角度监听并弹出重启提示
                    if (orientationListener != null) {
                        orientationListener.enable();
                    }
                    showRestartDialog(V3MainActivity.this);
                    break;
                case 4: // 正常打开角度监听
                    if (orientationListener != null) {
                        orientationListener.enable();
                    }
                    break;
            }
        }

        ;
    };
    private UNTool.UNToolCallbackListener unToolCallback = new UNTool.UNToolCallbackListener() {

        @Override
        public void handleUNToolCallback(IOCtrlReturnMsg returnMsg) {
            Message msg = handler.obtainMessage();
            msg.obj = returnMsg;
            msg.what = returnMsg.getIOCTRLType();
            // what carries the control type: -1 is dropped, type 2468 goes to the handler, and
            // every other type is broadcast and passed to all tabs.
            if (msg.what != -1) {
                if (returnMsg.getIOCTRLType() == 2468) {
                    handler.sendMessage(msg);
                } else {
                    broadcastIOCtrlMsg(returnMsg);
                }
            }
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String connectedSSID = WifiHelper.getInstance(context)
                        .getConnectedSsid();
                String deviceSSID = DeviceInfoPrefs.getWifiSsid(context);
                // Reacts only when online with an initialized device and the phone is no longer on
                // the SSID saved for the recorder; a null connected SSID counts as a mismatch.
                if (!CCGlobal.isOffLineMode
                        && CCGlobal.isInitDevice
                        && (connectedSSID == null || !connectedSSID
                        .equals(deviceSSID))) {
                    // Skipped while SettingRecorderFragment.resetting or
                    // WifiPasswordFragment.wifiSettingPending is true.
                    if (!SettingRecorderFragment.resetting
                            && !WifiPasswordFragment.wifiSettingPending) {
                        resetDownloadsAndPreview();
                        refreshDeviceFileLists();
                        // In landscape the screen is forced to portrait with tracking off, and the
                        // dialog waits for message 3 one second later; in portrait it shows at
                        // once.
                        if (!RecorderShowFragment.portrait) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            RecorderShowFragment.portrait = true;
                            orientationListener.disable();
                            handler.sendEmptyMessageDelayed(3, 1000L);
                        } else {
                            showRestartDialog(context);
                        }
                    }
                }
            } else if (action.equals(V3MainActivity.ACTION_RESET_RECORDER)) {
                // A reset request clears downloads and the live view without reloading file lists
                // or showing the dialog.
                resetDownloadsAndPreview();
            }
        }
    };
    /**
     * Both dialog buttons share this listener: dismissing marks the view portrait and clears the
     * pending Wi-Fi setting flag.
     */
    private View.OnClickListener dialogDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
                RecorderShowFragment.portrait = true;
                WifiPasswordFragment.wifiSettingPending = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UNTool.getInstance().initTool(this);
        setContentView(R.layout.activity_v3_main);
        FragmentManager fm = getSupportFragmentManager();
        // 清空fragmengtmanager中已保存的fragment
        removeOldFragments(fm);
        // Old fragments are removed before new tab fragments are created, so fragments the manager
        // still holds are not shown beside the new ones.
        initTabs(fm);
        initOrientationListener();
    }

    private void removeOldFragments(FragmentManager fm) {
        List<Fragment> oldFragments = fm.getFragments();
        if (!CollectionUtils.isEmpty(oldFragments)) {
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0, size = oldFragments.size(); i < size; i++) {
                ft.remove(oldFragments.get(i));
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Skipping the superclass call means no fragment or view state is saved, so a recreated
     * activity starts from fresh tabs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do nothing.
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The next resume registers the receiver again.
        unregisterNetworkReceiver();
        UNTool.getInstance().unBindUNService(this);
    }

    private void initTabs(FragmentManager fm) {
        bottomTabs = ViewUtils.findView(this, R.id.bottom_tab_container);
        // The first tab is clicked before FragmentSwitcher registers its listener, so only the
        // RadioGroup state changes here; the switcher's constructor adds fragment 0 and tab 0 is
        // logged directly.
        ViewUtils.getChildView(bottomTabs, 0).performClick();
        AnalyticsEvents.onTabClick(this, 0);
        tabFragments = ListFactory.newArrayList();
        tabFragments.add(new SocialFeedFragment());
        recorderFragment = new RecorderFragment();
        tabFragments.add(recorderFragment);
        videoFragment = MediaFileContentFragment.newInstance(AbsMediaFileFragment.REQUEST_CODE_VIDEO);
        tabFragments.add(videoFragment);
        photoFragment = MediaFileContentFragment.newInstance(AbsMediaFileFragment.REQUEST_CODE_PHOTO);
        tabFragments.add(photoFragment);
        settingFragment = new SettingContentFragment();
        tabFragments.add(settingFragment);
        // List order defines the tab indexes used throughout: 0 feed, 1 recorder, 2 video, 3
        // photo, 4 settings, matching the radio children's positions.
        fragmentSwitcher = new FragmentSwitcher(fm, tabFragments, R.id.activity_fragments_container, bottomTabs);
        fragmentSwitcher.setOnTabSelectedListener(this);
    }

    @Override
    protected void onResume() {
        // Each resume re-installs the UNTool callback and reports connect state 1; exitApp reports
        // 0.
        UNTool.getInstance().setCallbackListener(unToolCallback);
        CCGlobal.sendConnectState(1);
        registerNetworkReceiver();
        // disconnected, set true by exitApp, makes a return to the app request the recorder config
        // again.
        if (null != recorderFragment && disconnected)
            recorderFragment.requestRecordConfig();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again.
        unregisterNetworkReceiver();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so only a
     * registered one is removed.
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiverRegistered) {
            unregisterReceiver(networkReceiver);
            networkReceiverRegistered = false;
        }
    }

    private void initOrientationListener() {
        // Starts in portrait; the listener below then adjusts orientation from the sensor angle.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignored until a device is initialized. Angle bands in degrees: 0 to 30 or 330
                // and up give portrait, 230 to 310 normal landscape, 81 to 99 reverse landscape;
                // other angles, and -1 when the device lies flat, change nothing, e.g. 270 turns
                // to landscape and 200 keeps the current orientation.
                if (CCGlobal.isInitDevice) {
                    if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (orientation >= 230 && orientation <= 310) {
                        setLandscapeOrientation(true);
                    } else if (orientation < 100 && orientation > 80) {
                        setLandscapeOrientation(false);
                    }
                }
            }
        };
        orientationListener.enable();
    }

    /**
     * Landscape is allowed only on the recorder tab (index 1) while recording is available. The
     * parameter chooses normal (true) versus reverse landscape.
     */
    private void setLandscapeOrientation(boolean normal) {
        if (fragmentSwitcher.getCurrentIndex() == 1
                && recorderFragment.isRecordingAvailable()) {
            setRequestedOrientation(normal ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        TopToast.hide();
        // Landscape goes full screen with no layout limits and hides the tab bar; portrait undoes
        // each of these, and other values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            bottomTabs.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            bottomTabs.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTabChanged(RadioGroup tabGroup, int checkedId, int checkedIndex) {
        AnalyticsEvents.onTabClick(this, checkedIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UNTool.getInstance().stopUNService(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Runs only on the first key-down, not repeats, and unwinds in order: leave landscape, the
        // recorder's sub page, video or photo select mode, the settings page stack, and only then
        // count toward exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            int currentIndex = fragmentSwitcher.getCurrentIndex();
            if (!RecorderShowFragment.portrait) {
                setLandscapeMode(false);
            } else if (currentIndex == 1 && !recorderFragment.isOnRecordPage()) {
                recorderFragment.showRecorderPage(false);
            } else if (currentIndex == 2 && videoFragment.isSelectMode()) {
                videoFragment.exitSelectMode();
            } else if (currentIndex == 3 && photoFragment.isSelectMode()) {
                photoFragment.exitSelectMode();
            } else if (currentIndex == 4 && !settingFragment.isPageStackEmpty()) {
                settingFragment.goBack();
            } else {
                backPressCount++;
                if (backPressCount == 2) {
                    if (handler.hasMessages(1)) {// clear 1500ms
                        handler.removeMessages(1);
                    }
                    backPressCount = 0;
                    exitApp();
                } else {
                    // The hint differs when online with an initialized device, because exitApp
                    // then only goes to the home screen.
                    TopToast.showRes((!CCGlobal.isOffLineMode && CCGlobal.isInitDevice) ? R.string.main_double_click_return_desktop : R.string.main_double_click_exist, true);
                    // Example: presses at 0 ms and 1200 ms exit; at 0 ms and 1600 ms the message
                    // resets the count at 1500 ms, so the second press only shows the hint again.
                    handler.sendEmptyMessageDelayed(1, 1500);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void exitApp() {
        TopToast.hide();
        disconnected = true;
        CCGlobal.sendConnectState(0);
        // Offline or without an initialized device, analytics is told and the process is killed;
        // otherwise only the home screen is started, leaving the process alive.
        if (CCGlobal.isOffLineMode || !CCGlobal.isInitDevice) {
            MobclickAgent.onKillProcess(V3MainActivity.this);
            Process.killProcess(Process.myPid());
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
        }
    }

    private void registerNetworkReceiver() {
        // Listens for connectivity changes and the app's ACTION_RESET_RECORDER; paired with
        // unregisterNetworkReceiver in onPause and onLowMemory.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_RESET_RECORDER);
        registerReceiver(networkReceiver, filter);
        networkReceiverRegistered = true;
    }

    private void showRestartDialog(Context context) {
        // The dialog is created once with the first caller's context and reused; text and
        // listeners are set each time it appears, and a dialog already showing is left as is.
        if (confirmDialog == null) {
            confirmDialog = new MidTipsDialog(context);
        }
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
            confirmDialog.setCancelable(false);
            confirmDialog.setContentText(R.string.wifi_change_restart_app);
            confirmDialog.setConfirmListener(dialogDismissListener);
            confirmDialog.setCancelListener(dialogDismissListener);
        }
    }

    private void broadcastIOCtrlMsg(IOCtrlReturnMsg msg) {
        // Send broad broadcast
        Intent intent = new Intent(ACTION_TURN_MSG);
        intent.putExtra(EXTRA_IOCTRL_MSG, msg);
        sendBroadcast(intent);
        // Besides the broadcast, every tab fragment receives the reply directly, whether or not it
        // is visible.
        if (!CollectionUtils.isEmpty(tabFragments)) {
            for (BaseFragment fragment : tabFragments) {
                fragment.onIOCtrlReturn(msg);
            }
        }
    }

    private void refreshDeviceFileLists() {
        if (videoFragment != null) {
            videoFragment.refreshCurrent();
        }
        if (photoFragment != null) {
            photoFragment.refreshCurrent();
        }
    }

    /**
     * Also run for ACTION_RESET_RECORDER broadcasts: clears the download manager's list and
     * switches the recorder tab offline.
     */
    public void resetDownloadsAndPreview() {
        MediaDownloadManager.getInstance().resetList();
        if (recorderFragment != null) {
            recorderFragment.goOffline();
        }
    }

    /**
     * 设置页面是否可以旋转
     *
     * @param lock ture锁定，false解锁
     */
    public void setLandscapeMode(boolean lock) {
        // Tracking stays off while locked so sensor rotation cannot undo the forced landscape;
        // unlocking forces portrait and resumes tracking.
        orientationListener.disable();
        if (lock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationListener.enable();
        }
    }

    /**
     * 底部tab是否可见
     *
     * @param show true显示，false隐藏
     */
    public void animateTabBar(boolean show) {
        // Slides the bar sideways by one screen width over 200 ms: showing makes it visible first
        // and moves it in from the left, while hiding moves it out to the left and sets GONE only
        // when the animation ends, so it stays drawn while sliding.
        float dx = ScreenUtils.getScreenWidth(V3MainActivity.this);
        if (show) {
            bottomTabs.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(bottomTabs, "translationX", -dx, 0).setDuration(200).start();
        } else {
            ObjectAnimator anim = ObjectAnimator.ofFloat(bottomTabs, "translationX", 0, -dx).setDuration(200);
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomTabs.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            anim.start();
        }
    }
}
