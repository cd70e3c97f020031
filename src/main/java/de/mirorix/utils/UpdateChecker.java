/*
 * Runs a version check off the main thread. doInBackground fetches version info from the web API
 * and returns null on any exception. onPostExecute then compares that info with the installed
 * version code on the main thread. When the fetched version is newer, it shows a dialog whose
 * positive button opens the store page. The store link falls back from the given address to a
 * market link and then to a web link.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.ProjectConfiguration;

/**
 * Asks the API for the project's latest app version and, when it is newer than the installed
 * one, offers to open its store page.
 */
public class UpdateChecker extends AsyncTask<Void, Void, ProjectConfiguration.VersionInfo> {

    private final Activity mActivity;

    /**
     * The activity serves both threads: API access in the background, then package info, the
     * dialog and the intents afterwards.
     */
    public UpdateChecker(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected ProjectConfiguration.VersionInfo doInBackground(Void... params) {
        try {
            return OAApiV1.instance(mActivity).getVersionInfoFromWeb();
        } catch (Exception e) {
            Log.e(getClass(), "version check failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ProjectConfiguration.VersionInfo versionInfo) {
        // Nothing is shown when the fetch failed or the activity is closing, since a dialog cannot
        // be attached to a finishing activity.
        if (versionInfo == null || mActivity.isFinishing())
            return;

        int installedVersion;
        try {
            // Looking up the app's own package with flags 0 returns basic info including
            // versionCode. The checked exception ends the check silently.
            installedVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        Log.d(getClass(), "installed version " + installedVersion + ", latest " + versionInfo.getVersionCode());
        if (versionInfo.isNewerThan(installedVersion))
            showUpdateDialog(versionInfo.getUrl());
    }

    private void showUpdateDialog(final String url) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.Update_verfügbar)
                .setMessage(R.string.Neue_Version_verfuegbar)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore(url);
                    }
                })
                .setNegativeButton(R.string.Spaeter, null)
                .show();
    }

    /**
     * Opens the given store address, or the app's Play store page when there is none.
     */
    private void openStore(String url) {
        String packageName = mActivity.getPackageName();
        try {
            if (url != null && url.length() > 0) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            // Without a given link, the market scheme is tried first. If no app handles it, the
            // catch retries with the web address of the same store page.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Log.e(getClass(), "no app to open the store page");
            }
        }
    }
}
