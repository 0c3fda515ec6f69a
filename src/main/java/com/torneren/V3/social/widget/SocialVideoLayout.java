/*
 * Plays a post's video inside a card: it shows a cover image, fetches the video through a bound
 * download service and plays the downloaded file in a VideoView. The constructor binds the
 * service. Once connected, a listener filters callbacks by the current videoUrl and turns them
 * into messages on LayoutHandler, whose dispatchMessage updates the views. Taps on the play button
 * drive togglePlay, a small state machine over IDLE, DOWNLOAD, PLAY and PAUSE, while completion
 * and playback errors return it to IDLE through resetPlayer. setData or setVideoUrl supplies the
 * URLs, and release detaches from the service.
 */
package com.torneren.V3.social.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.torneren.V3.R;
import com.torneren.V3.social.service.FileDownService;
import com.torneren.V3.social.util.DiskCache;
import com.torneren.V3.social.util.MediaUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class SocialVideoLayout extends RelativeLayout {

    private static final String tag = SocialVideoLayout.class.getSimpleName();

    //消息标识
    private static final int MSG_PROGRESS = 1;
    /**
     * Codes read in dispatchMessage: MSG_LOAD prepares a cached file without playing it, while
     * MSG_PLAY prepares and starts it.
     */
    private static final int MSG_LOAD = 2;
    private static final int MSG_DOWNLOADING = 3;
    private static final int MSG_ERROR = 4;
    private static final int MSG_PLAY = 5;

    private VideoView videoView;
    private ImageView coverView;
    private ImageButton playButton;
    private CddProgressBar progressBar;

    /**
     * Built during construction with the no-argument Handler constructor, so it runs on the Looper
     * of the thread that creates the view; every callback-driven UI change goes through it.
     */
    private LayoutHandler handler = new LayoutHandler(this);
    private enum PlayState {IDLE, DOWNLOAD, PLAY, PAUSE}    //播放状态
    /**
     * Only togglePlay, resetPlayer and the MSG_PLAY case change this, and it decides what a tap on
     * the play button does.
     */
    private PlayState state = PlayState.IDLE;

    private DiskCache downloader;
    /**
     * Null until the service connects; togglePlay returns early while it is null, so early taps
     * are dropped.
     */
    private FileDownService.DownloadBinder downloadBinder;
    private FileDownService.DownloadCallback downloadCallback;
    private String coverUrl;
    private String videoUrl;

    public SocialVideoLayout(Context context) {
        this(context, null);
    }

    public SocialVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intent intent = new Intent(getContext(), FileDownService.class);
        // Binding is asynchronous, so the binder and the download listener exist only after
        // onServiceConnected; release undoes this binding.
        getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        initView(View.inflate(context, R.layout.fragment_layout_video, this));
        setupPlayButton();
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        refreshView();
    }

    /**
     * Only the first entry of each list is used. A null or empty list clears the matching URL,
     * whereas setVideoUrl leaves coverUrl as it was.
     */
    public void setData(List<String> cover, List<String> videoList) {
        if (cover != null && cover.size() > 0) {
            coverUrl = cover.get(0);
        } else {
            coverUrl = null;
        }

        if (videoList != null && videoList.size() > 0) {
            videoUrl = videoList.get(0);
        } else {
            videoUrl = null;
        }

        refreshView();
    }

    private void initView(View view) {
        videoView = view.findViewById(R.id.id_video);
        videoView.setZOrderOnTop(false);
        coverView = view.findViewById(R.id.id_cover);
        playButton = view.findViewById(R.id.id_playBtn);
        progressBar = view.findViewById(R.id.id_progress);
    }

    private void setupPlayButton() {
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoUrl == null) {
                    Toast.makeText(SocialVideoLayout.this.getContext(), R.string.social_tip_invalidVideoUrl, Toast.LENGTH_SHORT).show();
                } else {
                    togglePlay();
                }
            }
        });
    }

    private void refreshView() {
        // The cover takes priority: when both URLs are set, the video view stays GONE until
        // startPlayback makes it visible.
        if (coverUrl != null) {
            videoView.setVisibility(GONE);
            coverView.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(coverUrl, coverView, MediaUtil.getPhotoOptions());
        } else if (videoUrl != null) {
            videoView.setVisibility(VISIBLE);
            coverView.setVisibility(GONE);
        } else {
            // With neither URL, the placeholder goes into coverView and no visibility is changed.
            coverView.setImageResource(R.mipmap.social_default_photo);
        }
    }

    /**
     * DOWNLOAD has no case, so taps while a download runs are ignored until onFinished posts
     * MSG_PLAY or onError posts MSG_ERROR.
     */
    private void togglePlay() {
        if (downloadBinder == null)
            return;

        switch (state) {
            case IDLE:
                String path = downloadBinder.getCachePath(videoUrl);
                if (path != null) { //说明已经下载好了
                    state = PlayState.PLAY;
                    loadVideo(path);
                    startPlayback();
                    // A transparent image hides the play icon while the video runs.
                    playButton.setImageResource(R.color.color_transparent);
                } else {
                    state = PlayState.DOWNLOAD;
                    // Progress UI appears later, when the service reports this URL through
                    // onQueued or onLength.
                    downloadBinder.startDownload(videoUrl);
                }
                break;
            case PLAY:
                // Pausing shows the pause drawable, and the PAUSE case resumes from the same
                // position.
                state = PlayState.PAUSE;
                videoView.pause();
                playButton.setImageResource(R.drawable.social_video_pause);
                break;
            case PAUSE:
                state = PlayState.PLAY;
                videoView.start();
                playButton.setImageResource(R.color.color_transparent);
                break;
        }
    }

    private void loadVideo(String url) {
        videoView.setVideoPath(url);
        // Listeners are set on every load, and each one replaces the previous listener on the same
        // VideoView.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                resetPlayer();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayer();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The cover stays over the video until the player is prepared.
                coverView.setVisibility(GONE);
            }
        });
    }

    private void resetPlayer() {
        // Without a cover URL, the video view stays visible after the seek back to the start.
        if (coverUrl != null) {
            coverView.setVisibility(VISIBLE);
            videoView.setVisibility(INVISIBLE);
        }
        // Back in IDLE, the next tap looks up the cache again before playing.
        state = PlayState.IDLE;
        playButton.setImageResource(R.drawable.social_video_play);
        videoView.seekTo(0);
        videoView.clearFocus();
    }

    private void startPlayback() {
        Log.i(tag, "video play");
        videoView.setVisibility(VISIBLE);
        videoView.requestFocus();
        videoView.start();
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = ((FileDownService.DownloadBinder) service);

            downloadBinder.addListener(downloadCallback = new FileDownService.DownloadCallback() {
                @Override
                public void onQueued(String url) {
                    // The service calls back for every URL it handles, so each callback checks for
                    // this layout's video, which may be null.
                    if (url.equals(videoUrl))
                        handler.sendEmptyMessage(MSG_DOWNLOADING);
                }

                @Override
                public void onLength(String url, long size) {
                    if (url.equals(videoUrl))
                        handler.sendEmptyMessage(MSG_DOWNLOADING);
                }

                @Override
                public void onProgress(String url, int progress) {
                    if (url.equals(videoUrl)) {
                        Message msg = Message.obtain();
                        msg.what = MSG_PROGRESS;
                        msg.arg1 = progress;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onFinished(String url, String path) {
                    if (url.equals(videoUrl)) {
                        Message msg = Message.obtain();
                        msg.what = MSG_PLAY;
                        msg.obj = path;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onError(String url) {
                    Log.i(tag, "onFail, url=" + url);
                    if (url.equals(videoUrl))
                        handler.sendEmptyMessage(MSG_ERROR);
                }
            });

            // The listener is registered even without a video URL, so callbacks still arrive after
            // a later setData.
            if (videoUrl == null)
                return;
            //检查本地如果已有下载好的视频文件，直接加载
            String path = downloadBinder.getCachePath(videoUrl);
            if (path != null) {
                Message msg = Message.obtain();
                msg.what = MSG_LOAD;
                msg.obj = path;
                handler.sendMessage(msg);
            } else {
                // A return of -1 leaves the play button showing. Either way, state stays IDLE
                // here, because this path only updates the UI.
                int progress = downloadBinder.getStatus(videoUrl);
                if (progress != -1) {   //说明在下载队列里面
                    handler.sendEmptyMessage(MSG_DOWNLOADING);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS:
                progressBar.setProgress(msg.arg1);
                break;
            case MSG_LOAD:
                // Prepares the cached file without starting it, and state stays IDLE; the next tap
                // finds the same cached path in togglePlay and plays it.
                loadVideo(msg.obj.toString());
                progressBar.setVisibility(INVISIBLE);
                break;
            case MSG_DOWNLOADING:
                // Hides the play icon and restarts the bar at 0 for the progress values that
                // follow.
                playButton.setImageResource(R.color.color_transparent);
                progressBar.setProgress(0);
                progressBar.setVisibility(VISIBLE);
                break;
            case MSG_PLAY:
                // The next tap pauses the playback started here.
                state = PlayState.PLAY;
                loadVideo(msg.obj.toString());
                progressBar.setVisibility(INVISIBLE);
                startPlayback();
                break;
            case MSG_ERROR:
                // A failed download returns to IDLE with the play icon, so a tap can request the
                // download again.
                resetPlayer();
                progressBar.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Removes the listener before unbinding so the service stops posting to this layout; if the
     * service never connected, nothing happens.
     */
    public void release() {
        if (downloadBinder != null) {
            downloadBinder.removeListener(downloadCallback);
            getContext().unbindService(connection);
        }
    }

    private static class LayoutHandler extends Handler {

        /**
         * The reference is weak so queued messages do not keep a detached layout alive; messages
         * that arrive after it is collected are dropped.
         */
        private final WeakReference<SocialVideoLayout> layoutRef;

        private LayoutHandler(SocialVideoLayout layout) {
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            SocialVideoLayout layout = layoutRef.get();
            if (layout != null) {
                layout.dispatchMessage(msg);
            }
        }
    }
}
