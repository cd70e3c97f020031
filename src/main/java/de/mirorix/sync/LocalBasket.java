package de.mirorix.sync;

import android.text.TextUtils;

import de.mirorix.objects.BasketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A basket as the local store keeps it: local id, web id, title, sync state and content ids,
 * plus the ids added and removed since the last synchronisation (kept only for baskets that are
 * synchronised) and the ids of own content, which exists only on the device. All text values are
 * "" rather than null, and id lists are comma separated.
 */
public class LocalBasket {

    private String mLocalId;
    private String mWebId = "";
    private String mTitle = "";
    private String mSyncState = Contract.SyncState.NEW;

    private final List<String> mContentIds = new ArrayList<String>();
    private final List<String> mAddedContentIds = new ArrayList<String>();
    private final List<String> mRemovedContentIds = new ArrayList<String>();
    private final List<String> mLocalContentIds = new ArrayList<String>();

    /**
     * A new basket without local id, in sync state "new".
     */
    public LocalBasket() {
    }

    /**
     * An empty basket with the given local id. A default basket that is synchronised starts as
     * "synchronized", the other default baskets as "immutable".
     */
    public LocalBasket(String localId) {
        mLocalId = localId;
        if (localId != null && !BasketType.isCustom(localId)) {
            mSyncState = BasketType.allowSync(localId) ? Contract.SyncState.SYNCHRONIZED : Contract.SyncState.IMMUTABLE;
        }
    }

    public String getLocalId() {
        return mLocalId;
    }

    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    public String getWebId() {
        return mWebId;
    }

    public void setWebId(String webId) {
        mWebId = webId != null ? webId : "";
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title != null ? title : "";
    }

    public String getSyncState() {
        return mSyncState;
    }

    public void setSyncState(String syncState) {
        mSyncState = syncState != null ? syncState : "";
    }

    /**
     * The web content ids (own content excluded), in the order they were added.
     */
    public List<String> getContentIds() {
        return Collections.unmodifiableList(mContentIds);
    }

    public String getContentIdsString() {
        return TextUtils.join(",", mContentIds);
    }

    /**
     * Adds content ids as they are (e.g. read from the store or the web), without recording them
     * as changes.
     */
    public void addContentIds(String contentIds) {
        for (String id : split(contentIds)) {
            if (!mContentIds.contains(id)) {
                mContentIds.add(id);
            }
        }
    }

    /**
     * Adds content ids the user added. They are recorded as added, unless this cancels an earlier
     * removal.
     */
    public void addNewContentIds(String contentIds) {
        for (String id : split(contentIds)) {
            if (!mContentIds.contains(id)) {
                mContentIds.add(id);
            }
            if (tracksChanges()) {
                if (mRemovedContentIds.contains(id)) {
                    mRemovedContentIds.remove(id);
                } else if (!mAddedContentIds.contains(id)) {
                    mAddedContentIds.add(id);
                }
            }
        }
    }

    /**
     * Removes content ids. They are recorded as removed, unless this cancels an earlier addition.
     *
     * @return true if anything changed
     */
    public boolean removeContentIds(String contentIds) {
        boolean changed = false;
        for (String id : split(contentIds)) {
            if (mContentIds.remove(id)) {
                changed = true;
            }
            if (tracksChanges()) {
                if (mAddedContentIds.remove(id)) {
                    changed = true;
                } else if (!mRemovedContentIds.contains(id)) {
                    mRemovedContentIds.add(id);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Empties the content ids together with the recorded changes; own content stays.
     */
    public void clearContentIds() {
        mContentIds.clear();
        mAddedContentIds.clear();
        mRemovedContentIds.clear();
    }

    /**
     * The ids added since the last synchronisation, comma separated.
     */
    public String getAddedContentString() {
        return TextUtils.join(",", mAddedContentIds);
    }

    /**
     * Replaces the recorded additions; the added ids also count as content.
     */
    public void setAddedContentString(String addedContent) {
        mAddedContentIds.clear();
        mAddedContentIds.addAll(split(addedContent));
        for (String id : mAddedContentIds) {
            if (!mContentIds.contains(id)) {
                mContentIds.add(id);
            }
        }
    }

    /**
     * The ids removed since the last synchronisation, comma separated.
     */
    public String getRemovedContentString() {
        return TextUtils.join(",", mRemovedContentIds);
    }

    /**
     * Replaces the recorded removals; the removed ids no longer count as content.
     */
    public void setRemovedContentString(String removedContent) {
        mRemovedContentIds.clear();
        mRemovedContentIds.addAll(split(removedContent));
        mContentIds.removeAll(mRemovedContentIds);
    }

    /**
     * Records the id of own content (e.g. a recorded track), which is never synchronised.
     */
    public void addLocalContent(String contentId) {
        if (contentId != null && contentId.length() > 0 && !mLocalContentIds.contains(contentId)) {
            mLocalContentIds.add(contentId);
        }
    }

    public boolean hasLocalContent() {
        return !mLocalContentIds.isEmpty();
    }

    /**
     * Changes are recorded for new baskets and for baskets that are synchronised with the web.
     */
    private boolean tracksChanges() {
        return mLocalId == null || BasketType.allowSync(mLocalId);
    }

    private static List<String> split(String ids) {
        List<String> result = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                String trimmed = id.trim();
                if (trimmed.length() > 0 && !"null".equals(trimmed) && !result.contains(trimmed)) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "LocalBasket[" + mLocalId + ", web " + mWebId + ", " + mTitle + ", " + mSyncState + ", " + mContentIds.size() + " ids]";
    }
}
