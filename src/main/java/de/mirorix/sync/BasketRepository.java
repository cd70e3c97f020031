package de.mirorix.sync;

import android.content.Context;

import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.api.WebUtils;
import de.mirorix.framework.Action;
import de.mirorix.framework.UserSetting;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An implementation of the store for high level baskets.
 */
public class BasketRepository extends UserSetting {

    /**
     * The used shared preferences identifier.
     */
    private static final String BASKET_PREFERENCES = "BASKET_PREFERENCES";

    /**
     * The key used for saving all user defined basket IDs.
     */
    private static final String KEY_CUSTOM_BASKET_IDS = "custom_basket_ids";

    /**
     * The value which stores the next used user defined basket ID.
     */
    private static final String KEY_CUSTOM_BASKET_NEXT_ID = "custom_basket_next_id";

    /**
     * All user defined baskets get this prefix and an additional number as their local ID.
     * For example: custom-1.
     */
    private static final String CUSTOM_BASKET_PREFIX = "custom-%d";

    /**
     * One preference entry per basket, e.g. "basket_definition_custom-1".
     */
    private static final String KEY_BASKET_DEFINITION = "basket_definition_%s";

    public BasketRepository(Context context) {
        super(context, BASKET_PREFERENCES);

        // V1 reads single objects from internal storage and the web. V2 keeps the content objects
        // of each basket.
        mApiV1 = OAApiV1.instance(context);
        mApiV2 = OAApiV2.instance(context);
    }

    /**
     * @return The {@link Set} of all basket identifiers.
     */
    public Set<String> getAllBaskets() {
        // Default type ids are always included, whether or not anything is stored for them.
        final Set<String> result = getCustomBaskets();

        for (final BasketType type : BasketType.defaultBaskets()) {
            result.add(type.getId());
        }

        return result;
    }


    /**
     * @return The {@link Set} of all custom basket identifiers.
     */
    public Set<String> getCustomBaskets() {
        // Empty set when no custom basket was ever registered.
        return getStringSet(KEY_CUSTOM_BASKET_IDS, new HashSet<String>());
    }


    /**
     * Loads the basket definition stored for the given identifier and adds its stored content.
     *
     * @return The stored basket for the given identifier.
     */
    public LocalBasket getBasket(String identifier) {
        // Load the basket definition.
        // The result is null if there was no basket stored with the given ID.
        Set<String> definition = getStringSet(format(KEY_BASKET_DEFINITION, identifier), null);

        // Default baskets get a default definition.
        if (definition == null && !BasketType.isCustom(identifier)) {
            // getBasket therefore returns null only for an id where isCustom holds and no
            // definition is stored.
            definition = createDefinition(new LocalBasket(identifier));
        }

        // Parse the basket definition.
        final LocalBasket result = createBasket(identifier, definition);
        if (result != null) {
            // Add the stored content of this basket.
            final Set<TourOrPoi> allContent = mApiV2.loadBasketContent(identifier);
            for (final TourOrPoi tourOrPoi : allContent) {
                if (tourOrPoi.isOwnContent()) {
                    result.addLocalContent(tourOrPoi.getId());
                } else {
                    result.addContentIds(tourOrPoi.getId());
                }
            }
        }

        return result;
    }

    /**
     * Stores a new basket under an automatically chosen, unique user defined key.
     *
     * @return The used / generated local ID.
     */
    public String addNewBasket(LocalBasket newBasket) {
        // The counter is advanced and the id registered before the definition is written. An id is
        // never handed out twice until clearAll resets the counter to 1.
        final String identifier = getNextCustomBasketId();

        // Save the new key in the store of all user defined keys.
        final Set<String> baskets = getCustomBaskets();
        baskets.add(identifier);
        setCustomBaskets(baskets);

        // Save the basket under the new key.
        newBasket.setLocalId(identifier);
        // This also builds the stored content of the basket.
        return updateBasket(newBasket);
    }

    @Override
    public void clearAll() {
        // Ids are collected before the register is cleared; clearing first would leave the custom
        // baskets' entries behind. Default baskets lose their stored definitions and content too.
        final Set<String> allBaskets = getAllBaskets();
        for (final String identifier : allBaskets) {
            deleteBasketEntries(identifier);
        }

        // Reset the basket register.
        setCustomBaskets(new HashSet<String>());
        setLong(KEY_CUSTOM_BASKET_NEXT_ID, 1L);
    }

