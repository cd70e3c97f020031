/*
 * Inflates the player layout and hands its buttons and seek bar to a controller. Click listeners
 * for play, forward and back go straight to the buttons. The seek bar's change callback updates
 * the elapsed time text and forwards the position. The seek bar's max and progress are both
 * milliseconds, so setDuration must come first for setProgress to move beyond the previous max.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

import java.util.Locale;

/**
 * Audio player controls: play/pause, 15 s back and forward, a seek bar and the elapsed and total
 * time. Progress values are milliseconds. The player service connection drives it through
 * {@link #setPlaying(boolean)}, {@link #setDuration(int)} and {@link #setProgress(int)}.
 */
public class MediaPlayerView extends FrameLayout {

    public interface OnProgressChangedListener {
        public void onProgressChanged(int progress, boolean fromUser);
    }

    private ImageButton mPlayButton;
    private ImageButton mFwdButton;
    private ImageButton mBwdButton;
    private SeekBar mSeekBar;
    private TextView mProgressText;
    private TextView mTotalText;
    /**
     * A single listener; setting another replaces it, and null stops the forwarding.
     */
    private OnProgressChangedListener mProgressListener;

    public MediaPlayerView(Context context) {
        this(context, null);
    }

    public MediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);
        mPlayButton = (ImageButton) findViewById(R.id.audioPlayerButtonPlay);
        mFwdButton = (ImageButton) findViewById(R.id.audioPlayerButtonFwd);
        mBwdButton = (ImageButton) findViewById(R.id.audioPlayerButtonBwd);
        mSeekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
        mProgressText = (TextView) findViewById(R.id.audioPlayerProgressTextView);
        mTotalText = (TextView) findViewById(R.id.audioPlayerTotalTextView);

        // Both times start at the zero text and the button at the play symbol until the controller
        // reports real state.
        mProgressText.setText(R.string.mediaplayer_zero);
        mTotalText.setText(R.string.mediaplayer_zero);
        setPlaying(false);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and setProgress calls, so the elapsed text always
                // follows the bar. fromUser tells the listener which of the two caused the change.
                mProgressText.setText(formatTime(progress));
                if (mProgressListener != null)
                    mProgressListener.onProgressChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnPlayButtonClickedListener(View.OnClickListener listener) {
        mPlayButton.setOnClickListener(listener);
    }

    public void setOnFwdButtonClickedListener(View.OnClickListener listener) {
        mFwdButton.setOnClickListener(listener);
    }

    public void setOnBwdButtonClickedListener(View.OnClickListener listener) {
        mBwdButton.setOnClickListener(listener);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mProgressListener = listener;
    }

    /**
     * Shows the pause symbol while playing and the play symbol otherwise.
     */
    public void setPlaying(boolean playing) {
        mPlayButton.setImageResource(playing ? R.drawable.btn_pause : R.drawable.btn_play);
    }

    /**
     * Length of the track in milliseconds.
     */
    public void setDuration(int durationMs) {
        // A negative duration sets the bar's max to 0, while formatTime shows it as 00:00.
        mSeekBar.setMax(Math.max(0, durationMs));
        mTotalText.setText(formatTime(durationMs));
    }

    /**
     * Playback position in milliseconds; reported to the listener with fromUser false.
     */
    public void setProgress(int positionMs) {
        // SeekBar keeps the value within 0 to max, so a position past the duration shows as the
        // end of the bar.
        mSeekBar.setProgress(Math.max(0, positionMs));
    }

    private static String formatTime(int ms) {
        // Seconds are truncated: 125999 ms gives 125 s and "02:05". Minutes do not roll over into
        // hours, so 3700000 ms shows "61:40". Locale.US keeps the digits ASCII.
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
