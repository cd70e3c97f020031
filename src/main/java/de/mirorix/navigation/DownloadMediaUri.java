package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.MainActivity;
import de.mirorix.application.AppProperties;

/**
 * Offers the download of the additional media files: brings the main screen to the front, whose
 * onNewIntent shows the download dialog for the "DownloadUrls" extra.
 */
public final class DownloadMediaUri extends NavigationUri {

    public DownloadMediaUri() {
        super("menu://downloadAdditionalMedia");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        if (!AppProperties.hasMediaFiles()) {
            return null;
        }
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("DownloadUrls", AppProperties.getMediaFiles());
        return intent;
    }
}
