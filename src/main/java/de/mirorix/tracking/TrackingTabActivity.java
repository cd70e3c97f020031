/*
 * Runs a tabbed GPS track-recording screen on top of TrackRecorderService, which owns the current
 * GPXTrack and the recording state. The activity starts and binds the service in onCreate, and
 * rebinds a fresh service when a new intent or a new or template recording replaces it. On connect
 * it registers itself as recorder and loading listener and asks the service to load a track; the
 * result returns through onLoadingCompleted, onLoadingFailed or onLoadingCompletedMultipleResult.
 * Menu, button and dialog actions are forwarded to the service and mirrored into the tab fragments
 * and an optional AltitudeCollector.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.activities.GroupedMenuActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.bundles.MenuTree;
import de.mirorix.community.UserData;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GPXListFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.ITrackingFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.fragments.TrackingMapFragment;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerSelectorTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tools.AltitudeCollector;
import de.mirorix.tools.CameraActivity;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;
import de.mirorix.views.TitleInputDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * mTrackRecorderService is set to a live service only in
 * TrackRecorderServiceConnection.onServiceConnected. It is cleared by unbindService and
 * stopTrackingService, so every use must allow for null while no service is bound.
 */
public class TrackingTabActivity extends ActionBarActivity implements View.OnClickListener,
		ActionBarManager.GlobalTabListener, BaseMapFragment.MapFragmentContainerHolder, ITrackRecorderListener,
		TrackRecorderService.TrackRecorderServiceLoadingListener, IOfflineSaver, ITrackingActivity

