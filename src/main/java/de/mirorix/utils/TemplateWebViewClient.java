/*
 * Lets other objects follow page loads. Listeners registered through addPageLoadingListener are
 * kept in a list. After the base client has handled each page start or finish, every listener gets
 * the same callback in registration order.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view client for template pages that also tells registered listeners when a page starts and
 * finishes loading.
 */
public class TemplateWebViewClient extends BaseWebViewClient {

    public interface PageLoadingListener {
        public void onPageStarted(WebView webView, String url, Bitmap favicon);

        public void onPageFinished(WebView webView, String url);
    }

    private final List<PageLoadingListener> mListeners = new ArrayList<PageLoadingListener>();

    public TemplateWebViewClient(FragmentActivity activity) {
        super(activity);
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addPageLoadingListener(PageLoadingListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Iterating over a copy lets a listener register another listener during the callback
        // without a ConcurrentModificationException. A listener added that way is first notified
        // on the next event.
        for (PageLoadingListener listener : new ArrayList<PageLoadingListener>(mListeners)) {
            listener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (PageLoadingListener listener : new ArrayList<PageLoadingListener>(mListeners)) {
            listener.onPageFinished(view, url);
        }
    }
}
