package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

/**
 * Opens web pages, feeds and asset pages in the WebViewActivity. <code>http-nonavigation://</code>
 * loads the http page without the back/forward bar; <code>file-newcontroller://</code> opens every
 * followed link in a new screen.
 */
public final class WebUri extends NavigationUri {

    private static final String NO_NAVIGATION_SCHEME = "http-nonavigation";
    private static final String NEW_CONTROLLER_SCHEME = "file-newcontroller";

    private final String mName;

    public WebUri(final String scheme) {
        super(scheme + "://");
        mName = scheme;
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        String url = uri;
        if (NO_NAVIGATION_SCHEME.equals(mName)) {
            url = "http://" + uri.substring(mScheme.length());
            intent.putExtra(WebViewActivity.KEY_HIDE_NAVIGATION_BAR, true);
        } else if (NEW_CONTROLLER_SCHEME.equals(mName)) {
            intent.putExtra(WebViewActivity.KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, true);
        }
        intent.putExtra("url", url);
        if (header != null) {
            intent.putExtra("headerText", header);
        }
        return intent;
    }
}
