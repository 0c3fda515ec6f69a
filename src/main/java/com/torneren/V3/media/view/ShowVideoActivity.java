/*
 * Plays one video item taken from the launching intent. It prefers a non-empty local copy found in
 * one of three folders and otherwise streams the item's remote URL. A handler tick repeats every
 * second while the activity is active, keeping the seek bar and time labels in step with the
 * VideoView, and the player listeners switch the controls between their loading, playing and
 * finished states. An orientation sensor requests rotation, and onConfigurationChanged rebuilds
 * the layout for the new orientation. Deleting either removes the local file or sends a command to
 * the connected device; the device's reply comes back through a broadcast receiver into the same
 * handler and ends in onDeleteSuccess or onDeleteFailed.
 */
package com.torneren.V3.media.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.MediaOpener;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 视频播放界面，用于播放视频
 */
public class ShowVideoActivity extends TornerenBaseActivity implements OnClickListener, OnSeekBarChangeListener {

    /**
     * The controls come in portrait and landscape pairs; which pair is shown follows the portrait
     * flag set in onConfigurationChanged.
     */
    private TornerenHeadView headView;// 顶部标题栏
    private VideoView videoView;// 视频控件
    private ImageView thumbImage;// 缩略图
    private SeekBar seekBar;// 拖动条
    private View timeLayout;// 时间布局
    private RelativeLayout videoLayout;// 视频的父布局
    private TextView currentPositionText;// 播放时间
    private TextView durationText;// 视频时长时间
    private ProgressBar loadingProgressBar;// 加载中进度框
    private View portraitBottomLayout;// 竖屏时底部的布
    private View landscapeBottomLayout;// 水平屏时底部布局
    private ImageView portraitPlayButton;// 暂停/播放 竖屏
    private ImageView landscapePlayButton; // 暂停/播放 水平屏
    private ImageView portraitDownloadButton;// 下载按钮  竖屏
    private ImageView landscapeDownloadButton; // 下载按钮 水平屏
    /**
     * Captured or built once in initViews and swapped onto videoLayout and seekBar on each
     * orientation change, so both layouts are kept ready instead of being rebuilt.
     */
    private LayoutParams portraitLayoutParams;// 竖屏时的视屏布局
    private LayoutParams landscapeLayoutParams;// 水平屏时的视频布局
    private LayoutParams portraitSeekBarLayoutParams;// 竖屏时的进度条
    private LayoutParams landscapeSeekBarLayoutParams;// 水平时的进度条
    /**
     * Set only in initVideo from the intent; playVideo, the download branch of onClick and
     * deleteFile all read its name to look for a local copy.
     */
    private X1File file; // 播放的文件
    private ConfirmDialog deleteDialog;// 删除弹出框
    private ConfirmLoadingDialog loadingDialog;// 删除中弹出框
    private OrientationEventListener orientationListener;// 手机方向监听器
    /**
     * 是否是竖屏
     */
    private boolean portrait = true;
    /**
     * 视频是否播放完成
     */
    private boolean completed = false;
    /**
     * 是否已发起删除，退出时用于设置返回结果
     */
    private boolean deleteRequested = false;
    /**
     * 界面是否暂停
     */
    private boolean isPause = false;