    /**
     * Entries are deleted even when the id is not registered. The result reports only whether it
     * was in the register.
     */
    public boolean deleteCustomBasket(String identifier) {
        deleteBasketEntries(identifier);

        final Set<String> baskets = getCustomBaskets();
        final boolean result = baskets.remove(identifier);
        setCustomBaskets(baskets);

        return result;
    }

    public boolean addContent(String basketIdentifier, String content) {
        // Always true. Without a basket for the identifier, the content goes into a new custom
        // basket with a freshly generated id, not the one given.
        boolean result = true;

        LocalBasket basket = getBasket(basketIdentifier);
        if (basket == null) {
            basket = new LocalBasket();

            basket.addNewContentIds(content);
            addNewBasket(basket);
        } else {
            basket.addNewContentIds(content);
            updateBasket(basket);
        }

        return result;
    }

    public boolean removeAllContent(String basketIdentifier) {
        boolean result = false;

        final LocalBasket basket = getBasket(basketIdentifier);
        if (basket != null) {
            basket.clearContentIds();

            updateBasket(basket);
            result = true;
        }

        return result;
    }

    public boolean removeContent(String basketIdentifier, String content) {
        boolean result = false;

        final LocalBasket basket = getBasket(basketIdentifier);
        if (basket != null) {
            // Nothing is stored when removeContentIds reports no change.
            if (basket.removeContentIds(content)) {
                updateBasket(basket);
                result = true;
            }
        }

        return result;
    }

    /**
     * The local id must be set, because it forms the preference key. Content is rebuilt after the
     * definition is written.
     */
    public String updateBasket(LocalBasket basket) {
        synchronized (this) {
            final Set<String> definition = createDefinition(basket);
            setStringSet(format(KEY_BASKET_DEFINITION, basket.getLocalId()), definition);

            updateContent(basket);
        }

        return basket.getLocalId();
    }

    /**
     * @return The next user defined key.
     */
    private String getNextCustomBasketId() {
        // Generate a following user defined key and
        // increase the current.
        final long nextKey = getLong(KEY_CUSTOM_BASKET_NEXT_ID, 1L);
        // With no stored counter the first id is "custom-1", and the counter becomes 2.
        setLong(KEY_CUSTOM_BASKET_NEXT_ID, nextKey + 1L);

        return format(CUSTOM_BASKET_PREFIX, nextKey);
    }

    /**
     * Saves the set of all custom IDs in the preferences.
     */
    private void setCustomBaskets(Set<String> baskets) {
        setStringSet(KEY_CUSTOM_BASKET_IDS, baskets);
    }

    private void deleteBasketEntries(String identifier) {
        synchronized (this) {
            setStringSet(format(KEY_BASKET_DEFINITION, identifier), null);
            mApiV2.deleteBasketContent(identifier);
            mListedIds.remove(identifier);
        }
    }

    /**
     * Each entry of the definition starts with a prefix followed by its value:
     * 0[web_id]
     * 1[title]
     * 2[sync_state]
     * 3[added content]
     * 4[removed content]
     *
     * @return The created basket based on the definition or null if the definition is null.
     */
    private static LocalBasket createBasket(String identifier, Set<String> definition) {
        // Entries come from a Set, so their order carries no meaning. The first character selects
        // the field, and unknown prefixes are skipped. An empty entry would throw at charAt(0),
        // but createDefinition always writes at least the prefix.
        LocalBasket result = null;

        if (definition != null) {
            result = new LocalBasket();
            result.setLocalId(identifier);
            for (final String nextValue : definition) {
                switch (nextValue.charAt(0)) {
                    case '0': {
                        result.setWebId(nextValue.substring(1));
                        break;
                    }
                    case '1': {
                        result.setTitle(nextValue.substring(1));
                        break;
                    }
                    case '2': {
                        result.setSyncState(nextValue.substring(1));
                        break;
                    }
                    case '3': {
                        result.setAddedContentString(nextValue.substring(1));
                        break;
                    }
                    case '4': {
                        result.setRemovedContentString(nextValue.substring(1));
                        break;
                    }
                }
            }
        }

        return result;
    }

    private static Set<String> createDefinition(LocalBasket basket) {
        Set<String> result = new HashSet<>();

        // A char plus a String concatenates: a title "Hikes" is stored as "1Hikes".
        result.add('0' + basket.getWebId());
        result.add('1' + basket.getTitle());
        result.add('2' + basket.getSyncState());
        result.add('3' + basket.getAddedContentString());
        result.add('4' + basket.getRemovedContentString());

        return result;
    }

