package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the navigation handlers registered in UriContainer: one scheme (a uri prefix) and the
 * intent it resolves to.
 */
public abstract class NavigationUri {

    protected String mScheme;

    public NavigationUri(final String scheme) {
        mScheme = scheme;
    }

    /**
     * Prefix match on the scheme; handlers that need an exact match override this.
     */
    public boolean canHandleUri(final String uri) {
        return uri != null && uri.startsWith(mScheme);
    }

    /**
     * Builds the intent for the uri.
     *
     * @param context the context the intent is started from
     * @param header the title of the menu entry, may be null
     * @param uri the full navigation uri
     * @return the intent, or null if the uri leads nowhere
     */
    public abstract Intent createIntent(final Context context, final String header, final String uri);

    /**
     * Hands the source and region ids of the uri's query, where it has them, to the intent (extras
     * "source_ids" and "regions").
     */
    protected static void putSourceAndRegionIds(final Intent intent, final String uri) {
        final String[] sourceIds = UriParser.parseSourceIds(uri);
        if (sourceIds != null) {
            intent.putExtra("source_ids", sourceIds);
        }
        final String[] regions = UriParser.parseRegionIds(uri);
        if (regions != null) {
            intent.putExtra("regions", regions);
        }
    }
}
