/*
 * Keeps one LocationManager-backed tracker for the app and also serves as the Google Maps location
 * source. Plain listeners, accurate listeners and the map listener together decide the mode. The
 * map or an accurate listener requests fine GPS updates every second. Plain listeners alone
 * request coarse GPS and network updates every five minutes. With no one listening, updates stop.
 * Every provider fix passes through handleLocation, where a per-provider handler decides whether
 * it replaces mCurrentLocation and which callbacks listeners receive.
 */
package de.mirorix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.util.ArrayList;

/*
 * This is a singleton utility class that provides centralized access to the
 * device's location manager as well as the current location and some utility
 * methods to ask different providers for the supported features.
 */

public class LocationManagement implements LocationSource {
	/**
	 * Created lazily by instance().
	 */
	private static LocationManagement unique = null;

	// arraylists for all registered listeners
	private ArrayList<OnNewLocationListener> mListeners = new ArrayList<OnNewLocationListener>();
	/**
	 * A subset of mListeners, because enableAccurateTracking adds callers to both lists. Adding
	 * here does not check for duplicates, so a caller enabled twice is listed twice, and one
	 * disable removes only one entry.
	 */
	private ArrayList<OnNewLocationListener> mAccurateListeners = new ArrayList<OnNewLocationListener>();

	// the only locationlistener for google maps!
	private OnLocationChangedListener mMapLocationListener;

	/**
	 * Kept in a field because addLocationListener reuses it to replay the stored fix.
	 */
	LocationHandler mGpsLocationHandler;
	private LocationListener mNetworkListener, mGpsListener;

	// the most accurate location known
	private Location mCurrentLocation;

	// reference to the system's location manager
	private LocationManager mLocationManager;

	/**
	 * 1 s is the fine GPS update interval; GPS_INTERVALL (500 ms) is the minimum gap between
	 * accepted GPS fixes. MINTIME_LONG (300000 ms) serves both as the coarse update interval and
	 * as the network staleness threshold.
	 */
	private static final long MINTIME_SHORT = 1000;
	private static final long GPS_INTERVALL = MINTIME_SHORT / 2;
	private static final long MINTIME_LONG = MINTIME_SHORT * 60 * 5; // 5 minutes

	/**
	 * Lets the start methods skip re-registering when the mode is already active;
	 * stopLocationObserving resets it to NONE.
	 */
	private ObservingState mState;

	private enum ObservingState {
		NONE, COARSE, FINE
	}

	public interface OnNewLocationListener {

		public void onNewGPSLocation(final Location location);

		public void onNewNetworkLocation(final Location location);

	}

	public static LocationManagement instance() {
		if (unique == null) {
			unique = new LocationManagement();
		}
		return unique;
	}

	private LocationManagement() {
		// The manager must be fetched before initCurrentLocation queries it. The state starts at
		// NONE so that the first start call actually registers.
		mLocationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		initCurrentLocation();
		initGpsListener();
		initNetworkListener();
		mState = ObservingState.NONE;
	}

	@Override
	public void activate(final OnLocationChangedListener l) {
		// The map is fed the stored fix at once, then fine observing begins.
		mMapLocationListener = l;
		Location lastLoc = getLastKnownLocation();
		if (lastLoc != null) {
			mMapLocationListener.onLocationChanged(lastLoc);
		}
		startFineLocationObserving();
		logListenerState("activating map");
	}

	@Override
	public void deactivate() {
		mMapLocationListener = null;
		// Falls back to coarse only if plain listeners remain and none needs accuracy. If accurate
		// listeners remain, fine mode stays; with no listeners at all, observing stops.
		if (mListeners.size() > 0) {
			if (mAccurateListeners.size() == 0) {
				startCoarseLocationObserving();
			}
		}
		else {
			stopLocationObserving();
		}
		logListenerState("deactivating map");
	}

