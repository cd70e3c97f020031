package de.mirorix.api;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.BasketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One favourites basket as the basket content provider lists it: local id, title and the ids of
 * its (web) content. Default baskets without a stored title are named after their
 * {@link BasketType}.
 */
public class FavoriteBasket {

    private final String mId;
    private String mTitle;
    private final List<String> mContentIds = new ArrayList<String>();

    public FavoriteBasket(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * The stored title; for a default basket without one, the name of its type.
     */
    public String getTitle() {
        if ((mTitle == null || mTitle.length() == 0) && !BasketType.isCustom(mId)) {
            int nameResId = BasketType.getById(mId).getNameResId();
            if (nameResId != 0 && MyApplication.getAppContext() != null) {
                return MyApplication.getStringValue(nameResId);
            }
        }
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Replaces the content ids by the comma separated ids; null or "" empties them.
     */
    public void setContentIds(String contentIds) {
        mContentIds.clear();
        if (contentIds != null) {
            for (String id : contentIds.split(",")) {
                String trimmed = id.trim();
                if (trimmed.length() > 0 && !mContentIds.contains(trimmed)) {
                    mContentIds.add(trimmed);
                }
            }
        }
    }

    public List<String> getContentIds() {
        return Collections.unmodifiableList(mContentIds);
    }

    public boolean containsContentId(String id) {
        return id != null && mContentIds.contains(id);
    }

    /**
     * True when the basket is of the given type; every custom basket is of type CUSTOM.
     */
    public boolean isOfType(BasketType type) {
        return BasketType.getById(mId) == type;
    }

    @Override
    public String toString() {
        return "FavoriteBasket[" + mId + ", " + mTitle + ", " + mContentIds.size() + " ids]";
    }
}
