/*
 * Activity that inherits all behavior from Umeng's WXCallbackActivity and adds none of its own.
 */
package com.torneren.V3.ampe.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
