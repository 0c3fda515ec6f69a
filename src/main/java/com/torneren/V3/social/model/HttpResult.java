/*
 * Carries a server reply's code, subcode, message and raw data string, and can show a failure
 * toast built from them.
 */
package com.torneren.V3.social.model;

import android.content.Context;

import com.torneren.V3.R;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TopToast;

/**
 * 请求响应对象
 * 
 */
public class HttpResult {
	private int code;
	private int subcode;
	private String msg;
	private String data;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setSubcode(int subcode) {
		this.subcode = subcode;
	}

	public int getSubcode() {
		return subcode;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Response{" + "code='" + code + '\'' + ", subcode='" + subcode + '\'' + ", msg='" + msg + '\''
				+ ", data='" + data + '\'' + '}';
	}

	public void showServerError(Context context) {
		// Works on a local copy, so msg itself is left unchanged by the suffix added below.
		String errorMsg = msg;
		// 如果服务器没返回错误消息
		if (StringUtils.isEmpty(errorMsg)) {
			// 显示本地字符串
			errorMsg = context.getString(R.string.social_tip_requestFail);
		}
		// The code is always appended through the localized format resource, after either the
		// server message or the local fallback text.
		errorMsg += "" + String.format(context.getString(R.string.social_tip_requestFailCode), getCode());
		TopToast.showText(errorMsg, false);
	}

}