    /**
     * Order matters: initViews must fill every view field before initVideo, because playVideo
     * writes the title and download buttons and the handler tick reads the seek bar. The
     * orientation listener starts last, after playback has begun.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video_layout);

        initViews();
        initVideo();
        initOrientationListener();
    }

    private void initViews() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftDetail(R.drawable.selector_return_btn);
        headView.setLeftClickListener(this);

        videoLayout = ViewUtils.findView(this, R.id.video_layout);
        thumbImage = ViewUtils.findView(this, R.id.play_video_thumb);
        videoView = ViewUtils.findView(this, R.id.play_video_videoview);

        seekBar = ViewUtils.findView(this, R.id.play_video_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);

        loadingProgressBar = ViewUtils.findView(this, R.id.loading_progress_bar);

        timeLayout = ViewUtils.findView(this, R.id.video_time_layout);
        currentPositionText = ViewUtils.findView(this, R.id.video_current_position);
        durationText = ViewUtils.findView(this, R.id.video_duration);

        portraitBottomLayout = ViewUtils.findView(this, R.id.video_por_bottom_layout);
        landscapeBottomLayout = ViewUtils.findView(this, R.id.video_lan_bottom_layout);

        portraitPlayButton = ViewUtils.findView(portraitBottomLayout, R.id.video_por_play_control);
        portraitDownloadButton = ViewUtils.findView(portraitBottomLayout, R.id.video_por_download);

        landscapePlayButton = ViewUtils.findView(landscapeBottomLayout, R.id.video_lan_play_control);
        landscapeDownloadButton = ViewUtils.findView(landscapeBottomLayout, R.id.video_lan_download);

        portraitPlayButton.setOnClickListener(this);
        portraitDownloadButton.setOnClickListener(this);
        landscapePlayButton.setOnClickListener(this);
        landscapeDownloadButton.setOnClickListener(this);
        ViewUtils.setClickListener(portraitBottomLayout, R.id.video_por_delete, this);
        ViewUtils.setClickListener(landscapeBottomLayout, R.id.video_lan_delete, this);

        // Image level 1 is the paused icon and level 0 the playing icon (see togglePlay). The play
        // buttons stay unclickable until onPrepared enables them, so a tap cannot reach the player
        // before it is ready.
        portraitPlayButton.setImageLevel(1);
        landscapePlayButton.setImageLevel(1);
        portraitPlayButton.setClickable(false);
        landscapePlayButton.setClickable(false);

        // 初始化横竖屏布局参数
        int screenWidth = ScreenUtils.getScreenWidth(this);
        // The portrait video area keeps a 16:9 ratio from the screen width; for a 1080 px wide
        // screen the height is 1080 * 9 / 16 = 607 px.
        portraitLayoutParams = (LayoutParams) videoLayout.getLayoutParams();
        portraitLayoutParams.height = (screenWidth * 9) / 16;
        videoLayout.setLayoutParams(portraitLayoutParams);
        int screenHeight = ScreenUtils.getScreenHeight(this);
        // Width and height are the screen's two measurements in swapped order, so the landscape
        // video area fills the rotated screen.
        landscapeLayoutParams = new LayoutParams(screenHeight, screenWidth);
        portraitSeekBarLayoutParams = (LayoutParams) seekBar.getLayoutParams();
        landscapeSeekBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        landscapeSeekBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        Resources resources = getResources();
        int barHeight = resources.getDimensionPixelSize(R.dimen.video_play_bottom_bar_height);
        int seekBarMarginTop = resources.getDimensionPixelSize(R.dimen.video_play_seekbar_margin_top);
        // Raises the landscape seek bar above the bottom control bar; its bottom margin is the bar
        // height plus the same gap used as its top margin.
        landscapeSeekBarLayoutParams.bottomMargin = barHeight + seekBarMarginTop;
        landscapeSeekBarLayoutParams.topMargin = seekBarMarginTop;

        // Tapping the content area shows or hides the head bar and bottom controls (see the
        // video_show_content_layout case in onClick).
        ViewUtils.setClickListener(this, R.id.video_show_content_layout, this);
    }

    /**
     * Without an intent, or without an X1File under X1File.PARAM_URLS, the activity finishes
     * before any listener is set or playback starts.
     */
    protected void initVideo() {
        Intent intent = getIntent();
        if (intent != null) {
            file = (X1File) intent.getSerializableExtra(X1File.PARAM_URLS);
            if (file == null) {
                finish();
            } else {
                setVideoListeners();
                playVideo();
            }
        } else {
            finish();
        }
    }