	/**
	 * The listener is added only once, but the stored fix is then replayed through the GPS handler
	 * to the map and to all listeners. That handler accepts only GPS-sourced fixes more than 500
	 * ms after the previous GPS fix, so a network-sourced stored fix is not replayed.
	 */
	public void addLocationListener(final OnNewLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		handleLocation(mGpsLocationHandler, getLastKnownLocation());
		// Switches to coarse only when nothing needs fine mode.
		if (mMapLocationListener == null && mAccurateListeners.size() == 0) {
			startCoarseLocationObserving();
		}
		logListenerState("adding coarse listener");
	}

	public void removeLocationListener(final OnNewLocationListener listener) {
		// Dropping accurate status first may downgrade to coarse; observing then stops entirely
		// once no listener and no map remain.
		disableAccurateTracking(listener);
		mListeners.remove(listener);
		if (mListeners.size() == 0 && mMapLocationListener == null) {
			stopLocationObserving();
		}
		logListenerState("removing coarse listener");
	}

	public boolean enableAccurateTracking(final OnNewLocationListener caller) {
		addLocationListener(caller);
		mAccurateListeners.add(caller);
		if (mAccurateListeners.size() >= 1) {
			startFineLocationObserving();
		}
		logListenerState("adding fine listener");
		// The result tells the caller whether fine tracking can actually run.
		return isGpsProviderEnabled();
	}

	public void disableAccurateTracking(final OnNewLocationListener caller) {
		// remove returns true only if the caller was registered as accurate.
		if (mAccurateListeners.remove(caller)) {// was enabled before?
			if (mAccurateListeners.size() == 0 && mMapLocationListener == null) {
				startCoarseLocationObserving();
			}
		}
		logListenerState("removing fine listener");
	}

	public void setCurrentLocation(final Location location) {
		mCurrentLocation = location;
	}

	public boolean hasLastKnownLocation() {
		return getLastKnownLocation() != null;
	}
	
	/**
	 * When nothing is stored, retries the providers' cached fixes, so the result can still be
	 * null.
	 */
	public Location getLastKnownLocation() {
		if (mCurrentLocation == null) {
			initCurrentLocation();
		}
		return mCurrentLocation;
	}
	