{

	/**
	 * Geometry of the current track, sent to a new service by startTrackingService when the user
	 * picks the template choice.
	 */
	public static final String EXTRA_KEY_GEOMETRYTEMPLATE = "geometryTemplate";
	/**
	 * Id of a tour or point that onCreate loads in the background and draws on the map as an
	 * overlay.
	 */
	public static final String EXTRA_KEY_GEOMETRYTEMPLATE_ID = "geometryTemplateId";
	/**
	 * Set on service intents built from an ACTION_VIEW intent that carries data, so the service
	 * knows the track comes from outside the app.
	 */
	public static final String EXTRA_KEY_OPENED_EXTERN = "openedExtern";
	/**
	 * Carries the ACTION_VIEW data URI as a string, because putExtras copies only extras and not
	 * the intent's data.
	 */
	public static final String EXTRA_KEY_DATA_URI_STRING = "dataUriString";
	/**
	 * Index of the track to import from a file holding several tracks; importTrackWithIndex passes
	 * 0 after the merge-all confirmation.
	 */
	public static final String EXTRA_KEY_TRACK_INDEX = "trackIndex";
	private TrackRecorderServiceConnection mTrackRecorderServiceConnection;
	private TrackRecorderService mTrackRecorderService;
	/**
	 * Set by startTrackingService so the next successful onLoadingCompleted calls startTracking
	 * once; cleared right after.
	 */
	private boolean mStartImmediately;
	/**
	 * Last action mode started on this activity; onTabSelected finishes it when the tab changes.
	 */
	private ActionMode mActionMode;
	/**
	 * The "more" item found in the last onPrepareOptionsMenu; onOptionsItemSelected wraps its
	 * submenu in a MenuTree for GroupedMenuActivity.
	 */
	private MenuItem mMoreMenu;
	/**
	 * Set by onNewIntent so the following onResume switches back to the first tab; onResume clears
	 * it every time.
	 */
	private boolean mNewIntentSet;
	/**
	 * Null unless AppProperties.hasAltitudeCollector() is true; the start and stop helpers check
	 * for null before using it.
	 */
	private AltitudeCollector mAltitudeCollector;

	/**
	 * Tabs are built before the service is bound. Binding is asynchronous, so
	 * mTrackRecorderService is still null for the rest of this method and the track arrives later
	 * through onLoadingCompleted.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 5);
		setContentView(R.layout.tracking_tabactivity);

		createAndAddTabs();
		setActionBarTitle(R.string.Track_aufzeichnen);

		mStartImmediately = false;
		mNewIntentSet = false;

		// The template is loaded on a thread pool independently of the service, so its map overlay
		// may appear before or after the recorded track.
		if (this.getIntent().hasExtra(EXTRA_KEY_GEOMETRYTEMPLATE_ID)) {
			final String geometryTemplateId = this.getIntent().getStringExtra(
					EXTRA_KEY_GEOMETRYTEMPLATE_ID);
			final LoadTrackingTemplateTask loadTask = new LoadTrackingTemplateTask(this);
			loadTask.runOnThreadPool(geometryTemplateId);
		}

		if (AppProperties.hasAltitudeCollector()) {
			// Create AltitudeCollector when the feature is configured.
			mAltitudeCollector = new AltitudeCollector(this,
					new AltitudeCollector.IAltitudeCollectorListener() {

						@Override
						public void onCollectedAltitudeIncreased() {
							showCollectedAltitude();

						}
					});
		}

		// initiate trackrecorderservice->bind
		mTrackRecorderServiceConnection = new TrackRecorderServiceConnection();
		// Every extra of the launching intent is forwarded, so the service sees the same keys the
		// activity received.
		final Intent intent = new Intent(this, TrackRecorderService.class);
		intent.putExtras(this.getIntent());
		// Only an ACTION_VIEW intent with data counts as opened from outside; that enables up
		// navigation and forwards the URI as a string extra.
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_VIEW)
				&& getIntent().getData() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			intent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
			intent.putExtra(EXTRA_KEY_DATA_URI_STRING, getIntent().getData().toString());
		}
		// The service is started explicitly before binding with flags 0. Without BIND_AUTO_CREATE
		// the binding only attaches to the started service, so the service can outlive the
		// activity while recording.
		startService(intent);
		bindService(intent, mTrackRecorderServiceConnection, 0);

		// init ad's fullscreen, if enabled
		if (AppProperties.includeAdMob())
			new AdsFullscreenManager(this);
	}

	@Override
	public void onResume() {

		super.onResume();
		// After onNewIntent the first tab is reselected, but only if another tab is showing, which
		// avoids a redundant selection.
		if (mNewIntentSet && getActionBar().getSelectedNavigationIndex() != 0) {
			getActionBar().setSelectedNavigationItem(0);
		}
		mNewIntentSet = false;

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Menus are inflated only once the service holds a track; onLoadingCompleted and the first
		// track point call supportInvalidateOptionsMenu so the menu is rebuilt then.
		if (getCurrentObjectData() != null) {
			final MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.more_menu, menu);
			menuInflater.inflate(R.menu.detailstabactivity_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// DetailsMenuHelper adjusts the items only while a service is bound.
		if (mTrackRecorderService != null) {
			DetailsMenuHelper.onPrepareOptionsMenu(this, getCurrentObjectData(), menu);
		}

		// When the inflated menus are absent, findItem returns null, mMoreMenu becomes null and
		// the visibility step is skipped.
		mMoreMenu = menu.findItem(R.id.details_submenu_mehr);
		if (mMoreMenu != null && mMoreMenu.hasSubMenu()) {
			final SubMenu moreSubmenu = mMoreMenu.getSubMenu();
			// Show the more button only if its submenu has visible items and the track has a
			// location
			menu.findItem(R.id.more_menu_item).setVisible(
					moreSubmenu.hasVisibleItems() && getCurrentObjectData() != null
							&& getCurrentObjectData().hasGeolocation());
		}
		return true;
	}

	@Override
	public void unbindService(final ServiceConnection conn) {
		super.unbindService(conn);
		if (mTrackRecorderService != null) {
			mTrackRecorderService.removeTrackRecorderListener(this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(null);
			mTrackRecorderService = null;

		}
	}

	/**
	 * Home is handled like back. During a recording the user must confirm; otherwise the service
	 * is stopped and ActionBarManager performs the up navigation.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnValue = true;

		if (isHomeMenu(item)) {
			if (mTrackRecorderService != null && mTrackRecorderService.isTracking()) {

				handleCanceling();
			} else {
				stopTrackingService();
				returnValue = getActionBarManager().handleHomeAsUp(item);
			}
		} else if (item.getItemId() == R.id.more_menu_item) {
			// Request code 33 brings the chosen submenu entry back to onActivityResult, which
			// replays it through DetailsMenuHelper.
			final Intent intent = new Intent(this, GroupedMenuActivity.class);
			intent.putExtra("menutree", new MenuTree(mMoreMenu));
			startActivityForResult(intent, 33);
		} else
			returnValue = false;

		return returnValue;
	}

	@Override
	public void startOfflineSaving() {

		startOfflineSaving(null);
	}

	private SaveContentsTask saveContentsTask;

	/**
	 * Does nothing when no track is loaded. A running save is cancelled without interrupting its
	 * thread before a new SaveContentsTask saves this track with the user's map selection taken
	 * into account.
	 */
	public void startOfflineSaving(final ISaveOfflineListener listener) {
		final GPXTrack objectData = getCurrentObjectData();
		if (objectData != null) {
			// Mark it as selected to ensure that it is saved.
			objectData.setCheckedInListView(true);
			// cancel still running task
			if (saveContentsTask != null)
				saveContentsTask.cancel(false);

			saveContentsTask = new SaveContentsTask(this);
			saveContentsTask.setListener(listener);
			saveContentsTask.setConsiderUserMapSelection(true);
			saveContentsTask.run(objectData);
		}
	}

	@Override
	public void onDestroy() {

		// A service that is not recording is stopped. A recording service is only unbound, so the
		// recording continues after the activity is gone.
		if (this.saveContentsTask != null) {
			this.saveContentsTask.cancel(false);
			this.saveContentsTask = null;
		}
		if (mTrackRecorderService != null) {
			if (!mTrackRecorderService.isTracking()) {
				mTrackRecorderService.stopSelf();
			}
			unbindService(this.mTrackRecorderServiceConnection);
		}

		stopAltitudeCollecting();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While recording, back opens the confirmation dialog instead of leaving; otherwise the
		// service is stopped and the activity finishes.
		if (this.mTrackRecorderService != null && this.mTrackRecorderService.isTracking()) {

			handleCanceling();
		} else {
			stopTrackingService();
			finish();
		}
	}

	/**
	 * The dialog cannot be dismissed by touching outside it. The negative button only closes it
	 * and recording continues; the positive button stops the service and finishes the activity.
	 */
	private void handleCanceling() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Aufzeichnung_laeuft)
				.setMessage(R.string.Es_laeuft_gerade_eine_Touraufzeichnung__Wenn_Sie_Beenden_druecken__wird_die_Aufzeichnung_beendet_)
				.setCancelable(false)
				.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.Beenden, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

						dialog.dismiss();
						stopTrackingService();
						finish();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Used when leaving without a running recording or after the user confirmed the end; it stops
	 * the service before unbinding from it.
	 */
	private void stopTrackingService() {

		if (mTrackRecorderService != null) {
			mTrackRecorderService.stopSelf();
			unbindService(this.mTrackRecorderServiceConnection);

			mTrackRecorderService = null;
		}
	}

	/**
	 * Shows the summary right away so the info bar appears at recording start rather than at the
	 * first altitude increase.
	 */
	private void startAltitudeCollecting() {
		if (mAltitudeCollector != null) {
			mAltitudeCollector.startCollecting();
			showCollectedAltitude();
		}
	}

	/**
	 * Hides the info bar together with the collection, so paused or stopped recordings show no
	 * altitude summary.
	 */
	private void stopAltitudeCollecting() {
		if (mAltitudeCollector != null) {
			mAltitudeCollector.stopCollecting();
			// hide info bar
			final TrackingMapFragment fragment = getTrackingMapFragment();
			if (fragment != null)
				fragment.hideInfoBar();
		}
	}

	/**
	 * Writes the collector's overall summary into the middle slot of the map fragment's info bar;
	 * nothing happens while the map tab fragment does not exist.
	 */
	private void showCollectedAltitude() {
		// update info bar
		final TrackingMapFragment fragment = getTrackingMapFragment();
		if (fragment != null)
			fragment.showInfoBar("", mAltitudeCollector.getOverallAltitudeSummary(), "");
	}

	/**
	 * Tab order comes from a string array. Keys that fromAlpBuilderKey does not recognise (null)
	 * and types without a case are skipped. Each fragment is tagged with its enum name, which
	 * getTrackingMapFragment and onTabSelected rely on.
	 */
	private void createAndAddTabs() {
		final String[] detailsTabOrder = getResources().getStringArray(
				R.array.tab_order_details_trackrecord);
		if (detailsTabOrder != null && detailsTabOrder.length > 0) {
			for (int i = 0; i < detailsTabOrder.length; i++) {
				final IDetailsFragment.DetailsTabType tabType = IDetailsFragment.DetailsTabType
						.fromAlpBuilderKey(detailsTabOrder[i]);
				if (tabType != null) {
					final Bundle fragmentArguments = new Bundle();
					switch (tabType) {
					case MAP:
						getActionBarManager().addABNavigationItem(
								getActionBar().newTab().setText(R.string.Karte),
								new TabListener<TrackingMapFragment>(this, tabType.name(),
										TrackingMapFragment.class, fragmentArguments));
						break;
					case IMAGES:
						// List and statistic fragments receive their tab type as an argument to
						// decide what to show; the map tab gets an empty bundle.
						fragmentArguments
								.putString("IDetailsFragment-tabtype", tabType.name());
						getActionBarManager().addABNavigationItem(
								getActionBar().newTab().setText(R.string.Bilder),
								new TabListener<GPXListFragment>(this, tabType.name(),
										GPXListFragment.class, fragmentArguments));
						break;
					case WAYPOINTS:
						fragmentArguments
								.putString("IDetailsFragment-tabtype", tabType.name());
						getActionBarManager().addABNavigationItem(
								getActionBar().newTab().setText(R.string.Wegpunkte),
								new TabListener<GPXListFragment>(this, tabType.name(),
										GPXListFragment.class, fragmentArguments));
						break;
					case TRACK_STATISTIC:
						fragmentArguments
								.putString("IDetailsFragment-tabtype", tabType.name());
						getActionBarManager().addABNavigationItem(
								getActionBar().newTab().setText(R.string.Statistik),
								new TabListener<DetailsWebViewFragment>(this, tabType.name(),
										DetailsWebViewFragment.class, fragmentArguments));
						break;
					default:
						break;
					}
				}
			}
		}
		// ActionBarManager is initialised only after all navigation items have been added.
		getActionBarManager().init(getActionBar());
		getActionBarManager().setGlobalTabListener(this);

		// The start tab is matched against the raw keys of the array, and the position of the
		// matching key is selected; if no key matches, no tab is selected here.
		if (getIntent().getStringExtra("startTabKey") != null) {
			final String tabKey = getIntent().getStringExtra("startTabKey");
			for (int i = 0; i < detailsTabOrder.length; i++) {
				if (detailsTabOrder[i].equals(tabKey)) {
					getActionBar().setSelectedNavigationItem(i);
					return;
				}
			}
		} else {
			// select first tab by default
			getActionBar().setSelectedNavigationItem(0);
		}
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// Intents from the recording notification only bring this screen forward. Any other intent
		// replaces the current one, stops the bound service and starts and binds a new service
		// with the new intent's extras.
		if (!intent.getBooleanExtra("fromNotification", false)) {

			setIntent(intent);
			mNewIntentSet = true;

			if (mTrackRecorderService != null)
				mTrackRecorderService.stopSelf();

			unbindService(this.mTrackRecorderServiceConnection);
			final Intent serviceIntent = new Intent(this, TrackRecorderService.class);
			serviceIntent.putExtras(intent);
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)
					&& intent.getData() != null) {
				serviceIntent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
				serviceIntent.putExtra(EXTRA_KEY_DATA_URI_STRING, intent.getData().toString());
			}

			startService(serviceIntent);
			bindService(serviceIntent, mTrackRecorderServiceConnection, 0);
		}
		super.onNewIntent(intent);
	}

	/**
	 * Returns null before the service connects, after it is unbound, or while the service holds no
	 * track.
	 */
	public GPXTrack getCurrentObjectData() {
		return mTrackRecorderService == null ? null
				: mTrackRecorderService.getCurrentObjectData();
	}

	/**
	 * A photo needs a current position. CameraActivity stores the picture in the track directory,
	 * and its result returns with request code 1.
	 */
	@Override
	public void createGPXImage() {
		if (this.hasLastTrackPoint()) {
			final Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("extra_storage_path", mTrackRecorderService.getTrackDir()
					.getAbsolutePath());
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void createGPXWaypoint() {

		if (this.hasLastTrackPoint()) {
			final GPXWaypoint waypoint = new GPXWaypoint();
			// The timestamp id is only a placeholder; showWaypointDialog replaces it with the
			// entered title.
			waypoint.setId(Long.toString(System.currentTimeMillis()));

			showWaypointDialog(waypoint);
		} else {
			Toast.makeText(this, R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public TrackRecorder.RecordingStatus getRecordingStatus() {
		// Reports STOPPED while no service is bound, so callers never see a null status.
		return mTrackRecorderService != null ? mTrackRecorderService.getRecordingStatus()
				: TrackRecorder.RecordingStatus.STOPPED;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 33 carries a MenuTree from GroupedMenuActivity. Every other request code is
		// treated as a camera result whose "uri" extra holds a file path.
		if (requestCode == 33) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				final MenuTree clickedMenuItem = data
						.getParcelableExtra("menutree");
				DetailsMenuHelper
						.onOptionsItemSelected(this, getCurrentObjectData(), clickedMenuItem);
			}
		} else {
			if (resultCode == Activity.RESULT_OK) {
				final String path = data.getStringExtra("uri");
				final File imageFile = new File(path);
				if (imageFile.exists()) {
					final GPXImage gpxImage = new GPXImage();
					gpxImage.setId("file://".concat(path));
					showImageDialog(gpxImage);
				}
			}
		}
	}

	public boolean hasLastTrackPoint() {
		return mTrackRecorderService != null && mTrackRecorderService.getLastTrackPoint() != null;
	}

	/**
	 * The service's startTracking is used for resuming as well; altitude collection restarts with
	 * it.
	 */
	@Override
	public void resumeTracking() {

		if (mTrackRecorderService != null)
			mTrackRecorderService.startTracking();

		startAltitudeCollecting();
	}

	@Override
	public void pauseTracking() {
		if (mTrackRecorderService != null)
			mTrackRecorderService.pauseTracking();

		stopAltitudeCollecting();
	}

	@Override
	public void stopTracking() {
		if (mTrackRecorderService != null)
			mTrackRecorderService.stopTracking();

		stopAltitudeCollecting();
	}

	/**
	 * Recording needs mounted external storage. If the loaded track already has an id, the user
	 * chooses between new, continue and template; otherwise the title dialog starts a first
	 * recording. Altitude collection starts before any choice is made.
	 */
	@Override
	public void startTracking() {

		// only start if external storage is mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			startAltitudeCollecting();
			final GPXTrack gpxTrack = getCurrentObjectData();
			if (gpxTrack != null && gpxTrack.getId() != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Neue_Tour_aufzeichnen__Tour_fortsetzen_oder_diese_Tour_als_Vorlage_verwenden_)
						.setItems(
								new String[] { getString(R.string.Neu),
										getString(R.string.Fortsetzen),
										getString(R.string.Vorlage) },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										// which is the position in the item array: 0 restarts with
										// an empty service, 1 continues the current track, 2
										// restarts using the current track's geometry as a
										// template.
										switch (which) {
										case 0: // new

											startTrackingService(null);
											break;
										case 1: // continue

											if (mTrackRecorderService != null)
												mTrackRecorderService.startTracking();
											break;
										case 2: // template
											if (mTrackRecorderService != null) {
												startTrackingService(mTrackRecorderService
														.getCurrentObjectData().getGeometry());
											}

											break;
										}
										dialog.dismiss();
									}
								});
				builder.show();
			} else {
				showTrackDialog();
			}
		} else {
			Toast.makeText(
					this,
					R.string.Das_Tracking_konnte_nicht_gestartet_werden_Bitte_uberpruefen_Sie_die_Verfuegbarkeit_Ihres_externen_Telefonspeichers,
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onFragmentFullscreenToggled(final boolean fullscreenEnabled) {
		// Hiding the action bar lets a fullscreen map use the whole screen.
		if (fullscreenEnabled)
			getActionBar().hide();
		else
			getActionBar().show();
	}

	@Override
	public void onCompassToggled(final boolean isOn) {
		// do nothing
	}

	@Override
	public void onSelectedLayerChanged() {
		// do nothing
	}

	/**
	 * Clears the title and sets mStartImmediately, so the recording starts once the new service
	 * reports its loaded track. The new intent carries only the optional template and none of the
	 * activity's extras. The old service is stopped and unbound before the new one is started and
	 * bound.
	 */
	private void startTrackingService(final String importXml) {
		getActionBar().setTitle("");
		mStartImmediately = true;
		final Intent intent = new Intent(this, TrackRecorderService.class);
		if (importXml != null) {
			intent.putExtra(EXTRA_KEY_GEOMETRYTEMPLATE, importXml);
		}
		if (mTrackRecorderService != null)
			mTrackRecorderService.stopSelf();
		unbindService(this.mTrackRecorderServiceConnection);
		startService(intent);
		bindService(intent, mTrackRecorderServiceConnection, 0);
	}

	private void showTrackDialog() {
		// A title is accepted only if no .gpx file in the tracks directory has the same name as
		// the filename generated from it. Entering a title names the track, sets RESULT_OK, starts
		// the service recording and records a usage aspect that depends on the login state.
		TitleInputDialog
				.create(this, new TitleInputDialog.ITitleInputListener() {
					@Override
					public void onTitleEntered(final String title) {

						getActionBar().setTitle(title);
						setResult(Activity.RESULT_OK);
						if (mTrackRecorderService != null) {
							mTrackRecorderService.onTitleSelected(title);

							mTrackRecorderService.startTracking();
						}
						Toast.makeText(
								TrackingTabActivity.this,
								R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_,
								Toast.LENGTH_LONG).show();

						UsageTracing
								.instance()
								.trackAspect(
										UserData.userLoggedIn() ? AspectX.TRACK_RECORDED_COMMUNITY
												: AspectX.TRACK_RECORDER_ANONYMOUS);
					}
				})
				.setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {

					@Override
					public boolean acceptTitle(final String inputTitle) {

						boolean acceptTitle = true;

						final String inputTitleFileName = FileUtils
								.generateFilename(inputTitle);

						final File mirorixDirectory = MyApplication
								.getTracksDirectory();
						// The directory is created first so listFiles can scan it; if it still
						// cannot be listed, the null check accepts the title.
						if (!mirorixDirectory.exists()) {
							mirorixDirectory.mkdirs();
						}

						final File[] files = mirorixDirectory
								.listFiles(new FileFilter() {
									@Override
									public boolean accept(final File file) {
										return !file.isDirectory()
												&& file.getName()
														.toLowerCase(
																Locale.getDefault())
														.endsWith(".gpx");
									}
								});

						if (files != null) {
							for (final File file : files) {

								final String fileName = file.getName();
								// Drops the four-character ".gpx" suffix, so "Hike.gpx" becomes
								// "Hike" for comparison with the generated filename.
								final String cleanFileName = fileName
										.substring(0, fileName.length() - 4);
								if (cleanFileName.equals(inputTitleFileName)) {
									acceptTitle = false;
									break;
								}
							}
						}
						return acceptTitle;
					}
				})
				.setCaption(R.string.Tourname)
				.show();
	}

	private void showWaypointDialog(final GPXWaypoint waypoint) {
		// Waypoint titles must differ from every existing waypoint title by exact string
		// comparison. The waypoint takes the last track point's position, and Integer.MAX_VALUE
		// marks a missing altitude.
		TitleInputDialog
				.create(this, new TitleInputDialog.ITitleInputListener() {
					@Override
					public void onTitleEntered(final String title) {

						final Location wpLocation = mTrackRecorderService.getLastTrackPoint();
						waypoint.setTitle(title);
						// Id and title become equal here, and onClick deletes items by matching
						// this id against a view tag.
						waypoint.setId(title);
						waypoint.setLatitude(wpLocation.getLatitude());
						waypoint.setLongitude(wpLocation.getLongitude());
						waypoint.setAltitude(wpLocation.hasAltitude() ? (int) wpLocation
								.getAltitude() : Integer.MAX_VALUE);

						final GPXTrack gpxTrack = getCurrentObjectData();
						// The waypoint list is created lazily on the first waypoint.
						if (gpxTrack.getGpxWaypoints() == null) {
							final ArrayList<GPXWaypoint> gpxItems = new ArrayList<GPXWaypoint>();
							gpxTrack.setGpxWaypoints(gpxItems);
						}
						gpxTrack.getGpxWaypoints().add(waypoint);
						updateTrackingFragment();
					}
				})

				.setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {

					@Override
					public boolean acceptTitle(final String inputTitle) {
						boolean returnValue = true;

						final List<GPXWaypoint> wpList = getCurrentObjectData().getGpxWaypoints();
						if (wpList != null) {
							for (final GPXWaypoint wp : wpList) {
								if (wp.getTitle().equals(inputTitle)) {
									returnValue = false;
									break;
								}
							}
						}

						return returnValue;
					}
				}).setCaption(R.string.Wegpunkt_Titel).show();
	}

	private void showImageDialog(final GPXImage gpxImage) {
		// Renames the camera's placeholder file to <generated title>.png in the track directory,
		// then fills in position, altitude and heading. Cancelling deletes the placeholder. The
		// first image of a track also becomes its preview image.
		TitleInputDialog
				.create(this, new TitleInputDialog.ITitleInputListener() {
					@Override
					public void onTitleEntered(final String title) {

						// Bild Umbenennen

						final String titlerichtig = FileUtils.generateFilename(title);

						final File placeholderfile = new File(gpxImage.getId().replace(
								"file://", ""));

						final File imagefile = new File(mTrackRecorderService.getTrackDir(),
								titlerichtig.concat(".png"));
						placeholderfile.renameTo(imagefile);

						gpxImage.setId("file://".concat(imagefile.getAbsolutePath()));

						final Location wpLocation = mTrackRecorderService.getLastTrackPoint();
						gpxImage.setTitle(title);
						gpxImage.setLatitude(wpLocation.getLatitude());
						gpxImage.setLongitude(wpLocation.getLongitude());
						gpxImage.setAltitude(wpLocation.hasAltitude() ? (int) wpLocation
								.getAltitude() : Integer.MAX_VALUE);
						// Integer.MAX_VALUE stays as the heading until an orientation reading
						// arrives.
						gpxImage.setHeading(Integer.MAX_VALUE);
						// kompass

						final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
						// The listener unregisters itself after the first event, so the image
						// receives one heading taken shortly after the title is entered.
						final SensorEventListener seListener = new SensorEventListener() {
							@Override
							public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

							}

							@Override
							public void onSensorChanged(final SensorEvent event) {
								// values[0] of the orientation sensor is the azimuth in degrees,
								// truncated to an int.
								gpxImage.setHeading((int) event.values[0]);
								sensorManager.unregisterListener(this);
							}
						};
						sensorManager.registerListener(seListener,
								sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
								SensorManager.SENSOR_DELAY_GAME);

						final GPXTrack gpxTrack = getCurrentObjectData();
						// hier sind alle vorhandenen Bilder
						if (gpxTrack.getGpxImages() == null) {
							final ArrayList<GPXImage> gpxItems = new ArrayList<GPXImage>();
							gpxTrack.setGpxImages(gpxItems);
							// Erstes Bild wird zum Vorschau Bild
							gpxTrack.setImageid(gpxImage.getId());
						}
						gpxTrack.getGpxImages().add(gpxImage);
						updateTrackingFragment();
					}
				})
				.setCancelListener(new TitleInputDialog.ICancelListener() {

					@Override
					public void onInputCanceled() {
						final File placeholderfile = new File(gpxImage.getId().replace(
								"file://", ""));
						placeholderfile.delete();

					}
				})
				.setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {

					@Override
					public boolean acceptTitle(final String inputTitle) {

						// A title is rejected if it equals an existing image title or maps to the
						// same generated filename. Two such titles would rename different photos
						// to the same .png file.
						boolean acceptTitle = true;

						final String inputTitleFileName = FileUtils
								.generateFilename(inputTitle);
						final List<GPXImage> imageList = getCurrentObjectData().getGpxImages();

						if (imageList != null)
							for (final GPXImage image : imageList) {

								if (image.getTitle().equals(inputTitle)) {
									acceptTitle = false;
									break;
								}
								if (FileUtils.generateFilename(image.getTitle()).equals(
										inputTitleFileName)) {
									acceptTitle = false;
									break;
								}

							}
						return acceptTitle;
					}

				}).setCaption(R.string.Bild_Titel).show();
	}

	/**
	 * Both update methods forward to the service only while one is bound.
	 */
	public synchronized void updateAndExportObjectData() {
		if (this.mTrackRecorderService != null)
			mTrackRecorderService.updateAndExportObjectData();
	}

	public synchronized void updateObjectData() {
		if (this.mTrackRecorderService != null)
			mTrackRecorderService.updateObjectData();
	}

	@Override
	public void onClick(final View v) {
		if (v.getTag() != null && v.getTag() instanceof String) {
			final String wpId = (String) v.getTag();
			final GPXTrack gpxTrack = getCurrentObjectData();
			for (int i = 0; i < gpxTrack.getGpxItems().size(); i++) {
				if (gpxTrack.getGpxItems().get(i).getId().equals(wpId)) {
					final GPXWaypoint deletedWaypoint = gpxTrack.getGpxItems().remove(i);
					if (deletedWaypoint instanceof GPXImage) {
						gpxTrack.getGpxImages().remove(deletedWaypoint);
						// delete waypoint and image
						final File placeholderfile = new File(deletedWaypoint.getId().replace(
								"file://", ""));
						placeholderfile.delete();
					} else {
						gpxTrack.getGpxWaypoints().remove(deletedWaypoint);
					}
					break;
				}
			}

			this.updateTrackingFragment();
		}
	}

	@Override
	public ActionMode startActionMode(final ActionMode.Callback callback) {
		// The mode is kept so a tab change can finish it.
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}

	@Override
	public void onTabSelected(final String tag) {
		// The statistic tab triggers an update and export first, so it shows the latest recording.
		if (tag.equals(IDetailsFragment.DetailsTabType.TRACK_STATISTIC.name()))
			updateAndExportObjectData();

		if (mActionMode != null) {
			// Finish running action modes when tab is changed
			mActionMode.finish();
		}
	}

	@Override
	public void onNewTrackPoint(final Vector<Location> allTrackpoints, final Location lastTrackPoint) {
		Log.e(getClass(), "onUpdatedObjectData called");
		// The first point makes position-dependent menu items and the fragment refresh; after
		// that, each point only updates the map line.
		if (allTrackpoints.size() == 1) {
			this.supportInvalidateOptionsMenu();
			updateTrackingFragment();
		}
		// update map
		final TrackingMapFragment fragment = getTrackingMapFragment();
		if (fragment != null)
			fragment.setTrackpoints(allTrackpoints);
	}

	@Override
	public void onRecordingStatusChanged(final TrackRecorder.RecordingStatus newStatus) {
		// update map
		final TrackingMapFragment fragment = getTrackingMapFragment();
		// Passes the status to the map fragment only while that fragment exists.
		if (fragment != null)
			fragment.setRecordingStatus(newStatus);
	}

	@Override
	public void onTick(final int passedSeconds) {
	}

	@Override
	public void onNewEstimatedLocation(final Location lastTrackPoint) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onLoadingFailed() {
		// A failed load takes the null path of onLoadingCompleted, which shows an error dialog
		// that finishes the activity.
		this.onLoadingCompleted(null);
	}

	@Override
	public void onLoadingCompleted(final GPXTrack trackData) {
		// A loaded track sets the title, rebuilds the menu, refreshes the fragment and starts a
		// pending recording requested by startTrackingService.
		if (trackData != null) {
			getActionBar().setTitle(trackData.getTitle());
			this.supportInvalidateOptionsMenu();

			updateTrackingFragment(trackData);
			if (mStartImmediately) {
				startTracking();
				mStartImmediately = false;
			}
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Fehler_beim_Importieren))
					.setMessage(getString(R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden))
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							finish();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}

	}

	@Override
	public void onLoadingCompletedMultipleResult(final List<GPXTrack> trackDataList,
			final String objectIdentifier, final boolean openedExtern) {
		final String[] tracksTitles = new String[trackDataList.size()];
		for (int i = 0; i < trackDataList.size(); i++) {
			tracksTitles[i] = trackDataList.get(i).getTitle();
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Welchen_Track_moechten_Sie_importieren_).setItems(
				tracksTitles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (which == 0) {
							mergeAllTracks();
						} else {
							importTrackWithIndex(which);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				finish();

			}
		}).show();
	}

	private void importTrackWithIndex(final int which) {
		// Launches a new instance of this activity with the current extras plus the chosen index,
		// and re-adds the external-view flags exactly as onCreate does for the service.
		final Intent importIntent = new Intent(this, TrackingTabActivity.class);
		importIntent.putExtras(getIntent());

		importIntent.putExtra(TrackingTabActivity.EXTRA_KEY_TRACK_INDEX, which);
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_VIEW)
				&& getIntent().getData() != null) {
			importIntent.putExtra(EXTRA_KEY_OPENED_EXTERN, true);
			importIntent.putExtra(EXTRA_KEY_DATA_URI_STRING, getIntent().getData().toString());
		}
		startActivity(importIntent);
	}

	/**
	 * After the user confirms, index 0 is imported, which is the position that led here.
	 */
	private void mergeAllTracks() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.Hinweis)
				.setMessage(
						R.string.Einzelne_Tracks_werden_systemisch_bedingt_per_Luftlinie_miteinander_verbunden_)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						importTrackWithIndex(0);
					}
				}).show();

	}

	private void updateTrackingFragment() {
		updateTrackingFragment(getCurrentObjectData());
	}

	private void updateTrackingFragment(final GPXTrack gpxTrack) {
		// Whatever fragment fills realtabcontent is cast to ITrackingFragment, so every tab
		// fragment placed there must implement it.
		final ITrackingFragment fragment = (ITrackingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.realtabcontent);
		if (fragment != null)
			fragment.onNewTrackData(gpxTrack);
	}

	private TrackingMapFragment getTrackingMapFragment() {
		// Found by tag, so it works even when another tab is showing; it is null until the map tab
		// has been created.
		final String tag = IDetailsFragment.DetailsTabType.MAP.name();
		final TrackingMapFragment fragment = (TrackingMapFragment) getSupportFragmentManager()
				.findFragmentByTag(tag);
		return fragment;

	}

	// -----------------------------------------------------------------------------------------------------------
	// Loading a geometry template
	// -----------------------------------------------------------------------------------------------------------
	private class LoadTrackingTemplateTask extends
			LoadWithProgressTask<Object, Object, DetailedTourOrPoi> {

		/**
		 * Looks up the id in internal storage first and falls back to the web; any result is
		 * cached again and drawn on the map as a layer.
		 */
		private OAApiV1 mApi;

		public LoadTrackingTemplateTask(final Activity activity) {
			super(activity);
			mApi = OAApiV1.instance(activity);
		}

		@Override
		protected void onDialogCancelled() {
			// Cancelling the progress dialog finishes the whole activity.
			this.getActivity().finish();

		}

		@Override
		protected DetailedTourOrPoi doInBackground(final Object... params) {
			// params[0] is the geometry template id passed by onCreate.
			final String tourOrPoiId = (String) params[0];
			DetailedTourOrPoi found = null;

			// A failure while reading storage is treated like a miss, so the web lookup still
			// runs.
			try {
				found = mApi.receiveDetailedGsonFromInternalStorage(tourOrPoiId);
			} catch (final Exception e) {
				found = null;
				e.printStackTrace();
			}

			if (found == null) {
				final Set<DetailedTourOrPoi> foundList = mApi
						.receiveDetailedTourOrPoisFromWeb(tourOrPoiId);

				// Only the first element the set's iterator returns is used.
				if (foundList != null && foundList.size() > 0) {
					found = foundList.iterator().next();
				}
			}

			if (found != null)
				mApi.cacheDetailedGsonToInternalStorage(tourOrPoiId, found);

			return found;
		}

		@Override
		protected void onPostExecute(final DetailedTourOrPoi tourOrPoi) {
			super.onPostExecute(tourOrPoi);

			// display tour or poi if one exists
			if (tourOrPoi != null) {
				// add tour or poi to map layer container
				final MapLayerSelectorTourOrPoi mapLayerSelectorTourOrPoi = new MapLayerSelectorTourOrPoi(
						tourOrPoi);
				// The layer is added to the shared MapLayerContainer even when no map fragment
				// exists yet.
				MapLayerContainer.instance().applyMapLayerSelector(mapLayerSelectorTourOrPoi);

				// add tour or poi to map fragment, found by its tag even when another tab is showing
				final TrackingMapFragment trackingMapFragment = getTrackingMapFragment();
				// organizeLayers runs only when the map fragment and its map exist; otherwise the
				// layer is only held in the container.
				if (trackingMapFragment != null && trackingMapFragment.getMap() != null) {
					trackingMapFragment.organizeLayers();
				}
			}
		}
	}

	public class TrackRecorderServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			Log.e(getClass(), "Service connected");

			// Listeners are registered before the status is pushed and the load is requested, so
			// the activity receives both the current status and the loading result.
			mTrackRecorderService = ((TrackRecorderService.TrackRecorderServiceBinder) service).getService();
			mTrackRecorderService.addTrackRecorderListener(TrackingTabActivity.this);
			mTrackRecorderService.setTrackRecorderServiceLoadingListener(TrackingTabActivity.this);
			mTrackRecorderService.notifyListenersAboutRecordingStatus();
			mTrackRecorderService.loadTrack();

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Log.e(getClass(), "Service disconnected");
			// The activity cannot work without its service, so an unexpected disconnect closes it.
			finish();

		}

	}

}