    /**
     * 设置播放是相关监听
     */
    private void setVideoListeners() {
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        // VideoView.setOnInfoListener exists only from API 17, so on older devices buffering start
        // and end are not reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(infoListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerTurnReceiver();

        // isPause is set only in onPause, so the first onResume after onCreate skips this block
        // and leaves the playback that initVideo started. After a pause, a finished video is
        // loaded again from the start; otherwise playback resumes at its position and the tick
        // restarts after one second.
        if (isPause) {
            if (completed) {
                // 播放完成后，重新播放
                playVideo();
            } else {
                videoView.requestFocus();
                videoView.start();
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        isPause = false;
    }

    /**
     * 注册监听服务
     */
    private void registerTurnReceiver() {
        // Registered in onResume and unregistered in onPause, so device replies are received only
        // while the activity is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(V3MainActivity.ACTION_TURN_MSG);
        registerReceiver(turnMsgReceiver, intentFilter);
    }

    /**
     * 初始化方向监听器
     */
    private void initOrientationListener() {
        // 固定竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Rotation is not left to the system: the activity is locked to portrait, and this
        // listener requests a fixed orientation whenever the tilt falls in one of the ranges
        // below.
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Within 30 degrees of upright requests portrait, 230 to 310 requests landscape
                // and 81 to 99 requests reverse landscape. Other angles, including the -1 reported
                // when the device lies flat, leave the current orientation as it is.
                if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation >= 230 && orientation <= 310) {
                    setLandscape(true);
                } else if (orientation < 100 && orientation > 80) {
                    setLandscape(false);
                }
            }

        };
        orientationListener.enable();
    }

    private void setLandscape(boolean isLandscape) {
        // true maps to SCREEN_ORIENTATION_LANDSCAPE (sensor range 230 to 310) and false to
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE (sensor range 81 to 99).
        setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /**
     * @see #pausePlayback()
     * @see #unregisterReceiver(BroadcastReceiver)
     */
    @Override
    protected void onPause() {
        // pausePlayback keeps the player's position and the completed flag, so onResume can tell
        // whether to resume in place or load the video again.
        super.onPause();

        // 只是暂停播放，播放状态没有重置
        pausePlayback();
        // 注销广播
        if (turnMsgReceiver != null)
            unregisterReceiver(turnMsgReceiver);

        // 标识
        isPause = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the orientation request above takes effect. The top toast and any media opener
        // are closed first because they were laid out for the old orientation.
        TopToast.hide();
        MediaOpener.release();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
            enterLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
            enterPortrait();
        }

        // Both dialogs are dismissed and their references dropped, so showDeleteConfirm and
        // showLoadingDialog create fresh ones in the new orientation.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }

        dismissLoadingDialog();
        deleteDialog = null;
        loadingDialog = null;

        super.onConfigurationChanged(newConfig);
    }

    /**
     * 界面过度到水平屏幕所作出的初始化
     */
    private void enterLandscape() {
        // Goes full screen and lets the layout extend past the system bars before applying the
        // landscape video size.
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        videoLayout.setLayoutParams(landscapeLayoutParams);

        // While the video plays, every control is hidden and the head bar gets a half-black
        // background for when it is shown again. While it is paused, the controls stay visible so
        // playback can be resumed.
        if (videoView.isPlaying()) {
            headView.setBackgroundResource(R.color.torneren_half_black);
            headView.setVisibility(View.GONE);
            landscapeBottomLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
        } else {
            headView.setVisibility(View.VISIBLE);
            landscapeBottomLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        }
        portraitBottomLayout.setVisibility(View.GONE);

        seekBar.setLayoutParams(landscapeSeekBarLayoutParams);
    }

    /**
     * 界面过度到竖屏屏幕所作出的初始化
     */
    private void enterPortrait() {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Undoes enterLandscape by clearing the full-screen and no-limits flags. In portrait the
        // time labels and seek bar always stay visible, and only the head bar and bottom bar
        // depend on playback.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(attrs);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        videoLayout.setLayoutParams(portraitLayoutParams);
        if (videoView.isPlaying()) {
            headView.setBackgroundResource(R.color.color_torneren_blue);
            headView.setVisibility(View.GONE);
            portraitBottomLayout.setVisibility(View.GONE);
        } else {
            headView.setVisibility(View.VISIBLE);
            portraitBottomLayout.setVisibility(View.VISIBLE);
        }
        landscapeBottomLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);

        seekBar.setLayoutParams(portraitSeekBarLayoutParams);
    }

    /**
     * 把时间格式化hh:mm:ss形式的字符串
     *
     * @param milliseconds 毫秒数
     * @return 格式化后的字符串
     */
    private String formatTime(int milliseconds) {
        // Hours appear only when they are not zero; for example 3725000 ms gives 3725 s, so 5 s,
        // 62 % 60 = 2 min and 1 h, formatted as "01:02:05", while 125000 ms gives "02:05".
        int seconds = milliseconds / 1000 % 60;
        int minutes = milliseconds / 1000 / 60 % 60;
        int hour = milliseconds / 1000 / 60 / 60;

        return hour > 0 ? //
                String.format("%02d:%02d:%02d", hour, minutes, seconds)//
                : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * @see VideoView#isPlaying()
     * @see VideoView#pause()
     * @see #handler
     */
    private void pausePlayback() {
        // Removing message 0 stops the one-second progress tick. Without it the tick would keep
        // rescheduling itself while the activity is paused.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        handler.removeMessages(0);
    }

    /**
     * Called after completion or a playback error. Setting completed to true makes the next play
     * tap (togglePlay) or onResume load the video again through playVideo instead of calling start
     * on the reset player.
     */
    private void resetPlayback() {
        seekBar.setProgress(0);
        currentPositionText.setText(formatTime(0));
        portraitPlayButton.setImageLevel(1);
        landscapePlayButton.setImageLevel(1);
        handler.removeMessages(0);

        completed = true;
    }

    /**
     * @see #startPlayback(String)
     * @see ImageView#setImageResource(int)
     * @see #findLocalPath(String)
     * @see #findLocalPath(String)
     * @see #startPlayback(String)
     */
    private void playVideo() {
        // The file name doubles as the title and as the key for finding a local copy.
        String fileName = file.getName();
        headView.setCenterDetail(fileName);
        String path = findLocalPath(fileName);

        // An empty path means no non-empty local copy exists, so the remote URL is streamed.
        if (StringUtils.isEmpty(path)) {
            startPlayback(file.getUrl());
        } else {
            startPlayback(path);
            // When a local copy is playing, the download button becomes a share button for names
            // containing "WON" and is hidden for all other names.
            if (fileName.contains("WON")) {
                portraitDownloadButton.setImageResource(R.drawable.selector_share_btn);
                landscapeDownloadButton.setImageResource(R.drawable.selector_share_btn);
            } else {
                portraitDownloadButton.setVisibility(View.GONE);
                landscapeDownloadButton.setVisibility(View.GONE);
            }
        }
    }

    private void startPlayback(String path) {
        // Sets the path and starts the player, then sends message 0 at once so the first progress
        // tick runs without the one-second delay.
        videoView.resume();
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.start();

        handler.sendEmptyMessage(0);
    }

    /**
     * @param name 文件名
     * @return {@link CCGlobal#VIDEO_DIR} or {@link CCGlobal#SOS_DIR} or {@link CCGlobal#WONDERFUL_DIR}
     * @see File#exists()
     * @see File#length()
     * @see File#delete()
     */
    private String findLocalPath(String name) {
        // Checks VIDEO_DIR, SOS_DIR and WONDERFUL_DIR in that order and returns the first existing
        // file with a length above zero. A zero-length file found along the way is deleted and the
        // search goes on. An empty name, or no match in any folder, yields "".
        String path = "";
        if (StringUtils.isEmpty(name)) {
            return path;
        }

        path = FileUtils.buildPath(CCGlobal.VIDEO_DIR, name);
        File localFile = new File(path);
        if (localFile.exists()) {
            if (localFile.length() > 0) {
                return path;
            } else {
                localFile.delete();
            }
        }

        path = FileUtils.buildPath(CCGlobal.SOS_DIR, name);
        localFile = new File(path);
        if (localFile.exists()) {
            if (localFile.length() > 0) {
                return path;
            } else {
                localFile.delete();
            }
        }

        path = FileUtils.buildPath(CCGlobal.WONDERFUL_DIR, name);
        localFile = new File(path);
        if (localFile.exists()) {
            if (localFile.length() > 0) {
                return path;
            } else {
                localFile.delete();
            }
        }

        return "";
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(View v) {
        // The head bar's left button and its label both leave the screen, pausing first so the
        // progress tick stops before finish.
        switch (v.getId()) {
            case R.id.head_left_button:
            case R.id.head_left_tv:
                pausePlayback();
                finish();
                break;
            case R.id.video_por_play_control:
            case R.id.video_lan_play_control:
                // 暂停/播放
                togglePlay();
                break;
            case R.id.video_por_download:
            case R.id.video_lan_download:
                // 下载当前视屏
                String localPath = findLocalPath(file.getName());
                if (!StringUtils.isEmpty(localPath)) {
                    videoView.pause();
                    portraitPlayButton.setImageLevel(1);
                    landscapePlayButton.setImageLevel(1);
                    MediaOpener.openMedia(this, portraitPlayButton, localPath, MediaOpener.PLAYER_TYPES[2]);
                } else {
                    MediaDownloadManager.getInstance().addFile(file);
                    // In portrait the notice uses TopToast; in landscape it falls back to a plain
                    // Toast (onDeleteFailed does the same).
                    if (portrait) {
                        TopToast.showRes(R.string.file_add_to_download_list, true);
                    } else {
                        Toast.makeText(this, R.string.file_add_to_download_list, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.video_show_content_layout:
                // The head bar's visibility stands for the visibility of all controls, so it alone
                // decides whether this tap shows or hides them.
                if (headView.getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    showControls();
                }
                break;
            case R.id.video_por_delete:
            case R.id.video_lan_delete:
                showDeleteConfirm();
                break;
        }
    }

    @SuppressLint("NewApi")
    private void showControls() {
        headView.setVisibility(View.VISIBLE);
        headView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        if (portrait) {
            landscapeBottomLayout.setVisibility(View.GONE);
            portraitBottomLayout.setVisibility(View.VISIBLE);
            portraitBottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
        } else {
            portraitBottomLayout.setVisibility(View.GONE);
            landscapeBottomLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            landscapeBottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
            timeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
            seekBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
        }
    }

    @SuppressLint("NewApi")
    private void hideControls() {
        // Mirrors showControls. Visibility is set before each slide-out animation starts, so the
        // views are already GONE for layout while the animation plays.
        headView.setVisibility(View.GONE);
        headView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_out));
        if (portrait) {
            landscapeBottomLayout.setVisibility(View.GONE);
            portraitBottomLayout.setVisibility(View.GONE);
            portraitBottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
        } else {
            portraitBottomLayout.setVisibility(View.GONE);
            landscapeBottomLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            landscapeBottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
            timeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
            seekBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
        }
    }

    /**
     * @see #playVideo()
     * @see VideoView#isPlaying()
     * @see VideoView#pause()
     * @see VideoView#start()
     */
    private void togglePlay() {
        // After completion or an error the player has been reset, so a tap shows the spinner and
        // reloads the video through playVideo. Otherwise the tap pauses or starts playback and
        // swaps the icon on both buttons.
        if (completed) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            playVideo();
        } else {
            if (videoView.isPlaying()) {
                videoView.pause();
                portraitPlayButton.setImageLevel(1);
                landscapePlayButton.setImageLevel(1);
            } else {
                videoView.start();
                portraitPlayButton.setImageLevel(0);
                landscapePlayButton.setImageLevel(0);
            }
        }
    }

    /**
     * @see com.torneren.V3.widget.dialog.ConfirmDialog
     * @see #showLoadingDialog(int)
     * @see #deleteFile()
     * @see OrientationEventListener#disable()
     */
    private void showDeleteConfirm() {
        // The dialog is reused while it exists and is recreated after onConfigurationChanged
        // clears it. Content and listeners are set on every show.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(this);
        }
        deleteDialog.show();
        deleteDialog.setCancelable(true);
        deleteDialog.setContentText(R.string.file_delete_confirm_tips);
        deleteDialog.setConfirmListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                showLoadingDialog(R.string.file_delete_ing);
                // Rotation is frozen while a delete is pending, because a configuration change
                // drops loadingDialog and deleteDialog. It is enabled again when the delete
                // fails. On success the activity finishes.
                orientationListener.disable();
                deleteFile();
            }
        });
        deleteDialog.setCancelListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }

    private void showLoadingDialog(int titleRes) {
        // Created lazily and reused. Its message is set after show, in the same way as the confirm
        // dialog.
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setMessage(titleRes);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * @see #findLocalPath(String)
     * @see File#exists()
     * @see File#delete()
     * @see #onDeleteSuccess()
     * @see #handler
     * @see #dismissLoadingDialog()
     * @see TopToast
     * @see Toast
     */
    private void deleteFile() {
        if (file != null) {
            // The flag is set as soon as a delete is attempted, whatever its outcome, so any later
            // finish returns RESULT_OK to the caller.
            deleteRequested = true;

            // The local copy found here is the file that gets deleted.
            String path = findLocalPath(file.getName());
            // 本地文件，直接删除
            if (!StringUtils.isEmpty(path)) {
                File toDeleteFile = new File(path);
                if (toDeleteFile.exists() && toDeleteFile.delete()) {
                    onDeleteSuccess();
                } else {
                    onDeleteFailed();
                }
            } else { // 摄像机端文件，发送删除命令
                // With no connected device, nothing is sent and the delete fails at once.
                if (CCGlobal.device != null) {

                    try {
                        // A device-side file is addressed by its location string, sent as UTF-8
                        // bytes inside the command payload.
                        byte[] location = file.getLocation().getBytes("UTF-8");
                        // The message carries the device session id, command type 41004, the
                        // payload built from the location, and the payload size given by the same
                        // definition.
                        IOCtrlMessage ioMsg = new IOCtrlMessage(//
                                CCGlobal.device.getSid()//
                                , 41004 //
                                , UNIOCtrlDefs.AW_cdr_handle_file.combindContent(location)//
                                , UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize());

                        // Sending is routed through the handler as message 1, so sendIOCtrlMsg
                        // runs on the handler's thread. The loading dialog stays up until a reply
                        // arrives as message 2.
                        Message message = handler.obtainMessage();
                        message.obj = ioMsg;
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    onDeleteFailed();
                }
            }
        } else {
            // With no file there is nothing to delete, so the loading dialog is closed. Rotation
            // stays disabled in this case.
            dismissLoadingDialog();
        }
    }

    /**
     * @param ircMsg 摄像机返回的消息
     * @see #onDeleteSuccess()
     */
    private void handleDeleteResponse(IOCtrlReturnMsg ircMsg) {
        // Only replies of type 41005 count. A status value of 0 means success and any other value
        // means failure. Other reply types and a null message are ignored, and the loading dialog
        // stays open for them.
        if (ircMsg != null) {
            switch (ircMsg.getIOCTRLType()) {
                case 41005:
                    UNIOCtrlDefs.AW_cdr_cmd_resp resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(ircMsg.getData());
                    if (resp.value == 0) {
                        onDeleteSuccess();
                    } else {
                        onDeleteFailed();
                    }
                    break;
            }
        }
    }

    /**
     * @see Toast
     * @see #finish()
     */
    private void onDeleteSuccess() {
        // Finishing here also sets RESULT_OK, because deleteFile has already raised
        // deleteRequested.
        Toast.makeText(this, R.string.file_delete_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Says the delete failed and allows rotation again.
     */
    private void onDeleteFailed() {
        // The message style follows orientation, as in the download branch of onClick. Re-enabling
        // the orientation listener undoes the freeze set when the delete was confirmed.
        if (portrait) {
            TopToast.showRes(R.string.file_delete_fail, false);
        } else {
            Toast.makeText(this, R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
        }
        orientationListener.enable();
        dismissLoadingDialog();
    }

    /**
     * 处理界面消息
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the progress tick, 1 sends a device command, and 2 handles a device
            // reply.
            switch (msg.what) {
                case 0:
                    // The check skips updates while paused, buffering or before the duration is
                    // known, which also keeps the division below from dividing by zero.
                    if (videoView.isPlaying() && videoView.getDuration() > 0) {
                        int position = videoView.getCurrentPosition();
                        int duration = videoView.getDuration();
                        int bufferPercent = videoView.getBufferPercentage();

                        // Progress is kept as a percentage of duration, e.g. 45000 ms of 180000 ms
                        // gives 25.
                        seekBar.setProgress(position * 100 / duration);
                        // Buffer percentage shares the 0 to 100 scale of the progress, so it can
                        // be used as secondary progress directly.
                        seekBar.setSecondaryProgress(bufferPercent);
                        currentPositionText.setText(formatTime(position));
                    }
                    // The tick always reschedules itself, even when no update was made. Only
                    // removeMessages(0) in pausePlayback or resetPlayback stops it.
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
                case 1:
                    // 发送数据
                    UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                    break;
                case 2:
                    // 处理摄像机删除返回
                    handleDeleteResponse((IOCtrlReturnMsg) msg.obj);
                    break;
            }
        }

    };

    /**
     * 广播监听服务，所有提交上来的充命令，都走这里接收
     */
    private final BroadcastReceiver turnMsgReceiver = new BroadcastReceiver() {

        // Every broadcast with the turn action that carries an IOCtrlReturnMsg is passed to the
        // handler as message 2. handleDeleteResponse then picks out the delete reply by its type.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(V3MainActivity.ACTION_TURN_MSG)) {
                IOCtrlReturnMsg allIrcMsg = (IOCtrlReturnMsg) intent.getSerializableExtra(V3MainActivity.EXTRA_IOCTRL_MSG);
                if (allIrcMsg != null) {
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.obj = allIrcMsg;
                    handler.sendMessage(message);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Disabling the listener stops sensor callbacks from requesting orientations after
        // destruction. stopPlayback releases the player before the view reference is cleared.
        orientationListener.disable();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Overrides finish so every exit path, including the back button in the head bar and
        // onDeleteSuccess, reports whether a delete was attempted.
        if (deleteRequested) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * @see MediaPlayer.OnPreparedListener
     */
    private OnPreparedListener preparedListener = new OnPreparedListener() {

        // Fires once the video source is ready. It hides the spinner and thumbnail, shows the
        // duration, enables seeking and the play buttons with the playing icon, and hides the
        // controls if they are shown.
        public void onPrepared(MediaPlayer mp) {
            Logger.debug("OnPreparedListener--->onPrepared");

            loadingProgressBar.setVisibility(View.GONE);
            thumbImage.setVisibility(View.GONE);

            int duration = videoView.getDuration();
            durationText.setText(formatTime(duration));
            currentPositionText.setText(formatTime(0));
            // Secondary progress is shown full here; the handler tick then replaces it with the
            // player's real buffer percentage on each update while playing.
            seekBar.setSecondaryProgress(100);
            seekBar.setEnabled(true);
            portraitPlayButton.setImageLevel(0);
            landscapePlayButton.setImageLevel(0);
            portraitPlayButton.setClickable(true);
            landscapePlayButton.setClickable(true);
            if (headView.getVisibility() == View.VISIBLE) {
                hideControls();
            }

            // Clearing completed here means a later play tap toggles the prepared player instead
            // of loading the video again.
            completed = false;
        }
    };

    private OnCompletionListener completionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug("OnCompletionListener--->onCompletion");
            // The display is detached before reset and attached again afterwards, so the VideoView
            // surface stays bound to the player for the next playVideo. resetPlayback then marks
            // the video completed.
            mp.setDisplay(null);
            mp.reset();
            mp.setDisplay(videoView.getHolder());

            resetPlayback();
        }
    };

    @SuppressLint("InlinedApi")
    private OnInfoListener infoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.debug("OnInfoListener--->what = " + what + "; extra = " + extra);
            // Buffering start shows the spinner and the paused icon. Buffering end restores the
            // playing icon but hides the spinner only if the player is actually playing.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                portraitPlayButton.setImageLevel(1);
                landscapePlayButton.setImageLevel(1);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                portraitPlayButton.setImageLevel(0);
                landscapePlayButton.setImageLevel(0);
                if (mp.isPlaying()) {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }
            // Returning false leaves the info event unconsumed.
            return false;
        }
    };

    private OnErrorListener errorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug("OnErrorListener--->onError--->what = " + what + "; extra = " + extra);
            // Handles an error like a completion: the player is reset with its display re-bound.
            // The play buttons are made clickable so that a tap reloads the video through
            // togglePlay, since resetPlayback marks it completed.
            mp.setDisplay(null);
            mp.reset();
            mp.setDisplay(videoView.getHolder());

            portraitPlayButton.setClickable(true);
            landscapePlayButton.setClickable(true);
            loadingProgressBar.setVisibility(View.GONE);
            resetPlayback();

            // Returning true reports the error as handled to the player.
            return true;
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * @see VideoView#seekTo(int)
     * @see VideoView#isPlaying()
     * @see VideoView#start()
     * @see #handler
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is a percentage, so it is turned back into milliseconds. For example, 25 of a
        // 180000 ms video seeks to 45000 ms. If the video was paused, playback restarts and the
        // tick resumes after one second.
        int seekProgress = seekBar.getProgress();
        videoView.seekTo(videoView.getDuration() * seekProgress / 100);
        if (!videoView.isPlaying()) {
            videoView.start();
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }
}
