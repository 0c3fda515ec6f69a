/*
 * Shows and edits the recording settings held in CCGlobal.device: resolution, duration, exposure,
 * white balance, watermark and related recording. It can also start a factory reset. A list choice
 * from PortraitSettingDialog is posted as message 4; applyOption then stores it, updates the label
 * and sends the command. The two switches send commands straight from their listeners, and their
 * stored values change only when handleReply sees a success reply. Message 0 carries device
 * replies into handleReply, message 1 forwards an IOCtrlMessage through UNTool, and message 7 ends
 * a reset 5000 ms after startReset.
 */
package com.torneren.V3.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.R;
import com.torneren.V3.recorder.RecorderFragment;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.SettingItemView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.torneren.V3.widget.dialog.PortraitSettingDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

public class SettingRecorderFragment extends BaseSettingFragment {

    private static final String TAG = "SettingRecorderFragment";

    /**
     * Static, so other screens can see that a factory reset is in progress. It is set in
     * startReset and cleared when the reset delay ends.
     */
    public static boolean resetting = false;

    private SettingItemView resolutionItem;
    private SettingItemView durationItem;
    private SettingItemView exposureItem;
    private SettingItemView whiteBalanceItem;
    private SettingItemView watermarkItem;
    private SettingItemView relatedItem;
    /**
     * All three dialogs are created on first use and reused on later opens.
     */
    private PortraitSettingDialog portraitDialog;
    private ConfirmDialog confirmDialog;
    private ConfirmLoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_recorder, container, false);

        TornerenHeadView headView = ViewUtils.findView(view, R.id.head_view);
        headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.setting_group_recorder);
        headView.setLeftClickListener(this);

        resolutionItem = ViewUtils.findView(view, R.id.setting_recorder_resolution_item);
        resolutionItem.setOnItemClickListener(this);
        durationItem = ViewUtils.findView(view, R.id.setting_recorder_durtion_item);
        durationItem.setOnItemClickListener(this);
        exposureItem = ViewUtils.findView(view, R.id.setting_recorder_exposure_item);
        exposureItem.setOnItemClickListener(this);
        whiteBalanceItem = ViewUtils.findView(view, R.id.setting_recorder_white_balance_item);
        whiteBalanceItem.setOnItemClickListener(this);
        watermarkItem = ViewUtils.findView(view, R.id.setting_recorder_watermark_item);
        watermarkItem.setOnItemClickListener(this);
        relatedItem = ViewUtils.findView(view, R.id.setting_recorder_related_item);
        relatedItem.setOnItemClickListener(this);
        ViewUtils.setClickListener(view, R.id.setting_recorder_factory_item, this);
        return view;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * Offline mode or a missing device blanks the four labels and shows both switches on. The
     * listeners are attached again at the end in both branches, so later user taps send commands.
     */
    @Override
    protected void refresh() {
        // Detach listeners so that setting the toggles does not send commands
        watermarkItem.setToggleBtnCheckedListener(null);
        relatedItem.setToggleBtnCheckedListener(null);
        if (!CCGlobal.isOffLineMode && CCGlobal.device != null) {
            setItemValue(resolutionItem, R.array.array_setting_recorder_resolution, CCGlobal.device.getRecord_quality());
            setItemValue(durationItem, R.array.array_setting_recorder_duration, CCGlobal.device.getRecord_duration());
            setItemValue(exposureItem, R.array.array_setting_recorder_exposure, CCGlobal.device.getExposure());
            setItemValue(whiteBalanceItem, R.array.array_setting_recorder_white_balance, CCGlobal.device.getWhite_balance());
            // Any positive device value counts as on, for example 2 shows checked.
            watermarkItem.setToggleChecked(CCGlobal.device.getWatermark() > 0);
            relatedItem.setToggleChecked(CCGlobal.device.getShort_record() > 0);
        } else {
            resolutionItem.setSettingItemValue("");
            durationItem.setSettingItemValue("");
            exposureItem.setSettingItemValue("");
            whiteBalanceItem.setSettingItemValue("");
            watermarkItem.setToggleChecked(true);
            relatedItem.setToggleChecked(true);
        }
        watermarkItem.setToggleBtnCheckedListener(watermarkListener);
        relatedItem.setToggleBtnCheckedListener(relatedListener);
    }

    /**
     * The device's numeric setting is used directly as a 0-based index into the string array. For
     * example, value 2 shows the array's third entry. A value outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setItemValue(SettingItemView parent, final int resourceId, final int value) {
        Resources res = getResources();
        String[] options = res.getStringArray(resourceId);
        parent.setSettingItemValue(options[value]);
    }

    @Override
    public void onClick(View v) {
        Context appContext = getContext();
        switch (v.getId()) {
            case R.id.setting_recorder_resolution_item:
                if (checkDeviceReady()) {
                    // The command code given to the dialog is the one dialogCallback receives
                    // back. applyOption switches on the same codes: 40961, 40963, 40967 and 40969.
                    showPortraitDialog(R.array.array_setting_recorder_resolution, 40961, CCGlobal.device.getRecord_quality());
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_quality_event");
                break;
            case R.id.setting_recorder_durtion_item:
                if (checkDeviceReady()) {
                    showPortraitDialog(R.array.array_setting_recorder_duration, 40963, CCGlobal.device.getRecord_duration());
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_duration_event");
                break;
            case R.id.setting_recorder_exposure_item:
                if (checkDeviceReady()) {
                    showPortraitDialog(R.array.array_setting_recorder_exposure, 40969, CCGlobal.device.getExposure());
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_exposure_event");
                break;
            case R.id.setting_recorder_white_balance_item:
                if (checkDeviceReady()) {
                    showPortraitDialog(R.array.array_setting_recorder_white_balance, 40967, CCGlobal.device.getWhite_balance());
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_wb_event");
                break;
            case R.id.setting_recorder_watermark_item:
                if (checkDeviceReady()) {
                    // Flips the switch like a direct tap. The stored watermark value changes only
                    // when the device reply reaches handleReply.
                    watermarkItem.toggleChecked();
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_watermark_event");
                break;
            case R.id.setting_recorder_related_item:
                if (checkDeviceReady()) {
                    relatedItem.toggleChecked();
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_related_event");
                break;
            case R.id.setting_recorder_factory_item:
                if (checkDeviceReady()) {
                    showResetConfirm();
                }
                AnalyticsEvents.onEvent(appContext, "click_set_recorder_factory_event");
                break;
            // The header's left button, wired to this fragment in onCreateView.
            case R.id.head_left_button:
                navigateBack();
                break;
            default:
                break;
        }
    }

    /**
     * This page can sit inside SettingContentFragment, where back returns to PAGE_MAIN, or inside
     * RecorderFragment, where back selects tab 0. With any other parent, or none, nothing happens.
     */
    private void navigateBack() {
        Fragment parent = getParentFragment();
        if (parent != null) {
            if (parent instanceof SettingContentFragment) {
                ((SettingContentFragment) parent).showPage(SettingContentFragment.PAGE_MAIN);
            } else if (parent instanceof RecorderFragment) {
                ((RecorderFragment) parent).selectTab(0);
            }
        }
    }

    /**
     * After a reset it saves CCGlobal.DEFAULT_WIFI_PWD as the stored Wi‑Fi password, so later
     * connections use the default. It then shows a restart toast and sends the reset_recorder
     * action as a broadcast.
     */
    private void restartApp() {
        DeviceInfoPrefs.setWifiPassword(getContext(), CCGlobal.DEFAULT_WIFI_PWD);
        TopToast.showRes(R.string.reseting_success_restart_app,true);
        final String action = "V3MainActivity.action.reset_recorder";
        Intent intent = new Intent(action);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Dispatches on msg.what. 0 is a device reply, 1 is an outgoing IOCtrlMessage, 4 is a dialog
     * choice with value in arg1 and command in arg2, and 7 is the end of the reset delay.
     */
    @Override
    protected void handleSettingMessage(Message msg) {
        switch (msg.what) {
            case 0:
                handleReply((IOCtrlReturnMsg) msg.obj);
                break;
            case 1:
                UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                break;
            case 4:
                applyOption(msg.arg1, msg.arg2);
                break;
            // The loading dialog closes before the broadcast, and resetting is cleared only after
            // the broadcast has been sent.
            case 7:
                dismissLoading();
                restartApp();
                resetting = false;
                break;
            default:
                break;
        }
    }

    /**
     * Any top toast is hidden first so it does not cover the dialog. The dialog is shown before
     * its options and current index are filled in.
     */
    private void showPortraitDialog(final int resource, final int command, final int current) {
        TopToast.hide();
        ensurePortraitDialog();
        portraitDialog.show();
        final String[] options = getResources().getStringArray(resource);
        portraitDialog.showOptions(options, command, current);
    }

    private void ensurePortraitDialog() {
        if (portraitDialog == null) {
            portraitDialog = new PortraitSettingDialog(getActivity());
            portraitDialog.setOnOptionSelectedListener(dialogCallback);
        }
    }

    /**
     * Both listeners are replaced on every show, so only the latest closures respond. Confirm
     * dismisses the dialog before startReset opens the loading dialog.
     */
    private void showResetConfirm() {
        TopToast.hide();
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        confirmDialog.show();
        confirmDialog.setContentText(R.string.setting_sure_reset_device);
        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                startReset();
            }
        });
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * The loading dialog is made non-cancelable so it stays up for the whole reset. Command 41044
     * is sent with value 1, the static resetting flag is raised, and message 7 is scheduled 5000
     * ms later. Completion follows that timer alone, whatever reply arrives.
     */
    private void startReset() {
        TopToast.hide();
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(getActivity());
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        loadingDialog.setMessage(R.string.reseting_device);
        sendSetCommand(41044, 1);
        resetting = true;
        // Finish the reset after a fixed delay
        handler.sendEmptyMessageDelayed(7, 5000L);
    }

    /**
     * Checks for null and for showing, so message 7 works even if the dialog was never created or
     * is already closed.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Stores the value in CCGlobal.device, updates the label, then sends the command. For example,
     * picking index 1 for duration sets record_duration to 1 and record_delay_tm to 0, shows the
     * second duration string and sends (40963, 1). An unmatched command changes no state but is
     * still sent unless it equals -1.
     */
    private void applyOption(int value, int command) {
        switch (command) {
            case 40961:
                CCGlobal.device.setRecord_quality(value);
                setItemValue(resolutionItem, R.array.array_setting_recorder_resolution, value);
                break;
            case 40963:
                CCGlobal.device.setRecord_duration(value);
                CCGlobal.device.setRecord_delay_tm(0);
                setItemValue(durationItem, R.array.array_setting_recorder_duration, value);
                break;
            case 40967:
                CCGlobal.device.setWhite_balance(value);
                setItemValue(whiteBalanceItem, R.array.array_setting_recorder_white_balance, value);
                break;
            case 40969:
                CCGlobal.device.setExposure(value);
                setItemValue(exposureItem, R.array.array_setting_recorder_exposure, value);
                break;
        }
        if (command != -1) {
            sendSetCommand(command, value);
        }
    }

    private void handleReply(IOCtrlReturnMsg msg) {
        final int ioctrlType = msg.getIOCTRLType();
        // Replies are ignored while disconnected or with no device, so late replies after a
        // disconnect do not touch the UI. The page also sits on the recorder tab and both get each
        // reply, so only the page on screen handles it (else the flags below flip twice).
        if (connected && visibleToUser && CCGlobal.device != null) {
            switch (ioctrlType) {
                // These replies only report their status through showResult. The chosen value was
                // already stored by applyOption when the command was sent.
                case 40962:
                case 40964:
                case 40968:
                case 40970:
                    UNIOCtrlDefs.AW_cdr_cmd_resp response = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                    showResult(response.value);
                    break;
                case 40990:
                    UNIOCtrlDefs.AW_cdr_cmd_resp watermarkResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                    // The switch already shows the new state, so success (0) flips the stored
                    // value to match it. For example, stored 1 and switched off becomes 0. On
                    // failure the switch is set back to the stored value with its listener
                    // detached, so the revert sends no second command.
                    if (watermarkResp.value == 0) {
                        CCGlobal.device.setWatermark(CCGlobal.device.getWatermark() > 0 ? 0 : 1);
                    } else {
                        watermarkItem.setToggleBtnCheckedListener(null);
                        watermarkItem.setToggleChecked(CCGlobal.device.getWatermark() > 0);
                        watermarkItem.setToggleBtnCheckedListener(watermarkListener);
                    }
                    showResult(watermarkResp.value);
                    break;
                case 41060:
                    UNIOCtrlDefs.AW_cdr_cmd_resp relatedResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                    // Same success and failure handling as the watermark reply, applied to
                    // short_record and relatedItem.
                    if (relatedResp.value == 0) {
                        CCGlobal.device.setShort_record(CCGlobal.device.getShort_record() > 0 ? 0 : 1);
                    } else {
                        relatedItem.setToggleBtnCheckedListener(null);
                        relatedItem.setToggleChecked(CCGlobal.device.getShort_record() > 0);
                        relatedItem.setToggleBtnCheckedListener(relatedListener);
                    }
                    showResult(relatedResp.value);
                    break;
                case 41045:
                    UNIOCtrlDefs.AW_cdr_cmd_resp resetResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                    if (resetResp.value == 0) {
                    }
                    break;
                // A full configuration reply refreshes every label and switch from cfg. It does
                // not write these values into CCGlobal.device.
                case 41013:
                    if (isAdded() && connected) {
                        UNIOCtrlDefs.AW_cdr_net_config_cdr cfg = new UNIOCtrlDefs.AW_cdr_net_config_cdr(msg.getData());
                        if (cfg != null) {
                            setItemValue(resolutionItem, R.array.array_setting_recorder_resolution, cfg.record_quality);
                            setItemValue(durationItem, R.array.array_setting_recorder_duration, cfg.record_duration);
                            setItemValue(exposureItem, R.array.array_setting_recorder_exposure, cfg.exposure);
                            setItemValue(whiteBalanceItem, R.array.array_setting_recorder_white_balance, cfg.white_balance);
                            // Detach listeners so that setting the toggles does not send commands
                            watermarkItem.setToggleBtnCheckedListener(null);
                            relatedItem.setToggleBtnCheckedListener(null);
                            watermarkItem.setToggleChecked(cfg.watermark > 0);
                            relatedItem.setToggleChecked(cfg.shotRecord > 0);
                            watermarkItem.setToggleBtnCheckedListener(watermarkListener);
                            relatedItem.setToggleBtnCheckedListener(relatedListener);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the choice as message 4 instead of calling applyOption directly, so applyOption runs
     * from handleSettingMessage. The value goes in arg1 and the command in arg2.
     */
    private PortraitSettingDialog.OnOptionSelectedListener dialogCallback = new PortraitSettingDialog.OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(final int value, final int command) {
            Message msg = handler.obtainMessage();
            msg.what = 4;
            msg.arg1 = value;
            msg.arg2 = command;
            handler.sendMessage(msg);
        }
    };

    /**
     * Sends 1 or 0 with command 40989. The stored watermark value is updated only by the matching
     * 40990 reply in handleReply.
     */
    private CompoundButton.OnCheckedChangeListener watermarkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            int value = isChecked ? 1 : 0;
            sendSetCommand(40989, value);
        }
    };
    /**
     * Sends 1 or 0 with command 41059. The stored short_record value is updated only by the
     * matching 41060 reply.
     */
    private CompoundButton.OnCheckedChangeListener relatedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            int value = isChecked ? 1 : 0;
            sendSetCommand(41059, value);
        }
    };
}
