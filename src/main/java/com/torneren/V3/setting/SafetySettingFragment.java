/*
 * Shows the driving-safety settings page. Three items (avatar, gravity and collision warning) each
 * display a label picked from a string array by an index stored on CCGlobal.device. Tapping an
 * item opens one shared PortraitSettingDialog, seeded with the array, a command id and the current
 * index. The chosen option comes back through valueListener to applyOption, which writes the
 * device field, relabels the item and sends the set command. Handler messages reach
 * handleSettingMessage: what 0 carries a device reply parsed by handleIOCtrlReply, and what 1
 * carries an outgoing IOCtrlMessage passed to UNTool.
 */
package com.torneren.V3.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.TornerenWebActivity;
import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.SettingItemView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.PortraitSettingDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

/**
 * 行车安全设置
 */
public class SafetySettingFragment extends BaseSettingFragment {
    private static final String TAG = "SettingSafetyFragment";

    private SettingItemView avatarItem;
    private SettingItemView gravityItem;
    private SettingItemView collisionWarningItem;

    private PortraitSettingDialog portraitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null parent, so no layout params from the container are
        // applied to the root view.
        View view = inflater.inflate(R.layout.fragment_setting_safety, null, false);
        TornerenHeadView headView = ViewUtils.findView(view, R.id.head_view);
        headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.setting_group_safety);
        headView.setLeftClickListener(this);

        avatarItem = ViewUtils.findView(view, R.id.setting_safety_avatar_item);
        avatarItem.setOnItemClickListener(this);

        gravityItem = ViewUtils.findView(view, R.id.setting_safety_gravity_item);
        gravityItem.setOnItemClickListener(this);

        collisionWarningItem = ViewUtils.findView(view, R.id.setting_safety_collision_warning_item);
        collisionWarningItem.setOnItemClickListener(this);

        // The video item has no field because it only needs a click, which onClick turns into
        // opening the web page.
        ViewUtils.setClickListener(view, R.id.setting_safety_video_play_item, this);
        return view;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void refresh() {
        //根据设备信息显示设置项内容
        if (!CCGlobal.isOffLineMode && CCGlobal.device != null) {
            // Labels are only filled when online with a device; otherwise the items keep whatever
            // they last showed. The two sensitivity items share one array, so the same index gives
            // the same label in both.
            setItemValue(avatarItem, R.array.array_setting_safety_avatar, CCGlobal.device.getSmartDetect());
            setItemValue(gravityItem, R.array.array_setting_safety_sensitivity, CCGlobal.device.getgSensor_sensitivity());
            setItemValue(collisionWarningItem, R.array.array_setting_safety_sensitivity, CCGlobal.device.getCrash_sensitivity());
        }
    }

    /**
     * value is used directly as an index into the string array. With three labels, value 2 shows
     * the third label, and any value below 0 or at or past the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setItemValue(SettingItemView item, int arrayRes, int value) {
        String[] labels = getResources().getStringArray(arrayRes);
        item.setSettingItemValue(labels[value]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                forwardToParent(SettingContentFragment.PAGE_MAIN);
                break;
            case R.id.setting_safety_avatar_item:
                if (checkDeviceReady()) {
                    // The command id passed here comes back in onOptionSelected and selects which
                    // device field applyOption updates, so it must match a case in applyOption.
                    showPortraitDialog(R.array.array_setting_safety_avatar, 40981, CCGlobal.device.getSmartDetect());
                }
                // The analytics event fires on every tap, whether or not checkDeviceReady let the
                // dialog open.
                AnalyticsEvents.onEvent(getContext(), "click_set_safety_avatar_event");
                break;
            case R.id.setting_safety_gravity_item:
                if (checkDeviceReady()) {
                    showPortraitDialog(R.array.array_setting_safety_sensitivity, 40985, CCGlobal.device.getgSensor_sensitivity());
                }
                break;
            case R.id.setting_safety_collision_warning_item:
                if (checkDeviceReady()) {
                    showPortraitDialog(R.array.array_setting_safety_sensitivity, 40983, CCGlobal.device.getCrash_sensitivity());
                }
                break;
            case R.id.setting_safety_video_play_item:
                openVideoPage();
                break;
        }
    }

    private void openVideoPage() {
        // Opens the in-app web activity with a title resource and a fixed local URL;
        // FLAG_ACTIVITY_CLEAR_TOP reuses an instance already on the back stack by finishing the
        // activities above it.
        Intent intent = new Intent(getActivity(), TornerenWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TornerenWebActivity.web.title", R.string.setting_safety_video);
        intent.putExtra("TornerenWebActivity.web.url", "http://192.168.100.1:80");
        startActivity(intent);
    }

    @Override
    protected void handleSettingMessage(Message message) {
        switch (message.what) {
            case 0:
                handleIOCtrlReply((IOCtrlReturnMsg) message.obj);
                break;
            case 1:
                UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) message.obj);
                break;
        }
    }

    private void showPortraitDialog(int arrayRes, int cmd, int index) {
        //先隐藏提示框
        TopToast.hide();
        //显示Dialog
        ensurePortraitDialog();
        // show() runs before showOptions(), so the options are loaded into a dialog that is
        // already on screen.
        portraitDialog.show();
        portraitDialog.showOptions(getResources().getStringArray(arrayRes), cmd, index);
    }


    private void ensurePortraitDialog() {
        // The dialog is built once and reused. The listener is attached only at creation, so every
        // later show reports to the same valueListener.
        if (portraitDialog == null) {
            portraitDialog = new PortraitSettingDialog(getActivity());
            portraitDialog.setOnOptionSelectedListener(valueListener);
        }
    }

    private PortraitSettingDialog.OnOptionSelectedListener valueListener = new PortraitSettingDialog.OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(int value, int cmd) {
            applyOption(value, cmd);
        }
    };

    /**
     * The device field and label change as soon as an option is picked, before any reply, and the
     * set command is then sent with the same value. Example: picking index 1 in the gravity dialog
     * (cmd 40985) sets the G-sensor sensitivity to 1, shows the second sensitivity label and sends
     * 40985 with value 1.
     */
    private void applyOption(int value, int cmd) {
        switch (cmd) {
            case 40981:
                CCGlobal.device.setSmartDetect(value);
                setItemValue(avatarItem, R.array.array_setting_safety_avatar, value);
                break;
            case 40985:
                CCGlobal.device.setgSensor_sensitivity(value);
                setItemValue(gravityItem, R.array.array_setting_safety_sensitivity, value);
                break;
            case 40983:
                CCGlobal.device.setCrash_sensitivity(value);
                setItemValue(collisionWarningItem, R.array.array_setting_safety_sensitivity, value);
                break;
        }
        // A cmd that matches no case but is not -1 still logs analytics and sends the command,
        // without touching the device or any label.
        if (cmd != -1) {
            AnalyticsEvents.onSafetySensitivityClick(getContext(), value);
            sendSetCommand(cmd, value);
        }
    }

    /**
     * 处理IOCtrl回复
     */
    private void handleIOCtrlReply(IOCtrlReturnMsg aw_cmd_resp) {
        int ioctrlType = aw_cmd_resp.getIOCTRLType();
        // Replies are dropped entirely while disconnected or with no device.
        if (connected && CCGlobal.device != null) {
            switch (ioctrlType) {
                case 40982:
                case 40984:
                case 40986:
                    // These three reply types share one structure, and only its value is passed to
                    // showResult.
                    UNIOCtrlDefs.AW_cdr_cmd_resp aw_cdr_cmd_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(aw_cmd_resp.getData());
                    showResult(aw_cdr_cmd_resp.value);
                    break;
                case 41013:
                    //网络设置反馈信息
                    if (isAdded() && connected) {
                        UNIOCtrlDefs.AW_cdr_net_config_cdr aw_cdr_net_config_cdr = new UNIOCtrlDefs.AW_cdr_net_config_cdr(aw_cmd_resp.getData());
                        if (aw_cdr_net_config_cdr != null) {
                            // Only the labels change here. CCGlobal.device keeps its stored
                            // fields, so the next dialog opens at the device's stored index, not
                            // at the one just shown.
                            setItemValue(avatarItem, R.array.array_setting_safety_avatar, aw_cdr_net_config_cdr.smart_detect);
                            setItemValue(gravityItem, R.array.array_setting_safety_sensitivity, aw_cdr_net_config_cdr.impact_sensitivity);
                            setItemValue(collisionWarningItem, R.array.array_setting_safety_sensitivity, aw_cdr_net_config_cdr.frontcar_crash_sensitivity);
                        }
                    }
                    break;
            }

        }
    }

}
