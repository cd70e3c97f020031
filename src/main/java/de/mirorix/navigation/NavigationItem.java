package de.mirorix.navigation;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.application.MyApplication;
import de.mirorix.images.ColoredIcon;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.LanguageUtils;
import de.mirorix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance of NavigationItem represents either a single navigation point or a submenu.
 * Submenus are such NavigationItems who have child NavigationItems.
 */
public class NavigationItem implements Parcelable {

    public static final Parcelable.Creator<NavigationItem> CREATOR = new Parcelable.Creator<NavigationItem>() {
        @Override
        public NavigationItem createFromParcel(Parcel source) {
            return new NavigationItem(source);
        }

        @Override
        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };

    private static boolean includeTopTipps = false;

    private int mExpectedSize;
    private String mUri;
    private String mTitle;
    private String mMultilineTitle;
    private String mIconUrl;
    private int mIconResourceId;
    /**
     * Specifies if this NavigationItem is a submenu or not
     */
    private boolean mIsMenu;
    private ArrayList<NavigationItem> mNavigationItems = null;
    private Drawable mCachedIcon = null;

    /**
     * The read order must match writeToParcel: title, multiline title, uri, expected size, icon
     * id, asset icon url, menu flag, children. The cached icon is not parcelled.
     */
    private NavigationItem(Parcel input) {
        mTitle = input.readString();
        mMultilineTitle = input.readString();
        mUri = input.readString();
        mExpectedSize = input.readInt();
        mIconResourceId = input.readInt();
        mIconUrl = input.readString();
        final boolean[] r = new boolean[1];
        input.readBooleanArray(r);
        mIsMenu = r[0];
        mNavigationItems = new ArrayList<NavigationItem>();
        input.readTypedList(mNavigationItems, CREATOR);
    }

