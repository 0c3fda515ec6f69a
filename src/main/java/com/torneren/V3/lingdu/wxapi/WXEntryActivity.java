/*
 * Same empty WXCallbackActivity subclass, placed under this package's wxapi folder.
 */
package com.torneren.V3.lingdu.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {}
