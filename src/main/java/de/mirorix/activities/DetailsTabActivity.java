/*
 * Displays one detailed tour, POI or ski resort in action-bar tabs whose order comes from a
 * string-array resource, then loads the object's data off the main thread and hands it to the tab
 * fragments. onCreate reads the object id and type from either a link Uri or intent extras, builds
 * the tabs, and starts LoadElementTask. That task takes the cached copy (refreshing it in the
 * background) or falls back to the web, fills in related data, and in onPostExecute stores the
 * result in currentObjectData. The options menu, offline saving, comment galleries, audio/video
 * playback and the geo game all read currentObjectData, so they depend on a finished load.
 * Services for location, media playback and geo gaming are bound and unbound across the lifecycle
 * callbacks.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.FavoritesManager;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.MenuTree;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailsWebViewFragment;
import de.mirorix.fragments.GalleryFragment;
import de.mirorix.fragments.IDetailsFragment;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.framework.Action;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.images.IImageHolder;
import de.mirorix.location.LocalService;
import de.mirorix.location.LocalServiceConnector;
import de.mirorix.location.LocalServiceOptions;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerSelectorQRCode;
import de.mirorix.maps.MapLayerSelectorTourOrPoi;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.media.MediaPlayerServiceConnection;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.Images;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;
import de.mirorix.saveoffline.DownloadFile;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.share.FacebookConnector;
import de.mirorix.tools.GeoGamingAccess;
import de.mirorix.tools.GeoGamingService;
import de.mirorix.tools.GeoGamingServiceConnection;
import de.mirorix.tools.IGeoGamingListener;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.DetailsMenuHelper;
import de.mirorix.utils.Log;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.views.MediaPlayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Shows a tour, POI or ski resort in tabs and keeps its loaded data available to the
 * tab contents via getCurrentObjectData().
 *
 * The activity is started either via showDetails or via a link whose host is the object type
 * and whose first path segment is the object id.
 */
