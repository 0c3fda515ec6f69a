/*
 * Stand-in for the Umeng share SDK's platform enum, written from the app's callers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only the platforms the app uses are listed; the Umeng enum has many more, such as SINA and
     * QZONE.
     */
    WEIXIN, WEIXIN_CIRCLE, QQ
}
