package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.tools.AltitudeCollectorActivity;

/**
 * Opens the altitude collector: <code>menu://altitudeCollector</code>, optionally followed by the
 * altitude sum to collect as <code>/&lt;metres&gt;</code> or <code>?altitudeSum=&lt;metres&gt;</code>.
 */
public final class AltitudeCollectorUri extends NavigationUri {

    public AltitudeCollectorUri() {
        super("menu://altitudeCollector");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final Intent intent = new Intent(context, AltitudeCollectorActivity.class);
        // Put even when null, unlike the header in other URI handlers.
        intent.putExtra("headerKey", header);

        // A query parameter takes precedence; the path is read only when no query sum is given.
        String sum = UriParser.getQueryParameter(uri, AltitudeCollectorActivity.ALTITUDE_SUM_KEY);
        final String menuUri = UriParser.dismissQuery(uri);
        if (sum == null && menuUri.startsWith(mScheme + "/")) {
            sum = menuUri.substring(mScheme.length() + 1).replace("/", "");
        }
        if (sum != null) {
            try {
                // trim allows surrounding blanks; text that is not an integer leaves the extra
                // out.
                intent.putExtra(AltitudeCollectorActivity.ALTITUDE_SUM_KEY, Integer.parseInt(sum.trim()));
            } catch (NumberFormatException e) {
                // the default sum of the activity applies
            }
        }
        return intent;
    }
}
