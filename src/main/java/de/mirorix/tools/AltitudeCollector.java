/*
 * Adds up the altitude climbed across sessions, using the ascent reported by a TrackRecorder. The
 * total from earlier sessions is read from the settings at construction. The value for this
 * session only ever grows. Every increase writes the overall sum back to the settings and notifies
 * the listener. stopCollecting drops the recorder, so the next startCollecting makes a fresh one
 * whose ascent is added on top of an offset.
 */
package de.mirorix.tools;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.Setting;
import de.mirorix.tracking.ITrackRecorderListener;
import de.mirorix.tracking.TrackRecorder;

import java.util.Vector;

public class AltitudeCollector {

	private static final String RECENT_ALTITUDE_KEY = "recentaltitude";
	private static final String CURRENT_ALTITUDE_KEY = "currentaltitude";

	private TrackRecorder mTrackRecorder;

	private Context mContext;
	private IAltitudeCollectorListener mListener;

	/**
	 * Total loaded from earlier sessions; the settings value it comes from is the overall sum
	 * saved by updateAltitude.
	 */
	private int mRecentCollectedAltitude;
	/**
	 * Altitude gained in this session, which never decreases.
	 */
	private int mCurrentCollectedAltitude;
	/**
	 * Value of mCurrentCollectedAltitude when the current recorder was created, because a new
	 * recorder reports its ascent from zero.
	 */
	private int mAscentOffset;

	public AltitudeCollector(Context context, IAltitudeCollectorListener listener) {
		this.mContext = context;
		this.mListener = listener;

		mRecentCollectedAltitude = Setting.collector().getRecentCollectedAltitude();
		mCurrentCollectedAltitude = 0;
	}

	public void startCollecting() {
		if (mTrackRecorder == null) {
			// Example: with 120 m already collected, a new recorder reporting 30 m of ascent gives
			// 150 m.
			mAscentOffset = mCurrentCollectedAltitude;
			mTrackRecorder = new TrackRecorder();
			mTrackRecorder.addTrackRecorderListener(new ITrackRecorderListener() {
				@Override
				public void onNewTrackPoint(Vector<Location> trackPoints, Location newTrackPoint) {
					updateAltitude();
				}

				@Override
				public void onTick(int passedSeconds) {
					// ignore
				}

				@Override
				public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus) {
					// ignore
				}

				@Override
				public void onNewEstimatedLocation(Location location) {
					// ignore
				}
			});
		}

		// Also runs when a recorder already exists, so calling this twice resumes the same
		// recorder.
		mTrackRecorder.startOrResumeTracking();
	}

	public void stopCollecting() {
		if (mTrackRecorder != null) {
			mTrackRecorder.stopTracking();
			mTrackRecorder = null;
		}
	}

	public String getCurrentAltitudeString() {
		return mCurrentCollectedAltitude + " m";
	}

	public String getOverallAltitudeString() {
		return getOverallCollectedAltitude() + " m";
	}

	public String getOverallAltitudeSummary() {
		// Produces the label, a colon, the overall sum and the unit label, for example "<label>:
		// 350 <unit>".
		return mContext.getString(R.string.Bisher_gesammelt).concat(": ").concat(getOverallCollectedAltitude() + " ").concat(mContext.getString(R.string.Hoehenmeter));
	}

	public int getOverallCollectedAltitude() {
		return mRecentCollectedAltitude + mCurrentCollectedAltitude;
	}

	public void saveInstanceState(Bundle outState) {
		outState.putInt(RECENT_ALTITUDE_KEY, mRecentCollectedAltitude);
		outState.putInt(CURRENT_ALTITUDE_KEY, mCurrentCollectedAltitude);
	}

	public void loadFromInstanceState(Bundle savedInstanceState) {
		mRecentCollectedAltitude = savedInstanceState.getInt(RECENT_ALTITUDE_KEY);
		mCurrentCollectedAltitude = savedInstanceState.getInt(CURRENT_ALTITUDE_KEY);
	}

	private void updateAltitude() {
		int newValue = mAscentOffset + mTrackRecorder.getCollectedAscent();
		// A lower or equal value is ignored, so the count never goes down when the recorder
		// reports less.
		if (newValue > mCurrentCollectedAltitude) {
			mCurrentCollectedAltitude = newValue;
			// store the overall altitude in the settings right away
			Setting.collector().setRecentCollectedAltitude(getOverallCollectedAltitude());
			if (mListener != null) {
				mListener.onCollectedAltitudeIncreased();
			}
		}
	}

	/**
	 * Called after each increase of the collected altitude.
	 */
	public interface IAltitudeCollectorListener {
		void onCollectedAltitudeIncreased();
	}
}
