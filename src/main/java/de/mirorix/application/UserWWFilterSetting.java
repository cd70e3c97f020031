package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * The "what / where" filter selection of one tree type: the selected categories and region, and
 * the regions used last. One preferences file per tree type ("preferences_wwfilter_" + TYPE).
 */
public class UserWWFilterSetting extends UserSetting {

    private static final String PREFERENCES_NAME = "preferences_wwfilter_";

    private static final String KEY_CATEGORY_IDS = "category_ids";
    private static final String KEY_CATEGORY_NAME = "category_name";
    private static final String KEY_REGION_ID = "region_id";
    private static final String KEY_REGION_NAME = "region_name";
    private static final String KEY_LAST_USED_REGIONS = "lastUsedRegions";

    /** How many last used regions are kept. */
    private static final int MAX_LAST_USED_REGIONS = 5;

    public UserWWFilterSetting(Context context, TreeType treeType) {
        super(context, PREFERENCES_NAME + treeType.name());
    }

    /**
     * Comma separated category ids, or null when no category is selected.
     */
    public String getSelectedCategoryIds() {
        return getString(KEY_CATEGORY_IDS, null);
    }

    public String getSelectedCategoryName() {
        return getString(KEY_CATEGORY_NAME, null);
    }

    /**
     * Null values clear the selection.
     */
    public void setCategory(String categoryIds, String categoryName) {
        setString(KEY_CATEGORY_IDS, categoryIds);
        setString(KEY_CATEGORY_NAME, categoryName);
    }

    public String getSelectedRegionId() {
        return getString(KEY_REGION_ID, null);
    }

    public String getSelectedRegionName() {
        return getString(KEY_REGION_NAME, null);
    }

    /**
     * Null values clear the selection.
     */
    public void setRegion(String regionId, String regionName) {
        setString(KEY_REGION_ID, regionId);
        setString(KEY_REGION_NAME, regionName);
    }

    /**
     * Moves the region to the front of the last used regions; at most five are kept. The name is
     * the text the region was found by and is only logged.
     */
    public void setAsLastUsedRegion(String regionId, String regionName) {
        if (regionId == null || regionId.length() == 0) {
            return;
        }
        List<String> ids = getLastUsedRegionIds();
        ids.remove(regionId);
        ids.add(0, regionId);
        while (ids.size() > MAX_LAST_USED_REGIONS) {
            ids.remove(ids.size() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        setString(KEY_LAST_USED_REGIONS, sb.toString());
    }

    /**
     * The last used regions, most recent first, taken from the given regions (their sub-regions
     * are searched too). Ids that are no longer found are skipped.
     */
    public List<Region> getLastUsedRegions(List<Region> allRegions) {
        List<Region> result = new ArrayList<Region>();
        if (allRegions == null) {
            return result;
        }
        for (String id : getLastUsedRegionIds()) {
            Region region = findRegion(allRegions, id);
            if (region != null && !result.contains(region)) {
                result.add(region);
            }
        }
        return result;
    }

    private List<String> getLastUsedRegionIds() {
        List<String> ids = new ArrayList<String>();
        for (String id : getString(KEY_LAST_USED_REGIONS, "").split(",")) {
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static Region findRegion(List<Region> regions, String id) {
        for (Region region : regions) {
            if (region == null) {
                continue;
            }
            if (id.equals(region.getId())) {
                return region;
            }
            if (region.getRegion() != null) {
                Region found = findRegion(region.getRegion(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
