/*
 * Runs the settings home screen. It shows the signed-in user's nickname and avatar, the current
 * device's Wi‑Fi name and password, a Wi‑Fi auto-download switch and an update badge, and it sends
 * taps to sub-pages or activities. onCreateView binds the views and routes clicks to onClick.
 * onResume and onActivityResult both call refreshUserInfo, so user details follow login changes.
 * refresh reads the shared CCGlobal.device and CCGlobal.isOffLineMode state. Sub-pages open by
 * passing SettingContentFragment page constants to forwardToParent, and most taps are also
 * reported through AnalyticsEvents.
 */
package com.torneren.V3.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torneren.V3.TornerenWebActivity;
import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.R;
import com.torneren.V3.user.UserActivity;
import com.torneren.V3.user.UserLoginActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.SettingItemView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.meltelin.un.tool.util.CCGlobal;
import de.hdodenhof.circleimageview.CircleImageView;

public class SettingMainFragment extends BaseSettingFragment {

    private static final String TAG = "SettingMainFragment";

    private TextView nicknameView;
    private CircleImageView headPhoto;
    private SettingItemView wifiSsidItem;
    private SettingItemView wifiPwdItem;
    private SettingItemView autoLoadingItem;
    private SettingItemView updateItem;
    /**
     * Built on first use in loadHeadPhoto and then reused for every later avatar load.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Saves each change of the auto-loading switch to SettingPreferences, so the stored preference
     * follows the switch however it was flipped.
     */
    private CompoundButton.OnCheckedChangeListener autoLoadingListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            SettingPreferences.setWifiAutoDownload(getActivity(), isChecked);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_main, container, false);

        TornerenHeadView headView = ViewUtils.findView(view,R.id.head_view);
        headView.setCenterDetail(R.string.torneren_tab_more);

        nicknameView = ViewUtils.findView(view,R.id.id_userNickname);
        headPhoto = ViewUtils.findView(view,R.id.id_userHeadPhoto);
        wifiSsidItem = ViewUtils.findView(view,R.id.setting_wifi_ssid_item);

        wifiPwdItem = ViewUtils.findView(view,R.id.setting_wifi_pwd_item);
        wifiPwdItem.setOnItemClickListener(this);

        ViewUtils.setClickListener(view,R.id.click_userCenter,this);
        ViewUtils.setClickListener(view,R.id.setting_recorder_item,this);
        ViewUtils.setClickListener(view,R.id.setting_safety_item,this);
        ViewUtils.setClickListener(view,R.id.setting_version_update_item,this);
        updateItem = ViewUtils.findView(view,R.id.setting_version_update_item);
        ViewUtils.setClickListener(view,R.id.setting_storage_item,this);
        ViewUtils.setClickListener(view,R.id.setting_help_item,this);
        ViewUtils.setClickListener(view,R.id.setting_about_item,this);

        autoLoadingItem = ViewUtils.findView(view,R.id.setting_auto_loading_item);
        autoLoadingItem.setToggleBtnCheckedListener(autoLoadingListener);
        autoLoadingItem.setOnItemClickListener(this);
        // The stored preference is applied after the listener is attached. Any change event this
        // raises can only write the same stored value back.
        autoLoadingItem.setToggleChecked(SettingPreferences.isWifiAutoDownload(view.getContext()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    /**
     * With no session, the view shows the login prompt and passes "" so loadHeadPhoto takes its
     * empty branch and shows the default head.
     */
    private void refreshUserInfo(){
        boolean isLogin = UserSession.isLoggedIn(getContext());
        if( isLogin ){
            String nickname = UserSession.getNickname(getContext());
            nicknameView.setText(nickname);
            loadHeadPhoto(UserSession.getHeadPhotoUrl(getContext()));
        }else{
            nicknameView.setText(R.string.user_clickToLogin);
            loadHeadPhoto("");
        }
    }

    /**
     * An empty URL skips ImageLoader and sets the bundled default head directly. Otherwise the
     * loader shows that same default while loading, on failure and for an empty URI. It caches in
     * memory and on disk, downsamples by an integer factor (IN_SAMPLE_INT) and decodes as RGB_565,
     * which uses 2 bytes per pixel instead of ARGB_8888's 4.
     */
    private void loadHeadPhoto(String imageUrl){
        if( StringUtils.isEmpty(imageUrl) ){
            headPhoto.setImageResource(R.mipmap.social_default_head);
        }else{
            if ( displayOptions == null) {
                displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.social_default_head)
                        .showImageOnFail(R.mipmap.social_default_head)
                        .showImageForEmptyUri(R.mipmap.social_default_head)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(false)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
            }
            ImageLoader.getInstance().displayImage(UserSession.getHeadPhotoUrl(getContext()), headPhoto, displayOptions);
        }
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * Offline mode or a missing device blanks both Wi‑Fi values, so no stale credentials stay on
     * screen. The update badge is only set when ScreenUtils.hasUpdate is true. The null check
     * covers a call before onCreateView has bound updateItem.
     */
    @Override
    public void refresh() {
        if (!CCGlobal.isOffLineMode && CCGlobal.device != null) {
            wifiSsidItem.setSettingItemValue(CCGlobal.device.getSsid());
            wifiPwdItem.setSettingItemValue(CCGlobal.device.getSsidpwd());
        } else {
            wifiSsidItem.setSettingItemValue("");
            wifiPwdItem.setSettingItemValue("");
        }

        if( ScreenUtils.hasUpdate(getContext()) && updateItem != null ){
            updateItem.setValueWithBackground(R.string.setting_update_check_success, R.drawable.icon_file_down_count);
        }
    }

    /**
     * This page reacts to no settings messages.
     */
    @Override
    protected void handleSettingMessage(Message msg) {

    }

    /**
     * The Wi‑Fi password and recorder pages open only when checkDeviceReady passes. Their
     * analytics events are sent either way.
     */
    @Override
    public void onClick(View v) {
        Context appContext = getContext();
        switch (v.getId()) {
            // Both branches use request code 1, which onActivityResult matches to refresh the user
            // info on RESULT_OK.
            case R.id.click_userCenter:
                if( UserSession.isLoggedIn(getContext()) ){
                    Intent intent = new Intent(getContext(),UserActivity.class);
                    startActivityForResult(intent,1);
                }else{
                    Intent intent = new Intent(getContext(),UserLoginActivity.class);
                    intent.putExtra("from",1);
                    startActivityForResult(intent,1);
                }
                break;
            case R.id.setting_wifi_pwd_item:
                if (checkDeviceReady()) {
                    forwardToParent(SettingContentFragment.PAGE_WIFI_PASSWORD);
                }
                AnalyticsEvents.onEvent(appContext,"click_set_wifi_pwd_event");
                break;
            case R.id.setting_recorder_item:
                if (checkDeviceReady()) {
                    forwardToParent(SettingContentFragment.PAGE_RECORDER);
                }
                AnalyticsEvents.onRecorderSettingClick(appContext, R.string.torneren_tab_more);
                break;
            case R.id.setting_safety_item:
                forwardToParent(SettingContentFragment.PAGE_SAFETY);
                AnalyticsEvents.onEvent(appContext,"click_set_safety_event");
                break;
            case R.id.setting_auto_loading_item:
                // Tapping the whole row flips the switch, the same as tapping the switch itself.
                autoLoadingItem.toggleChecked();
                AnalyticsEvents.onEvent(appContext,"click_set_auto_load_event");
                break;
            case R.id.setting_version_update_item:
                forwardToParent(SettingContentFragment.PAGE_UPDATE);
                AnalyticsEvents.onEvent(appContext,"click_set_update_event");
                break;
            case R.id.setting_storage_item:
                forwardToParent(SettingContentFragment.PAGE_STORAGE);
                AnalyticsEvents.onEvent(appContext,"click_set_storage_event");
                break;
            case R.id.setting_help_item:
                openHelp();
                AnalyticsEvents.onEvent(appContext,"click_set_help_event");
                break;
            case R.id.setting_about_item:
                forwardToParent(SettingContentFragment.PAGE_ABOUT);
                AnalyticsEvents.onEvent(appContext, "click_set_about_event");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the help page bundled in the app assets inside TornerenWebActivity.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance and clears the activities above it
     * instead of stacking a new one. The title is passed as a string resource id, not as text.
     */
    private void openHelp() {
        Intent helpIntent = new Intent(getActivity(), TornerenWebActivity.class);
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        helpIntent.putExtra("TornerenWebActivity.web.title", R.string.setting_group_help);
        helpIntent.putExtra("TornerenWebActivity.web.url", "file:///android_asset/torneren_help.html");
        startActivity(helpIntent);
    }

    /**
     * Only request code 1 with RESULT_OK refreshes here. Other results still get a refresh from
     * onResume when this fragment returns to the foreground.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"activity result,resultCode="+resultCode+",resultCode="+resultCode);
        if( requestCode == 1 && resultCode == Activity.RESULT_OK){
            refreshUserInfo();
        }
    }
}
