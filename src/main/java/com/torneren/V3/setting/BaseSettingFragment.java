/*
 * Base for the setting pages. It passes both outgoing commands and device replies through one
 * Handler into the subclass's handleSettingMessage. It refreshes the page on resume when the
 * inherited needRefresh flag is set, and when the page becomes visible after it has been added. It
 * also offers helpers to check the device state, show the result of a set, send set commands and
 * switch pages in the parent SettingContentFragment.
 */
package com.torneren.V3.setting;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.widget.TopToast;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

/**
 * base fragment in camera setting.
 */
public abstract class BaseSettingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Built with the no-argument constructor, so it delivers on the looper of the thread that
	 * creates the fragment, handling both kinds of message in the order they were posted.
	 */
	protected Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			handleSettingMessage(msg);
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
		if (needRefresh) {
			refresh();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// setUserVisibleHint can be called before the fragment is attached, so refresh waits
			// until isAdded is true.
			if (isAdded()) {
				refresh();
			}
		}
	}
	
	protected abstract void refresh();
	
	protected abstract void handleSettingMessage(Message msg);
	
	protected void forwardToParent(int index) {
		// Works only when the parent is a SettingContentFragment; with no parent, nothing happens.
		SettingContentFragment fragment = (SettingContentFragment)getParentFragment();
		if (null != fragment) {
			fragment.showPage(index);
		}
	}
	
	protected void showResult(int state) {
		if (isAdded()) {
			// State 0 means success; any other value reports failure.
			int resId = R.string.set_fail;
			if (0 == state) {
				resId = R.string.set_success;
			}
			showToast(resId, state);
		}
	}
	
	protected boolean checkDeviceReady() {
		// Checks run in this order: offline mode or no device shows the offline toast, then a
		// device not yet initialised, then an active recording. True is returned only when all of
		// them pass.
		boolean ready = false;
		if (!CCGlobal.isOffLineMode && null != CCGlobal.device) {
			if (!CCGlobal.isInitDevice) {
				TopToast.showRes(R.string.device_is_preparing, false);
			} else if (RecorderShowFragment.recording) {
				TopToast.showRes(R.string.setting_recording_unopt, false);
			} else if (null == CCGlobal.device) {
				TopToast.showRes(R.string.setting_recording_error, false);
			} else {
				ready = true;
			}
		} else {
			TopToast.showRes(R.string.device_offline, false);
		}
		return ready;
	}
	
	@SuppressWarnings("ResourceType")
    private void showToast(int resId, int state) {
		// While streaming, the top toast is used, with its flag true for success; otherwise a
		// short system toast is shown.
		if (RecorderShowFragment.streaming) {
			TopToast.showRes(resId, 0 == state);
		} else {
			Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void sendSetCommand(int ioType, int type) {
		// Nothing is sent without a device; AW_cdr_set_cmd builds the payload and its size from
		// the given type.
		if (null != CCGlobal.device) {
			sendMessage(new IOCtrlMessage(CCGlobal.device.getSid(),
					          ioType, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(type), UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize()));
		}
	}
	
	// what = 1: outgoing command, what = 0: returned message
	protected void sendMessage(IOCtrlMessage message) {
		if (null != message) {
			Message msg = handler.obtainMessage();
			msg.obj = message;
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onIOCtrlReturn(IOCtrlReturnMsg returnMsg) {
		// Replies from the device are posted with what 0, so subclasses handle them on the
		// handler's thread together with outgoing commands.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = returnMsg;
		handler.sendMessage(msg);
	}
}
