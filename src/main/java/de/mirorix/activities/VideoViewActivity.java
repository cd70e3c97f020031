/*
 * Plays a video file, given as a plain file path in the VIDEO_URI extra, and keeps its playback
 * position across pause and recreation. onPause stores the position in mVideoProgress,
 * onSaveInstanceState writes it to the bundle, and onCreate reads it back. onResume then seeks to
 * it and starts playback. A MediaController drives the VideoView through an adapter and appears
 * whenever the screen is touched.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import de.mirorix.alpregio.Limes.R;

import java.io.File;

public class VideoViewActivity extends Activity {

	public static final String VIDEO_URI = "VIDEO_URI";
	private static final String PROGRESS_MILLIS_KEY = "progress_millis_key";
	private int mVideoProgress;
	private VideoView mVideoView;
	private MediaController mController;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.videoview_activity);

		// Without saved state playback starts at 0 milliseconds.
		this.mVideoProgress = savedInstanceState != null ? savedInstanceState.getInt(PROGRESS_MILLIS_KEY, 0) : 0;

		this.mController = new MediaController(this);
		this.mController.setMediaPlayer(this.createEvents());
		this.mController.setAnchorView(this.findViewById(R.id.wrapper));
		this.mVideoView = (VideoView) this.findViewById(R.id.videoview);
		String videoPath = this.getIntent().getStringExtra(VideoViewActivity.VIDEO_URI);
		// Without a path no video is set, though onResume still calls seekTo and start.
		if (videoPath != null) {
			this.mVideoView.setVideoURI(Uri.fromFile(new File(videoPath)));
		}

		this.getActionBar().hide();

	}

	@Override
	protected void onResume() {
		super.onResume();

		this.mVideoView.seekTo(this.mVideoProgress);
		this.mVideoView.start();

	}

	@Override
	protected void onPause() {
		// The position is captured before super.onPause so the next onResume and
		// onSaveInstanceState use the latest value.
		this.mVideoProgress = this.mVideoView.getCurrentPosition();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt(PROGRESS_MILLIS_KEY, this.mVideoProgress);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		this.mController.show();
		// Returning false leaves the touch unconsumed; the only effect is showing the controls.
		return false;
	}

	/**
	 * The controller's adapter delegates playback calls to mVideoView and reports seeking and
	 * pausing as always allowed.
	 */
	private MediaController.MediaPlayerControl createEvents() {
		return new MediaController.MediaPlayerControl() {

			@Override
			public void start() {
				VideoViewActivity.this.mVideoView.start();
			}

			@Override
			public void seekTo(final int pos) {
				VideoViewActivity.this.mVideoView.seekTo(pos);
			}

			@Override
			public void pause() {
				VideoViewActivity.this.mVideoView.pause();
			}

			@Override
			public boolean isPlaying() {
				return VideoViewActivity.this.mVideoView.isPlaying();
			}

			@Override
			public int getDuration() {
				return VideoViewActivity.this.mVideoView.getDuration();
			}

			@Override
			public int getCurrentPosition() {
				return VideoViewActivity.this.mVideoView.getCurrentPosition();
			}

			@Override
			public int getBufferPercentage() {
				return VideoViewActivity.this.mVideoView.getBufferPercentage();
			}

			@Override
			public boolean canSeekForward() {
				return true;
			}

			@Override
			public boolean canSeekBackward() {
				return true;
			}

			@Override
			public boolean canPause() {
				return true;
			}

			@Override
			public int getAudioSessionId() {
				return VideoViewActivity.this.mVideoView.getAudioSessionId();
			}
		};
	}

}
