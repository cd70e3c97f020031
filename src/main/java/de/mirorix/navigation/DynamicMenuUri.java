/*
 * Resolves a dynamic menu uri in three steps. It takes the identifier after the prefix, loads the
 * menu through the API, and lets NavigationItemsHelper build a cleaned NavigationItem tree from
 * its entries. When loading fails or nothing is left after cleaning, it logs the cause and returns
 * null, so callers must expect a null intent.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.utils.Log;

/**
 * Opens a server-defined menu (<code>menu://dynamicMenu/&lt;id&gt;</code>) as a submenu screen. The
 * menu's entries have the same format as the menu entries of the resources.
 */
public final class DynamicMenuUri extends NavigationUri {

    public DynamicMenuUri() {
        super("menu://dynamicMenu/");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        String identifier = UriParser.dismissQuery(uri).substring(mScheme.length());
        if (identifier.endsWith("/")) {
            identifier = identifier.substring(0, identifier.length() - 1);
        }

        final DynamicMenu dynamicMenu = OAApiV1.instance(context).loadDynamicMenu(identifier);
        if (dynamicMenu == null) {
            Log.e(getClass(), "dynamic menu " + identifier + " could not be loaded");
            return null;
        }

        final NavigationItem menu = NavigationItemsHelper.getNavigationMenu(context, dynamicMenu.getNavigationItems());
        // An empty menu results when every entry was a config entry, a broken entry, an entry with
        // an unhandled uri, or an empty submenu.
        if (menu.size() == 0) {
            Log.e(getClass(), "dynamic menu " + identifier + " has no entries");
            return null;
        }

        final Intent intent = new Intent(context, SubmenuNavigationActivity.class);
        intent.putExtra("navigationMenu", menu);
        // Unlike the other handlers, a null header is put as it is.
        intent.putExtra("headerText", header);
        return intent;
    }
}
