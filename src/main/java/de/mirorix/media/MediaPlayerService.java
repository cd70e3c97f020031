/*
 * Wraps one MediaPlayer for an audio file and reports preparation and play-state changes to a
 * single PlayerListener. A bound client sets the listener, calls setFileUri, which prepares the
 * file synchronously, then plays, pauses and seeks; each player call is guarded by mPrepared, so
 * before a successful prepare these calls do nothing or return 0. startForegroundIfPlaying puts
 * the running audio into the foreground with a notification; a new bind, a pause, the end of
 * playback or destruction take it out again. The notification's pause action arrives through
 * onStartCommand.
 */
package de.mirorix.media;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.utils.Log;

import java.io.IOException;

/**
 * Plays the audio guide of an object from its downloaded file. It is started and bound by the
 * detail screen; when the screen goes away while the audio plays, it keeps playing in the
 * foreground with a notification leading back to the screen.
 */
public class MediaPlayerService extends Service {

    /**
     * Serves as the notification id and as the request code of both pending intents.
     */
    private static final int NOTIFICATION_ID = 12;
    private static final String ACTION_PAUSE = "de.mirorix.media.PAUSE";

    /**
     * Told when the player changes.
     */
    public interface PlayerListener {
        void onPlayerPrepared(int durationMs);

        void onPlayingChanged(boolean playing);
    }

    /**
     * Gives bound clients the service.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder mBinder = new MediaPlayerBinder();
    private MediaPlayer mPlayer;
    private Uri mFileUri;
    /**
     * Whenever this is true, mPlayer is non-null; releasePlayer clears both together.
     */
    private boolean mPrepared = false;
    /**
     * Lets stopForegroundNotification call stopForeground only after startForeground.
     */
    private boolean mForeground = false;
    private PlayerListener mListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the notification's pause button
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            pause();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client means the screen is back, so the notification is no longer needed.
        stopForegroundNotification();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForegroundNotification();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on the next bind, which removes the
        // foreground notification there as well.
        mListener = null;
        return true;
    }

    @Override
    public void onDestroy() {
        stopForegroundNotification();
        releasePlayer();
        super.onDestroy();
    }

    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
    }

    /**
     * Prepares the player for a local audio file; the same file keeps the player as it is.
     */
    public void setFileUri(Uri fileUri) {
        // The same file already prepared is left alone, so playback and position survive when a
        // screen binds again; after a failed prepare mPrepared is false and the same file is tried
        // again.
        if (fileUri == null || (fileUri.equals(mFileUri) && mPrepared)) {
            return;
        }
        releasePlayer();
        mFileUri = fileUri;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player stays prepared after completion, so play() can start it again.
                stopForegroundNotification();
                if (mListener != null) {
                    mListener.onPlayingChanged(false);
                }
            }
        });
        try {
            mPlayer.setDataSource(this, fileUri);
            // Blocks the calling thread until the file is ready; the duration is passed to the
            // listener afterwards.
            mPlayer.prepare();
            mPrepared = true;
            if (mListener != null) {
                mListener.onPlayerPrepared(mPlayer.getDuration());
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(getClass(), "audio file " + fileUri + " could not be prepared: " + e.getMessage());
            // On failure mPrepared stays false and the listener hears nothing, while getFileUri
            // still returns the failed file.
            releasePlayer();
        }
    }

    public Uri getFileUri() {
        return mFileUri;
    }

    public boolean isPlayerInitialized() {
        return mPrepared;
    }

    public boolean isPlaying() {
        // mPrepared is tested first so a released or missing player is never touched.
        return mPrepared && mPlayer.isPlaying();
    }

    public void play() {
        if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
            if (mListener != null) {
                mListener.onPlayingChanged(true);
            }
        }
    }

    public void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            stopForegroundNotification();
            if (mListener != null) {
                mListener.onPlayingChanged(false);
            }
        }
    }

    public void seekTo(int positionMs) {
        if (mPrepared) {
            // Clamped to 0..duration: with 60000 ms, a target of -5000 goes to 0 and 70000 to
            // 60000.
            mPlayer.seekTo(Math.max(0, Math.min(positionMs, mPlayer.getDuration())));
        }
    }

    /**
     * Moves the position by the milliseconds given (negative moves back).
     */
    public void seek(int deltaMs) {
        if (mPrepared) {
            // At 10000 ms, seek(-15000) asks for -5000, which seekTo clamps to 0.
            seekTo(mPlayer.getCurrentPosition() + deltaMs);
        }
    }

    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * Keeps the audio playing in the foreground, with a notification that opens the intent.
     */
    public void startForegroundIfPlaying(String title, Intent intent) {
        // Nothing happens unless audio plays, so a paused service never enters the foreground
        // here.
        if (!isPlaying()) {
            return;
        }
        PendingIntent pendingIntent = null;
        if (intent != null) {
            Intent reopen = new Intent(intent);
            // The copy leaves the caller's intent unchanged; SINGLE_TOP reuses the screen if it is
            // already on top instead of stacking another.
            reopen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with this
            // request code, so the notification opens the latest screen.
            pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, reopen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The pause action sends ACTION_PAUSE back to this service, and pause() then also removes
        // the foreground notification.
        startForeground(NOTIFICATION_ID, NotificationFactory.createBuilder(this, R.drawable.ic_notify_play_audio)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setOngoing(true).setContentIntent(pendingIntent)
                .addAction(0, getString(R.string.Pause), PendingIntent.getService(this, NOTIFICATION_ID,
                        new Intent(this, MediaPlayerService.class).setAction(ACTION_PAUSE), PendingIntent.FLAG_IMMUTABLE)).build());
        mForeground = true;
    }

    private void stopForegroundNotification() {
        if (mForeground) {
            // true also removes the notification itself.
            stopForeground(true);
            mForeground = false;
        }
    }

    private void releasePlayer() {
        // Cleared before release so the guarded methods never reach a released player.
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
