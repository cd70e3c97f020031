package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Reads an HTML file from the assets in the background and shows it in a WebView. The file is
 * looked up like AssetUtils.getContent(Context, String, String) does: language folder first, then
 * AdditionalMedia, then the asset root.
 */
public class AssetLoaderTask {

    private final Context mContext;

    public AssetLoaderTask(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public void load(final String assetFile, WebView target) {
        final WeakReference<WebView> targetRef = new WeakReference<WebView>(target);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return AssetUtils.getContent(mContext, "", assetFile);
            }

            @Override
            protected void onPostExecute(String content) {
                WebView webView = targetRef.get();
                if (webView == null)
                    return;
                if (content == null) {
                    Log.e(AssetLoaderTask.class, "asset not found: " + assetFile);
                    return;
                }
                webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
            }
        }.execute();
    }
}
