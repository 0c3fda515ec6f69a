/*
 * Plays one video in a VideoView, taking a direct path or a download-first path depending on
 * whether a cover URL was passed in. Without a cover the source is set up and started once the
 * views exist. With a cover the play button binds FileDownService, and its callbacks for the
 * current source become messages to PlayHandler so the views are changed on the handler's thread.
 * dispatchMessage shows download progress and, once a local path arrives, sets up the player on
 * that file, hides the cover and starts playback.
 */
package com.torneren.V3.social;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.torneren.V3.R;
import com.torneren.V3.social.service.FileDownService;
import com.torneren.V3.social.util.DiskCache;
import com.torneren.V3.social.widget.CddProgressBar;
import com.torneren.V3.util.common.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoPlayerFragment extends Fragment {

	private static final String TAG = "VideoLayoutFragment";
	private String sourceUrl;
	private String coverUrl;
	private VideoView videoView;
	private ImageView coverView;
	private ImageButton playButton;
	private CddProgressBar progressBar;

	/**
	 * Built with the fragment, so it runs on the looper of the thread that creates it.
	 */
	private PlayHandler handler = new PlayHandler(this);

	/**
	 * Codes read by dispatchMessage: progress carries the percent in arg1, success carries the
	 * local path in obj.
	 */
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_SUCCESS = 2;
	private static final int MSG_START = 3;
	private static final int MSG_RESET = 3;

	private DiskCache diskCache;

	private FileDownService.DownloadBinder downloadBinder;
	private FileDownService.DownloadCallback downloadCallback;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = ((FileDownService.DownloadBinder) service);
			// The callback is kept so onDestroy can remove it; events for any URL other than
			// sourceUrl are ignored.
			downloadBinder.addListener(downloadCallback = new FileDownService.DownloadCallback() {
				@Override
				public void onQueued(String url) {
					if (sourceUrl.equals(url)) {
						handler.sendEmptyMessage(MSG_RESET);
					}
				}

				@Override
				public void onError(String url) {
				}

				@Override
				public void onLength(String url, long byteSize) {
					Log.i(TAG, "onStart, url=" + url + ",length=" + byteSize);
					if (sourceUrl.equals(url)) {
						handler.sendEmptyMessage(MSG_START);
					}
				}

				@Override
				public void onProgress(String url, int percent) {
					if (sourceUrl.equals(url)) {
						Message msg = Message.obtain();
						msg.what = MSG_PROGRESS;
						msg.arg1 = percent;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onFinished(String url, String localPath) {
					Log.i(TAG, "onSuccess, url=" + url + ",path=" + localPath);
					if (sourceUrl.equals(url)) {
						Message msg = Message.obtain();
						msg.what = MSG_SUCCESS;
						msg.obj = localPath;
						handler.sendMessage(msg);
					}
				}
			});

			// A file already cached goes straight to playback through the same success message;
			// otherwise a download starts and its callbacks drive the views.
			String localPath = downloadBinder.getCachePath(sourceUrl);
			if (localPath != null) {
				Message msg = Message.obtain();
				msg.what = MSG_SUCCESS;
				msg.obj = localPath;
				handler.sendMessage(msg);
			} else {
				downloadBinder.startDownload(sourceUrl);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	public static VideoPlayerFragment newInstance(Bundle args) {
		VideoPlayerFragment layoutFragment = new VideoPlayerFragment();
		layoutFragment.setArguments(args);
		return layoutFragment;
	}

	/**
	 * With no cover the new source is set up and played at once, which needs the views, so this
	 * belongs after onCreateView.
	 */
	public void setSourceUrl(String url) {
		sourceUrl = url;
		loadVideo();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_video, container, false);
		Bundle bundle = getArguments();
		// Only the first entry of each list is used; a missing or empty list leaves the field
		// null.
		ArrayList<String> coverUrlList = bundle.getStringArrayList("cover");
		if (coverUrlList != null && coverUrlList.size() > 0) {
			coverUrl = coverUrlList.get(0);
		}

		ArrayList<String> sourceUrlList = bundle.getStringArrayList("source");
		if (sourceUrlList != null && sourceUrlList.size() > 0) {
			sourceUrl = sourceUrlList.get(0);
		}

		initViews(view);
		bindPlayButton();
		// Runs after initViews, since it touches the cover and video views.
		loadVideo();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service and its listener were bound by the first play press on a video with a cover.
		if (downloadBinder != null) {
			downloadBinder.removeListener(downloadCallback);
			getActivity().unbindService(connection);
		}
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	private void initViews(View view) {
		videoView = view.findViewById(R.id.id_video);
		videoView.setZOrderOnTop(false);
		coverView = view.findViewById(R.id.id_cover);
		playButton = view.findViewById(R.id.id_playBtn);
		progressBar = view.findViewById(R.id.id_progress);
	}

	private void bindPlayButton() {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playButton.setVisibility(View.INVISIBLE);
				onPlayClicked();
			}
		});
	}

	private void loadVideo() {
		if (coverUrl == null) {
			coverView.setVisibility(View.INVISIBLE);
			setupPlayer(sourceUrl);
			startPlayback();
		}
	}

	private void onPlayClicked() {
		// With a cover, the first press only binds the service and the connection callback does
		// the rest; later presses start a download or, when a cached file exists, play.
		if (coverUrl == null) {
			startPlayback();
		} else {
			if (downloadBinder == null) {
				Intent intent = new Intent(getActivity(), FileDownService.class);
				getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
			} else {
				String url = downloadBinder.getCachePath(sourceUrl);
				if (url == null) {
					downloadBinder.startDownload(sourceUrl);
				} else {
					startPlayback();
				}
			}
		}
	}

	private void setupPlayer(String path) {
		// An empty path leaves the player as it is.
		if (!StringUtils.isEmpty(path)) {
			videoView.setVideoPath(path);
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					playButton.setVisibility(View.VISIBLE);
					videoView.seekTo(0);
					// Returning true marks the error as handled, so VideoView shows no error
					// dialog of its own; the play button comes back and the position goes to the
					// start.
					return true;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playButton.setVisibility(View.VISIBLE);
					videoView.seekTo(0);
				}
			});
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Without a cover the video that loadVideo started is paused at the start once
					// prepared; with a cover the downloaded file starts playing.
					if (coverUrl == null) {
						videoView.pause();
						videoView.seekTo(0);
					} else {
						startPlayback();
					}
				}
			});
		}
	}

	private void startPlayback() {
		videoView.requestFocus();
		videoView.start();
	}

	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_PROGRESS:
			progressBar.setProgress(msg.arg1);
			break;
		case MSG_START:
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			break;
		case MSG_SUCCESS:
			setupPlayer(msg.obj.toString());
			progressBar.setVisibility(View.INVISIBLE);
			coverView.setVisibility(View.INVISIBLE);
			startPlayback();
			break;
		}
	}

	// Holds the fragment weakly so pending download messages do not leak it.
	private static class PlayHandler extends Handler {

		private final WeakReference<VideoPlayerFragment> owner;

		private PlayHandler(VideoPlayerFragment fragment) {
			this.owner = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the fragment has been collected is dropped.
			VideoPlayerFragment fragment = owner.get();
			if (fragment != null) {
				fragment.dispatchMessage(msg);
			}
		}
	}
}
