/*
 * Base activity for the app's screens. It keeps the screen on and dismisses the keyguard, reports
 * pause and resume to the analytics agent, and watches for the Home key only while it is in the
 * foreground. Resuming sends connect state 1 through CCGlobal. A Home press sends 0 and sets
 * disconnected, and onPostResume clears that flag once any subclass onResume has read it.
 */
package com.torneren.V3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.torneren.V3.util.HomeListener;
import com.meltelin.un.tool.util.CCGlobal;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 基础Activity;(1)Home键监听,(2)保持屏幕唤醒
 *
 */
public class TornerenBaseActivity extends AppCompatActivity {

    /** Home键监听 **/
    private HomeListener homeListener;

    /**
     * Set when Home is pressed and cleared in onPostResume, so a subclass can tell in onResume
     * whether the app just came back from the background.
     */
    protected boolean disconnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        CCGlobal.sendConnectState(1);

        // The listener is built on the first resume and only restarted after that. Together with
        // stopWatch in onPause, this limits Home watching to the time the activity is in the
        // foreground.
        if (homeListener == null) {
            initHomeListener();
        } else {
            homeListener.startWatch();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after onResume, including a subclass's, so disconnected is still true while that
        // code decides how to handle a return from Home.
        disconnected = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (homeListener != null) {
            homeListener.stopWatch();
        }
    }

    /**
     * 保持屏幕唤醒;解除锁屏
     */
    private void setupWindow() {
        Window window = getWindow();
        // 设置恒亮;解除锁屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set in onCreate, before a subclass sets its content view.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * 初始Home监听
     */
    private void initHomeListener() {
        homeListener = new HomeListener(this);
        homeListener.setOnHomePressedListener(new HomeListener.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Only a short Home press marks the activity as disconnected; long presses do
                // nothing.
                markDisconnected();
            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        homeListener.startWatch();
    }


    /**
     * Sends connect state 0, the counterpart of the 1 sent in onResume. Subclasses can call it
     * too.
     */
    protected void markDisconnected() {
        disconnected = true;
        CCGlobal.sendConnectState(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void dispatchActivityResult(Fragment parent, int requestCode, int resultCode, Intent data) {
        parent.onActivityResult(requestCode & 0xffff, resultCode, data);
        List<Fragment> list = parent.getChildFragmentManager().getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment != null) {
                    dispatchActivityResult(fragment, requestCode, resultCode, data);
                }
            }
        }
    }


}
