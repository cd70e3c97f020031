package de.mirorix.sync;

import android.provider.BaseColumns;

/**
 * The contract to access and modify baskets.
 */
public class Contract {

    /**
     * Android MIME prefixes: "dir" for a cursor of many baskets, "item" for a single one. The
     * table name is appended to each.
     */
    private static final String DIR = "vnd.android.cursor.dir/vnd.de.mirorix.alpregio.Limes.basketcontentprovider.";

    private static final String ITEM = "vnd.android.cursor.item/vnd.de.mirorix.alpregio.Limes.basketcontentprovider.";

    /**
     * Must equal the authority the provider is registered under; otherwise content URIs built from
     * it do not reach it.
     */
    public static final String AUTHORITY = "de.mirorix.alpregio.Limes.basketcontentprovider";

    public static final String BASKET_BASE_URI = "content://" + AUTHORITY + '/' + Basket.TABLE_NAME;

    /**
     * Prevents from creating a new instance.
     */
    private Contract() {
    }

    /**
     * BaseColumns adds _ID and _COUNT, but the provider fills no value for them, so such columns
     * come back null.
     */
    public static abstract class Basket implements BaseColumns {

        /**
         * The qualified name is needed: TABLE_NAME is declared further down, and reading it by
         * simple name here would not compile.
         */
        public static final String DIR_TYPE = DIR + Basket.TABLE_NAME;

        public static final String ITEM_TYPE = ITEM + Basket.TABLE_NAME;

        public static final String TABLE_NAME = "basket";

        public static final String COLUMN_NAME_TITLE = "title";

        public static final String COLUMN_NAME_LOCAL_ID = "local_id";

        public static final String COLUMN_NAME_WEB_ID = "web_id";

        public static final String COLUMN_NAME_CONTENT_IDS = "content_ids";

        public static final String COLUMN_NAME_NEW_CONTENT_IDS = "new_content_ids";

        public static final String COLUMN_NAME_REMOVED_CONTENT_IDS = "removed_content_ids";

        public static final String COLUMN_NAME_SYNC_STATE = "sync_state";

        /**
         * Every column createBasketRow fills. The array order is the cursor column order.
         */
        public static final String[] PROJECTION = {COLUMN_NAME_TITLE, COLUMN_NAME_LOCAL_ID,
                COLUMN_NAME_WEB_ID, COLUMN_NAME_CONTENT_IDS, COLUMN_NAME_NEW_CONTENT_IDS,
                COLUMN_NAME_REMOVED_CONTENT_IDS, COLUMN_NAME_SYNC_STATE};

        /**
         * Used to access only baskets of specific types.
         * These types have to be passed as the "selectionArgs" of the content provider.
         */
        public static final String FILTER_BY_TYPES = "types = ?";

        /**
         * Returns all synchronized baskets.
         */
        public static final String FILTER_SYNCHRONIZED = "synchronized";

        /**
         * Returns only the user defined baskets.
         */
        public static final String FILTER_CUSTOM_TYPES = "custom_types";

        /**
         * Passed as sortOrder. Sorts only the custom baskets, by title.
         */
        public static final String SORT_ORDER_ALPHABETIC = "alphabetic";
    }

    /**
     * A class which contains all synchronization states of a (synchronized) basket.
     */
    public static abstract class SyncState {

        /**
         * A basket which cannot be edited by the user.
         */
        public static final String IMMUTABLE = "immutable";

        /**
         * A synchronized basket which is not modified locally.
         */
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * A synchronized basket which contains local changes that have not yet been uploaded to the server.
         */
        public static final String MODIFIED = "modified";

        /**
         * Given to custom baskets that keep local content when synchronized baskets are reset;
         * their web id is emptied at the same time.
         */
        public static final String NEW = "new";

        public static final String DELETED = "deleted";
    }
}
