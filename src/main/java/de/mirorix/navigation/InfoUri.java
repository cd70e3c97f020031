package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.application.AppProperties;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;

/**
 * Opens the info menu from the app properties as a submenu screen, shows version info and records
 * a misc-pages usage event.
 */
public final class InfoUri extends NavigationUri {

    public InfoUri() {
        super("menu://impressum");
    }

    @Override
    public Intent createIntent(final Context context, final String header, String uri) {
        final NavigationItem infoMenu = AppProperties.getInfoMenu();

        final Intent intent = new Intent(context, SubmenuNavigationActivity.class);
        intent.putExtra("navigationMenu", infoMenu);
        intent.putExtra("headerText", header);
        intent.putExtra("showVersionInfo", true);
        UsageTracing.instance().trackAspect(AspectX.MISC_PAGES);

        return intent;
    }
}
