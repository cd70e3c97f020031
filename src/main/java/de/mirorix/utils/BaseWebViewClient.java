/*
 * Shared WebViewClient that shows the activity's indeterminate progress indicator while a page
 * loads and copies the page title into the action bar when loading finishes. Link taps are
 * reported to an optional IUrlRequestListener instead of being loaded.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class BaseWebViewClient extends WebViewClient {

    /**
     * If this is null, progress and title updates are skipped.
     */
    private FragmentActivity mActivity        = null;
    private IUrlRequestListener mListener     = null;

    protected BaseWebViewClient(FragmentActivity activity) {
        mActivity = activity;
    }

    public static interface IUrlRequestListener {
        public void onUrlRequested(String url);
    }

    public void setUrlRequestListener(IUrlRequestListener listener) {
        mListener = listener;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (mActivity != null)
            mActivity.setProgressBarIndeterminateVisibility(true);
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (mActivity != null) {
            mActivity.setProgressBarIndeterminateVisibility(false);

            // Generic titles are skipped: empty titles, about:blank, data: URLs and titles ending
            // in .html, such as a bare file name like index.html.
            if (view != null && view.getTitle() != null && view.getTitle().length() > 0 && !view.getTitle().equals("about:blank") && !view.getTitle().startsWith("data:")
                    && !view.getTitle().endsWith(".html")) {
                mActivity.getActionBar().setTitle(view.getTitle());
            }
        }
    }

    /**
     * Always returns true, so navigation happens only if the listener starts it; with no listener,
     * the tap is ignored.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mListener != null)
            mListener.onUrlRequested(url);

        return true;
    }

    protected FragmentActivity getActivity() {
        return mActivity;
    }
}
