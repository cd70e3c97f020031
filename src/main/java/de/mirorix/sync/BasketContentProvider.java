/*
 * Exposes the baskets held by BasketRepository through Android content-provider calls. A static
 * UriMatcher maps each URI shape to a code, and query, insert, update, delete and getType branch
 * on that code. Query results are built in memory as MatrixCursor rows whose columns follow the
 * caller's projection, filled by createBasketRow from LocalBasket objects. For content changes on
 * one basket, the given ContentValues are applied first, then the content is changed, then the
 * basket is stored again. The repository is created in onCreate, so every other call relies on
 * that having run.
 */
package de.mirorix.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;

import de.mirorix.comparators.StringAlphabetComparator;
import de.mirorix.objects.BasketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * An {@link ContentProvider} which gives access to the locally stored baskets.
 */
public class BasketContentProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher; each must differ from UriMatcher.NO_MATCH (-1) and from
     * the others, since every switch below branches on them.
     */
    private static final int BASKETS = 1;

    private static final int BASKET_IDENTIFIER = 2;

    private static final int BASKET_ADD_CONTENT = 3;

    private static final int BASKET_REMOVE_CONTENT = 4;

    private static final int BASKET_REMOVE_ALL_CONTENT = 5;

    /**
     * Each "*" stands for exactly one path segment, so "basket/x" hits BASKET_IDENTIFIER,
     * "basket/x/remove" hits BASKET_REMOVE_ALL_CONTENT and "basket/x/remove/y" hits
     * BASKET_REMOVE_CONTENT; any other shape yields NO_MATCH and reaches the throwing default
     * branches.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // To access all baskets of the application.
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Basket.TABLE_NAME, BASKETS);

        // To access a basket by its identifier.
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Basket.TABLE_NAME + "/*", BASKET_IDENTIFIER);

        // To add content to a specific basket with the given identifier.
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Basket.TABLE_NAME + "/*/add/*", BASKET_ADD_CONTENT);

        // To remove content from a specific basket with the given identifier.
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Basket.TABLE_NAME + "/*/remove/*", BASKET_REMOVE_CONTENT);

        // To remove all content from a specific basket with the given identifier.
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Basket.TABLE_NAME + "/*/remove", BASKET_REMOVE_ALL_CONTENT);
    }

    /**
     * Assigned in onCreate and read by every helper below; it is null until then.
     */
    private BasketRepository mBaskets;

    @Override
    public boolean onCreate() {
        mBaskets = new BasketRepository(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;
        switch (uriMatcher.match(uri)) {
            case BASKETS: {
                result = getBaskets(projection, selection, selectionArgs, sortOrder);
                break;
            }
            case BASKET_IDENTIFIER: {
                // For "basket/custom-1" getParams returns ("custom-1", ""), so only the identifier
                // is used here.
                final String identifier = getParams(uri).first;
                result = getBasketWithIdentifier(projection, identifier);

                break;
            }
            default: {
                // Unmatched URIs, including the add and remove shapes, throw instead of returning
                // null.
                throw new RuntimeException("URI not supported by content provider.");
            }
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (uriMatcher.match(uri)) {
            case BASKETS: {
                result = Contract.Basket.DIR_TYPE;
                break;
            }
            // Every single-basket shape, the content-changing ones included, reports the item MIME
            // type; only the full list reports the directory type.
            case BASKET_IDENTIFIER:
            case BASKET_ADD_CONTENT:
            case BASKET_REMOVE_CONTENT:
            case BASKET_REMOVE_ALL_CONTENT: {
                result = Contract.Basket.ITEM_TYPE;
                break;
            }
            default: {
                throw new RuntimeException("URI not supported by content provider.");
            }
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;

        switch (uriMatcher.match(uri)) {
            case BASKETS: {
                // createBasket returns the local id picked by the repository, for example
                // "custom-1" for the first basket while its counter is at one.
                final String basketId = createBasket(values);
                final String basketPath = Contract.BASKET_BASE_URI + '/' + basketId;

                //Prepare an uri which can be used in upcoming updates.
                result = Uri.parse(basketPath);
                break;
            }
            default: {
                throw new RuntimeException("URI not supported by content provider.");
            }
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;

        switch (uriMatcher.match(uri)) {
            case BASKETS: {
                // Only the selection is passed on; selectionArgs is not read for a list delete.
                result = deleteBaskets(selection);
                break;
            }
            case BASKET_IDENTIFIER: {
                final String identifier = getParams(uri).first;
                result = deleteBasket(identifier);

                break;
            }
            default: {
                throw new RuntimeException("URI not supported by content provider.");
            }
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean isSuccess;

        // Params are read before matching; for "basket/custom-1/add/x" first is "custom-1" and
        // second is "x", and for the remove-all shape second is "".
        final Pair<String, String> params = getParams(uri);
        switch (uriMatcher.match(uri)) {
            case BASKET_ADD_CONTENT: {
                isSuccess = addContent(params.first, params.second, values);
                break;
            }
            case BASKET_REMOVE_CONTENT: {
                isSuccess = removeContent(params.first, params.second, values);
                break;
            }
            case BASKET_REMOVE_ALL_CONTENT: {
                isSuccess = removeAllContent(params.first, values);
                break;
            }
            case BASKET_IDENTIFIER: {
                isSuccess = updateBasket(params.first, values);
                break;
            }
            default: {
                throw new RuntimeException("URI not supported by content provider.");
            }
        }

        // Each helper reports success for one basket, so the affected-row count is only ever 1 or
        // 0.
        return isSuccess ? 1 : 0;
    }

    /**
     * A null selection takes every default basket plus the custom ones. FILTER_SYNCHRONIZED takes
     * the default web baskets plus the custom ones, FILTER_CUSTOM_TYPES takes the custom ones
     * only, and FILTER_BY_TYPES takes its types from params. Any other selection, or
     * FILTER_BY_TYPES with null params, leaves the list empty and the flag false, giving a cursor
     * with no rows.
     */
    private Cursor getBaskets(String[] projection, String filter, String[] params, String sortOrder) {
        boolean addCustomBaskets = false;

        // Begin with collecting all required basket types.
        List<String> types = new ArrayList<>();
        if (filter == null) {
            // Add all default baskets.
            for (final BasketType basketType : BasketType.defaultBaskets()) {
                types.add(basketType.getId());
            }

            addCustomBaskets = true;
        } else if (filter.equals(Contract.Basket.FILTER_SYNCHRONIZED)) {
            // Add types of all synchronized default baskets.
            for (final BasketType basketType : BasketType.defaultWebBaskets()) {
                types.add(basketType.getId());
            }

            addCustomBaskets = true;
        } else if (filter.equals(Contract.Basket.FILTER_CUSTOM_TYPES)) {
            // Add all custom (user defined) baskets.
            addCustomBaskets = true;
        } else if (filter.equals(Contract.Basket.FILTER_BY_TYPES) && params != null) {
            // Add explicitly specified types.
            for (int i = 0; i < params.length; i++) {
                final String paramType = params[i];
                // An argument equal to the CUSTOM id marks all custom baskets rather than naming
                // one, so it sets the flag instead of being looked up; args {CUSTOM id, "x"} load
                // basket "x" and then every custom basket.
                if (BasketType.CUSTOM.getId().equals(paramType)) {
                    // Set flag to add custom baskets later on.
                    addCustomBaskets = true;
                } else {
                    types.add(paramType);
                }
            }
        }

        // Collect the default and the user defined baskets in one list.
        List<LocalBasket> webBaskets = new ArrayList<>();
        // Rows follow the order of types, so default or listed baskets always come before custom
        // ones.
        for (final String nextType : types) {//All previously collected baskets types are required.
            final LocalBasket nextBasket = mBaskets.getBasket(nextType);
            if (nextBasket != null) {//To avoid NPE from malformed data this is skipped for null values.
                webBaskets.add(nextBasket);
            }
        }

        if (addCustomBaskets) {//Add all user defined baskets.
            // sortOrder reaches only the custom baskets; the baskets collected earlier keep their
            // order.
            final List<LocalBasket> localBaskets = getCustomBaskets(sortOrder);
            webBaskets.addAll(localBaskets);
        }

        // Fill an according cursor with all previously loaded data.
        final MatrixCursor result = new MatrixCursor(projection);
        for (final LocalBasket basket : webBaskets) {
            final Object[] singleBasketValues = createBasketRow(projection, basket);
            result.addRow(singleBasketValues);
        }

        return result;
    }

    /**
     * Resolves every id in the stored custom set; without the alphabetic sort order, the rows come
     * out in whatever order the set iterates.
     */
    private List<LocalBasket> getCustomBaskets(String sortOrder) {
        final List<LocalBasket> result = new ArrayList<>();

        final Set<String> customBaskets = mBaskets.getCustomBaskets();
        for (final String identifier : customBaskets) {
            final LocalBasket nextBasket = mBaskets.getBasket(identifier);
            if (nextBasket != null) {//To avoid NPE from malformed data this is skipped for null values.
                result.add(nextBasket);
            }
        }

        if (Contract.Basket.SORT_ORDER_ALPHABETIC.equals(sortOrder)) {// Sort baskets in an alphabetic order when requested.
            Collections.sort(result, new Comparator<LocalBasket>() {
                @Override
                public int compare(LocalBasket lhs, LocalBasket rhs) {
                    // Collections.sort is stable, so baskets whose titles compare equal keep their
                    // relative order.
                    return new StringAlphabetComparator().compare(lhs.getTitle(), rhs.getTitle());
                }
            });
        }

        return result;
    }

    /**
     * Yields at most one row, because the id set holds each id once; an id not among getAllBaskets
     * gives an empty cursor rather than an error.
     */
    private Cursor getBasketWithIdentifier(String[] projection, String identifier) {
        final MatrixCursor result = new MatrixCursor(projection);

        // Fill the resulting cursor with the basket list stored in the user settings.
        final Set<String> baskets = mBaskets.getAllBaskets();
        for (final String nextBasket : baskets) {
            if (nextBasket.equals(identifier)) {
                final LocalBasket basket = mBaskets.getBasket(nextBasket);
                final Object[] values = createBasketRow(projection, basket);

                result.addRow(values);
            }
        }

        return result;
    }

    /**
     * Only keys present in values are copied, so a missing title or sync state leaves the new
     * LocalBasket's own default.
     */
    private String createBasket(ContentValues values) {
        final LocalBasket basket = new LocalBasket();
        if (values.containsKey(Contract.Basket.COLUMN_NAME_TITLE)) {
            basket.setTitle(values.getAsString(Contract.Basket.COLUMN_NAME_TITLE));
        }

        if (values.containsKey(Contract.Basket.COLUMN_NAME_WEB_ID)) {
            basket.setWebId(values.getAsString(Contract.Basket.COLUMN_NAME_WEB_ID));
        }

        if (values.containsKey(Contract.Basket.COLUMN_NAME_CONTENT_IDS)) {
            basket.addContentIds(values.getAsString(Contract.Basket.COLUMN_NAME_CONTENT_IDS));
        }

        if (values.containsKey(Contract.Basket.COLUMN_NAME_SYNC_STATE)) {
            basket.setSyncState(values.getAsString(Contract.Basket.COLUMN_NAME_SYNC_STATE));
        }

        // addNewBasket assigns the next custom id, registers it in the custom set and stores the
        // basket, returning that id.
        return mBaskets.addNewBasket(basket);
    }

    private boolean addContent(String basketIdentifier, String content, ContentValues values) {
        boolean isSuccess = false;

        // Values are applied first, so a title or sync state sent with the change is stored even
        // if the content change reports false. The second updateBasket reloads the basket after
        // the repository change and stores it again.
        updateBasket(basketIdentifier, values);
        if (mBaskets.addContent(basketIdentifier, content)) {
            updateBasket(basketIdentifier);
            isSuccess = true;
        }

        return isSuccess;
    }

    private boolean removeContent(String basketIdentifier, String content, ContentValues values) {
        boolean isSuccess = false;

        // Same order as in addContent: values first, content change second, and a re-store on
        // success.
        updateBasket(basketIdentifier, values);
        if (mBaskets.removeContent(basketIdentifier, content)) {
            updateBasket(basketIdentifier);
            isSuccess = true;
        }

        return isSuccess;
    }

    private boolean removeAllContent(String basketIdentifier, ContentValues values) {
        boolean isSuccess = false;

        // Same order as in addContent, with the whole content list cleared in between.
        updateBasket(basketIdentifier, values);
        if (mBaskets.removeAllContent(basketIdentifier)) {
            updateBasket(basketIdentifier);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Returns false when the repository yields no basket; with the repository shown, that happens
     * only for custom ids without a stored definition, since default ids get a default definition.
     */
    private boolean updateBasket(String basketIdentifier, ContentValues values) {
        boolean isSuccess = false;

        // There should be an old version of the basket.
        final LocalBasket basket = mBaskets.getBasket(basketIdentifier);
        if (basket != null) {
            // Define the new basket with the new / modified values.
            if (values.containsKey(Contract.Basket.COLUMN_NAME_TITLE)) {
                basket.setTitle(values.getAsString(Contract.Basket.COLUMN_NAME_TITLE));
            }

            if (values.containsKey(Contract.Basket.COLUMN_NAME_WEB_ID)) {
                basket.setWebId(values.getAsString(Contract.Basket.COLUMN_NAME_WEB_ID));
            }

            // CONTENT_IDS replaces the whole list by clearing and then adding. NEW_CONTENT_IDS and
            // REMOVED_CONTENT_IDS are applied afterwards as deltas, so when both kinds are sent
            // the deltas act on the replaced list.
            if (values.containsKey(Contract.Basket.COLUMN_NAME_CONTENT_IDS)) {
                basket.clearContentIds();
                basket.addContentIds(values.getAsString(Contract.Basket.COLUMN_NAME_CONTENT_IDS));
            }

            if (values.containsKey(Contract.Basket.COLUMN_NAME_NEW_CONTENT_IDS)) {
                basket.addNewContentIds(values.getAsString(Contract.Basket.COLUMN_NAME_NEW_CONTENT_IDS));
            }

            if (values.containsKey(Contract.Basket.COLUMN_NAME_REMOVED_CONTENT_IDS)) {
                basket.removeContentIds(values.getAsString(Contract.Basket.COLUMN_NAME_REMOVED_CONTENT_IDS));
            }

            if (values.containsKey(Contract.Basket.COLUMN_NAME_SYNC_STATE)) {
                basket.setSyncState(values.getAsString(Contract.Basket.COLUMN_NAME_SYNC_STATE));
            }

            // Store the new version and return success.
            mBaskets.updateBasket(basket);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Reloads the basket and stores it unchanged, so the repository rewrites its definition and
     * rebuilds its content for the current content ids.
     */
    private boolean updateBasket(String basketIdentifier) {
        boolean isSuccess = false;

        final LocalBasket basket = mBaskets.getBasket(basketIdentifier);
        if (basket != null) {
            mBaskets.updateBasket(basket);
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Only FILTER_SYNCHRONIZED changes anything; with any other selection nothing is touched. The
     * return value is the size of the id set read at the start, not the number of baskets changed.
     */
    private int deleteBaskets(String filter) {
        final Set<String> allBaskets = mBaskets.getAllBaskets();

        if (Contract.Basket.FILTER_SYNCHRONIZED.equals(filter)) {
            for (final String identifier : allBaskets) {
                final BasketType basketType = BasketType.getById(identifier);

                final LocalBasket basket = mBaskets.getBasket(identifier);
                if (basket != null) {
                    // MYCONTENT, MYTRACKS and RECENT baskets are left as they are.
                    if (!basketType.equals(BasketType.MYCONTENT) && !basketType.equals(BasketType.MYTRACKS) && !basketType.equals(BasketType.RECENT)) {
                        basket.clearContentIds();
                        basket.setSyncState(Contract.SyncState.SYNCHRONIZED);

                        final boolean isCustomBasket = basketType.equals(BasketType.CUSTOM);
                        // A custom basket with no local content is removed outright. One that
                        // still has local content loses its web id and becomes NEW, and a default
                        // basket is kept as MODIFIED; in both kept cases the content ids are
                        // cleared.
                        if (isCustomBasket && !basket.hasLocalContent()) {
                            mBaskets.deleteCustomBasket(identifier);
                        } else {
                            if (isCustomBasket) {
                                basket.setWebId("");
                                basket.setSyncState(Contract.SyncState.NEW);
                            } else {
                                basket.setSyncState(Contract.SyncState.MODIFIED);
                            }

                            mBaskets.updateBasket(basket);
                        }
                    }
                }
            }
        }

        return allBaskets.size();
    }

    private int deleteBasket(String identifier) {
        int result = 0;

        // deleteCustomBasket clears the stored entries and reports whether the id was in the
        // custom set, so a default id gives 0.
        final boolean isSuccess = mBaskets.deleteCustomBasket(identifier);
        if (isSuccess) {
            result = 1;
        }

        return result;
    }

    /**
     * Fills one value per projection entry at the same index; a column name not matched below
     * stays null, so projection {"title", "_id"} gives {title, null}.
     */
    private Object[] createBasketRow(String[] projection, LocalBasket basket) {
        final Object[] result = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            final String nextColumn = projection[i];
            if (nextColumn.equals(Contract.Basket.COLUMN_NAME_TITLE)) {//Add title when required.
                result[i] = basket.getTitle();
            } else if (nextColumn.equals(Contract.Basket.COLUMN_NAME_LOCAL_ID)) {
                result[i] = basket.getLocalId();
            } else if (nextColumn.equals(Contract.Basket.COLUMN_NAME_WEB_ID)) {
                result[i] = basket.getWebId();
            } else if (nextColumn.equals(Contract.Basket.COLUMN_NAME_CONTENT_IDS)) {
                result[i] = basket.getContentIdsString();
            } else if (nextColumn.equals(Contract.Basket.COLUMN_NAME_NEW_CONTENT_IDS)) {
                result[i] = basket.getAddedContentString();
            } else if (nextColumn.equals(Contract.Basket.COLUMN_NAME_REMOVED_CONTENT_IDS)) {
                result[i] = basket.getRemovedContentString();
            } else if (nextColumn.equals(Contract.Basket.COLUMN_NAME_SYNC_STATE)) {
                result[i] = basket.getSyncState();
            }
        }

        return result;
    }

    /**
     * Extracts the basket identifier (second path segment) and the content IDs (fourth path segment)
     * of the given uri. Missing segments are returned as empty strings.
     */
    private static Pair<String, String> getParams(Uri uri) {
        // For "basket/custom-1/add/x" the segments are ["basket", "custom-1", "add", "x"], so
        // index 1 holds the basket and index 3 the content; "basket" alone gives ("", "").
        final List<String> segments = uri.getPathSegments();

        String basket = "";
        if (segments.size() > 1) {
            basket = segments.get(1);
        }

        String contentIds = "";
        if (segments.size() > 3) {
            contentIds = segments.get(3);
        }

        return new Pair<>(basket, contentIds);
    }
}