	public Location getLastKnownGpsLocation() {
		// A stored fix with altitude is taken as GPS-derived; otherwise the GPS provider's cached
		// fix is returned, which may be null.
		return (mCurrentLocation != null && mCurrentLocation.hasAltitude()) ? mCurrentLocation : mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public boolean isGpsProviderEnabled() {
		return isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkProviderEnabled() {
		return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	// private ------------------------------------------------------

	private boolean isProviderEnabled(final String provider) {
		// A provider the device does not list yields false without its enabled state being
		// queried.
		return (provider != null && mLocationManager.getAllProviders() != null
				&& mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider));
	}

	/**
	 * The GPS cached fix is preferred and the network one is the fallback; both can be null, which
	 * leaves the stored location null.
	 */
	private void initCurrentLocation() {
		Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (location == null) {
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		setCurrentLocation(location);
	}

	private void initGpsListener() {

		mGpsLocationHandler = new LocationHandler() {

			// -1 stands for no earlier fix, so the first GPS fix always passes.
			private long lastGpsFix = -1;

			@Override
			public boolean acceptLocation(final Location location) {
				boolean result = false;
				if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
					long now = System.currentTimeMillis();
					// The timestamp is updated even for rejected fixes, so a stream faster than
					// 500 ms keeps being rejected. With fixes at 0, 400 and 800 ms, only the first
					// passes, because each later fix is compared with the one just before it.
					if (lastGpsFix < now - GPS_INTERVALL) {
						result = true;
					}
					lastGpsFix = now;
				}
				return result;
			}

			@Override
			public void informListener(final OnNewLocationListener listener, final Location location) {
				// GPS fixes reach listeners through both callbacks, so network-only consumers also
				// get them.
				listener.onNewGPSLocation(location);
				listener.onNewNetworkLocation(location);
			}

		};

		mGpsListener = createLocationListener(mGpsLocationHandler);
	}


	private void initNetworkListener() {
		LocationHandler handler = new LocationHandler() {

			@Override
			public boolean acceptLocation(final Location location) {
				// A network fix is accepted only if nothing is stored, if the stored fix is more
				// than one coarse interval older, if it has an accuracy the stored fix lacks, or
				// if its accuracy radius is smaller; the stored fix may come from GPS.
				return (mCurrentLocation == null
						|| location.getTime() - mCurrentLocation.getTime() > MINTIME_LONG
						|| (location.hasAccuracy() && !mCurrentLocation.hasAccuracy()) || (location.hasAccuracy() && mCurrentLocation
						.hasAccuracy() && location.getAccuracy() < mCurrentLocation.getAccuracy()));
			}

			@Override
			public void informListener(final OnNewLocationListener listener, final Location location) {
				listener.onNewNetworkLocation(location);
			}
		};

		mNetworkListener = createLocationListener(handler);
	}

	private void startCoarseLocationObserving() {
		if (mState != ObservingState.COARSE) {
			// Both listeners are removed first so that re-requesting cannot stack registrations.
			// If no provider is enabled, the state stays unchanged and a later call will retry.
			mLocationManager.removeUpdates(mGpsListener);
			mLocationManager.removeUpdates(mNetworkListener);

			boolean gpsEnabled = isGpsProviderEnabled();
			boolean networkEnabled = isNetworkProviderEnabled();
			if (!gpsEnabled && !networkEnabled) {
				Log.d(getClass(), "asked for coarse observing, but no provider is enabled");
			}
			else {
				if (gpsEnabled) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0f, mGpsListener);
				}
				if (networkEnabled) {
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINTIME_LONG, 0f, mNetworkListener);
				}
				mState = ObservingState.COARSE;
				Log.d(getClass(), "started coarse observing");
			}
		}
	}

	private void startFineLocationObserving() {
		if (mState != ObservingState.FINE) {

			// Only the GPS listener is replaced. Coming from coarse mode, the network listener
			// stays registered at its five-minute interval.
			mLocationManager.removeUpdates(mGpsListener);

			// With GPS off, the state is left unchanged, so the next request tries again.
			if (isGpsProviderEnabled()) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_SHORT, 0f, mGpsListener);
				mState = ObservingState.FINE;
				Log.d(getClass(), "started fine observing");
			}
			else {
				Log.d(getClass(), "asked for fine observing, but gps provider is not enabled");
			}
		}
	}

	private void stopLocationObserving() {
		mLocationManager.removeUpdates(mGpsListener);
		mLocationManager.removeUpdates(mNetworkListener);
		mState = ObservingState.NONE;
		Log.d(getClass(), "stopped observing");
	}

	private void logListenerState(final String caller) {
		Log.i(getClass(), "after " + caller + ": " +
				mListeners.size() + " coarse listeners, " +
				mAccurateListeners.size() + " fine listeners, " +
				(mMapLocationListener == null ? "map listener disabled" : "map listener enabled"));
	}

	private LocationListener createLocationListener(final LocationHandler handler) {
		return new LocationListener() {

			@Override
			public void onLocationChanged(final Location location) {
				handleLocation(handler, location);
			}

			@Override
			public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			}

			@Override
			public void onProviderEnabled(final String provider) {
			}

			@Override
			public void onProviderDisabled(final String provider) {
			}
		};
	}

	private void handleLocation(final LocationHandler handler, final Location location) {
		if (handler.acceptLocation(location)) {
			Log.d(getClass(), "accepting new location");
			// The fix is stored before notifying, so callbacks calling getLastKnownLocation see
			// the new fix.
			setCurrentLocation(location);

			if (mMapLocationListener != null) {
				mMapLocationListener.onLocationChanged(location);
			}

			// Iterating a copy lets callbacks add or remove listeners without disturbing the loop.
			ArrayList<OnNewLocationListener> tmpListeners = new ArrayList<OnNewLocationListener>(mListeners);
			for (OnNewLocationListener listener : tmpListeners) {
				if (listener != null) {
					handler.informListener(listener, location);
				}
			}
		}
	}

	/**
	 * Per-provider strategy: one filter and one notification style for GPS, another for network.
	 */
	private interface LocationHandler {
		boolean acceptLocation(Location location);

		void informListener(OnNewLocationListener listener, Location location);
	}
}
