/*
 * Stand-in for the Umeng share SDK's UMShareAPI (WeChat sign-in), written from the app's callers.
 * No WeChat is reached: the sign-in authorises at once and the profile is a stand-in account
 * (STANDIN_* below), so that the app's own binding/login code runs. Results reach the listener on
 * the main thread.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {
    public static final String STANDIN_OPENID = "oStandin0000000000000000001";
    public static final String STANDIN_UNIONID = "uStandin0000000000000000001";
    public static final String STANDIN_NICKNAME = "Standin WeChat User";
    public static final String STANDIN_HEADIMGURL = "http://up.vendor.example/standin/wechat_head.jpg";
    private static final String STANDIN_ACCESS_TOKEN = "standin-access-token";

    private static UMShareAPI instance;
    private final Set<SHARE_MEDIA> authorised = EnumSet.noneOf(SHARE_MEDIA.class);

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * The stand-in platforms are always there.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        // Returns true even where no WeChat or QQ is installed; the Umeng SDK checks the device
        // for the platform's app.
        return true;
    }

    /**
     * Authorises the app on the platform: onComplete with action 0.
     */
    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        synchronized (authorised) {
            authorised.add(platform);
        }
        final Map<String, String> data = new HashMap<String, String>();
        data.put("openid", STANDIN_OPENID);
        data.put("unionid", STANDIN_UNIONID);
        data.put("access_token", STANDIN_ACCESS_TOKEN);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, 0, data);
            }
        });
    }

    /**
     * The signed-in user's profile: onComplete with action 2, or onError before doOauthVerify.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final boolean signedIn;
        synchronized (authorised) {
            signedIn = authorised.contains(platform);
        }
        final Map<String, String> data = new HashMap<String, String>();
        data.put("openid", STANDIN_OPENID);
        data.put("unionid", STANDIN_UNIONID);
        data.put("nickname", STANDIN_NICKNAME);
        data.put("headimgurl", STANDIN_HEADIMGURL);
        post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    listener.onComplete(platform, 2, data);
                } else {
                    listener.onError(platform, 2, new IllegalStateException("not authorised"));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
