/*
 * Stand-in for the Umeng share SDK's WeChat callback activity, written from the app's callers
 * (the app's wxapi/WXEntryActivity classes extend it). No WeChat answers here, so it has nothing
 * to hand on and closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
