/*
 * Lets the user change the recorder's WiFi password. validateForm checks three fields (old, new
 * and confirmed password). submitPassword then encodes the SSID and both passwords as UTF-8, packs
 * them into an IOCtrlMessage with command 41009 and sends it. The new password is stored on
 * CCGlobal.device and in DeviceInfoPrefs right away and a loading dialog appears. Handler message
 * 9 fires five seconds later: it removes the saved network, returns to the main settings page and
 * broadcasts a recorder reset. The static wifiSettingPending flag is set when the message is sent
 * and cleared when message 9 is handled.
 */
package com.torneren.V3.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.R;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WiFi密码设置
 */
public class WifiPasswordFragment extends BaseSettingFragment {
    private static final String TAG = "SettingWifiPwdFragment";

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    /**
     * The brackets contain commas, so the character class admits upper and lower case letters,
     * digits, underscore, hyphen and comma. The * also allows an empty string, but length is
     * checked before the pattern.
     */
    private final String ssidPwdPattern= "[A-Z,a-z,0-9,_,-]*";
    private ConfirmLoadingDialog loadingDialog;

    /**
     * Public and static, so it outlives any one fragment instance; handler what 1 sets it and what
     * 9 clears it.
     */
    public static boolean wifiSettingPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorder_wifi_set, container, false);
        oldPwdInput = ViewUtils.findView(view, R.id.wifi_old_pwd);
        newPwdInput = ViewUtils.findView(view, R.id.wifi_new_pwd);
        confirmPwdInput = ViewUtils.findView(view, R.id.wifi_confirm_pwd);

        TornerenHeadView headView = ViewUtils.findView(view, R.id.head_view);
        headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.setting_wifi_password);
        headView.setLeftClickListener(this);
        headView.setRightDetail(R.string.wifi_save);
        headView.setRightClickListener(this);

        //获得焦点
        oldPwdInput.setFocusable(true);
        // Lets the old-password field take focus from touch as well.
        oldPwdInput.setFocusableInTouchMode(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the keyboard only appears when connected, but setUserVisibleHint shows it
        // whenever the page becomes visible while attached.
        if(connected) {
            showSoftKeyboard(getContext());
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser&&isAdded()){
            showSoftKeyboard(getContext());
        }
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void refresh() {
        // Guards against the views not being inflated yet; the three fields are assigned together,
        // so one check covers them all.
        if(oldPwdInput!=null) {
            oldPwdInput.setText("");
            newPwdInput.setText("");
            confirmPwdInput.setText("");
        }
    }

    //WIFI密码验证
    private String validatePassword(EditText pwdInput) {
        // Returns an empty string for a valid password and the error text otherwise, and callers
        // test for emptiness. The input is trimmed first.
        String errorMsg = "";
        String wifiPwd = pwdInput.getText().toString().trim();
        if (StringUtils.isEmpty(wifiPwd)) {
            errorMsg = getString(R.string.wifi_is_null);
            pwdInput.setFocusable(true);
        } else {
            // 长度验证
            if (8 > wifiPwd.length() ||
                    16 < wifiPwd.length()) {
                // The length must be 8 to 16 after trimming: "abc1234" (7) fails, while "abcd1234"
                // (8) passes if the pattern also matches.
                errorMsg = getString(R.string.wifi_wrong_regx);
            } else {
                //正则表达式验证
                Pattern p = Pattern.compile(ssidPwdPattern);
                // matches() tests the whole string, so "abcd 1234" fails on the inner space.
                Matcher m = p.matcher(wifiPwd);
                if (!m.matches()) {
                    errorMsg = getString(R.string.wifi_wrong_regx);
                }
            }
        }

        return errorMsg;
    }

    private boolean validateForm() {
        boolean ret = false;
        String oldPwd = oldPwdInput.getText().toString().trim();
        // The old password is only compared when the device has one stored; an empty stored
        // password accepts any old-password entry.
        if (!CCGlobal.device.getSsidpwd().equals(oldPwd) && !StringUtils.isEmpty(CCGlobal.device.getSsidpwd())) {
            TopToast.showRes(R.string.wifi_oldwifi_error, false);
            oldPwdInput.setFocusable(true);
        } else {
            // Checks run in order (old, new, confirm) and only the first failure is toasted.
            String pwdError = validatePassword(newPwdInput);
            if (!StringUtils.isEmpty(pwdError)) {
                TopToast.showText(getString(R.string.wifi_new_password) + pwdError, false);
                newPwdInput.setFocusable(true);
            } else if (!newPwdInput.getText().toString().trim().equals(confirmPwdInput.getText().toString().trim())) {
                TopToast.showRes(R.string.wifi_not_equal,false);
                confirmPwdInput.setFocusable(true);
            } else {
                ret = true;
            }
        }
        return ret;
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(getActivity());
        }
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(R.string.wifi_setting_wifi);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                hideSoftKeyboard(getActivity());
                forwardToParent(SettingContentFragment.PAGE_MAIN);
                break;
            case R.id.head_right_tv:
                submitPassword();
                AnalyticsEvents.onEvent(getContext(), "click_submit_wifi_pwd_event");
                break;
        }
    }

    //显示软件盘
    private void showSoftKeyboard(Context context) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state, so it opens the keyboard when hidden
        // and closes it when already shown.
        inputMethodManager.toggleSoftInput(
                0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideSoftKeyboard(Activity context) {

        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // peekDecorView returns null before the window's decor exists, and the token can be
            // null when detached; in either case the keyboard is not hidden.
            View view = context.getWindow().peekDecorView();
            if (view != null) {
                IBinder binder = view.getWindowToken();
                if (binder != null) {
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            }
        }
    }

    private void submitPassword() {
        if (validateForm()) {
            String ssid = CCGlobal.device.getSsid();
            String pwdForOld = oldPwdInput.getText().toString().trim();
            String pwdForNew = newPwdInput.getText().toString().trim();
            byte[] ssid_utf8 = null;
            byte[] oldpwd_utf8 = null;
            byte[] newpwd_utf8 = null;
            try {
                // All three strings are sent as UTF-8 bytes. If encoding fails, the arrays stay
                // null and nothing is sent.
                ssid_utf8 = ssid.getBytes("UTF-8");
                oldpwd_utf8 = pwdForOld.getBytes("UTF-8");
                newpwd_utf8 = pwdForNew.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (ssid_utf8 != null && oldpwd_utf8 != null && newpwd_utf8 != null) {
                byte[] content = UNIOCtrlDefs.AW_cdr_wifi_setting.combindContent(ssid_utf8, oldpwd_utf8, newpwd_utf8);
                int totalSize = UNIOCtrlDefs.AW_cdr_wifi_setting.getTotalSize();
                // Command 41009 carries the combined content with the fixed size from
                // getTotalSize.
                sendMessage(new IOCtrlMessage(CCGlobal.device.getSid(), 41009, content, totalSize));
                // The new password is saved locally before any reply arrives. Only the five-second
                // timer ends the flow, not a device response.
                CCGlobal.device.setSsidpwd(pwdForNew);
                DeviceInfoPrefs.setWifiPassword(getActivity(), pwdForNew);
                showLoading();
                handler.sendEmptyMessageDelayed(9, 5000);
            }
        }
    }


    @Override
    protected void handleSettingMessage(Message msg) {
        FragmentActivity activity = getActivity();
        WifiHelper wifiHelper = WifiHelper.getInstance(activity);
        switch (msg.what) {
            case 1:
                UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                wifiSettingPending = true;
                break;
            case 9:
                // Removes the phone's saved network for the SSID stored in DeviceInfoPrefs, after
                // the new password has already been saved.
                wifiHelper.removeSavedNetwork(DeviceInfoPrefs.getWifiSsid(activity));
                dismissLoading();
                forwardToParent(SettingContentFragment.PAGE_MAIN);
                TopToast.showRes(R.string.setting_wifi_password_success,true);
                //通知重置记录仪
                Intent intent = new Intent("V3MainActivity.action.reset_recorder");
                // Sent from the application context rather than the fragment's.
                TornerenApplication.getAppContext().sendBroadcast(intent);
                wifiSettingPending = false;
                break;
        }
    }
}
