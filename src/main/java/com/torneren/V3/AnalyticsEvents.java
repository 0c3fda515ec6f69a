/*
 * Defines the Umeng analytics event IDs and sends them through MobclickAgent, either bare or with
 * a label string. The helper methods turn a UI position, flag or resource id into a label by
 * resolving a string resource, and then pass it to onEventWithLabel. Because each label comes from
 * Context resources, the reported text follows the device's active locale. Positions the switch
 * helpers do not recognise fall back to a default label rather than failing.
 */
package com.torneren.V3;

import android.content.Context;

import com.torneren.V3.media.AbsMediaFileFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 用于统计的事件常量
 */
public class AnalyticsEvents {

    /*视屏播放、录像界面*/
    //切换屏幕
    public static final String CHANGE_SCREEN = "click_change_screen_event";
    // ADAS按钮
    public static final String ADAS_BUTTON = "click_adas_button_event";
    //切换摄像头
    public static final String CHANGE_CAMERA = "click_change_carmera_event";
    //滑动视频角度
    public static final String SLIDE_VIDEO_ANGLE = "slide_video_angle_event";
    //改变视频音量
    public static final String CHANGE_VIDEO_VOICE = "click_change_video_voice_event";
    //打开录像界面的"拍照"按钮
    public static final String TAKE_PHOTO = "click_take_photo_event";
    //打开录像界面的"录像"按钮
    public static final String VIDEO_RECORD = "click_video_record_event";

    /*文件列表、轨迹界面*/

    //选择文件
    public static final String FILE_SELECT = "click_file_select_event";
    //删除文件
    public static final String FILE_DELETE = "click_file_delete_event";
    //下载文件
    public static final String FILE_DOWNLOAD = "click_file_download_event";
    //编辑状态下载
    public static final String EDIT_DOWNLOAD = "click_edit_download_event";

    /*设置界面*/

    //Wifi名称密码设置
    public static final String SET_WIFI_PWD = "click_set_wifi_pwd_event";
    //提交Wifi密码
    public static final String SUBMIT_WIFI_PWD = "click_submit_wifi_pwd_event";
    //帮助
    public static final String SET_HELP = "click_set_help_event";
    //关于软件
    public static final String SET_ABOUT = "click_set_about_event";

    //记录仪设置
    public static final String SET_RECORDER = "click_set_recorder_event";
    //录像画质
    public static final String SET_RECORDER_QUALITY = "click_set_recorder_quality_event";
    //录像时长
    public static final String SET_RECORDER_DURATION = "click_set_recorder_duration_event";
    //曝光强度
    public static final String SET_RECORDER_EXPOSURE = "click_set_recorder_exposure_event";
    //白平衡
    public static final String SET_RECORDER_WB = "click_set_recorder_wb_event";
    //记录仪水印时间
    public static final String SET_RECORDER_WATERMARK = "click_set_recorder_watermark_event";
    //联动设置
    public static final String SET_RECORDER_RELATED = "click_set_recorder_related_event";
    //记录仪恢复出厂设置
    public static final String SET_RECORDER_FACTORY = "click_set_recorder_factory_event";

    //安全预警设置
    public static final String SET_SAFETY = "click_set_safety_event";
    //安全预警预警界面提示与开启
    public static final String SET_SAFETY_AVATAR = "click_set_safety_avatar_event";
    //安全预警灵敏度(选择框)
    public static final String SET_SAFETY_AVATAR_VALUE = "click_set_safety_avatar_value_event";

    //自动下载精彩文件设置
    public static final String SET_AUTO_LOAD = "click_set_auto_load_event";
    //检查更新设置
    public static final String SET_UPDATE = "click_set_update_event";

    //清理缓存
    public static final String SET_STORAGE = "click_set_storage_event";
    //格式化sd卡
    public static final String SET_STORAGE_FORMAT = "click_set_storage_format_event";



    /**
     * 封装MobclickAgent的方法
     *
     * @param context
     * @param event
     */
    public static void onEvent(Context context, String event) {
        // Forwards straight to MobclickAgent with no label, so the event is counted without any
        // attribute to split it by.
        MobclickAgent.onEvent(context, event);
    }

    /**
     * 封装MobclickAgent的方法
     *
     * @param context
     * @param event
     * @param label
     */
    public static void onEventWithLabel(Context context, String event, String label) {
        // Every labeled helper below ends here, and the label becomes the event's attribute value,
        // so one event ID such as MAIN_TAB is split in reports by the text passed in.
        MobclickAgent.onEvent(context, event, label);
    }



