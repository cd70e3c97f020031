package de.mirorix.tracking;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import de.mirorix.location.LocationManagement;
import de.mirorix.utils.Log;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records GPS positions through LocationManagement while it is RECORDING. Fixes that are too
 * inaccurate or too close to the previous point are dropped. Listeners are told about every new
 * point, every second of recording, status changes and coarse (non-GPS) positions.
 */
public class TrackRecorder implements LocationManagement.OnNewLocationListener {

	public enum RecordingStatus {
		STOPPED, RECORDING, PAUSED
	}

	/**
	 * Fixes whose accuracy radius is larger than this (m) are not recorded.
	 */
	private static final float MAX_ACCURACY = 50f;
	/**
	 * A fix closer than this (m) to the last point is not recorded...
	 */
	private static final float MIN_DISTANCE = 5f;
	/**
	 * ...unless the last point is older than this (ms), so standing still is recorded sometimes.
	 */
	private static final long MAX_POINT_INTERVAL = 60000L;
	/**
	 * Altitude changes below this (m) count as GPS noise when summing up the ascent.
	 */
	public static final double ALTITUDE_THRESHOLD = 5.0;

	private final Vector<Location> mTrackPoints;
	private final List<ITrackRecorderListener> mListeners;
	private RecordingStatus mStatus;
	private final Handler mHandler;
	private int mPassedSeconds;
	private Location mEstimatedLocation;
	private int mCollectedAscent;
	private double mAltitudeReference = Double.NaN;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			if (mStatus == RecordingStatus.RECORDING) {
				mPassedSeconds++;
				for (ITrackRecorderListener listener : mListeners) {
					listener.onTick(mPassedSeconds);
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public TrackRecorder() {
		this(null);
	}

	/**
	 * A recorder that continues the given points.
	 */
	public TrackRecorder(List<Location> initialTrackPoints) {
		mTrackPoints = new Vector<Location>();
		mListeners = new CopyOnWriteArrayList<ITrackRecorderListener>();
		mStatus = RecordingStatus.STOPPED;
		mHandler = new Handler(Looper.getMainLooper());
		if (initialTrackPoints != null) {
			for (Location location : initialTrackPoints) {
				mTrackPoints.add(location);
				updateAscent(location);
			}
			// the ascent of earlier recordings is not collected again
			mCollectedAscent = 0;
		}
	}

	public void addTrackRecorderListener(ITrackRecorderListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeTrackRecorderListener(ITrackRecorderListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Starts recording, or continues after a pause.
	 *
	 * @return false when GPS is switched off; the recorder still waits for fixes then
	 */
	public boolean startOrResumeTracking() {
		boolean gpsEnabled = LocationManagement.instance().enableAccurateTracking(this);
		if (mStatus != RecordingStatus.RECORDING) {
			setStatus(RecordingStatus.RECORDING);
			mHandler.removeCallbacks(mTicker);
			mHandler.postDelayed(mTicker, 1000);
		}
		Log.d(getClass(), "tracking started, gps enabled: " + gpsEnabled);
		return gpsEnabled;
	}

	public void pauseTracking() {
		if (mStatus == RecordingStatus.RECORDING) {
			LocationManagement.instance().removeLocationListener(this);
			mHandler.removeCallbacks(mTicker);
			setStatus(RecordingStatus.PAUSED);
		}
	}

	public void stopTracking() {
		LocationManagement.instance().removeLocationListener(this);
		mHandler.removeCallbacks(mTicker);
		if (mStatus != RecordingStatus.STOPPED) {
			setStatus(RecordingStatus.STOPPED);
		}
	}

	public RecordingStatus getRecordingStatus() {
		return mStatus;
	}

	public Vector<Location> getTrackPoints() {
		return mTrackPoints;
	}

	/**
	 * The last recorded point, or null before the first fix.
	 */
	public Location getLastTrackPoint() {
		synchronized (mTrackPoints) {
			return mTrackPoints.isEmpty() ? null : mTrackPoints.lastElement();
		}
	}

	/**
	 * The newest known position: the last recorded point, or a newer coarse position.
	 */
	public Location getEstimatedLocation() {
		Location last = getLastTrackPoint();
		Location estimated = mEstimatedLocation;
		if (last == null) {
			return estimated;
		}
		if (estimated != null && estimated.getTime() > last.getTime()) {
			return estimated;
		}
		return last;
	}

	/**
	 * The metres climbed since this recorder was created.
	 */
	public int getCollectedAscent() {
		return mCollectedAscent;
	}

	public int getPassedSeconds() {
		return mPassedSeconds;
	}

	@Override
	public void onNewGPSLocation(Location location) {
		if (mStatus != RecordingStatus.RECORDING || location == null) {
			return;
		}
		if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY) {
			Log.d(getClass(), "dropping inaccurate fix (" + location.getAccuracy() + " m)");
			return;
		}
		Location last = getLastTrackPoint();
		if (last != null && last.distanceTo(location) < MIN_DISTANCE
				&& Math.abs(location.getTime() - last.getTime()) < MAX_POINT_INTERVAL) {
			return;
		}
		Location point = new Location(location);
		mTrackPoints.add(point);
		updateAscent(point);
		for (ITrackRecorderListener listener : mListeners) {
			listener.onNewTrackPoint(mTrackPoints, point);
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// GPS fixes are passed to both methods; they are handled in onNewGPSLocation
		if (location == null || LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			return;
		}
		if (mStatus == RecordingStatus.STOPPED) {
			return;
		}
		mEstimatedLocation = location;
		for (ITrackRecorderListener listener : mListeners) {
			listener.onNewEstimatedLocation(location);
		}
	}

	private void updateAscent(Location point) {
		if (!point.hasAltitude()) {
			return;
		}
		double altitude = point.getAltitude();
		if (Double.isNaN(mAltitudeReference)) {
			mAltitudeReference = altitude;
		} else if (altitude - mAltitudeReference >= ALTITUDE_THRESHOLD) {
			mCollectedAscent += (int) Math.round(altitude - mAltitudeReference);
			mAltitudeReference = altitude;
		} else if (mAltitudeReference - altitude >= ALTITUDE_THRESHOLD) {
			mAltitudeReference = altitude;
		}
	}

	private void setStatus(RecordingStatus status) {
		mStatus = status;
		for (ITrackRecorderListener listener : mListeners) {
			listener.onRecordingStatusChanged(status);
		}
	}
}
