/*
 * Shows an HTML file from the app's assets in a web view, taking its path from the "assetPath"
 * argument. URL requests and extracted data are passed on to the host activity, but only when it
 * implements the matching listener interface. Each resume reloads the asset in the background and,
 * if an extractor-keys bundle is given, sets up the extractor. Each pause asks the web view client
 * to extract and save data.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.AssetWebViewClient;
import de.mirorix.utils.BaseWebViewClient;
import de.mirorix.utils.WebViewExtractor;

public class AssetWebViewFragment extends BaseWebViewFragment<AssetWebViewClient> implements WebViewExtractor.IExtractorListener {

  public static final String KEY_EXTRACTOR_KEYS = "extractorKeys";

  private BaseWebViewClient.IUrlRequestListener mRequestListener;
  private WebViewExtractor.IExtractorListener mExtractorListener;

  @Override
  public void onResume() {
    super.onResume();
    // The "assetPath" argument is required and is reloaded on every resume, not just once.
    String assetFile = getArguments().getString("assetPath");
    loadAssetFile(assetFile);
    if (getArguments().containsKey(KEY_EXTRACTOR_KEYS)) {
      getWebViewClient().initExtractor(this.getWebView(), getArguments().getBundle(KEY_EXTRACTOR_KEYS), this);
    }
  }

  @Override
  public void onPause() {
    if (getWebViewClient() != null) {
      getWebViewClient().extractAndSaveData(this.getWebView());
    }

    super.onPause();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    if (activity instanceof BaseWebViewClient.IUrlRequestListener) {
      mRequestListener = (BaseWebViewClient.IUrlRequestListener) activity;
    }

    if (activity instanceof WebViewExtractor.IExtractorListener) {
      mExtractorListener = (WebViewExtractor.IExtractorListener) activity;
    }
  }

  @Override
  public void onDetach() {
    // Listener references are cleared on detach so that no callback reaches a detached activity.
    mRequestListener = null;
    mExtractorListener = null;
    super.onDetach();
  }

  @Override
  public void onUrlRequested(String url) {
    if (mRequestListener != null) {
      mRequestListener.onUrlRequested(url);
    }
  }

  @Override
  public void onDataExtracted(Intent intent) {
    if (mExtractorListener != null) {
      mExtractorListener.onDataExtracted(intent);
    }
  }

  @Override
  protected AssetWebViewClient createWebViewClient(FragmentActivity activity) {
    return new AssetWebViewClient(activity);
  }

  private void loadAssetFile(final String assetPath) {

    new AsyncTask<String, Void, String>() {

      @Override
      protected String doInBackground(String... params) {
        String asset = params[0];
        // The path is split at its last slash, so "help/about.html" gives folder "help" and file
        // "about.html"; with no slash the whole string is the file name.
        String fileName = asset.substring(asset.lastIndexOf("/") + 1);
        String path = asset.substring(0, Math.max(asset.lastIndexOf("/"), 0));
        return AssetUtils.getContent(getActivity(), path, fileName);
      }

      @Override
      protected void onPostExecute(String content) {
        // the fragment may have been detached while loading
        if (getActivity() == null || getActivity().isFinishing())
          return;

        if (content != null) {
          // The asset root is used as the base URL so that relative links in the page resolve
          // against assets, and assetPath becomes the history URL.
          getWebView().loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", assetPath);
        } else {
          // When nothing could be read, the activity's indeterminate progress indicator is turned
          // off instead.
          getActivity().setProgressBarIndeterminateVisibility(false);
        }
      }

    }.execute(assetPath);
  }
}
