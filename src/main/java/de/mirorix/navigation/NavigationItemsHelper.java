package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.utils.LanguageUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;

/**
 * Builds the navigation tree from the menu entries of the resources and resolves navigation uris
 * to intents through the UriContainer.
 * <p>
 * An entry is written <code>Title|uri</code> or <code>Title|uri|icon.png</code>. An entry with the
 * uri <code>submenu://N</code> opens a submenu made of the next N entries (which may be submenus
 * themselves). Entries with a <code>config://</code> uri configure the app and are no menu items.
 */
public final class NavigationItemsHelper {

    /**
     * Receives the clicks on the items of a navigation fragment.
     */
    public interface NavigationItemClickListener {
        void onNavigationItemClicked(NavigationItem item);
    }

    private static final String SEPARATOR = "\\|";
    private static final String CONFIG_PREFIX = "config://";

    private static UriContainer uriContainer;

    private NavigationItemsHelper() {
    }

    /**
     * Parses the entries into a menu and cleans it: standard titles are translated, entries whose
     * uri can't be handled are removed, then empty submenus, and submenus with a single entry are
     * replaced by that entry.
     */
    public static NavigationItem getNavigationMenu(final Context context, final String[] items) {
        final ArrayList<NavigationItem> topLevel = new ArrayList<NavigationItem>();
        if (items != null) {
            final int[] position = new int[] {0};
            while (position[0] < items.length) {
                final NavigationItem item = readItem(items, position);
                if (item != null) {
                    topLevel.add(item);
                }
            }
        }

        final NavigationItem menu = NavigationItem.createMenu(topLevel.size());
        for (NavigationItem item : topLevel) {
            menu.addNavigationItem(item);
        }

        menu.translateStandardTitles(new LanguageUtils(context));
        menu.removeInvalidEntries();
        menu.removeEmptyMenus();
        menu.removeSingleSubmenus();
        return menu;
    }

    /**
     * @return the uri of the first entry whose uri starts with the prefix, or null
     */
    public static String getNavigationUri(final String[] items, final String uriPrefix) {
        if (items != null && uriPrefix != null) {
            for (String entry : items) {
                final String[] parts = splitEntry(entry);
                if (parts != null && parts[1].startsWith(uriPrefix)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    public static boolean canHandleUri(final String uri) {
        return uri != null && getUriContainer().canHandleUri(uri);
    }

    /**
     * @param title the title of the menu entry; becomes the header of the opened screen, may be null
     * @return the intent for the uri, or null if no handler accepts it
     */
    public static Intent getIntentFromUri(final Context context, final String uri, final String title) {
        if (uri == null) {
            return null;
        }
        return getUriContainer().getIntent(context, title, uri);
    }

    private static synchronized UriContainer getUriContainer() {
        if (uriContainer == null) {
            uriContainer = new UriContainer();
        }
        return uriContainer;
    }

    /**
     * Reads the entry at position[0] and, for a submenu, the entries of that submenu. Advances
     * position[0] past everything read. Returns null for a config or broken entry.
     */
    private static NavigationItem readItem(final String[] items, final int[] position) {
        final String entry = items[position[0]];
        position[0]++;

        final String[] parts = splitEntry(entry);
        if (parts == null) {
            Log.e(NavigationItemsHelper.class, "Broken navigation entry: " + entry);
            return null;
        }
        if (parts[1].startsWith(CONFIG_PREFIX)) {
            return null;
        }

        final NavigationItem item;
        try {
            item = new NavigationItem(parts[0], parts[1], parts[2]);
        } catch (IllegalArgumentException e) {
            Log.e(NavigationItemsHelper.class, "Broken submenu entry: " + entry);
            return null;
        }

        if (item.isMenu()) {
            final int expected = item.getExpectedSize();
            for (int i = 0; i < expected && position[0] < items.length; i++) {
                final NavigationItem child = readItem(items, position);
                if (child != null) {
                    item.addNavigationItem(child);
                }
            }
        }
        return item;
    }

    /**
     * @return title, uri and icon (null if none), or null if the entry has no uri
     */
    private static String[] splitEntry(final String entry) {
        if (entry == null) {
            return null;
        }
        final String[] parts = entry.split(SEPARATOR, -1);
        if (parts.length < 2 || parts[1].trim().length() == 0) {
            return null;
        }
        final String icon = parts.length > 2 && parts[2].trim().length() > 0 ? parts[2].trim() : null;
        return new String[] {parts[0].trim(), parts[1].trim(), icon};
    }
}