    /******
     * 主界面
     ******/

    private static final String MAIN_TAB = "click_main_tab_event";
    /**
     * Reports MAIN_TAB labeled with the tab's localized title; for example, position 2 sends the
     * torneren_tab_video string.
     */
    public static void onTabClick(Context context, int position) {
        String label = getTabLabel(context, position);
        onEventWithLabel(context, MAIN_TAB, label);
    }
    /**
     * Maps tab index 0 to 4 to its title resource. Any other index, including a negative one,
     * falls back to the recorder title, so position 7 is counted as a recorder click.
     */
    private static String getTabLabel(Context context, final int position) {
        String label;
        switch (position) {
            case 0:
                label = context.getString(R.string.torneren_tab_social);
                break;
            case 1:
                label = context.getString(R.string.torneren_tab_recorder);
                break;
            case 2:
                label = context.getString(R.string.torneren_tab_video);
                break;
            case 3:
                label = context.getString(R.string.torneren_tab_photo);
                break;
            case 4:
                label = context.getString(R.string.torneren_tab_more);
                break;
            default:
                label = context.getString(R.string.torneren_tab_recorder);
                break;
        }
        return label;
    }




    /**
     * Lets any event carry the screen orientation: true sends statistics_vertical_label and false
     * sends statistics_landscape_label.
     */
    public static void onEventWithOrientation(Context context, String event, boolean isPortrait) {
        final String label = getOrientationLabel(context, isPortrait);
        onEventWithLabel(context, event, label);
    }
    private static String getOrientationLabel(Context context, boolean isPortrait) {
        return isPortrait ?
                context.getString(R.string.statistics_vertical_label) :
                context.getString(R.string.statistics_landscape_label);
    }



    /******
     * 文件列表界面
     ******/

    private static final String FILE_CATEGORY = "click_file_category_event";
    /**
     * Reports FILE_CATEGORY labeled with the title of the chosen file list.
     */
    public static void onFileCategoryClick(Context context, int position) {
        String label = getFileCategoryLabel(context, position);
        onEventWithLabel(context, FILE_CATEGORY, label);
    }
    /**
     * Indexes 0 to 3 pick file_all_list, file_wonderful_list, file_warn_list and
     * file_download_list. An out-of-range position is reported as file_all_list.
     */
    private static String getFileCategoryLabel(Context context, final int position) {
        String label;
        switch (position) {
            case 0:
                label = context.getString(R.string.file_all_list);
                break;
            case 1:
                label = context.getString(R.string.file_wonderful_list);
                break;
            case 2:
                label = context.getString(R.string.file_warn_list);
                break;
            case 3:
                label = context.getString(R.string.file_download_list);
                break;
            default:
                label = context.getString(R.string.file_all_list);
                break;
        }
        return label;
    }

    /**
     * Labels the given event by media type, using the request code passed in as type.
     */
    public static void onEventWithSourceType(Context context, String event, int type) {
        final String label = getVideoSourceLabel(context, type);
        onEventWithLabel(context, event, label);
    }
    /**
     * Only AbsMediaFileFragment.REQUEST_CODE_PHOTO gives the photo tab title. Every other code,
     * including an unknown one, is labeled as video.
     */
    private static String getVideoSourceLabel(Context context, int type) {
        return (type == AbsMediaFileFragment.REQUEST_CODE_PHOTO) ?
                context.getString(R.string.torneren_tab_photo) :
                context.getString(R.string.torneren_tab_video);
    }




    /******
     * 设置界面
     ******/

    public static void onRecorderSettingClick(Context context, int resId) {
        // resId must be a string resource, and its resolved text becomes the label, so a single
        // SET_RECORDER event covers every recorder option.
        String label = context.getString(resId);
        onEventWithLabel(context, SET_RECORDER, label);
    }

    public static void onSafetySensitivityClick(Context context, int pos) {
        // pos indexes array_setting_safety_sensitivity directly. A position outside the array
        // throws ArrayIndexOutOfBoundsException, whereas the tab and category helpers fall back to
        // a default label.
        String label = context.getResources().getStringArray(R.array.array_setting_safety_sensitivity)[pos];
        onEventWithLabel(context, SET_SAFETY_AVATAR_VALUE, label);
    }
}
