package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.AToBActivity;

/**
 * Opens the A-to-B routing: <code>menu://aToB</code>, optionally followed by the routing network
 * to use as <code>/&lt;network&gt;</code>.
 */
public final class AToBUri extends NavigationUri {

    public AToBUri() {
        super("menu://aToB");
    }

    @Override
    public boolean canHandleUri(final String uri) {
        if (uri == null) {
            return false;
        }
        final String menuUri = UriParser.dismissQuery(uri);
        return menuUri.equals(mScheme) || menuUri.startsWith(mScheme + "/");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final Intent intent = new Intent(context, AToBActivity.class);
        if (header != null) {
            intent.putExtra("headerText", header);
        }
        final String menuUri = UriParser.dismissQuery(uri);
        if (menuUri.length() > mScheme.length() + 1) {
            intent.putExtra(AToBActivity.INTENT_KEY_A_TO_B_ROUTINGNETWORK, menuUri.substring(mScheme.length() + 1));
        }
        return intent;
    }
}
