/*
 * A bound Android service that raises proximity alerts: each registered callback supplies options
 * holding a list of POIs, a maximum GPS accuracy and a trigger distance. On every GPS fix, the
 * service removes each POI within range from that list, reports it as visited, and may post a
 * notification that opens its detail screen. A callback whose list becomes empty is asked to
 * unbind itself. GPS tracking is enabled when a callback is added, and the location listener is
 * removed when the last callback leaves or the service is destroyed.
 */
package de.mirorix.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class LocalService extends Service implements LocationManagement.OnNewLocationListener {
    private NotificationManager mNotificationManager;
    private final LocalBinder mLocalBinder = new LocalBinder();
    /**
     * Created in onCreate, so it is available to every binder call that comes after it.
     */
    private ArrayList<ServiceCallback> mCallbacks;

    /**
     * Implemented by clients; getOptions supplies the pending POIs, and unbindMe is expected to
     * call removeCallback and unbind.
     */
    public interface ServiceCallback {
        LocalServiceOptions getOptions();
        void unbindMe();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCallbacks = new ArrayList<>();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        LocationManagement.instance().removeLocationListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    @Override
    public void onNewGPSLocation(Location loc) {
        // iterate over a copy, unbindMe() removes the callback from mCallbacks
        for (ServiceCallback callback : new ArrayList<>(mCallbacks)) {
            // Runs before the emptiness check, so the fix that removes the last POI also causes
            // the unbind in the same pass.
            handleGPSLocation(loc, callback.getOptions());
            if (!callback.getOptions().hasElements()) {
                callback.unbindMe();
            }
        }
    }

    @Override
    public void onNewNetworkLocation(Location loc) {
    }

    public void startProximityAlert(ServiceCallback callback) {
        if (callback != null) {
            // A callback with null or empty options is never stored; it is asked to unbind
            // straight away.
            if (callback.getOptions() != null && callback.getOptions().hasElements()) {
                mCallbacks.add(callback);
                Log.d(getClass(), callback.getOptions().getElements().size()
                        + " prepared pois for proximity alert");
                LocationManagement.instance().enableAccurateTracking(this);
            } else {
                callback.unbindMe();
            }
        }
    }

    public void removeCallback(ServiceCallback callback) {
        if (callback != null && mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }

        // Runs even when nothing was removed, so the listener is also dropped if the list was
        // already empty.
        if (mCallbacks.size() == 0) {
            LocationManagement.instance().removeLocationListener(this);
        }
    }

    private void handleGPSLocation(Location loc, LocalServiceOptions options) {
        if (options != null && options.hasElements()) {
            // A fix without an accuracy value, or with an accuracy larger than the allowed
            // maximum, is ignored entirely.
            if (loc.hasAccuracy() && loc.getAccuracy() <= options.getMaxAccuracy()) {
                Iterator<TourOrPoi> iterator = options.getElements().iterator();
                while (iterator.hasNext()) {
                    TourOrPoi poi = iterator.next();
                    Location tmpLoc = new Location("");
                    tmpLoc.setLatitude(poi.getLatitude());
                    tmpLoc.setLongitude(poi.getLongitude());
                    if (loc.distanceTo(tmpLoc) <= options.getMaxDistance()) {
                        // Removes the POI through the iterator, so each POI triggers at most once
                        // per options object, and a later fix then sees a shorter list.
                        iterator.remove();
                        options.poiVisited(poi);
                        if (options.showNotification()) {
                            showNotification(poi, options.getDescription(), options.getIconResId());
                        }
                    }
                }
            }
        }
    }

    private void showNotification(TourOrPoi poi, String description, int iconId) {
        Intent notificationIntent = new Intent(this, DetailsTabActivity.class);
        notificationIntent.putExtra("objectId", poi.getId());
        notificationIntent.putExtra("headerText", poi.getTitle());

        // Both ids come from the POI id's hash code, so a repeat for the same POI replaces its
        // notification, and FLAG_UPDATE_CURRENT refreshes the extras of its PendingIntent.
        int requestId = poi.getId().hashCode();
        int notificationID = poi.getId().hashCode();
        mNotificationManager.notify(notificationID, NotificationFactory.createBuilder(
                getApplicationContext(), iconId)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(poi.getTitle())
                .setContentText(description)
                .setContentIntent(PendingIntent.getActivity(this, requestId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    public class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }
}
