/*
 * Tracks which points of a configured set the user has physically visited, saving the collected
 * ids through Setting.collector() so progress survives restarts. A start intent without a
 * notification action reads the set definition and goals from the collector URI, shows the
 * foreground notification and loads the set's elements. Once they are loaded,
 * initLocalServiceConnector binds LocalService with the not-yet-collected elements, and
 * LocalService reports each visit back through visited(). While a bound client has set a listener,
 * the notification is removed and events go to that listener; otherwise the notification shows the
 * count and opens the collector or the raffle. Notification taps return as start intents carrying
 * a NotificationAction name.
 */
package de.mirorix.tools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.bundles.SetDefinition;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocalServiceConnector;
import de.mirorix.location.LocalServiceOptions;
import de.mirorix.navigation.ContentCollectorUri;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentCollectorService extends Service implements LocalServiceOptions.PoiVisitedListener {


	private static final String NOTIFICATION_ACTION = "notification_action";
	private static final int FOREGROUND_ID = 34125;

	/**
	 * Each action has its own request code so its PendingIntent stays distinct; the three intents
	 * differ only in extras, which PendingIntent matching ignores.
	 */
	private enum NotificationAction {
		OPEN_COLLECTOR(1), OPEN_RAFFLE(2), STOP(3);

		private int mRequestCode;

		private NotificationAction(int requestCode) {
			mRequestCode = requestCode;
		}

		public int getRequestCode() {
			return mRequestCode;
		}
	}

	/**
	 * Set in onStartCommand and cleared in onDestroy, so other code can check whether the service
	 * is running.
	 */
	public static boolean IsRunning = false;

	private ArrayList<Integer> mGoals;

	private final ServiceBinder mLocalBinder = new ServiceBinder();

	private SetDefinition mSetDefinition;

	/**
	 * Ids of collected objects, loaded from settings at start and saved again after every visit;
	 * being a set, a repeated id is stored once.
	 */
	private Set<String> mCollectedObjectsIdList;

	private IContentCollectorListener mListener;

	private LocalServiceConnector mLocalServiceConnector;

	private ContentLoader mElementLoader;

	private List<TourOrPoi> mAllElements;

	public static final String URI_KEY = "collector_uri";

	public static final String NAME_KEY = "collector_name";

	public static final String GOALS_KEY = "collector_goals";

	private String mCollectorName;

	private String mUri;

	public class ServiceBinder extends Binder {
		public ContentCollectorService getService() {
			return ContentCollectorService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bound client takes over the display, so the foreground notification is dropped while
		// it is bound.
		stopForeground(true);
		return mLocalBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		stopForeground(true);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// With the listener cleared, updateNotification goes back into the foreground; returning
		// true makes the next bind call onRebind.
		mListener = null;
		updateNotification();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		IsRunning = true;

		if (intent != null) {
			// Name and URI are read from every start intent, including notification taps, because
			// createNotificationIntent puts both back as extras.
			mCollectorName = intent.getStringExtra(NAME_KEY);
			mUri = intent.getStringExtra(URI_KEY);

			if (intent.hasExtra(NOTIFICATION_ACTION)) {
				// The extra holds a name written by createNotificationIntent; valueOf throws
				// IllegalArgumentException for any other string.
				NotificationAction action = NotificationAction.valueOf(intent.getStringExtra(NOTIFICATION_ACTION));
				switch (action) {
				case OPEN_COLLECTOR:
					openCollector(false);
					// Closes the notification shade after the activity is started.
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					break;
				case OPEN_RAFFLE:
					openCollector(true);
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					break;
				case STOP:
					this.stopSelf();
					break;
				}
			} else {
				// Builds the same intent the collector activity receives, only to read the set
				// definition and goals from its extras.
				ContentCollectorUri collectorUri = new ContentCollectorUri();
				Intent collectorIntent = collectorUri.createIntent(this, mCollectorName, mUri);

				mSetDefinition = collectorIntent.getParcelableExtra("objectSetDefinition");
				mCollectedObjectsIdList = Setting.collector().loadCollectedIdList(mSetDefinition);

				mGoals = collectorIntent.getIntegerArrayListExtra(GOALS_KEY);

				// mCollectedObjectsIdList and mGoals must already be set, because the notification
				// calls showContest, which reads both.
				updateNotification();
				init();
			}
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		IsRunning = false;
		// Releases the LocalService binding and stops a load that is still running, so no callback
		// reaches a destroyed service.
		unbindLocalService();

		if (mElementLoader != null)
			mElementLoader.cancel();
		super.onDestroy();
	}

	@Override
	public void visited(TourOrPoi poi) {
		// Saves, refreshes the notification and rebinds LocalService so the just-collected point
		// is no longer watched, then informs the listener and checks the goal.
		if (!mCollectedObjectsIdList.contains(poi.getId())) {
			mCollectedObjectsIdList.add(poi.getId());
		}
		Setting.collector().saveCollectedIdList(mSetDefinition, mCollectedObjectsIdList);

		updateNotification();
		initLocalServiceConnector();

		if (mListener != null) {
			mListener.onContentCollected(poi);
		}

		if (goalReached()) {
			if (mListener != null) {
				mListener.onGoalReached();
			} else if (MyApplication.appIsRunning()) {
				// With no listener but the app running, the collector opens directly, in raffle
				// mode when a contest entry is due.
				openCollector(showContest());
			}
		}
	}

	public void setListener(IContentCollectorListener listener) {
		mListener = listener;
	}

	public void onSuccessfulContestParticipation() {
		Setting.collector().onSuccessfulContestParticipation(mSetDefinition);
	}

	/**
	 * Raffle example: goals [3, 6], 6 collected, 3 at last participation gives 6 >= 6 and 3 < 6,
	 * so true. Normal example: goal [3], 4 collected, 3 at last participation gives true.
	 */
	public boolean showContest() {
		boolean result = false;
		int collectedCount = mCollectedObjectsIdList.size();
		int collectedCountAtLastParticipation = Setting.collector().getCollectedObjectsCountAtLastParticipation(
				mSetDefinition);

		if (mGoals != null && mGoals.size() > 1) {
			// In case of a collector raffle (more than one goal)
			for (int goal : mGoals) {
				if (collectedCount >= goal && collectedCountAtLastParticipation < goal)
					return true;
			}
			return result;
		} else {
			// In case of a normal collector
			result = (goalReached() && collectedCount > collectedCountAtLastParticipation);
		}

		return result;
	}

	/**
	 * A raffle needs an exact hit: goals [3, 6] with 4 collected gives false. A normal collector
	 * defaults to goal 1 and only needs count >= goal.
	 */
	private boolean goalReached() {
		boolean result;
		int collectedCount = mCollectedObjectsIdList.size();

		if (mGoals != null && mGoals.size() > 1) {
			// In case of a collector raffle (more than one goal)
			result = mGoals.contains(collectedCount);
		} else {
			// In case of a normal collector
			int goal = 1;
			if (mGoals != null && mGoals.size() > 0) {
				goal = mGoals.get(0);
			}
			result = collectedCount >= goal;
		}

		return result;
	}

	/**
	 * If the set has neither an object list nor a category, the bundle keeps whatever default mode
	 * LoadBundle has.
	 */
	private void init() {
		mAllElements = new ArrayList<TourOrPoi>();
		LoadBundle loadBundle = new LoadBundle();

		if (mSetDefinition.hasObjectList()) {
			loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST).setExternObjectList(mSetDefinition.getObjectList());
		} else if (mSetDefinition.hasCategory()) {
			loadBundle.setMode(LoadBundle.Mode.CATEGORY).setTreeType(mSetDefinition.getTreeType())
					.setCategoryIds(mSetDefinition.getCategoryIds());
		}

		mElementLoader = new ContentLoader(this);
		mElementLoader.setListener(new ContentLoader.IContentLoaderListener() {

			@Override
			public void onLoadingFailed() {
				// A failed load ends the service.
				stopSelf();
			}

			@Override
			public void onContentLoaded(Set<TourOrPoi> elements) {
				// Elements are flagged as collected before they are stored or passed to the
				// listener.
				markCollectedElements(elements);
				mAllElements.addAll(elements);
				// LocalService is bound only here, once there are elements to watch.
				initLocalServiceConnector();
				if (mListener != null) {
					mListener.onContentLoaded(elements);
				}
			}
		});

		mElementLoader.loadElements(loadBundle);
	}

	private void openCollector(boolean openRaffle) {
		ContentCollectorUri collectorUri = new ContentCollectorUri();
		Intent collectorIntent = collectorUri.createIntent(this, mCollectorName, mUri);

		collectorIntent.putExtra("openintro", false);
		collectorIntent.putExtra("openraffle", openRaffle);
		// Tells the activity whether it was started while the app was not running.
		collectorIntent.putExtra("launchedFromNotification", !MyApplication.appIsRunning());
		// A service context needs NEW_TASK to start an activity; CLEAR_TOP reuses an existing
		// collector screen.
		collectorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		collectorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(collectorIntent);
	}

	private void updateNotification() {
		// Without a listener, the count comes fresh from settings for the set definition rebuilt
		// from the URI; with a listener, the notification is removed.
		if (mListener == null) {
			ContentCollectorUri collectorUri = new ContentCollectorUri();
			Intent collectorIntent = collectorUri.createIntent(this, mCollectorName, mUri);
			SetDefinition setDefinition = collectorIntent.getParcelableExtra("objectSetDefinition");

			Set<String> collectedObjectsIdList = Setting.collector().loadCollectedIdList(setDefinition);
			startForeground(FOREGROUND_ID, createNotification(mCollectorName, collectedObjectsIdList.size()));
		} else {
			stopForeground(true);
		}
	}

	private Notification createNotification(String title, int collectedItemsCount) {
		NotificationCompat.Builder builder = NotificationFactory.createBuilder(getApplicationContext(),
				R.drawable.ic_notify_collector).setContentTitle(title)
				.setContentText(getString(R.string.Bisher_gesammelt) + ": " + collectedItemsCount);

		// Tapping the notification opens the raffle while a contest entry is due, otherwise the
		// collector.
		if (showContest()) {
			builder.setContentIntent(createNotificationIntent(NotificationAction.OPEN_RAFFLE));
			builder.setContentInfo(getString(R.string.Zum_Gewinnspiel));
		} else {
			builder.setContentIntent(createNotificationIntent(NotificationAction.OPEN_COLLECTOR));
			builder.setContentInfo(getString(R.string.Zum_Oeffnen_beruehren));
		}
		builder.addAction(R.drawable.ic_action_close, getString(R.string.Beenden),
				createNotificationIntent(NotificationAction.STOP));

		return builder.build();
	}

	private PendingIntent createNotificationIntent(NotificationAction action) {
		Intent intent = new Intent(this, ContentCollectorService.class);
		intent.putExtra(NOTIFICATION_ACTION, action.name());
		intent.putExtra(URI_KEY, mUri);
		intent.putExtra(NAME_KEY, mCollectorName);
		return PendingIntent.getService(this, action.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void initLocalServiceConnector() {
		// Drops the old binding first so only one connector stays bound; the options carry only
		// uncollected elements.
		unbindLocalService();
		LocalServiceOptions options = new LocalServiceOptions(getCollectableElements(mAllElements));
		options.setMaxDistance(100);
		options.setNotificationDescription(getString(R.string.gesammelt));
		options.setNotificationIcon(R.drawable.ic_notify_collector_reached_content);
		options.setPoiVisitedListener(this);
		mLocalServiceConnector = new LocalServiceConnector(this, options);
		Intent serviceIntent = new Intent(this, LocalService.class);
		bindService(serviceIntent, mLocalServiceConnector, BIND_AUTO_CREATE);
	}

	/**
	 * Skips null entries and any element whose id is already collected.
	 */
	private Set<TourOrPoi> getCollectableElements(List<TourOrPoi> pois) {
		Set<TourOrPoi> collectableSet = new HashSet<TourOrPoi>();

		for (int i = 0; i < pois.size(); i++) {
			TourOrPoi object = pois.get(i);

			if (object != null && !mCollectedObjectsIdList.contains(object.getId())) {
				collectableSet.add(object);
			}
		}

		return collectableSet;
	}

	private void markCollectedElements(Set<TourOrPoi> elements) {
		for (TourOrPoi object : elements) {
			if (mCollectedObjectsIdList.contains(object.getId())) {
				object.setCollected(true);
			}
		}
	}

	private void unbindLocalService() {
		// The connector is cleared only when it was bound.
		if (mLocalServiceConnector != null && mLocalServiceConnector.isBoundToService()) {
			mLocalServiceConnector.unbindMe();
			mLocalServiceConnector = null;
		}
	}

}
