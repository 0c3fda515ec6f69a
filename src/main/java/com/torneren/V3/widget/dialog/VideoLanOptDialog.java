/*
 * Shows a small bottom-centered bar of three image buttons for recording, capture and sound
 * recording, inflated in onCreate. Callers attach one click listener per button and switch the
 * record and sound icons through setRecordState and setSoundState. The views exist only after
 * onCreate, so these calls must follow show(). The window is made non-focusable, so it floats over
 * the screen behind it without taking key input.
 */
package com.torneren.V3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.torneren.V3.R;
import com.torneren.V3.util.ScreenUtils;

/**
 * @ClassName: VideoLanOptDialog
 * @Description: Popup dialog of video LAN operating options
 */

public class VideoLanOptDialog extends Dialog {
    private static final int HALF_CIRCLE_DEGREES = 180;

    private ImageButton recordButton;
    private ImageButton captureButton;
    private ImageButton recordSoundButton;

    public VideoLanOptDialog(Context context) {
        this(context, R.style.video_lanopt_dialog);
    }

    public VideoLanOptDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_video_lanopt);
        recordButton = findViewById(R.id.video_lan_opt_record);
        captureButton = findViewById(R.id.video_lan_opt_capture);
        recordSoundButton = findViewById(R.id.video_lan_opt_record_sound);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // 90 is multiplied by the value from ScreenUtils.getDensity to get pixels. For example, a
        // density of 2.0 gives a window 180 px tall, and 3.0 gives 270 px.
        params.height = (int) (ScreenUtils.getDensity(getContext()) * 90.0F); // Set the height of the dialog window
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        // The dialog window does not take key input focus
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        onWindowAttributesChanged(params);
    }

    public void setCaptureListener(android.view.View.OnClickListener capture) {
        captureButton.setOnClickListener(capture);
    }

    public void setRecordListener(View.OnClickListener record) {
        recordButton.setOnClickListener(record);
    }

    public void setRecordSoundListener(View.OnClickListener recordSound) {
        recordSoundButton.setOnClickListener(recordSound);
    }

    /**
     * 设置录制状态
     *
     * @param record 录制状态 1为录制中
     */
    public void setRecordState(int record) {
        // Only exactly 1 selects the stop icon. Values such as 0, 2 or -1 all show the start icon.
        if (record == 1) {
            recordButton.setBackgroundResource(R.mipmap.icon_lan_video_stop);
        } else {
            recordButton.setBackgroundResource(R.mipmap.icon_lan_video_start);
        }
    }

    /**
     * 设置录音状态
     *
     * @param sound 声音状态 大于0为关闭
     */
    public void setSoundState(int sound) {
        // Any positive value, such as 1 or 5, selects the sound-off selector, while 0 and negative
        // values select sound-on.
        if (sound > 0) {
            recordSoundButton.setBackgroundResource(R.drawable.selector_lan_video_sound_off);
        } else {
            recordSoundButton.setBackgroundResource(R.drawable.selector_lan_video_sound_on);
        }
    }
}
