package de.mirorix.bundles;

import android.location.Location;

import de.mirorix.objects.TreeType;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of one {@link de.mirorix.api.ElementLoaderTask} run: what to load (mode, tree type,
 * categories, basket, object ids) and how to filter it (regions, sources, object ids, condition
 * time range, search string, user location). Setters return this bundle, so they can be chained.
 */
public class LoadBundle {

    /**
     * What the task loads.
     */
    public enum Mode {
        CATEGORY, FAVORITES, OBJECT_ID_LIST, TRACKS
    }

    private Mode mMode;
    private TreeType mTreeType;
    private List<String> mCategoryIds = new ArrayList<String>();
    private String mCategoryName;
    private String mBasketId;
    private String[] mRegions;
    private String[] mObjectIds;
    private String[] mSourceIds;
    private List<String> mExternObjectList = new ArrayList<String>();
    private String mSearchString;
    private Location mUserLocation;
    private ConditionFilterView.TimeFilterValue mConditionFilterValue;

    public LoadBundle() {
    }

    public Mode getMode() {
        return mMode;
    }

    public LoadBundle setMode(Mode mode) {
        mMode = mode;
        return this;
    }

    public TreeType getTreeType() {
        return mTreeType;
    }

    public LoadBundle setTreeType(TreeType treeType) {
        mTreeType = treeType;
        return this;
    }

    /**
     * The category ids; empty when none are set.
     */
    public List<String> getCategoryIds() {
        return mCategoryIds;
    }

    /**
     * Sets the category ids from a comma separated list; null or "" clears them.
     */
    public LoadBundle setCategoryIds(String categoryIds) {
        mCategoryIds = splitIds(categoryIds);
        return this;
    }

    public LoadBundle setCategoryIds(List<String> categoryIds) {
        mCategoryIds = new ArrayList<String>();
        if (categoryIds != null) {
            for (String id : categoryIds) {
                if (id != null && id.trim().length() > 0) {
                    mCategoryIds.add(id.trim());
                }
            }
        }
        return this;
    }

    public boolean hasCategoryIds() {
        return !mCategoryIds.isEmpty();
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public LoadBundle setCategoryName(String categoryName) {
        mCategoryName = categoryName;
        return this;
    }

    public boolean hasCategoryName() {
        return mCategoryName != null && mCategoryName.length() > 0;
    }

    public String getBasketId() {
        return mBasketId;
    }

    public LoadBundle setBasketId(String basketId) {
        mBasketId = basketId;
        return this;
    }

    public boolean hasBasketId() {
        return mBasketId != null && mBasketId.length() > 0;
    }

    public String[] getRegions() {
        return mRegions;
    }

    public LoadBundle setRegions(String[] regions) {
        mRegions = regions;
        return this;
    }

    public boolean hasRegions() {
        return mRegions != null && mRegions.length > 0;
    }

    public String[] getObjectIds() {
        return mObjectIds;
    }

    public LoadBundle setObjectIds(String[] objectIds) {
        mObjectIds = objectIds;
        return this;
    }

    public boolean hasObjectIds() {
        return mObjectIds != null && mObjectIds.length > 0;
    }

    public String[] getSourceIds() {
        return mSourceIds;
    }

    public LoadBundle setSourceIds(String[] sourceIds) {
        mSourceIds = sourceIds;
        return this;
    }

    public boolean hasSourceIds() {
        return mSourceIds != null && mSourceIds.length > 0;
    }

    /**
     * The ids of the objects to load in OBJECT_ID_LIST mode; empty when none are set.
     */
    public List<String> getExternObjectList() {
        return mExternObjectList;
    }

    /**
     * Sets the object ids from a comma separated list; null or "" clears them.
     */
    public LoadBundle setExternObjectList(String externObjectList) {
        mExternObjectList = splitIds(externObjectList);
        return this;
    }

    public boolean hasExternObjects() {
        return !mExternObjectList.isEmpty();
    }

    public String getSearchString() {
        return mSearchString;
    }

    public LoadBundle setSearchString(String searchString) {
        mSearchString = searchString;
        return this;
    }

    public boolean hasSearchString() {
        return mSearchString != null && mSearchString.trim().length() > 0;
    }

    public Location getUserLocation() {
        return mUserLocation;
    }

    /**
     * With a location, the regions around it replace the regions filter when loading.
     */
    public LoadBundle setUserLocation(Location userLocation) {
        mUserLocation = userLocation;
        return this;
    }

    public boolean hasUserLocation() {
        return mUserLocation != null;
    }

    public ConditionFilterView.TimeFilterValue getConditionFilterValue() {
        return mConditionFilterValue;
    }

    public LoadBundle setConditionFilterValue(ConditionFilterView.TimeFilterValue conditionFilterValue) {
        mConditionFilterValue = conditionFilterValue;
        return this;
    }

    /**
     * The time filter only applies to conditions: true when a value is set and the tree type is
     * CONDITION. Lists of other types keep a default value without being filtered by it, and
     * their cache keys get no range suffix.
     */
    public boolean hasConditionFilterValue() {
        return mConditionFilterValue != null && mTreeType == TreeType.CONDITION;
    }

    private static List<String> splitIds(String ids) {
        List<String> result = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (id.trim().length() > 0) {
                    result.add(id.trim());
                }
            }
        }
        return result;
    }
}
