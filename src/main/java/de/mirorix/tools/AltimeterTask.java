package de.mirorix.tools;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import de.mirorix.location.LocationManagement;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the altitude from GPS fixes (LocationManagement, accurate tracking) while at least one
 * listener is registered, and tells the listeners about each fix: its altitude, that it has none,
 * or that GPS is off.
 */
public class AltimeterTask implements LocationManagement.OnNewLocationListener {

	/**
	 * Value of getLastAltitude while no altitude is known.
	 */
	private static final long NO_ALTITUDE = -12000L;

	private final List<IAltitudeListener> mListeners = new ArrayList<IAltitudeListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mLastAltitude = NO_ALTITUDE;
	private boolean mTracking = false;
	private boolean mSetUp = false;

	public AltimeterTask() {
	}

	/**
	 * Takes the altitude of the last known GPS fix, if there is one.
	 */
	public void setUp() {
		mSetUp = true;
		Location last = LocationManagement.instance().getLastKnownGpsLocation();
		if (last != null && last.hasAltitude()) {
			mLastAltitude = Math.round(last.getAltitude());
		}
	}

	/**
	 * Drops all listeners and stops GPS tracking.
	 */
	public void tearDown() {
		mSetUp = false;
		mListeners.clear();
		mHandler.removeCallbacksAndMessages(null);
		stopTracking();
	}

	/**
	 * The last altitude read in meters, or -12000 when none is known.
	 */
	public long getLastAltitude() {
		return mLastAltitude;
	}

	/**
	 * Registers the listener and starts GPS tracking; with GPS off the listener hears onNoSignal
	 * right after this call.
	 */
	public void registerAltitudeListener(final IAltitudeListener listener) {
		if (!mSetUp || listener == null)
			return;
		if (!mListeners.contains(listener))
			mListeners.add(listener);

		if (!LocationManagement.instance().isGpsProviderEnabled()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListeners.contains(listener))
						listener.onNoSignal();
				}
			});
			return;
		}
		startTracking();
	}

	public void removeAltitudeListener(IAltitudeListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty())
			stopTracking();
	}

	@Override
	public void onNewGPSLocation(final Location location) {
		if (location == null)
			return;
		if (location.hasAltitude()) {
			mLastAltitude = Math.round(location.getAltitude());
			Log.d(getClass(), "new altitude " + mLastAltitude);
			for (IAltitudeListener listener : new ArrayList<IAltitudeListener>(mListeners)) {
				listener.onNewAltitude(mLastAltitude);
			}
		} else {
			for (IAltitudeListener listener : new ArrayList<IAltitudeListener>(mListeners)) {
				listener.onNoAltitudeValue();
			}
		}
	}

	/**
	 * Network fixes carry no reliable altitude and are ignored.
	 */
	@Override
	public void onNewNetworkLocation(Location location) {
	}

	private void startTracking() {
		if (!mTracking) {
			mTracking = true;
			LocationManagement.instance().enableAccurateTracking(this);
		}
	}

	private void stopTracking() {
		if (mTracking) {
			mTracking = false;
			LocationManagement.instance().removeLocationListener(this);
		}
	}
}
