/*
 * Persists recent form input and collected-object progress in the shared application store. Form
 * values are saved under each element's own key and read back formatted by element type. The
 * collected ids for a set are kept as one comma-terminated string, keyed by tree type and first
 * category id. onSuccessfulContestParticipation records the current count so that
 * getCollectedObjectsCountAtLastParticipation can later compare against it.
 */
package de.mirorix.application;

import android.content.Context;

import de.mirorix.bundles.HtmlElement;
import de.mirorix.bundles.SetDefinition;
import de.mirorix.framework.UserSetting;

import java.util.HashSet;
import java.util.Set;

public class UserCollectorSetting extends UserSetting {
    private static final String KEY_COLLECTED_OBJECTS = "collectedObjectsIdList";
    private static final String KEY_COLLECTED_OBJECTS_CONTEST_COUNT = "collectedObjectsContestCount";

    private static final String KEY_COLLECTED_ALTITUDE = "collectedAltitude";

    public UserCollectorSetting(Context context) {
        super(context, Setting.PREFERENCES_APPLICATION_KEY);
    }

    //Formular Daten merken
    public String getRecentFormularValue(HtmlElement htmlElement) {
        // BOOL falls back to "false". STRING is wrapped in single quotes, so an unset value gives
        // "''". Every other type returns the raw stored string, or empty when unset.
        String value = "";
        switch (htmlElement.getType()) {
            case BOOL:
                value = getString(htmlElement.getKey(), "false");
                break;
            case STRING:
                value = "'" + getString(htmlElement.getKey(), "") + "'";
                break;
            default:
                value = getString(htmlElement.getKey(), "");
                break;
        }
        return value;
    }

    public void setRecentFormularValue(String key, String value) {
        // The key is used with no prefix, so it must equal HtmlElement.getKey() for the getter to
        // find the value. It also shares the store with the application setting keys.
        setString(key, value);
    }

    public int getRecentCollectedAltitude() {
        return getInteger(KEY_COLLECTED_ALTITUDE, 0);
    }

    public void setRecentCollectedAltitude(int alt) {
        setInteger(KEY_COLLECTED_ALTITUDE, alt);
    }


    //Collected objects Handling

    public void onSuccessfulContestParticipation(SetDefinition set) {
        // Stores the number of ids saved right now for this set.
        setInteger(getCollectedObjectsContestCountKey(set), getCollectedObjectsCount(set));
    }

    public int getCollectedObjectsCountAtLastParticipation(SetDefinition set) {
        // A value of -1 means no participation has been recorded for this set.
        return getInteger(getCollectedObjectsContestCountKey(set), -1);
    }

    public Set<String> loadCollectedIdList(SetDefinition set) {
        String charSequence = getString(getCollectedObjectsIdListKey(set), "");
        // Empty parts from an unset value are filtered out, ids are kept untrimmed, and duplicates
        // collapse in the set. Example: "a,b," gives {a, b}.
        String[] parts = charSequence.split(",");
        Set<String> idSet = new HashSet<>();
        for(String id : parts) if(id != null && !id.trim().equals("")) idSet.add(id);
        return idSet;
    }

    public void saveCollectedIdList(SetDefinition set, Set<String> idList) {
        String charSequence = "";
        // Every id gets a trailing comma, so {a, b} is stored as "a,b," in the set's iteration
        // order. An empty set stores "".
        for(String id : idList) charSequence = charSequence.concat(id).concat(",");
        setString(getCollectedObjectsIdListKey(set), charSequence);
    }

    private int getCollectedObjectsCount(SetDefinition set) {
        Set<String> idSet = loadCollectedIdList(set);
        return idSet.size();
    }

    private String getCollectedObjectsIdListKey(SetDefinition set) {
        // Only the first category id is used, so the set needs at least one. Sets with the same
        // tree type and the same first category share one list.
        return KEY_COLLECTED_OBJECTS.concat("_").concat(set.getTreeType().name()).concat("_").concat(set.getCategoryIds().get(0));
    }

    private String getCollectedObjectsContestCountKey(SetDefinition set) {
        return KEY_COLLECTED_OBJECTS_CONTEST_COUNT.concat("_").concat(set.getTreeType().name()).concat("_").concat(set.getCategoryIds().get(0));
    }
}