    private static String format(String format, Object... params) {
        // A fixed locale keeps keys and ids independent of the device locale, so 12 formats as
        // "custom-12".
        return String.format(Locale.GERMAN, format, params);
    }

    private OAApiV1 mApiV1;

    private OAApiV2 mApiV2;

    /**
     * The content ids each basket listed when it was last stored, read by the web loads.
     */
    private final HashMap<String, List<String>> mListedIds = new HashMap<>();

    /**
     * Stores the content of the basket, taken from the stored content and the internal storage.
     * Content which is missing there is loaded from the web with {@link Action#executeOnThread(Runnable)}.
     */
    private void updateContent(LocalBasket basket) {
        // load content of the basket from the store
        List<String> loadFromWebList = new ArrayList<>();
        // first, try the cache and then fetch missing content from web API
        final Set<TourOrPoi> oldContents = mApiV2.loadBasketContent(basket.getLocalId());
        // Keeps stored objects that are own content or still listed in the content ids. Listed ids
        // without an object are looked up in internal storage. Those not found there are fetched
        // from the web later.
        Set<TourOrPoi> newContent = new HashSet<>();
        // check if old content does still exist in new basket
        for (final TourOrPoi content : oldContents) {
            // Own content is kept even though it never appears among the content ids.
            if (content.isOwnContent() || basket.getContentIds().contains(content.getId())) {
                newContent.add(content);
            }
        }

        // fetch all other items that are not in old content
        List<String> loadFromCacheList = new ArrayList<>();
        for (final String contentId : basket.getContentIds()) {
            boolean isLoaded = false;

            for (final TourOrPoi dto : newContent) {
                if (dto.getId().equals(contentId)) {
                    isLoaded = true;
                    break;
                }
            }

            if (!isLoaded) {
                loadFromCacheList.add(contentId);
            }
        }

        for (final String id : loadFromCacheList) {
            try {
                // retrieve from storage
                final TourOrPoi detailed = mApiV1.receiveDetailedGsonFromInternalStorage(id);
                if (detailed != null) {
                    newContent.add(detailed);
                } else {
                    loadFromWebList.add(id);
                }
            } catch (Exception e) {
                // Any exception from storage counts as not cached.
                loadFromWebList.add(id);
            }
        }

        // and write all items that have been loaded from the cache to database
        mApiV2.storeBasketContent(basket.getLocalId(), newContent);
        mListedIds.put(basket.getLocalId(), new ArrayList<>(basket.getContentIds()));

        // Load all new data
        if (loadFromWebList.size() > 0) {
            // The background task gets its own copy of the id list and the basket id.
            final String basketId = basket.getLocalId();
            final List<String> webIds = new ArrayList<>(loadFromWebList);

            // The cached content is already stored before this runs, so readers see it at once.
            // Web results are merged in later on another thread.
            Action.executeOnThread(new Runnable() {
                @Override
                public void run() {
                    loadWebContent(basketId, webIds);
                }
            });
        }
    }

    /**
     * Loads the given objects from the web and adds them to the stored content of the basket.
     * The IDs are bundled into requests by {@link WebUtils#requestifyIdCollection}.
     */
    private void loadWebContent(final String basketId, List<String> loadFromWebList) {
        final Set<TourOrPoi> set = new HashSet<>();
        // A null collection stores nothing, and a request that returns null is skipped.
        final String[] idCollection = WebUtils.requestifyIdCollection(loadFromWebList);

        if (idCollection != null) {
            for (final String ids : idCollection) {
                final Set<DetailedTourOrPoi> tmpData = mApiV1.receiveDetailedTourOrPoisFromWeb(ids);
                if (tmpData != null) {
                    set.addAll(tmpData);
                }
            }

            synchronized (this) {
                // Only ids the basket still lists are added.
                final List<String> listedIds = mListedIds.get(basketId);
                if (listedIds == null) {
                    return;
                }
                // First read old content from database
                final Set<TourOrPoi> oldContent = mApiV2.loadBasketContent(basketId);
                // The store is read again here, so objects stored since updateContent are kept and
                // the web results still listed in the basket are added to them.
                boolean changed = false;
                for (final TourOrPoi content : set) {
                    if (listedIds.contains(content.getId())) {
                        changed |= oldContent.add(content);
                    }
                }

                // Now also add new contents to database
                if (changed) {
                    mApiV2.storeBasketContent(basketId, oldContent);
                }
            }
        }
    }
}
