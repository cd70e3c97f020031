/*
 * Acts as both the ServiceConnection and the service's PlayerListener for one MediaPlayerView. A
 * file given before the service is connected waits in mPendingFileUri and is handed over in
 * onServiceConnected; afterwards calls go straight to the service and are ignored while it is not
 * connected. While audio plays, a Handler runnable pushes the position to the view every 500 ms;
 * it stops on pause, completion, disconnection or when playback is handed to the foreground
 * notification.
 */
package de.mirorix.media;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import de.mirorix.views.MediaPlayerView;

/**
 * Connects the detail screen's player view with the {@link MediaPlayerService}: passes the
 * buttons on and keeps the progress and the play button of the view up to date.
 */
public class MediaPlayerServiceConnection implements ServiceConnection, MediaPlayerService.PlayerListener {

    private static final long PROGRESS_INTERVAL_MS = 500;

    private final MediaPlayerView mView;
    /**
     * Bound to the looper of the creating thread, so progress updates run on that thread.
     */
    private final Handler mHandler = new Handler();
    private MediaPlayerService mService;
    /**
     * A file given before the service was connected.
     */
    private Uri mPendingFileUri;
    /**
     * The file this screen gave; the service may hold another screen's.
     */
    private Uri mFileUri;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                mView.setProgress(mService.getCurrentPosition());
                if (mService.isPlaying()) {
                    // Reschedules itself only while playing, so the loop ends by itself once
                    // playback stops.
                    mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
                }
            }
        }
    };

    public MediaPlayerServiceConnection(MediaPlayerView view) {
        mView = view;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = ((MediaPlayerService.MediaPlayerBinder) binder).getService();
        // Replaces any earlier listener, so the service reports only to the most recently
        // connected screen.
        mService.setPlayerListener(this);
        if (mPendingFileUri != null) {
            Uri uri = mPendingFileUri;
            // Cleared before handing over, so isPlayerInitialized no longer counts it once the
            // service has the file.
            mPendingFileUri = null;
            mService.setFileUri(uri);
        }
        // Brings the view in line with the service, for example when a screen reconnects to audio
        // that is still playing.
        updateView();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mHandler.removeCallbacks(mProgressUpdater);
        mService = null;
        mView.setPlaying(false);
    }

    @Override
    public void onPlayerPrepared(int durationMs) {
        mView.setDuration(durationMs);
        mView.setProgress(0);
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        mView.setPlaying(playing);
        // Removing first keeps at most one updater queued even when playing is reported twice.
        mHandler.removeCallbacks(mProgressUpdater);
        if (playing) {
            mHandler.post(mProgressUpdater);
        } else if (mService != null) {
            // When stopped, the final position is shown once instead of by the loop.
            mView.setProgress(mService.getCurrentPosition());
        }
    }

    private void updateView() {
        if (mService != null && mService.isPlayerInitialized()) {
            mView.setDuration(mService.getDuration());
            mView.setProgress(mService.getCurrentPosition());
        }
        // Also restarts the progress loop when the service is already playing.
        onPlayingChanged(isPlaying());
    }

    public boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    /**
     * True once the player is prepared with this screen's file; a file waiting for the connection counts.
     */
    public boolean isPlayerInitialized() {
        // Comparing with this screen's file keeps audio prepared by another screen from counting.
        return mPendingFileUri != null || (mService != null && mService.isPlayerInitialized() && mService.getFileUri().equals(mFileUri));
    }

    public void setFileUri(Uri fileUri) {
        mFileUri = fileUri;
        if (mService != null) {
            mService.setFileUri(fileUri);
            updateView();
        } else {
            // Only the last file given before the connection is kept.
            mPendingFileUri = fileUri;
        }
    }

    public void play() {
        if (mService != null) {
            mService.play();
        }
    }

    public void pause() {
        if (mService != null) {
            mService.pause();
        }
    }

    public void seekTo(int positionMs) {
        if (mService != null) {
            mService.seekTo(positionMs);
        }
    }

    /**
     * Moves the position by the milliseconds given (negative moves back).
     */
    public void seek(int deltaMs) {
        if (mService != null) {
            mService.seek(deltaMs);
            // Updated at once because a seek while paused triggers no listener callback.
            mView.setProgress(mService.getCurrentPosition());
        }
    }

    public void startForegroundIfPlaying(String title, Intent intent) {
        // The screen is leaving, so its progress loop stops; a later onPlayingChanged(true) starts
        // it again.
        mHandler.removeCallbacks(mProgressUpdater);
        if (mService != null) {
            mService.startForegroundIfPlaying(title, intent);
        }
    }
}
