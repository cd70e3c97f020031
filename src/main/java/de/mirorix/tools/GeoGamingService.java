/*
 * Foreground service that follows one geo game toward its next station. A start command loads the
 * game and its stored state, picks the station, loads that station and binds LocalService with the
 * station as the proximity target, then shows a notification. When LocalService reports the
 * station as visited, the service stores the visit, vibrates, opens the station screen and stops
 * itself. Taps on the notification come back as new start commands to this same service. If a
 * client is bound and has set a listener, screens are requested through that listener; otherwise
 * the service starts DetailsTabActivity itself. The static IsRunning flag and the stored
 * serviceIsRunning state are read by GeoGamingAccess.startGeoGame.
 */
package de.mirorix.tools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.application.UserGeoGamingSetting;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.framework.Action;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocalServiceConnector;
import de.mirorix.location.LocalServiceOptions;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.TourOrPoi;

import java.util.Iterator;
import java.util.Set;

public class GeoGamingService extends Service implements LocalServiceOptions.PoiVisitedListener {

    private static final String NOTIFICATION_ACTION = "notification_action";
    /**
     * A fixed id, so each startForeground call replaces the same notification rather than adding a
     * new one.
     */
    private static final int FOREGROUND_ID = 34121;

    private final ServiceBinder mLocalBinder = new ServiceBinder();
    /**
     * Set by a bound client through setListener and cleared in onUnbind; while it is null, the
     * service opens screens itself.
     */
    private IGeoGamingListener  mListener;
    private String              mGameId;
    private String              mStationId;
    private UserGeoGamingSetting mSettings;
    private LocalServiceConnector mLocalServiceConnector;
    private GeoGame             mGame;

    /**
     * True from the first start command until onDestroy; it is static, so it says some geo game
     * service is running, not which game.
     */
    public static boolean IsRunning = false;

    @Override
    public IBinder onBind(Intent intent) {

        return mLocalBinder;

    }

    @Override
    public boolean onUnbind(Intent intent) {

        mListener = null;
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int res = super.onStartCommand(intent, flags, startId);
        IsRunning = true;

        // A null intent, as on a sticky restart, leaves all game state untouched; only IsRunning
        // is set.
        if (intent != null) {

            // The game is reloaded on every command, including notification taps, which carry
            // GAME_ID_KEY through createNotificationIntent.
            GeoGames games = OAApiV1.instance(this).loadGeoGames();
            mGameId = intent.getStringExtra(GeoGamingAccess.GAME_ID_KEY);
            mGame = games.getById(mGameId);
            mSettings = Setting.geoGame(mGameId);

            mSettings.startGame();
            mSettings.setServiceIsRunning(true);
            mStationId = mSettings.currentStationId();
            // The station moves on when there is no current station or the current one is already
            // answered; for example, if the current station is answered, the target becomes
            // getNextStationId of that station.
            if (mStationId == null || mSettings.stationAnswered(mStationId)) {

                mStationId = mGame.getNextStationId(mStationId);

            }

            // Notification taps arrive here with an action name; a plain start has no such extra.
            if (intent.hasExtra(NOTIFICATION_ACTION)) {

                // Action selected from notification
                NotificationAction action =
                        NotificationAction.valueOf(intent.getStringExtra(NOTIFICATION_ACTION));
                switch (action) {

                    case OPEN_TOUR:
                        // Open game
                        if (mListener != null) {

                            // Game activity is running
                            mListener.onOpenMapRequest();

                        } else {

                            openGame();

                        }
                        // Closing the system dialogs also collapses the notification shade after
                        // the tap.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;

                    case OPEN_STATION:
                        // Open station screen
                        if (mListener != null) {

                            // Game activity is running
                            mListener.onOpenStationRequest();

                        } else {

                            openStation();

                        }
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // Unlike OPEN_TOUR, opening the station also ends tracking, because the
                        // station is already reached.
                        stopSelf();
                        break;

                    case STOP:
                        // Stop service
                        mSettings.pauseGame();
                        stopSelf();
                        break;

                }

            } else {

                // Otherwise, start location service
                activateProximityAlertForNextStation();

            }

        }

        return res;

    }

    @Override
    public void onDestroy() {

        IsRunning = false;

        unbindLocalService();

        if (mSettings != null) {

            mSettings.setServiceIsRunning(false);

        }

        super.onDestroy();

    }

    @Override
    public void visited(TourOrPoi station) {

        mSettings.visitCurrentStation();
        vibrate(400);
        updateNotification(station);
        // Unbinding stops further visit callbacks for this station.
        unbindLocalService();

        if (mListener != null) {

            mListener.onOpenStationRequest();

        } else {

            openStation();

        }

        // The service stops after a 400 ms delay, the same length as the vibration, instead of at
        // once.
        Action.executeDelayed(400L, new Runnable() {

            @Override
            public void run() {

                stopSelf();

            }

        });

    }

    public void setListener(IGeoGamingListener listener) {

        mListener = listener;

    }

    private void vibrate(long duration) {

        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The device is only vibrated when it has a vibrator.
        if (vibratorService.hasVibrator()) {

            vibratorService.vibrate(duration);

        }

    }

