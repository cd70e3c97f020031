package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a <code>market://</code> link in the store app, or its web page when no store app is
 * installed.
 */
public final class MarketUri extends NavigationUri {

    public MarketUri() {
        super("market://");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            // fallback to explicit web url
            intent.setData(Uri.parse(uri.replace("market://", "http://play.google.com/store/apps/")));
        }
        return intent;
    }
}
