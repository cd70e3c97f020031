package de.mirorix.api;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.application.Setting;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Facade over all favourite baskets (memo, to do, done, my map, recent, my content, custom ones).
 * Which ids a basket holds is kept by the basket content provider (through
 * {@link FavoritesBasketClient}), which also syncs it; the objects themselves are kept per basket
 * as "fav-&lt;basket id&gt;" through {@link OAApiV2}. Own content (tracks, planned routes) has no web id
 * and lives only in the basket content. Obtained from {@link FavoritesAccess#getManager(Context)}.
 */
public class FavoritesManager {

    /** How many recently viewed objects the RECENT basket keeps. */
    public static final int MAX_RECENT = 30;

    private final FavoritesBasketClient mClient;
    private final OAApiV2 mApi;

    public FavoritesManager(Context context) {
        mClient = new FavoritesBasketClient(context);
        mApi = OAApiV2.instance(context);
    }

    // ---------------------------------------------------------------------------------------
    // baskets
    // ---------------------------------------------------------------------------------------

    /**
     * All default baskets and the custom ones.
     */
    public List<FavoriteBasket> getAllBaskets() {
        return mClient.getAllBaskets();
    }

    /**
     * The baskets shown in the favourites menu: memo, my content, recent, done, to do and the
     * custom ones.
     */
    public List<FavoriteBasket> getVisibleFavoriteBaskets() {
        return mClient.getBasketsFromTypes(BasketType.visibleFavoriteBaskets());
    }

    /**
     * The baskets offered besides the memo basket: done, to do and the custom ones.
     */
    public List<FavoriteBasket> getExtraMemoBaskets() {
        return mClient.getBasketsFromTypes(BasketType.extraMemoBaskets());
    }

    /**
     * Creates a custom basket; null for a blank title.
     */
    public FavoriteBasket addCustomBasket(String title) {
        return mClient.addCustomBasket(title);
    }

    public boolean renameBasket(String basketId, String title) {
        return mClient.renameBasket(basketId, title);
    }

    public boolean deleteCustomBasket(String basketId) {
        return mClient.deleteCustomBasket(basketId);
    }

    // ---------------------------------------------------------------------------------------
    // content
    // ---------------------------------------------------------------------------------------

    /**
     * The stored objects of the basket.
     */
    public Set<TourOrPoi> getFavorites(String basketId) {
        return loadFavorites(basketId);
    }

    /**
     * The stored objects of the basket as a new set the caller may change.
     */
    public synchronized Set<TourOrPoi> loadFavorites(String basketId) {
        return new HashSet<TourOrPoi>(mApi.loadBasketContent(basketId));
    }

    /**
     * Adds the objects to the basket: their ids are registered with the basket (except own
     * content) and the objects are stored in its content.
     */
    public synchronized boolean storeFavorites(String basketId, Set<TourOrPoi> favorites) {
        if (favorites == null) {
            return false;
        }
        List<TourOrPoi> elements = new ArrayList<TourOrPoi>(favorites);
        registerIds(basketId, elements);
        return storeInContent(basketId, elements);
    }

    public synchronized boolean isInBasket(TourOrPoi tourOrPoi, String basketId) {
        if (tourOrPoi == null || tourOrPoi.getId() == null) {
            return false;
        }
        FavoriteBasket basket = mClient.getBasket(basketId);
        if (basket != null && basket.containsContentId(tourOrPoi.getId())) {
            return true;
        }
        return findById(mApi.loadBasketContent(basketId), tourOrPoi.getId()) != null;
    }

    /**
     * Adds one object to the basket; false when it could not be registered.
     */
    public synchronized boolean addToBasket(DetailedTourOrPoi tourOrPoi, String basketId) {
        if (tourOrPoi == null || tourOrPoi.getId() == null || basketId == null) {
            return false;
        }
        boolean registered = registerIds(basketId, Collections.<TourOrPoi> singletonList(tourOrPoi));
        boolean stored = storeInContent(basketId, Collections.<TourOrPoi> singletonList(tourOrPoi));
        return tourOrPoi.isOwnContent() ? stored : registered;
    }

    /**
     * Adds the objects to the basket.
     */
    public synchronized void addToBasket(List<TourOrPoi> elements, String basketId) {
        if (elements == null || elements.isEmpty() || basketId == null) {
            return;
        }
        registerIds(basketId, elements);
        storeInContent(basketId, elements);
    }

    /**
     * Removes one object from the basket; true if it was in it.
     */
    public synchronized boolean removeFromBasket(DetailedTourOrPoi tourOrPoi, String basketId) {
        if (tourOrPoi == null) {
            return false;
        }
        return removeFromBasket(Collections.<TourOrPoi> singletonList(tourOrPoi), basketId);
    }

    /**
     * Removes the objects from the basket; true if any of them was removed.
     */
    public synchronized boolean removeFromBasket(List<TourOrPoi> elements, String basketId) {
        if (elements == null || elements.isEmpty() || basketId == null) {
            return false;
        }
        Set<String> webIds = new HashSet<String>();
        Set<String> allIds = new HashSet<String>();
        for (TourOrPoi element : elements) {
            if (element == null || element.getId() == null) {
                continue;
            }
            allIds.add(element.getId());
            if (!element.isOwnContent()) {
                webIds.add(element.getId());
            }
        }

        boolean result = false;
        if (!webIds.isEmpty()) {
            result = mClient.removeFromBasket(basketId, webIds);
        }
        // Own content is only in the stored content; web objects are dropped there too.
        Set<TourOrPoi> content = mApi.loadBasketContent(basketId);
        boolean changed = false;
        Iterator<TourOrPoi> iterator = content.iterator();
        while (iterator.hasNext()) {
            TourOrPoi stored = iterator.next();
            if (stored != null && allIds.contains(stored.getId())) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            result = mApi.storeBasketContent(basketId, content) || result;
        }
        return result;
    }

    /**
     * Removes the object from every basket that holds it.
     */
    public synchronized void removeFromAllBaskets(TourOrPoi tourOrPoi) {
        if (tourOrPoi == null || tourOrPoi.getId() == null) {
            return;
        }
        for (FavoriteBasket basket : getAllBaskets()) {
            if (basket.containsContentId(tourOrPoi.getId()) || findById(mApi.loadBasketContent(basket.getId()), tourOrPoi.getId()) != null) {
                removeFromBasket(Collections.singletonList(tourOrPoi), basket.getId());
            }
        }
    }

    /**
     * Replaces the stored object of the same id in the basket with the given one. Nothing happens
     * when the basket does not hold the object.
     */
    public synchronized void updateInBasket(String basketId, DetailedTourOrPoi tourOrPoi) {
        if (tourOrPoi == null || tourOrPoi.getId() == null) {
            return;
        }
        Set<TourOrPoi> content = mApi.loadBasketContent(basketId);
        TourOrPoi old = findById(content, tourOrPoi.getId());
        boolean listed = false;
        if (old == null && !tourOrPoi.isOwnContent()) {
            FavoriteBasket basket = mClient.getBasket(basketId);
            listed = basket != null && basket.containsContentId(tourOrPoi.getId());
        }
        if (old != null || listed) {
            if (old != null) {
                content.remove(old);
            }
            content.add(tourOrPoi);
            mApi.storeBasketContent(basketId, content);
        }
    }

    // ---------------------------------------------------------------------------------------
    // memo, recent and own content
    // ---------------------------------------------------------------------------------------

    /**
     * True when the object is in the memo basket.
     */
    public boolean isInFavorites(TourOrPoi tourOrPoi) {
        return isInBasket(tourOrPoi, BasketType.MEMOS.getId());
    }

    public void addToMemo(TourOrPoi tourOrPoi) {
        if (tourOrPoi != null) {
            addToBasket(Collections.singletonList(tourOrPoi), BasketType.MEMOS.getId());
        }
    }

    /**
     * Removes the object from the memo basket.
     */
    public void removeFromFavorites(TourOrPoi tourOrPoi) {
        if (tourOrPoi != null) {
            removeFromBasket(Collections.singletonList(tourOrPoi), BasketType.MEMOS.getId());
        }
    }

    /**
     * Adds own content (e.g. a planned route); false when an object of this id is already there.
     */
    public synchronized boolean addToMyContent(DetailedTourOrPoi tourOrPoi) {
        if (tourOrPoi == null || tourOrPoi.getId() == null) {
            return false;
        }
        String basketId = BasketType.MYCONTENT.getId();
        if (findById(mApi.loadBasketContent(basketId), tourOrPoi.getId()) != null) {
            return false;
        }
        addToBasket(tourOrPoi, basketId);
        return true;
    }

    /**
     * Puts the object first in the recently viewed basket, which keeps the latest 30 objects.
     */
    public synchronized void addToRecent(DetailedTourOrPoi tourOrPoi) {
        if (tourOrPoi == null || tourOrPoi.getId() == null) {
            return;
        }
        String basketId = BasketType.RECENT.getId();
        List<String> order = Setting.favorites().getRecentIds();
        order.remove(tourOrPoi.getId());
        order.add(0, tourOrPoi.getId());

        if (isInBasket(tourOrPoi, basketId)) {
            updateInBasket(basketId, tourOrPoi);
        } else {
            addToBasket(tourOrPoi, basketId);
        }

        if (order.size() > MAX_RECENT) {
            List<String> dropped = new ArrayList<String>(order.subList(MAX_RECENT, order.size()));
            order = new ArrayList<String>(order.subList(0, MAX_RECENT));
            List<TourOrPoi> toRemove = new ArrayList<TourOrPoi>();
            Set<TourOrPoi> content = mApi.loadBasketContent(basketId);
            for (String id : dropped) {
                TourOrPoi stored = findById(content, id);
                if (stored != null) {
                    toRemove.add(stored);
                } else {
                    mClient.removeFromBasket(basketId, id);
                }
            }
            if (!toRemove.isEmpty()) {
                removeFromBasket(toRemove, basketId);
            }
        }
        Setting.favorites().setRecentIds(order);
    }

    // ---------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------

    /**
     * Registers the web ids of the elements with the basket; own content is skipped. True when
     * there was nothing to register or the provider took the ids.
     */
    private boolean registerIds(String basketId, List<TourOrPoi> elements) {
        Set<String> ids = new HashSet<String>();
        for (TourOrPoi element : elements) {
            if (element != null && element.getId() != null && !element.isOwnContent()) {
                ids.add(element.getId());
            }
        }
        if (ids.isEmpty()) {
            return true;
        }
        boolean result = mClient.addToBasket(basketId, TextUtils.join(",", ids));
        if (!result) {
            Log.e(getClass(), "could not add " + ids + " to basket " + basketId);
        }
        return result;
    }

    /**
     * Stores the elements in the basket content, replacing stored objects of the same id.
     */
    private boolean storeInContent(String basketId, List<TourOrPoi> elements) {
        Set<TourOrPoi> content = mApi.loadBasketContent(basketId);
        for (TourOrPoi element : elements) {
            if (element == null || element.getId() == null) {
                continue;
            }
            TourOrPoi old = findById(content, element.getId());
            if (old != null) {
                content.remove(old);
            }
            content.add(element);
        }
        return mApi.storeBasketContent(basketId, content);
    }

    private static TourOrPoi findById(Set<TourOrPoi> content, String id) {
        if (content == null || id == null) {
            return null;
        }
        for (TourOrPoi stored : content) {
            if (stored != null && id.equals(stored.getId())) {
                return stored;
            }
        }
        return null;
    }
}