public class DetailsTabActivity extends ActionBarActivity implements
        BaseMapFragment.MapFragmentContainerHolder,
        ActionBarManager.GlobalTabListener,
        IImageHolder, IOfflineSaver, FacebookConnector.IFacebookLoginActivity {

    /**
     * Intent extra key for a boolean; when it is true, onCreate locks the screen to portrait and
     * then asks OrientationUtils to return the activity to automatic orientation after a delay.
     */
    public static final String EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait";

    /**
     * Limits how old a cached object may be before LoadElementTask rejects it and loads from the
     * web. NONE accepts a cached copy of any age, MODERATE accepts up to one week and STRICT up to
     * one hour. estimateUpdatePolicy picks the value.
     */
    public enum UpdatePolicy {
        NONE,
        MODERATE,
        STRICT;
    }

    // data
    private DetailedTourOrPoi currentObjectData;
    /**
     * Id handed to every LoadElementTask run. It comes from the first path segment of a link or
     * from the "objectId" extra, and it is an empty string for a link with no path segments.
     */
    private String mObjectId;
    /**
     * Link host or "objectType" extra; it picks the tour or POI tab order and turns on
     * ski-resort-only behaviour (lifts tab, STRICT policy). It may be null on a normal start
     * without the extra.
     */
    private String mObjectType;
    // task handling
    private LoadElementTask mLoadElementTask;
    /**
     * Download and save tasks are kept in fields so onDestroy can cancel whichever ones are still
     * referenced.
     */
    private DownloadFileTask mDownloadFileTask;
    private SaveContentsTask mSaveContentsTask;

    // api interface
    private OAApiV1 mApi;


    // strings for the view
    private String mHeaderText;
    /**
     * Created only in startGeoGame; onResume rebinds the geo gaming service only when this field
     * is already set, so the binding exists only after a game has been started here.
     */
    private GeoGamingServiceConnection mGeoGameConnection;
    private IGeoGamingListener mGeoGameListener;
    /**
     * Set through setLoginHandler; onActivityResult forwards Facebook authorization results to it
     * only while it is non-null.
     */
    private FacebookConnector.IFacebookLoginHandler mFacebookLoginHandler;
    /**
     * True between onResume and onPause; onPostExecute checks it before reorganizing tabs or
     * starting the geo game.
     */
    private boolean mResumed;
    /**
     * Bound in initLocalServiceConnector and unbound in onDestroy only if it reports that it is
     * still bound.
     */
    private LocalServiceConnector localServiceConnector;
    /**
     * Stays null until initMultimediaSupport runs for an object with audio, which is why the media
     * branches check it for null first.
     */
    private MediaPlayerServiceConnection mMediaPlayerServiceConnection;
    private MediaPlayerView mMediaPlayerView;
    /**
     * Captured on every onPrepareOptionsMenu call; when the "more" item is picked, its submenu is
     * packed into a MenuTree for GroupedMenuActivity.
     */
    private MenuItem mMoreMenu;


    /*
     * Lifecycle-Methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, 5);
        setContentView(R.layout.details_tabactivity);
        // init infrastructure
        mApi = OAApiV1.instance(this);
        // Link start: the host is the object type and the first path segment the id, so a link
        // with host T and path /42/x yields type T and id 42. A link start sets no header text, so
        // the title is taken from the loaded data later.
        if (getIntent().getData() != null) {
            // start is opened from a link
            getActionBar().setDisplayHomeAsUpEnabled(true);
            final Uri data = getIntent().getData();
            mObjectType = data.getHost();
            final List<String> params = data.getPathSegments();
            // The empty-string fallback keeps mObjectId non-null, so the load still runs and ends
            // in the connection-error dialog if nothing is found.
            mObjectId = params.size() > 0 ? params.get(0) : "";
            // ensure Location Services are running
            LocationManagement.instance();
        } else {
            // normal activity start
            mHeaderText = getIntent().getStringExtra("headerText");
            // Any of these extras may be missing; a null type yields the POI tab order in
            // createAndAddTabs.
            mObjectId = getIntent().getStringExtra("objectId");
            mObjectType = getIntent().getStringExtra("objectType");
        }

        // Tabs are built before any data exists, from the type alone; tabs that turn out to be
        // empty are hidden later by organizeTabs once the load has finished.
        createAndAddTabs();
        // assign header and title
        if (mHeaderText != null) {
            setActionBarTitle(mHeaderText);
        }

        // lock to portrait if requested, then return to auto orientation after a delay
        if(getIntent().getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT,false)){
            // The portrait lock is temporary: OrientationUtils gets the activity and a delay value
            // and resets it to automatic orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            OrientationUtils.resetActivityToAutoOrientation(this, 5000L);
        }

        // The load starts right away; its result reaches the UI only in onPostExecute, so
        // currentObjectData stays null until then.
        mLoadElementTask = new LoadElementTask(this);
        mLoadElementTask.runOnThreadPool(mObjectId);

    }

    /**
     * Reads the tour or POI tab order from resources and maps each key through fromAlpBuilderKey.
     * Each recognised type gets a tab whose TabListener tag is the enum name; that same tag is
     * later used by showTab, organizeTabs and onTabSelected. After the loop the navigation is
     * initialised, this activity is registered as global tab listener, and the start tab is
     * selected.
     */
    private void createAndAddTabs() {
        final Resources res = getResources();
        // A null type counts as "not a tour", so such objects get the POI tab order.
        boolean isTour = mObjectType != null && DetailedTourOrPoiType.isTour(mObjectType);
        final String[] tabOrder = (isTour) ? res.getStringArray(R.array.tab_order_details_tour) : res.getStringArray(R.array.tab_order_details_poi);

        if (tabOrder != null && tabOrder.length > 0) {

            for (int i = 0; i < tabOrder.length; i++) {
                // A key the enum does not recognise yields null and is skipped, so an unknown
                // entry in the resource array simply produces no tab.
                final IDetailsFragment.DetailsTabType tabType = IDetailsFragment.DetailsTabType.fromAlpBuilderKey(tabOrder[i]);
                if (tabType == null) {
                    continue;
                }
                final Bundle args = new Bundle();
                switch (tabType) {
                    case DETAILS:
                        // Several tabs share DetailsWebViewFragment; the tab type placed in the
                        // arguments under "IDetailsFragment-tabtype" is what tells each instance
                        // which content it renders.
                        args.putString("IDetailsFragment-tabtype", tabType.name());
                        getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(
                                R.string.Details),
                                new TabListener<>(this, tabType.name(), DetailsWebViewFragment.class,
                                        args));
                        break;
                    case ELEVATIONPROFILE:
                        args.putString("IDetailsFragment-tabtype", tabType.name());
                        getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(
                                R.string.Profil),
                                new TabListener<>(this, tabType.name(), DetailsWebViewFragment.class,
                                        args));
                        break;
                    case LIFTS:
                        // only generate for skiresorts
                        if (DetailedTourOrPoiType.skiresort.matches(mObjectType)) {
                            args.putString("IDetailsFragment-tabtype", tabType.name());
                            getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(
                                    getString(R.string.Lifte_Pisten)),
                                    new TabListener<>(this, tabType.name(), DetailsWebViewFragment.class,
                                            args));
                        }
                        break;
                    case IMAGES:
                        // The gallery tab is the only tab created without an arguments bundle.
                        getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(
                                R.string.Bilder),
                                new TabListener<>(this, tabType.name(), GalleryFragment.class));
                        break;
                    case MAP:
                        // The QR content is forwarded only when present, while "game_id" is always
                        // put, as null when the extra is absent.
                        if (getIntent().hasExtra("qrCodeContent")) {
                            args.putString("qrCodeContent", getIntent().getStringExtra("qrCodeContent"));
                        }
                        args.putString("game_id", getIntent().getStringExtra("game_id"));
                        getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(
                                R.string.Karte),
                                new TabListener<>(this, tabType.name(), MapFragmentContainer.class,
                                        args));
                        break;
                    case OFFLINE:
                        args.putString("IDetailsFragment-tabtype", tabType.name());
                        getActionBarManager().addABNavigationItem(
                                getActionBar().newTab().setText(R.string.Offline),
                                new TabListener<>(
                                        this, tabType.name(), DetailsWebViewFragment.class, args));
                        break;
                }
            }
        }
        // init Navigation
        getActionBarManager().init(getActionBar());
        // get notified about tab changes
        getActionBarManager().setGlobalTabListener(this);
        // select the start tab
        refreshTabSelection();
    }

    /**
     * Start-tab precedence: "forcedSingleTabKey" wins and also hides the navigation so only that
     * tab is reachable, then "startTabKey", otherwise the first navigation item. It is also rerun
     * after organizeTabs hides tabs and when the geo game asks to open the map.
     */
    private void refreshTabSelection() {
        if (getIntent().getStringExtra("forcedSingleTabKey") != null) {
            final String tabTag = getIntent().getStringExtra("forcedSingleTabKey");
            showTab(tabTag, true);
        } else if (getIntent().getStringExtra("startTabKey") != null) {
            final String tabTag = getIntent().getStringExtra("startTabKey");
            showTab(tabTag, false);
        } else {
            // Selects navigation position 0, the first tab that was added from the order array.
            getActionBar().setSelectedNavigationItem(0);
        }
    }

    /**
     * The tag may be either a tab tag (enum name) or a builder key from the resource array. It is
     * first tried as given; if no visible tab has that tag, it is converted through
     * fromAlpBuilderKey to the enum name. If neither form matches a visible tab, nothing is
     * selected or hidden.
     */
    private void showTab(final String tabTag, final boolean hideNavigationItems) {
        String tagToShow = tabTag;
        if (!getActionBarManager().containsAndShowsABNavigationItem(getActionBar(), tabTag)) {
            final IDetailsFragment.DetailsTabType type = IDetailsFragment.DetailsTabType.fromAlpBuilderKey(tabTag);
            if (type != null) {
                tagToShow = type.name();
            }
        }
        if (getActionBarManager().containsAndShowsABNavigationItem(getActionBar(), tagToShow)) {
            getActionBarManager().selectNavigationItem(getActionBar(), tagToShow);
            if (hideNavigationItems) {
                getActionBarManager().hideNavigation(getActionBar());
            }
        }
    }

    /**
     * Runs on the LoadElementTask background thread. An "updatePolicy" extra must spell an enum
     * constant exactly, e.g. "MODERATE"; an unknown name falls back to NONE. Without the extra,
     * ski resorts get STRICT and every other type NONE.
     */
    private UpdatePolicy estimateUpdatePolicy() {
        UpdatePolicy policy = UpdatePolicy.NONE;// default
        if (getIntent().hasExtra("updatePolicy")) {
            try {
                policy = UpdatePolicy.valueOf(getIntent().getStringExtra("updatePolicy"));
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
                policy = UpdatePolicy.NONE;
            }
        } else if (DetailedTourOrPoiType.skiresort.matches(mObjectType)) {
            // Ski resorts default to STRICT, so their cached data is only accepted for one hour.
            policy = UpdatePolicy.STRICT;
        }
        return policy;
    }


    /**
     * Marks the activity as resumed and re-establishes service bindings that onPause or onStop
     * dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // A fresh connection object is bound each time, reusing the listener that startGeoGame
        // stored.
        if (mGeoGameConnection != null) {
            mGeoGameConnection = new GeoGamingServiceConnection(this, mGeoGameListener);
            bindService(new Intent(this, GeoGamingService.class), mGeoGameConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
        }

        // The media service is rebound only if initMultimediaSupport already created a connection,
        // which it does only for objects with audio.
        if(AppProperties.includeAudioGuide()) {
            if (mMediaPlayerServiceConnection != null)
                bindService(new Intent(this, MediaPlayerService.class), mMediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Unbinds the geo gaming service before clearing mResumed; onResume binds it again with a new
     * connection.
     */
    @Override
    protected void onPause() {
        if (mGeoGameConnection != null) {
            mGeoGameConnection.unbindMe();
        }
        mResumed = false;
        super.onPause();
    }


    /**
     * The media connection exists only after initMultimediaSupport, which in this file runs only
     * after currentObjectData was assigned, so the title lookup here has loaded data to read.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(AppProperties.includeAudioGuide()) {
            if (mMediaPlayerServiceConnection != null) {
                // Before the binding is dropped, the connection is given the object title and this
                // activity's intent so it can start foreground mode if audio is playing.
                mMediaPlayerServiceConnection.startForegroundIfPlaying(currentObjectData.getTitle(), getIntent());
                unbindService(mMediaPlayerServiceConnection);
            }
        }
    }

    /**
     * Leaving with the back key pauses running audio before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if(AppProperties.includeAudioGuide()) {
            if (mMediaPlayerServiceConnection != null && mMediaPlayerServiceConnection.isPlaying())
                pause();
        }
        super.onBackPressed();
    }

    /**
     * Cancels the outstanding tasks and drops their references so their results are not delivered
     * to this destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadElementTask != null) {
            mLoadElementTask.cancel(true);
            mLoadElementTask = null;
        }
        if (mDownloadFileTask != null) {
            mDownloadFileTask.cancel(false);
            mDownloadFileTask = null;
        }
        if (mSaveContentsTask != null) {
            mSaveContentsTask.cancel(false);
            mSaveContentsTask = null;
        }

        if(AppProperties.includeAudioGuide()) {
            // The media service is stopped only when nothing is playing; playing audio keeps the
            // service it was started with.
            if (mMediaPlayerServiceConnection != null && !mMediaPlayerServiceConnection.isPlaying()) {
                stopService(new Intent(this, MediaPlayerService.class));
            }
        }

        // The connector is unbound only when it reports a binding, since unbinding a connection
        // that is not bound makes unbindService throw.
        if (localServiceConnector != null) {
            if (localServiceConnector.isBoundToService()) {
                unbindService(localServiceConnector);
            }
        }
    }


    /**
     * The menus are inflated only once data is loaded; onPostExecute calls
     * supportInvalidateOptionsMenu, which rebuilds them after the load.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(getClass(), "ONCREATEOPTIONSMENU");
        if (currentObjectData != null) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.more_menu, menu);
            inflater.inflate(R.menu.detailstabactivity_menu, menu);  // menu for details
            Log.d(getClass(), "CurrentObjectData != null ");
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // DetailsMenuHelper sets item visibility from the current data, which is null before the
        // first load.
        DetailsMenuHelper.onPrepareOptionsMenu(this, currentObjectData, menu);

        // The "more" submenu item is looked up again on every prepare, since the menu is rebuilt
        // after invalidation.
        mMoreMenu = menu.findItem(R.id.details_submenu_mehr);

        // The top-level "more" item is shown only when its submenu still has a visible item after
        // the helper ran, so an empty submenu is never offered.
        if (mMoreMenu != null && mMoreMenu.hasSubMenu()) {
            SubMenu more = mMoreMenu.getSubMenu();
            // show the "more" item only if its submenu has visible items
            menu.findItem(R.id.more_menu_item).setVisible(more.hasVisibleItems());
        }

        Log.d(getClass(), "ONPREPAREOPTIONSMENU, MenuSize: " + menu.size());
        return true;
    }



    /**
     * The superclass gets the first chance at each item. Otherwise the "more" item opens
     * GroupedMenuActivity with a MenuTree of the submenu, and the chosen entry comes back through
     * onActivityResult under request code 33.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        boolean handled = true;

        if (!super.onOptionsItemSelected(menuItem)) {

            if (menuItem.getItemId() == R.id.more_menu_item) {

                // The grouped menu is started for a result; the request code 33 here must match
                // the branch in onActivityResult that dispatches the chosen entry.
                Intent i = new Intent(this, GroupedMenuActivity.class);
                i.putExtra("menutree", new MenuTree(mMoreMenu));
                startActivityForResult(i, 33);
            } else {
                handled = false;
            }

        }

        return handled;
    }


    @Override
    public void setLoginHandler(final FacebookConnector.IFacebookLoginHandler handler) {
        mFacebookLoginHandler = handler;
    }


    /**
     * Dispatches results by request code, and the superclass receives every result afterwards,
     * handled or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook results go to the login handler only while one is registered; without it the
        // code falls through to the other branches.
        if (requestCode == FacebookConnector.AUTHORIZE_ACTIVITY_CODE && mFacebookLoginHandler != null) {
            mFacebookLoginHandler.handleActivityResult(resultCode, data);
        } else if (requestCode == AppProperties.NEW_CONDITION_REQUEST || requestCode == AppProperties.NEW_COMMENT_REQUEST) {
            // After a new condition or comment has been created successfully, the object is
            // reloaded so the new entry appears in the tabs.
            if (resultCode == Activity.RESULT_OK) {
                Log.i(getClass(), "forced refreshing data after new condition or comment was created");
                mLoadElementTask = new LoadElementTask(this);
                mLoadElementTask.runOnThreadPool(mObjectId);
            }
        } else if (requestCode == AppProperties.SHOW_DETAILS_REQUEST) {
            // A details activity opened via showDetails returns FORCE_REFRESH from
            // startOfflineSaving's listener, so saving a nested object offline makes the parent
            // reload as well.
            if (resultCode == RESULT_OK && data != null) {
                if (data.getBooleanExtra("FORCE_REFRESH", false)) {
                    Log.i(getClass(), "forced refreshing data after details view closed");
                    mLoadElementTask = new LoadElementTask(this);
                    mLoadElementTask.runOnThreadPool(mObjectId);
                }
            }
        } else if (requestCode == 33) {
            // The chosen entry of the grouped menu is executed by the same helper that prepared
            // the menu, using the current data.
            if (resultCode == RESULT_OK && data != null) {
                MenuTree clickedMenuItem = (MenuTree) data.getParcelableExtra("menutree");
                DetailsMenuHelper.onOptionsItemSelected(this, currentObjectData, clickedMenuItem);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /*
     * Comment images
     */
    @Override
    public String[] getCommentImagesForGalleryPager(int commentPosition) {
        // commentPosition indexes the loaded comment list; the returned ids follow the comment's
        // gallery order, and a comment without images yields an empty array. Requires a finished
        // load.
        Comment comment = (Comment) currentObjectData.getComments().get(commentPosition);
        String[] imageIds = new String[comment.getGalleryImages().size()];
        for (int j = 0; j < comment.getGalleryImages().size(); j++) {
            final Images.Image image = (Images.Image) comment.getGalleryImages().get(j);
            imageIds[j] = image.getId();
        }
        return imageIds;
    }


    /**
     * Same loop as the id variant, but filling descriptions; index j matches in both arrays, so
     * the pager can pair each image id with its description.
     */
    @Override
    public String[] getCommentImageDescriptionsForGalleryPager(int commentPosition) {
        Comment comment = (Comment) currentObjectData.getComments().get(commentPosition);
        String[] imageIds = new String[comment.getGalleryImages().size()];
        for (int j = 0; j < comment.getGalleryImages().size(); j++) {
            final Images.Image image = (Images.Image) comment.getGalleryImages().get(j);
            imageIds[j] = image.getDescription();
        }
        return imageIds;
    }

    /*
     * OFFLINE SAVING SYSTEM
     */

    @Override
    public void startOfflineSaving() {
        // Default listener: when saving finishes, the menu is rebuilt and the object reloaded so
        // its offline state shows, and RESULT_OK with FORCE_REFRESH is set so a calling details
        // activity reloads too. Failures and cancellation leave everything as it is.
        startOfflineSaving(new ISaveOfflineListener() {

            @Override
            public void onSavingFinished() {
                supportInvalidateOptionsMenu();
                mLoadElementTask = new LoadElementTask(DetailsTabActivity.this);
                mLoadElementTask.runOnThreadPool(mObjectId);
                Intent data = new Intent();
                data.putExtra("FORCE_REFRESH", true);
                setResult(RESULT_OK, data);
            }

            @Override
            public void onSavingFailed(int failCode) {
                // does nothing
            }

            @Override
            public void onSavingCanceled() {
                // does nothing
            }
        });
    }

    /**
     * Marks the current object as checked, cancels any running save, and starts a new
     * SaveContentsTask with the given listener; requires loaded data.
     */
    @Override
    public void startOfflineSaving(ISaveOfflineListener listener) {
        currentObjectData.setCheckedInListView(true);
        if (mSaveContentsTask != null) {
            mSaveContentsTask.cancel(false);
        }
        mSaveContentsTask = new SaveContentsTask(this);
        mSaveContentsTask.setListener(listener);
        // The save task is told to consider the map selection the user made.
        mSaveContentsTask.setConsiderUserMapSelection(true); // take the user's map selection into account when saving
        mSaveContentsTask.run(currentObjectData);
    }

    /**
     * Called from doInBackground with the POIs that carry audio or video. A previous connector is
     * unbound first, so at most one connector of this activity is bound; the new one gets the POIs
     * and the notification icon through its options.
     */
    public void initLocalServiceConnector(Set<TourOrPoi> mmPois) {
        LocalServiceOptions options = new LocalServiceOptions(mmPois);
        options.setNotificationIcon(R.drawable.ic_notify_reached_audio_station);
        if (localServiceConnector != null) {
            localServiceConnector.unbindMe();
        }
        localServiceConnector = new LocalServiceConnector(this, options);
        Intent serviceIntent = new Intent(this, LocalService.class);
        bindService(serviceIntent, localServiceConnector, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing unless audio guide support is included, a media connection exists and its
     * player is not yet initialised. The local target file of the audio or video URL is handed to
     * the player when it exists; otherwise the download dialog is shown, and a successful download
     * calls this method again.
     */
    public void initializeMediaPlayer() {
        if(AppProperties.includeAudioGuide()) {
            if (mMediaPlayerServiceConnection != null && !mMediaPlayerServiceConnection.isPlayerInitialized()) {
                DownloadFile audioFile = new DownloadFile(getMultimediaUrl());
                File targetFile = audioFile.getTargetFile();
                if (targetFile != null && targetFile.exists()) {
                    mMediaPlayerServiceConnection.setFileUri(Uri.fromFile(targetFile));
                } else {
                    showMissingMultimediaFileDialog(audioFile);
                }
            }
        }
    }

    /**
     * On an uninitialised player this call only initialises it; play is not called on the
     * connection in that case.
     */
    private void play() {
        if (!mMediaPlayerServiceConnection.isPlayerInitialized()) {
            initializeMediaPlayer();
        } else {
            mMediaPlayerServiceConnection.play();
        }
    }

    /**
     * Assumes the connection exists; both callers check it for null first.
     */
    private void pause() {
        mMediaPlayerServiceConnection.pause();
    }

    /**
     * Shows the media player view and wires its play button for both audio and video. Seek
     * buttons, the progress slider and the media service are set up only when the object has
     * audio; for video-only objects the play button opens VideoViewActivity instead.
     */
    public void initMultimediaSupport() {
        mMediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);
        mMediaPlayerView.setVisibility(View.VISIBLE);
        mMediaPlayerView.setOnPlayButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });
        // Audio branch: any previous connection is unbound, a new one is created for this view,
        // the service is started and bound, and the player initialised.
        if(currentObjectData.getAudio()!=null) {
            mMediaPlayerView.setOnFwdButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same magnitude is passed for both directions; the sign alone decides
                    // whether seek moves forward or backward.
                    onSpeedButtonClicked(15000);
                }
            });
            mMediaPlayerView.setOnBwdButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeedButtonClicked(-15000);
                }
            });

            mMediaPlayerView.setOnProgressChangedListener(new MediaPlayerView.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(int progress, boolean fromUser) {
                    // Only changes made by the user seek the player; calls with fromUser false are
                    // ignored.
                    if (fromUser && mMediaPlayerServiceConnection != null)
                        mMediaPlayerServiceConnection.seekTo(progress);
                }
            });

            // Unbinding a connection that is not bound throws IllegalArgumentException, which
            // happens when the activity is stopped; that case is swallowed.
            if (mMediaPlayerServiceConnection != null) {
                try {
                    unbindService(mMediaPlayerServiceConnection);
                } catch (final IllegalArgumentException e) {
                    // not bound while the activity is stopped
                }
            }
            mMediaPlayerServiceConnection = new MediaPlayerServiceConnection(mMediaPlayerView);
            Intent serviceIntent = new Intent(this, MediaPlayerService.class);
            // The service is started as well as bound, so it does not depend on this binding
            // alone; onDestroy stops it only when nothing is playing.
            startService(serviceIntent);
            bindService(serviceIntent, mMediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            initializeMediaPlayer();
        }
    }

    /**
     * With audio, the button toggles between pause and play on the connection. Without audio, the
     * video's local file is opened in VideoViewActivity by absolute path, or the download dialog
     * is shown if the file is missing.
     */
    private void onPlayButtonClicked() {
        if(currentObjectData.getAudio()!=null) {
            if (mMediaPlayerServiceConnection != null) {
                if (mMediaPlayerServiceConnection.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        } else {
            DownloadFile videoFile = new DownloadFile(getMultimediaUrl());
            File targetFile = videoFile.getTargetFile();
            if (targetFile != null && targetFile.exists()) {
                final Intent intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra("VIDEO_URI", targetFile.getAbsolutePath());
                startActivity(intent);
            } else {
                showMissingMultimediaFileDialog(videoFile);
            }
        }
    }

    /**
     * The signed offset is passed through to seek unchanged; nothing happens before a connection
     * exists.
     */
    private void onSpeedButtonClicked(int direction) {
        if (mMediaPlayerServiceConnection != null) {
            mMediaPlayerServiceConnection.seek(direction);
        }
    }

    /**
     * The message depends on whether the object has audio or only video. The dialog cannot be
     * dismissed by touching outside, so the user must choose. The download button starts a
     * DownloadFileTask whose success calls initializeMediaPlayer; for a video-only object no media
     * connection exists, so that call does nothing and the next play press opens the video.
     */
    private void showMissingMultimediaFileDialog(final DownloadFile audioFile) {
        int msg;
        if(currentObjectData.getAudio()!=null)
            msg = R.string.Der_Audiokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_;
        else
            msg = R.string.Der_Videokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_;

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
        builder.setTitle(R.string.Hinweis).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.Herunterladen,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The new task replaces the field so onDestroy cancels the most
                                // recent download.
                                mDownloadFileTask = new DownloadFileTask(DetailsTabActivity.this, false);
                                mDownloadFileTask.setListener(new DownloadFileTask.IDownloadSuccessListener() {
                                    @Override
                                    public void onDownloadSucceeded() {
                                        initializeMediaPlayer();
                                    }
                                });
                                mDownloadFileTask.runOnThreadPool(audioFile);
                            }
                        })
                .setNegativeButton(R.string.Abbrechen,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Audio takes precedence: video is only used when the object has no audio URL.
     */
    private String getMultimediaUrl() {
        return currentObjectData.getAudio() != null ? currentObjectData.getAudio() : currentObjectData.getVideo();
    }


    /**
     * Drops any previous geo game connection, starts GeoGamingService with the game id only if its
     * static flag says it is not running, then binds a new connection with a new listener. The
     * listener reselects the start tab and pushes data for map requests, opens the quiz station
     * for station requests, and refreshes on station changes.
     */
    private void startGeoGame() {
        // start GeoGame
        if (mGeoGameConnection != null) {
            mGeoGameConnection.unbindMe();
        }
        final String gameId = getIntent().getStringExtra("game_id");
        // Captured by the listener below; only the activity that started the service here shows
        // the next-station dialog.
        boolean startService = !GeoGamingService.IsRunning;
        if (startService) {
            Intent geoGameIntent = new Intent(this, GeoGamingService.class);
            geoGameIntent.putExtra("game_id", gameId);
            startService(geoGameIntent);
        }

        mGeoGameListener = new IGeoGamingListener() {
            @Override
            public void onOpenMapRequest() {
                refreshTabSelection();
                refreshActiveFragment();
            }

            @Override
            public void onOpenStationRequest() {
                GeoGamingAccess.openQuizStation(DetailsTabActivity.this, gameId);
            }

            @Override
            public void onNextStationActivated() {
                refreshActiveFragment();
                if (startService) {
                    DetailsTabActivity.this.showGeoGameNextStationDialog();
                }
            }
        };
        mGeoGameConnection = new GeoGamingServiceConnection(this, mGeoGameListener);

        // BIND_ADJUST_WITH_ACTIVITY ties the service's importance to this activity's visibility.
        bindService(new Intent(this, GeoGamingService.class), mGeoGameConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }


    /**
     * Passes the current data to the visible tab fragment.
     */
    private void refreshActiveFragment() {
        // The fragment in the tab content container is cast to IDetailsFragment, so every fragment
        // shown there must implement it or the cast throws ClassCastException.
        IDetailsFragment activeFragment = (IDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        if (activeFragment != null) {
            activeFragment.onNewDetailedData(currentObjectData);
        }
    }


    /**
     * Non-cancelable message dialog whose only button just dismisses it.
     */
    private void showGeoGameNextStationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.Die_naechste_Station_ist_in_der_Karte_markiert_)
                .setCancelable(false)
                .setPositiveButton(R.string.Los_gehts_, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Asks only when the object is not yet saved offline and the intent carried "save_offline"
     * true. The flag is cleared on the intent first, so later reloads, which call this method
     * again from onPostExecute, do not ask a second time.
     */
    private void askForOfflineSaving() {
        if (!currentObjectData.isSavedOffline() && getIntent().getBooleanExtra("save_offline", false)) {
            getIntent().putExtra("save_offline", false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Offline_speichern)
                    .setMessage(R.string.Save_Offline_Hint)
                    .setCancelable(false)
                    .setNegativeButton(R.string.Spaeter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.Offline_speichern,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    startOfflineSaving();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /*
     * override generic map handling methods
     */

    @Override
    public void onFragmentFullscreenToggled(final boolean fullscreenEnabled) {
        // Hiding the action bar also hides the tab navigation while the map is fullscreen.
        if (fullscreenEnabled) {
            getActionBar().hide();
        } else {
            getActionBar().show();
        }
    }

    @Override
    public void onSelectedLayerChanged() {
        // does nothing
    }

    @Override
    public void onCompassToggled(final boolean enabled) {
        // does nothing
    }

    /**
     * Null until the first successful load; the tab fragments read the data through this getter.
     */
    public DetailedTourOrPoi getCurrentObjectData() {
        return currentObjectData;
    }

    @Override
    public void onTabSelected(String tag) {
        // the media player is only shown on the details tab
        if (mMediaPlayerView != null) {
            // The tag is the enum name given to the tab in createAndAddTabs, so the media player
            // is visible only on the DETAILS tab.
            mMediaPlayerView.setVisibility(tag.equals(IDetailsFragment.DetailsTabType.DETAILS.name()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads the element/ski-resort/tour as an asynchronous task
     */
    private class LoadElementTask extends LoadWithProgressTask<Object, Object, DetailedTourOrPoi> {

        /**
         * Read from the intent when the task is constructed. Before completeGeoGame runs, a null
         * value lets multimedia POIs be loaded; completeGeoGame may fill it for tours from the
         * API.
         */
        private String mGameId = getIntent().getStringExtra("game_id");

        public LoadElementTask(final Activity activity) {
            super(activity);
        }

        /**
         * Cancelling the progress dialog finishes the whole activity, not just the load.
         */
        @Override
        protected void onDialogCancelled() {
            getActivity().finish();
        }


        /**
         * First reads the cached object and checks its age against the update policy; a rejected
         * or missing cache throws into the catch block, which loads from the web and caches the
         * result. A cache hit is returned at once while a thread refreshes favorites and cache for
         * the next visit. The object is then enriched in place, pushed to existing fragments, and
         * added to the recent list.
         */
        @Override
        protected DetailedTourOrPoi doInBackground(Object... stringId) {
            final String objectId = (String) stringId[0];
            DetailedTourOrPoi objectData = null;
            final UpdatePolicy updatePolicy = estimateUpdatePolicy();
            try {
                // Any exception here, whether a missing cache entry or a failed read, lands in the
                // catch block and triggers the web load.
                objectData = mApi.receiveDetailedGsonFromInternalStorage(objectId);
                switch (updatePolicy) {
                    case STRICT:
                        // one hour
                        if (System.currentTimeMillis() - objectData.getExtractionTime() > 3600000L) {
                            throw new IOException("Cache version out of date. Update policy is " + updatePolicy.name());
                        }
                        break;
                    case MODERATE:
                        // one week
                        if (System.currentTimeMillis() - objectData.getExtractionTime() > 604800000L) {
                            throw new IOException("Cache version out of date. Update policy is " + updatePolicy.name());
                        }
                        break;
                }
                // return the cached object directly and refresh the cache in the background.
                Action.executeOnThread(new Runnable() {
                    // The refreshed data only goes to favorites and the cache; the result of this
                    // run stays the cached object.
                    @Override
                    public void run() {
                        final Set<DetailedTourOrPoi> detailedObjects = mApi.receiveDetailedTourOrPoisFromWeb(objectId);

                        if (detailedObjects.size() > 0) {
                            final DetailedTourOrPoi update = detailedObjects.iterator().next();
                            if (update != null) {
                                // update the favorites entry and the cached details
                                FavoritesAccess.updateInFavorites(getActivity(), update);
                                mApi.cacheDetailedGsonToInternalStorage(objectId, update);
                            }
                        }
                    }
                });
                Log.d(getClass(), "PopulateTourTemplateTask: recieved detailData from InternalStorage, updateThread started.");
            } catch (final Exception e) {
                e.printStackTrace();

                // Web fallback: the first element of the returned set is used, and it is cached
                // under the requested id only when one exists.
                final Set<DetailedTourOrPoi> detailedObjects = mApi.getFullDataGsonsFromWeb(objectId);
                //only one object there
                if (detailedObjects != null && detailedObjects.size() > 0) {
                    objectData = detailedObjects.iterator().next();
                }
                if (objectData != null) {
                    Log.d(getClass(), "PopulateTourTemplateTask: recieved detailData from web");
                    mApi.cacheDetailedGsonToInternalStorage(objectId, objectData);
                }
            }

            if (objectData != null) {
                // Multimedia POIs are loaded only when audio or video guides are included and the
                // intent gave no game id.
                if((AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide()) && mGameId==null) {
                    Log.e(getClass(), "Getting mmPois");
                    // This runs on the background thread, so initLocalServiceConnector also binds
                    // from there.
                    Set<TourOrPoi> mmPois = getAndCacheMultimediaPois(objectData);
                    // init localService
                    if (mmPois != null && mmPois.size() > 0)
                        initLocalServiceConnector(mmPois);
                }

                // Each complete step mutates objectData in place on this background thread, so
                // onPostExecute already receives the enriched object; completeGeoGame runs last
                // and may set mGameId.
                completeConditions(objectData);
                completeProtectedAreas(objectData);
                completeRelatedObjects(objectData);
                completeTourRecommendations(objectData);
                completeTransitTours(objectData);
                completeAccessTours(objectData);
                completeWeather(objectData);
                completeAvalancheWarning(objectData);
                completeGeoGame(objectData);
            }
            // Every tab fragment that already exists and implements IDetailsFragment gets the data
            // on this background thread, including null after a failed load; fragments not yet
            // created are skipped and get data later through refreshActiveFragment.
            final List<String> fragmentTags = getActionBarManager().getFragmentsTags();

            Log.e(getClass(), "Trying to invoke onNewDetailedDataAsync for " + fragmentTags.size() + " fragments.");

            for (final String tag : fragmentTags) {
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof IDetailsFragment) {
                    Log.e(getClass(), "onNewDetailedDataAsync called for Fragment with tag " + tag);
                    ((IDetailsFragment) fragment).onNewDetailedDataAsync(objectData);
                } else {
                    Log.e(getClass(), "onNewDetailedDataAsync NOT called for Fragment with tag " + tag);
                }
            }

            // Only a successfully loaded object is added to the recent list.
            if (objectData != null) {
                FavoritesManager fManager = FavoritesAccess.getManager(DetailsTabActivity.this);
                fManager.addToRecent(objectData);
            }

            return objectData;
        }


        /**
         * On success, stores the data, sets the title if none was given, rearranges tabs and
         * starts the geo game while resumed, sets up multimedia, rebuilds the menu, picks map
         * layers, refreshes the visible fragment and may offer offline saving. On failure a
         * non-cancelable dialog finishes the activity.
         */
        @Override
        protected void onPostExecute(DetailedTourOrPoi result) {
            super.onPostExecute(result);
            if (result != null) {
                currentObjectData = result;
                // The loaded title is used only when the bar shows no title, an empty one or the
                // app name, so a header text from showDetails stays.
                final CharSequence title = getActionBar().getTitle();
                if (title == null || title.length() == 0
                        || title.equals(getString(R.string.app_name))) {
                    getActionBar().setTitle(currentObjectData.getTitle());
                }

                // Tab cleanup and game start happen only while resumed; a load finishing while
                // paused skips both.
                if (mResumed) {
                    organizeTabs();
                    // "start_game" takes precedence; "show_contest" only shows the finish dialog
                    // for the intent's game id.
                    if(getIntent().hasExtra("start_game")){
                        startGeoGame();
                    } else if(getIntent().hasExtra("show_contest")){
                        GeoGamingAccess.showFinishDialog(DetailsTabActivity.this, getIntent().getStringExtra("game_id"));
                    }
                } else {
                    Log.d(getClass(), "activity is not resumed");
                }

                // Multimedia support needs both the feature flag and a URL of the same kind on the
                // object.
                if((AppProperties.includeAudioGuide() && currentObjectData.getAudio()!=null) ||
                        (AppProperties.includeVideoGuide() && currentObjectData.getVideo()!=null)) {
                    initMultimediaSupport();
                }

                supportInvalidateOptionsMenu();
                
                // Without QR content the map layers are chosen from the object. With QR content, a
                // QR view of foreign content is tracked, and the object's selector is applied only
                // when the QR selector does not support the content.
                if(!getActivity().getIntent().hasExtra("qrCodeContent"))
                    MapLayerContainer.instance().applyMapLayerSelector(new MapLayerSelectorTourOrPoi(currentObjectData));
                else {
                    if(!currentObjectData.isOwnContent()){
                        UsageTracing.instance().trackAspect(
                                currentObjectData.isTour() ? AspectX.QRCODE_TOUR : AspectX.QRCODE_POI,
                                currentObjectData.getId());
                    }
                    MapLayerSelectorQRCode qrSelector = new MapLayerSelectorQRCode(getActivity().getIntent().getStringExtra("qrCodeContent"));
                    if(!qrSelector.supportsContent()){
                        MapLayerContainer.instance().applyMapLayerSelector(new MapLayerSelectorTourOrPoi(currentObjectData));
                    }
                }

                // The visible fragment gets the data on the main thread, after the map layers are
                // selected.
                refreshActiveFragment();
                askForOfflineSaving();

                // Views of the user's own content are not tracked.
                if (!currentObjectData.isOwnContent()) {
                    UsageTracing.instance().trackAspect(AspectX.DETAIL, currentObjectData.getId());
                }
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
                builder.setTitle(R.string.Verbindungsfehler)
                        .setMessage(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        DetailsTabActivity.this.finish();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
            }

        }

        /**
         * Hides the images tab when there is no image list or it is empty, and the elevation tab
         * when there is no profile. If either was hidden, the start-tab selection is run again,
         * since the selected tab may have been one of them.
         */
        private void organizeTabs() {
            boolean refreshTabSelection = false;
            if (currentObjectData.getImages() == null
                    || currentObjectData.getImages().getImage() == null
                    || currentObjectData.getImages().getImage().size() <= 0) {
                getActionBarManager().hideABNavigationItem(getActionBar(),
                        IDetailsFragment.DetailsTabType.IMAGES.name());
                refreshTabSelection = true;
            }
            if (currentObjectData.getElevationProfile() == null) {
                getActionBarManager().hideABNavigationItem(getActionBar(),
                        IDetailsFragment.DetailsTabType.ELEVATIONPROFILE.name());
                refreshTabSelection = true;
            }
            if (refreshTabSelection) {
                refreshTabSelection();
            }
        }

        /**
         * Returns null when there is no data or no POI list. Cached POIs with audio or video are
         * kept directly and their ids queued for a background refresh; uncached ids are loaded in
         * one comma-joined web request, cached, and filtered down to those with audio or video.
         * The result holds both groups.
         */
        private Set<TourOrPoi> getAndCacheMultimediaPois(DetailedTourOrPoi currentObjectData) {

            Set<TourOrPoi> mmPOIs = null;
            if(currentObjectData!=null) {
                Pois pois = currentObjectData.getPois();
                if(pois==null)
                    return null;
                final ArrayList<String> poiIds = pois.getPoiIds();
                StringBuffer bufferLoad = new StringBuffer();
                StringBuffer bufferUpdate = new StringBuffer();
                Set<DetailedTourOrPoi> cacheElements = new HashSet<>();
                for (int i = 0; i < poiIds.size(); i++) {
                    String id = poiIds.get(i);
                    try {
                        final DetailedTourOrPoi details = mApi.receiveDetailedGsonFromInternalStorage(id);
                        if (details.getAudio() != null || details.getVideo() != null) {
                            cacheElements.add(details);
                        }
                        // Every cached id is queued for refresh, with or without media, even
                        // though only media POIs were kept.
                        bufferUpdate.append(id).append(",");
                    } catch (Exception e) {
                        bufferLoad.append(id).append(",");
                    }
                }
                String listToLoad = bufferLoad.toString();
                // Strips the trailing comma left by the loop, e.g. "a,b," becomes "a,b".
                if(listToLoad.endsWith(","))
                    listToLoad = listToLoad.substring(0, listToLoad.length()-1);

                Set<DetailedTourOrPoi> elements = null;
                // The web request is skipped when every POI was found in the cache.
                if(listToLoad.length()>0)
                    elements = mApi.receiveDetailedTourOrPoisFromWeb(listToLoad);
                // A null or empty answer becomes an empty set, so the loops below and addAll can
                // run unchanged.
                if(elements==null || elements.size()==0)
                    elements = new HashSet<>();

                HashSet<DetailedTourOrPoi> toRemove = new HashSet<>();
                for (Iterator<DetailedTourOrPoi> iter = elements.iterator(); iter.hasNext();) {
                    DetailedTourOrPoi element= iter.next();
                    // && binds tighter than ||, so an element is dropped when it is null or has
                    // neither audio nor video.
                    if(element==null || element.getAudio()==null && element.getVideo()==null)
                        toRemove.add(element);

                    // Every loaded element is cached, including those removed afterwards for
                    // lacking media.
                    mApi.cacheDetailedGsonToInternalStorage(element.getId(), element);
                }
                // Removal happens after the loop because removing from the set while iterating
                // over it would throw ConcurrentModificationException.
                elements.removeAll(toRemove);
                elements.addAll(cacheElements);

                String updateString = bufferUpdate.toString();
                if(updateString.endsWith(","))
                    updateString = updateString.substring(0, updateString.length()-1);

                final String s = updateString;
                // The refresh of the cached POIs runs on its own thread and writes only to the
                // cache, not to the returned set.
                Action.executeOnThread(new Runnable() {
                    @Override
                    public void run() {
                        Set<DetailedTourOrPoi> updateElements = mApi.receiveDetailedTourOrPoisFromWeb(s);
                        mApi.cacheDetailedGsonsToInternalStorage(updateElements);
                    }
                });

                // The elements are copied because a Set<DetailedTourOrPoi> cannot be assigned to
                // Set<TourOrPoi>; Java generics are invariant.
                mmPOIs = new HashSet<>();
                for (Iterator<DetailedTourOrPoi> iter = elements.iterator(); iter.hasNext();) {
                    mmPOIs.add(iter.next());
                }
            }
            return mmPOIs;
        }

        /**
         * this method adds the protected areas of the object's regions to the given object data.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeProtectedAreas(DetailedTourOrPoi objectData) {
            // Replaces the protected areas with a list built from the object's regions, which is
            // empty when none of them is a protected area.
            if (objectData != null && objectData.hasRegions()) {
                objectData.setProtectedAreas(loadProtectedAreas(objectData.getRegions()));
            }
        }


        /**
         * this method loads the individual condition objects from the given conditionIds.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeConditions(DetailedTourOrPoi objectData) {
            if (objectData != null && objectData.hasConditionIds()) {
                // The condition id list is resolved through loadAdditionalObjects, so conditions
                // come from the cache first and then from the web.
                objectData.setConditions(loadAdditionalObjects(objectData.getConditionIds()));
            }
        }


        /**
         * this method loads the full related objects of the given object data.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeRelatedObjects(DetailedTourOrPoi objectData) {
            // The stub list is replaced by the loaded objects, which may be fewer or in a
            // different order than the stubs.
            if (objectData != null && objectData.getRelatedObjects() != null && objectData.getRelatedObjects().size() > 0) {
                objectData.setRelatedObjects(loadAdditionalObjects(objectData.getRelatedObjects()));
            }
        }


        /**
         * this method loads the full tour recommendations of the given object data.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeTourRecommendations(DetailedTourOrPoi objectData) {
            if (objectData != null && objectData.getTourRecommendations() != null && objectData.getTourRecommendations().size() > 0) {
                objectData.setTourRecommendations(loadAdditionalObjects(objectData.getTourRecommendations()));
            }
        }


        /**
         * this method loads the individual tours that will be passed during a possible transition to another mountainhut.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeTransitTours(DetailedTourOrPoi objectData) {
            // Runs only for objects with a mountain hut that has a non-empty transit tour list;
            // the hut's list is replaced in place.
            if (objectData != null && objectData.getMountainHut() != null && objectData.getMountainHut().getTransitTours() != null && objectData.getMountainHut().getTransitTours().size() > 0) {
                objectData.getMountainHut().setTransitTours(loadAdditionalObjects(objectData.getMountainHut().getTransitTours()));
            }
        }


        /**
         * this method loads the individual tours that will be passed on the way to the mountainhut.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeAccessTours(DetailedTourOrPoi objectData) {
            if (objectData != null && objectData.getMountainHut() != null && objectData.getMountainHut().getAccessTours() != null && objectData.getMountainHut().getAccessTours().size() > 0) {
                objectData.getMountainHut().setAccessTours(loadAdditionalObjects(objectData.getMountainHut().getAccessTours()));
            }
        }

        /**
         * this method updates the weather value and sets it to the given object data.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeWeather(DetailedTourOrPoi objectData) {
            if (AppProperties.weatherEnabled()) {
                if (objectData != null) {
                    // Overwrites the weather with whatever the API returns, including null,
                    // whenever weather is enabled.
                    final Weather weather = OAApiV1.instance(DetailsTabActivity.this).getWeather(objectData);
                    objectData.setWeather(weather);
                }
            }
        }


        /**
         * this method updates the avalanche warning value and sets it to the given object data.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeAvalancheWarning(DetailedTourOrPoi objectData) {
            if (AppProperties.avalancheReportsEnabled()) {
                if (objectData != null) {

                    if (objectData.getAvalancheRegions() != null) {

                        // The regions are a comma-separated string, e.g. "A,B" gives two ids that
                        // are requested in one avalanche report call.
                        final String[] regions = objectData.getAvalancheRegions().split(",");

                        if (regions != null && regions.length > 0) {
                            final List<AvalancheReport.Region> report = OAApiV1.instance(DetailsTabActivity.this).getAvalancheReport(true, regions);
                            // A null report leaves the object's existing report unchanged.
                            if (report != null) {
                                objectData.setAvalancheReport(report);
                            }
                        }
                    }
                }
            }
        }


        /**
         * this method updates the geogame value and sets it to the given object data.
         *
         * @param objectData the one and only tor or poi.
         */
        private void completeGeoGame(DetailedTourOrPoi objectData) {
            if (AppProperties.geogamingEnabled()) {
                // Only tours without a game id ask the API for an active game; the id and game are
                // stored on the object only when the game is found among the loaded games.
                if (objectData.isTour() && mGameId == null) {
                    // load active geo game if set
                    mGameId = mApi.getActiveGeoGamingId(objectData.getId());
                }

                if (mGameId != null) {
                    GeoGame geoGame = null;
                    GeoGames games = OAApiV1.instance(DetailsTabActivity.this).loadGeoGames();

                    if (games != null) {
                        geoGame = games.getById(mGameId);
                    }

                    if (geoGame != null) {
                        objectData.setGeoGameId(mGameId);
                        objectData.setGeoGame(geoGame);
                    }
                }
            }
        }


        /**
         * Tries to load full TourOrPois for the given TourOrPois. First Cache will be checked, if not available
         * a web request based on the given object will be issued.
         *
         * @param emptyDummies the incomplete TourOrPoi object.
         * @return the loaded full objects.
         */
        private ArrayList<TourOrPoi> loadAdditionalObjects(final List<TourOrPoi> emptyDummies) {
            // Cached objects are added first, in input order; ids that fail the cache read are
            // fetched afterwards and appended, so the output order can differ from the input, and
            // ids the web does not return are missing from it.
            final List<String> idList = new ArrayList<>();
            final ArrayList<TourOrPoi> fullObjects = new ArrayList<>();
            for (TourOrPoi empty : emptyDummies) {
                try {
                    final TourOrPoi filled = mApi.receiveDetailedGsonFromInternalStorage(empty.getId());
                    fullObjects.add(filled);
                } catch (Exception e) {
                    e.printStackTrace();
                    idList.add(empty.getId());
                }
            }
            // The missing ids become one or more request strings, each fetched separately and
            // cached; an empty id list leads to no request when this yields no strings.
            final String[] requests = WebUtils.requestifyIdCollection(idList);

            for (int i = 0; i < requests.length; i++) {
                final Set<DetailedTourOrPoi> missingTours = mApi.receiveDetailedTourOrPoisFromWeb(requests[i]);
                if (missingTours != null && missingTours.size() > 0) {
                    mApi.cacheDetailedGsonsToInternalStorage(missingTours);
                    fullObjects.addAll(missingTours);
                }
            }
            return fullObjects;
        }


        /**
         * Loads the descriptions of the protected areas among the given regions.
         * Only valid protected areas will be retrieved.
         *
         * @param regions the regions to check for protected areas.
         * @return the descriptions of the protected areas.
         */
        private ArrayList<RegionDescription> loadProtectedAreas(
                final List<Region> regions) {
            // Only regions flagged as protected are looked up, and a description is kept only if
            // it also reports a protected area.
            final ArrayList<RegionDescription> result = new ArrayList<>();
            for (Region region : regions) {
                if (region.isProtectedArea()) {
                    final OAApiV1 api = OAApiV1.instance(DetailsTabActivity.this);
                    final RegionDescription regionDesc = api.getRegionDescription(region
                            .getId());
                    if (regionDesc != null && regionDesc.isProtectedArea()) {
                        result.add(regionDesc);
                    }
                }
            }
            return result;
        }


    }

    /**
     * Starts the details for an object with its id, type and title as extras, for a result under
     * SHOW_DETAILS_REQUEST, so a calling DetailsTabActivity reloads when FORCE_REFRESH comes back.
     */
    public static void showDetails(final Activity activity, final TourOrPoi object) {
        final String objectId = object.getId();
        final String type = object.getType();
        final String title = object.getTitle();
        final Intent intent = new Intent(activity, DetailsTabActivity.class);
        intent.putExtra("headerText", title);
        intent.putExtra("objectId", objectId);
        intent.putExtra("objectType", type);
        activity.startActivityForResult(intent, AppProperties.SHOW_DETAILS_REQUEST);
    }

}