    public NavigationItem(String title, String uri) {
        // Joins soft hyphenation after a word character, so "Wander- touren" becomes
        // "Wandertouren"; the multiline title keeps the original.
        mTitle = title != null ? title.replaceAll("(\\w)- ", "$1").replaceAll("(\\w)-\n", "$1") : title;
        mMultilineTitle = title;

        mUri = null;
        try {
            // On UnsupportedEncodingException mUri stays null and the item is not a menu.
            mUri = URLDecoder.decode(uri, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(NavigationItem.class, "Cant handle navigation uri: " + uri);
        }

        // check if it is a submenu
        mIsMenu = (mUri != null && mUri.startsWith("submenu://"));
        mExpectedSize = (mIsMenu ? Integer.parseInt(mUri.substring(10)) : 0);

        mIconResourceId = 0;

        // as it is a submenu create the container for the submenu
        if (mIsMenu) {
            // Non-menus keep a null child list, so child accessors must check isMenu() first.
            mNavigationItems = new ArrayList<NavigationItem>();
        }
    }

    public NavigationItem(String title, String uri, String iconName) {
        this(title, uri);
        // Resolving may set mIconUrl as a side effect.
        mIconResourceId = resolveIconResourceId(iconName);
    }

    public NavigationItem(String title, String uri, int resourceId) {
        this(title, uri);
        mIconResourceId = resourceId;
    }

    /**
     * Untitled submenu; the expected size travels in the uri and is parsed back by the
     * constructor.
     */
    public static NavigationItem createMenu(int expectedSize) {
        return new NavigationItem(null, "submenu://" + expectedSize, null);
    }


    public void translateStandardTitles(LanguageUtils translator) {
        mTitle = translator.translate(mTitle);

        // size() is 0 for non-menus, so the recursion stops at leaves.
        for (int i = 0; i < size(); i++) {
            NavigationItem item = getNavigationItem(i);
            item.translateStandardTitles(translator);
        }
    }

    /**
     * Getter for the title of this navigation item.
     *
     * @return Returns the title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Getter for the title of this navigation item with addition multiline separators (if existing).
     *
     * @return Returns the title.
     */
    public String getMultilineTitle() {
        return mMultilineTitle;
    }

    /**
     * Getter of the uri which is behind this navigation item.
     *
     * @return Returns the uri.
     */
    public String getUri() {
        return mUri;
    }

    /**
     * Getter of the expected number of entries of this submenu.
     *
     * @return Returns the expected size, 0 if this item is no submenu.
     */
    public int getExpectedSize() {
        return isMenu() ? mExpectedSize : 0;
    }

    public boolean hasIcon() {
        return mIconResourceId > 0 || hasAssetIcon();
    }

    /**
     * Returns the optional icon of this item
     *
     * @return A drawable or null if not set
     */
    public Drawable getIcon() {
        // Only a loaded icon is cached; a failed load is retried on the next call. An asset icon
        // takes precedence over a resource id.
        if (mCachedIcon == null && hasIcon()) {
            Drawable icon = null;
            if (hasAssetIcon()) {
                icon = AssetUtils.createDrawable(MyApplication.getAppContext(), mIconUrl);
            } else if (mIconResourceId > 0) {
                icon = MyApplication.getAppResources().getDrawable(mIconResourceId);
            }

            if (icon != null) {
                mCachedIcon = new ColoredIcon(icon);
            }
        }
        return mCachedIcon;
    }

    /**
     * Getter for wether this navigation item is a submenu
     *
     * @return Returns if the navigation item is a submenu or not
     */
    public boolean isMenu() {
        return mIsMenu;
    }

    /**
     * Adds a navigation item at the given position of this item's submenu.
     * The behaviour of this method is undefined if the item is no submenu
     *
     * @param location The position to insert the item at
     * @param item The item to add
     */
    public void addNavigationItem(int location, NavigationItem item) {
        // Sets the shared flag read by includesTopTipps().
        if (item.getUri().equals("menu://toptips")) {
            includeTopTipps = true;
        }
        mNavigationItems.add(location, item);
    }

    /**
     * Adds a navigation item at the end of this item's submenu.
     * The behaviour of this method is undefined if the item is no submenu
     *
     * @param item The item to add
     */
    public void addNavigationItem(NavigationItem item) {
        if (item.getUri().equals("menu://toptips")) {
            includeTopTipps = true;
        }
        mNavigationItems.add(item);
    }

    /**
     * Returns the number of navigation points which this item has.
     * It may return always 0 if this item is not a submenu
     *
     * @return The number of items in this submenu
     */
    public int size() {
        return isMenu() ? mNavigationItems.size() : 0;
    }

    /**
     * checking whether this is item in the list of items
     *
     * @param item - navigationitem to be checked for
     * @return - index of found navigationItem, -1 else
     */
    public int indexOfItem(NavigationItem item) {
        // Uses equals below, which compares uri, title and menu flag.
        return isMenu() ? mNavigationItems.indexOf(item) : -1;
    }

    /**
     * Returns a single navigation item from the submenu.
     * The bejaviour of this method is undefined if this item is no submenu.
     *
     * @param location The index of the navigation item
     * @return The navigation item
     */
    public NavigationItem getNavigationItem(int location) {
        return mNavigationItems.get(location);
    }

    /**
     * Returns the first single navigation item from the submenu with the given title.
     *
     * @param title The title of the navigation item
     * @return The navigation item or null if the title is not found
     */
    public NavigationItem getNavigationItemByTitle(String title) {
        if (isMenu()) {
            for (final NavigationItem item : mNavigationItems) {
                if (item.getTitle().equals(title)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the navigation items of this item's submenu as list.
     * It may returns an empty list if this item is no submenu
     *
     * @return The list of navigation items
     */
    public List<NavigationItem> asList() {
        // Returns the live child list, so changes to it change this menu; non-menus get a new
        // empty list.
        return isMenu() ? mNavigationItems : new ArrayList<NavigationItem>();
    }

    /**
     * Returns the list of all navigation items which uri's begins with the given uri.
     * The recursion goes through all submenues.
     *
     * @param uri The beginning of the uri
     * @return The list of navigation items
     */
    public ArrayList<NavigationItem> getAllNavigationItemsStartingWithUri(String uri) {
        final ArrayList<NavigationItem> list = new ArrayList<NavigationItem>();
        if (isMenu()) {
            for (NavigationItem item : mNavigationItems) {
                if (item.getUri().startsWith(uri)) {
                    list.add(item);
                }
                // Depth-first: each matching item comes before its matching descendants.
                for (NavigationItem subItem : item.getAllNavigationItemsStartingWithUri(uri)) {
                    list.add(subItem);
                }
            }
        }
        return list;
    }

    /**
     * Removes all navigation items whose uri isn't supported by NavigationItemsHelper.
     */
    public void removeInvalidEntries() {
        if (isMenu()) {
            // Iterates backwards so removing by index does not skip the next entry; children are
            // cleaned before their parent is checked.
            for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
                NavigationItem item = mNavigationItems.get(i);
                item.removeInvalidEntries();

                // remove item in case its uri isn't supported
                if (!NavigationItemsHelper.canHandleUri(item.getUri())) {
                    Log.e(NavigationItem.class, "Cant handle navigation uri: " + item.getUri());
                    mNavigationItems.remove(i);
                }
            }
        }
    }

    /**
     * Removes all empty menues from the navigation structure
     */
    public void removeEmptyMenus() {
        if (isMenu()) {
            for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
                NavigationItem item = mNavigationItems.get(i);
                // Children are processed first, so a menu emptied by the recursive call is removed
                // in the same pass.
                item.removeEmptyMenus();

                // remove item in case it is an submenu which is empty now
                if (item.isMenu() && item.size() == 0) {
                    Log.d(NavigationItem.class, "Removed empty menu point: " + item.getTitle());
                    mNavigationItems.remove(i);
                }
            }
        }
    }

    /**
     * Replaces all menues of the navigation structure which have only one entry:
     * such a menu takes over the uri, menu flag and child list of its single entry.
     */
    public void removeSingleSubmenus() {
        if (isMenu()) {
            for (int i = mNavigationItems.size() - 1; i >= 0; i--) {
                NavigationItem item = mNavigationItems.get(i);
                item.removeSingleSubmenus();

                // replace item in case it is an submenu which has only one entry
                if (item.size() == 1) {
                    Log.d(NavigationItem.class, "Removed single menu point: " + item.getTitle());
                    NavigationItem firstChild = item.getNavigationItem(0);
                    item.mUri = firstChild.mUri;
                    item.mIsMenu = firstChild.mIsMenu;
                    item.mNavigationItems = firstChild.mNavigationItems;
                }
            }
        }
    }


    public NavigationItem getNavigationItemByUri(String uri) {
        // Prefix search, then exact match; the first hit in depth-first order wins.
        for (NavigationItem item : getAllNavigationItemsStartingWithUri(uri)) {
            if (item.getUri().equals(uri)) {
                return item;
            }
        }

        return null;
    }

    public boolean includesTopTipps() {
        return includeTopTipps;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof NavigationItem) {
            final NavigationItem oItem = (NavigationItem) object;
            // Requires a non-null uri and title on this item.
            return getUri().equals(oItem.getUri()) && getTitle().equals(oItem.getTitle()) && isMenu() == oItem.isMenu();
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        // The menu flag goes through a one-element boolean array, matching the parcel constructor.
        boolean flag[] = new boolean[1];
        flag[0] = mIsMenu;

        output.writeString(mTitle);
        output.writeString(mMultilineTitle);
        output.writeString(mUri);
        output.writeInt(mExpectedSize);
        output.writeInt(mIconResourceId);
        output.writeString(mIconUrl);
        output.writeBooleanArray(flag);
        output.writeTypedList(mNavigationItems);
    }

    private boolean hasAssetIcon() {
        return mIconUrl != null;
    }

    private int resolveIconResourceId(String iconIdentifier) {
        // "hiking.png" is looked up as drawable "iconnav_hiking"; if none exists, the full name is
        // resolved as an asset image. Names of four characters or fewer get no icon.
        if (iconIdentifier != null && iconIdentifier.length() > 4) {
            // strip the four-character file extension
            int id = MyApplication.getAppResources().getIdentifier("iconnav_" + iconIdentifier.substring(0, iconIdentifier.length() - 4), "drawable", MyApplication.getAppContext().getPackageName());
            if (id != 0) {
                return id;
            } else {
                mIconUrl = AssetUtils.getImageUrl(MyApplication.getAppContext(), iconIdentifier);
            }
        }

        return 0;
    }
}
