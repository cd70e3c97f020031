/*
 * Start screen of the app, built on the navigation layout of AbstractNavigationActivity. onCreate
 * wires the APIs and views, and on a fresh launch (no saved state) it records usage, shows the
 * first-run dialogs, resets the filters, and starts the update checker plus an UpdateTask that
 * refreshes the category trees in the background. Extra media is offered in two ways: a
 * notification on first install, whose intent reopens this activity with a "DownloadUrls" extra,
 * or a dialog on later launches. The shared downloadFileTask and downloadFilesDialog fields let
 * onStop pause the running download and let onDestroy remember an open dialog.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutSettings;
import de.mirorix.application.NavigationLayout;
import de.mirorix.application.Setting;
import de.mirorix.community.CommunityAccess;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.location.LocationManagement;
import de.mirorix.navigation.InfoUri;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.DownloadFile;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.TileDatabaseConnection;
import de.mirorix.tools.ContentCollectorService;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.Log;
import de.mirorix.utils.UpdateChecker;

public class MainActivity extends AbstractNavigationActivity implements View.OnClickListener {

    private OAApiV2 mApiV2;
    private OAApiV1 mApi;

    private Resources mResources;
    private View mLogoFooter;
    private ImageView mBtnInfo;
    private LinearLayout mBtnInfoLayout;
    private MenuLayoutSettings mLayoutSettings;

    /**
     * Holds the download started most recently from the dialog or from a "DownloadPaused" intent;
     * each start replaces it, and onStop pauses only this one.
     */
    private DownloadFileTask downloadFileTask;
    /**
     * Last download dialog created; showDownloadFilesDialog checks it so a second dialog is never
     * stacked on a visible one, and onDestroy checks it to set the download-later flag.
     */
    private AlertDialog downloadFilesDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        Log.init(this);
        setContentView(R.layout.main);

        // API
        mApiV2 = OAApiV2.instance(this);
        mApi = OAApiV1.instance(this);
        // The region tree is only preloaded when the app is configured with a region filter.
        if (AppProperties.includeRegionFilter()) {
            mApi.preLoadRegionTree();
        }

        // Layout
        mResources = this.getResources();
        mLogoFooter = this.findViewById(R.id.mainactivity_footer);
        mBtnInfo = (ImageView) findViewById(R.id.mainactivity_btn_info);
        mBtnInfoLayout = (LinearLayout) findViewById(R.id.mainactivity_btn_info_layout);
        mLayoutSettings = AppProperties.getMenuLayoutSettings();
        // The click listener is only attached when the info button is configured, so otherwise
        // taps on its layout do nothing.
        if (mLayoutSettings.showInfoButton()) {
            mBtnInfoLayout.setOnClickListener(this);
        }
        // Must run after the view and layout-settings fields are assigned, because initializeUI
        // reads mLayoutSettings, mBtnInfo, mBtnInfoLayout and mLogoFooter.
        initializeUI(mResources.getConfiguration());

        // InitialisationTasks
        if (savedInstanceState == null) {
            // track events
            UsageTracing usageTracing = UsageTracing.instance();
            // The first-install flag is read once and cleared right away; the local copy is passed
            // on so the dialog and media checks below still see the first-install state.
            boolean isVirgin = Setting.app().isVirgin();
            if (isVirgin) {
                usageTracing.trackAspect(AspectX.APP_INSTALLED);
                Setting.app().setIsVirgin(false);
            }

            usageTracing.trackAspect(AspectX.APP_STARTED);

            // extra methods
            showReloadMapTilesRecommendation(isVirgin);
            checkForAdditionalMedia(isVirgin);
            if (AppProperties.hasIntroMessage() && Setting.dialogs().showAppIntroDialog()) {
                showIntroDialog();
            }
            if (!LocationManagement.instance().isGpsProviderEnabled()) {
                showGPSDisabledDialog();
            }

            // initialize settings
            for (TreeType treeType : TreeType.values()) {
                Setting.wwFilter(treeType).setCategory(null, null);
                Setting.wwFilter(treeType).setRegion(null, null);
            }
            Setting.map().setSelectedMapLayer(null);

            // initialize other stuff
            CommunityAccess.login(this); // Login at community
            startContentCollector(); // start content collector (if app settings
                                     // defined)

            // start asynchronous tasks
            UpdateChecker updateChecker = new UpdateChecker(this);
            updateChecker.execute();

            // full update at most every twelve hours
            long lastUpdateTime = Setting.app().getLastUpdateTime();
            long currentTime = System.currentTimeMillis();
            if (lastUpdateTime + 43200000L < currentTime) {
                new UpdateTask().runOnThreadPool(false);
                Setting.app().setLastUpdateTime(currentTime);
            }
            else if (AppProperties.callDelegateAfterAsynchronousUpdates()) {
                new UpdateTask().runOnThreadPool(true);
            }
        }
    }

    /**
     * Background refresh of cached data. Its single Boolean flag limits the work to the TOPTIP
     * tree when true; otherwise it also updates the dynamic menus, the POI, TOUR and SKIRESORT
     * trees, and the region tree and geo games if those features are on.
     */
    private class UpdateTask extends AsynchronousTask<Boolean, Void, Void> {

        @Override
        protected void onProgressUpdate(Void... update) {
        }

        @Override
        protected Void doInBackground(Boolean... params) {

            // A tree is only reloaded from cache when the update reports a change and the window
            // has focus; onResume reloads TOUR and POI anyway, covering reloads skipped here.
            if (mApiV2.updateCatTree(MainActivity.this, TreeType.TOPTIP)) {
                if (hasWindowFocus()) {
                    mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.TOPTIP);
                }
            }

            Boolean updateTopTippsOnly = params[0];
            if (!updateTopTippsOnly) {
                for (NavigationItem item : AppProperties.getNavigationMenu().getAllNavigationItemsStartingWithUri(
                        "menu://dynamicMenu/")) {
                    mApi.updateAndSaveDynamicMenu(item.getUri().replace("menu://dynamicMenu/", ""));
                }

                if (mApiV2.updateCatTree(MainActivity.this, TreeType.POI)) {
                    if (hasWindowFocus()) {
                        mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.POI);
                    }
                }
                if (mApiV2.updateCatTree(MainActivity.this, TreeType.TOUR)) {
                    if (hasWindowFocus()) {
                        mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.TOUR);
                    }
                }
                if (mApiV2.updateCatTree(MainActivity.this, TreeType.SKIRESORT)) {
                    if (hasWindowFocus()) {
                        mApiV2.reloadTreeFromCache(MainActivity.this, TreeType.SKIRESORT);
                    }
                }

                // only update if necessary
                if (AppProperties.includeRegionFilter() || AppProperties.includeWhatWhereFilter()) {
                    Log.d(getClass(), "updateAndSaveRegionTree " + mApi.updateAndSaveRegionTree());
                }

                if (AppProperties.geogamingEnabled()) {
                    mApi.updateAndSaveGeoGames();
                }

            }
            return null;
        }

    }

    /**
     * Starts ContentCollectorService only when the app properties name an auto-start item, handing
     * over that item's URI and title as extras.
     */
    private void startContentCollector() {
        NavigationItem collectorItem = AppProperties.getAutoStartContentCollectorNavigationItem();
        if (collectorItem != null) {
            Intent intent = new Intent(this, ContentCollectorService.class);
            intent.putExtra("collector_uri", collectorItem.getUri());
            intent.putExtra("collector_name", collectorItem.getTitle());
            startService(intent);
        }
    }

    /**
     * Displays a dialog when the database contains obsolete map material.
     * 
     * @param isVirgin true if application has freshly installed
     */
    private void showReloadMapTilesRecommendation(boolean isVirgin) {
        // Offered only with offline saving enabled and while the recommendation flag is set. On a
        // fresh install the flag is cleared without showing anything, so the dialog can never
        // appear on that installation later.
        if (AppProperties.getOfflineSettings().offlineSavingEnabled() && Setting.dialogs().showReloadMapTilesRecommendation()) {
            if (isVirgin) {
                Setting.dialogs().setShowReloadMapTilesRecommendation(false);
            }
            else if (TileDatabaseConnection.instance().hasObsoleteDatabaseVersion()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled; only OK dismisses it, and OK also stops it from
                // being shown again.
                builder.setTitle(R.string.Hinweis).setCancelable(false) 
                       .setMessage(R.string.Um_Verbesserungen_beim_Laden_gespeicherter_Karteninhalte_nutzen_zu_koennen_)
                       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Setting.dialogs().setShowReloadMapTilesRecommendation(false);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Shown on every fresh launch while the GPS provider is off. The positive button opens the
     * system location settings; the negative one cancels and shows a short toast.
     */
    private void showGPSDisabledDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.gps_disabled_msg).setCancelable(false)
           .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    Intent gpsSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsSettings);
                }
            });
        adb.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                Toast.makeText(MainActivity.this, R.string.gps_notactivated_msg, Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog aDialog = adb.create();
        aDialog.show();
    }

    /**
     * On first install the media offer is posted as a notification; on later launches it is shown
     * as a dialog, or a pending "DownloadUrls" launch intent is handled. Missing media files end
     * the first-install branch through the NotFoundException thrown here, which is only printed.
     */
    private void checkForAdditionalMedia(boolean isVirgin) {
        try {
            if (isVirgin) {
                if (!AppProperties.hasMediaFiles()) {
                    throw new Resources.NotFoundException("Array was found but is broken or empty");
                }

                // use notification to download additional content
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.putExtra("DownloadUrls", AppProperties.getMediaFiles());

                int titleResId;
                // Both guides give the "media" title and audio only gives "audio"; any other case,
                // including neither guide, falls to the "video" title.
                if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()) {
                    titleResId = R.string.Zusaetzliche_Medieninhalte;
                }
                else if (AppProperties.includeAudioGuide()) {
                    titleResId = R.string.Zusaetzliche_Audioinhalte;
                }
                else {
                    titleResId = R.string.Zusaetzliche_Videoinhalte;
                }

                Notification notification = NotificationFactory.createBuilder(getApplicationContext(), R.drawable.ic_notify_download)
                                                               .setDefaults(Notification.DEFAULT_ALL)
                                                               .setAutoCancel(true).setContentTitle(getString(titleResId))
                                                               .setContentText(getString(R.string.download_now_msg))
                                                               .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 
                                                                                 PendingIntent.FLAG_UPDATE_CURRENT))
                                                               .build();
                // The notification ID is the number of media files, e.g. 3 files give ID 3, so
                // posting again with the same count replaces the earlier notification.
                int notificationID = AppProperties.getMediaFiles().length;
                notificationManager.notify(notificationID, notification);
            }
            else {
                // The dialog needs media files, mounted external storage and the ask-again flag.
                // Otherwise, a launch from the notification carrying "DownloadUrls" is handled
                // through onNewIntent with the current intent.
                if (AppProperties.hasMediaFiles() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                        && Setting.dialogs().showDownloadAdditionalMediaDialog()) {
                    String[] additionalMedia = AppProperties.getMediaFiles();
                    DownloadFile[] downloadFiles = DownloadFile.createFilesToDownload(additionalMedia);
                    showDownloadFilesDialog(downloadFiles);
                }
                else if (getIntent().getStringArrayExtra("DownloadUrls") != null) {
                    onNewIntent(getIntent());
                }
            }
        }
        catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected NavigationLayout getNavigationLayout() {
        return mLayoutSettings.getMainScreenLayout();
    }

    @Override
    public NavigationItem getNavigationMenu() {
        return AppProperties.getNavigationMenu();
    }

    @Override
    protected void initializeUI(Configuration newConfig) {
        super.initializeUI(newConfig);

        if (mLayoutSettings.useBlackInfoButton()) {
            mBtnInfo.setBackgroundResource(R.drawable.btn_info_black);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBtnInfoLayout.setVisibility(View.GONE);
            mLogoFooter.setVisibility(View.GONE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mLayoutSettings.showInfoButton()) {
                mBtnInfoLayout.setVisibility(View.VISIBLE);
            }
            if (getNavigationLayout().showOutdooractiveFooter()) {
                mLogoFooter.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the TOUR and POI trees are reloaded from cache, so data UpdateTask stored
        // while the window lacked focus becomes visible.
        if (mApiV2 != null) {
            mApiV2.reloadTreeFromCache(this, TreeType.TOUR);
            mApiV2.reloadTreeFromCache(this, TreeType.POI);
        }
    }

    @Override
    public void onDestroy() {
        // remember to download later if the download dialog is still open
        if (downloadFilesDialog != null && downloadFilesDialog.isShowing()) {
            Setting.dialogs().setDownloadLater(true);
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        // file download is paused when activity is stopped
        if (downloadFileTask != null) {
            downloadFileTask.pause();
        }

        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // handle DownloadUrls state
        String[] links = intent.getStringArrayExtra("DownloadUrls");
        if (links != null) {
            DownloadFile[] downloadFiles = DownloadFile.createFilesToDownload(links);
            showDownloadFilesDialog(downloadFiles);
            getIntent().removeExtra("DownloadUrls");
        }
        // handle DownloadPaused state
        else if (intent.hasExtra("DownloadPaused")) {
            String[] additionalMedia = AppProperties.getMediaFiles();
            DownloadFile[] downloadFiles = DownloadFile.createFilesToDownload(additionalMedia);
            downloadFileTask = new DownloadFileTask(this, true);
            downloadFileTask.execute(downloadFiles);
        }
    }

    /**
     * Does nothing while the previous dialog is still visible. The message depends on whether a
     * download was paused. Yes starts the download and keeps the ask-again flag, No clears the
     * flag so the dialog is not offered again, and Later shows a hint and keeps the flag.
     */
    private void showDownloadFilesDialog(final DownloadFile[] downloadFiles) {
        if (downloadFilesDialog == null || !downloadFilesDialog.isShowing()) {
            int messageResId = Setting.dialogs().downloadPaused() ? R.string.download_audio_continue_msg : R.string.download_audio_start_msg;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(messageResId).setCancelable(false)
                   .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                        /** Download additional media files */
                        public void onClick(final DialogInterface dialog, final int id) {
                            downloadFileTask = new DownloadFileTask(MainActivity.this, true);
                            downloadFileTask.execute(downloadFiles);

                            dialog.dismiss();
                            Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);
                        }
                    }).setNeutralButton(R.string.Nein, new DialogInterface.OnClickListener() {
                        /** Do not download additional media files and do not ask again */
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            Setting.dialogs().setShowDownloadAdditionalMediaDialog(false);
                        }
                    }).setNegativeButton(R.string.Spaeter, new DialogInterface.OnClickListener() {
                        /** Do not download additional media files */
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            Toast.makeText(MainActivity.this, R.string.download_next_chance_hint, Toast.LENGTH_LONG).show();
                            Setting.dialogs().setShowDownloadAdditionalMediaDialog(true);
                        }
                    });
            downloadFilesDialog = builder.create();
            downloadFilesDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the info button layout is handled; it opens the info screen titled with the "Mehr"
        // string.
        if (v == mBtnInfoLayout) {
            InfoUri uri = new InfoUri();
            startActivity(uri.createIntent(this, getString(R.string.Mehr), ""));
        }
    }

    private void showIntroDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.app_start_message).setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.Dialog_nie_mehr_zeigen, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        Setting.dialogs().setShowAppIntroDialog(false);
                    }
                });
        AlertDialog introDialog = builder.create();
        introDialog.show();
    }

}