    /**
     * Loads only the target station by id. On success it binds LocalService over the loaded set
     * first, then either activates the station and shows its notification or, if the set is empty,
     * stops the service. A failed load also stops the service.
     */
    private void activateProximityAlertForNextStation() {

        ContentLoader stationLoader = new ContentLoader(this);
        ContentLoader.IContentLoaderListener listener = new ContentLoader.IContentLoaderListener() {

            @Override
            public void onLoadingFailed() {

                GeoGamingService.this.stopSelf();

            }

            @Override
            public void onContentLoaded(Set<TourOrPoi> elements) {

                initLocalServiceConnector(elements);

                Iterator<TourOrPoi> iterator = elements.iterator();
                if (iterator.hasNext()) {

                    // The station is activated before the notification is built, so
                    // createNotification takes its activated branch and shows the next-station
                    // text.
                    mSettings.activateStation(mStationId);
                    updateNotification(iterator.next());

                    if (mListener != null) {

                        mListener.onNextStationActivated();

                    }

                } else {

                    GeoGamingService.this.stopSelf();

                }

            }
        };
        stationLoader.setListener(listener);
        LoadBundle loadBundle = new LoadBundle();
        loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST).setExternObjectList(mStationId);
        stationLoader.loadElements(loadBundle);

    }

    private void updateNotification(TourOrPoi station) {

        // A null station stops the service instead of putting it into the foreground.
        if (station != null) {

            startForeground(FOREGROUND_ID, createNotification(station));

        } else {

            stopSelf();

        }

    }

    private void openGame() {

        Intent intent = new Intent(this, DetailsTabActivity.class);
        intent.putExtra("objectId", mGame.getRelatedTourId());
        intent.putExtra("objectType", DetailedTourOrPoiType.tour.name());
        intent.putExtra("startTabKey", "map");
        intent.putExtra(GeoGamingAccess.START_GAME_KEY, true);
        intent.putExtra(GeoGamingAccess.GAME_ID_KEY, mGameId);
        // The flag is true when the app is not running, so the opened screen knows it was started
        // from outside the app.
        intent.putExtra("launchedFromNotification", !MyApplication.appIsRunning());
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closes activities on top of an existing instance
        startActivity(intent);

    }

    private void openStation() {

        Intent intent = new Intent(this, DetailsTabActivity.class);
        // Reads the stored current station id, which may differ from mStationId.
        intent.putExtra("objectId", mSettings.currentStationId());
        intent.putExtra("objectType", DetailedTourOrPoiType.poi.name());
        intent.putExtra(GeoGamingAccess.GAME_ID_KEY, mGameId);
        intent.putExtra("launchedFromNotification", !MyApplication.appIsRunning());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closes activities on top of an existing instance
        startActivity(intent);

    }

    private Notification createNotification(TourOrPoi nextStation) {

        NotificationCompat.Builder notification = null;
        // An activated station gives a next-station notification whose tap reopens the tour map; a
        // reached station gives a notification whose tap opens the station quiz.
        if (mSettings.stationActivated()) {

            notification = NotificationFactory.createBuilder(getApplicationContext(), R.drawable.ic_notify_geogame);
            notification.setContentTitle(mGame.getTitle())
                    .setContentText(getString(R.string.Naechste_Station) + ": " + nextStation.getTitle())
                    .setContentIntent(createNotificationIntent(NotificationAction.OPEN_TOUR));

        } else if (mSettings.stationReached()) {

            notification =
                    NotificationFactory.createBuilder(getApplicationContext(),
                            R.drawable.ic_notify_geogame_reached_station);
            notification.setContentTitle(nextStation.getTitle()).setContentText(getString(R.string.Zum_Quiz))
                    .setContentIntent(createNotificationIntent(NotificationAction.OPEN_STATION));

        }

        // Both kinds of notification get the STOP action, which pauses the game and stops the
        // service.
        notification.setWhen(0L).addAction(R.drawable.ic_action_close, getString(R.string.Beenden),
                createNotificationIntent(NotificationAction.STOP));

        return notification.build();

    }

    private PendingIntent createNotificationIntent(NotificationAction action) {

        Intent intent = new Intent(this, GeoGamingService.class);
        intent.putExtra(NOTIFICATION_ACTION, action.name());
        intent.putExtra(GeoGamingAccess.GAME_ID_KEY, mGameId);

        // Each action uses its own request code, so the three PendingIntents to this service stay
        // distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntent =
                PendingIntent.getService(this, action.getRequestCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;

    }

    private void initLocalServiceConnector(Set<TourOrPoi> elements) {

        // Any earlier binding is released first, so at most one connector is bound at a time.
        unbindLocalService();

        LocalServiceOptions options = new LocalServiceOptions(elements);
        // The LocalService options get a distance limit of 50, their own notification turned off,
        // and this service as the visit listener.
        options.setMaxDistance(50);
        options.disableNotification();
        options.setPoiVisitedListener(this);

        mLocalServiceConnector = new LocalServiceConnector(this, options);
        Intent intent = new Intent(this, LocalService.class);
        bindService(intent, mLocalServiceConnector, Service.BIND_AUTO_CREATE);

    }

    private void unbindLocalService() {

        // Only a bound connector is unbound and cleared; an unbound one is left in place.
        if (mLocalServiceConnector != null && mLocalServiceConnector.isBoundToService()) {

            mLocalServiceConnector.unbindMe();
            mLocalServiceConnector = null;

        }

    }


    /**
     * Service binder
     */

    public class ServiceBinder extends Binder {

        /**
         * Bound clients use this to reach the service instance and call setListener.
         */
        public GeoGamingService getService() {

            return GeoGamingService.this;

        }

    }


    /**
     * Notification actions
     */

    private enum NotificationAction {

        /**
         * Request codes 1 to 3 keep the PendingIntents for the three actions separate.
         */
        OPEN_TOUR(1), OPEN_STATION(2), STOP(3);

        private int mRequestCode;

        private NotificationAction(int requestCode) {

            mRequestCode = requestCode;

        }

        public int getRequestCode() {

            return mRequestCode;

        }

    }

}
