package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites settings: whether the old "merkzettel" favourites were converted to the basket
 * model, and the order of the recently viewed objects. Uses the preferences_favorites_settings
 * file.
 */
public class UserFavoritesSetting extends UserSetting {

    private static final String PREFERENCES_NAME = "preferences_favorites_settings";

    private static final String KEY_CONVERTED_TO_NEW_FAVORITES = "convertedToNewFavorites";
    private static final String KEY_RECENT_IDS = "recent_ids";

    public UserFavoritesSetting(Context context) {
        super(context, PREFERENCES_NAME);
    }

    public boolean convertedToNewFavorites() {
        return getBoolean(KEY_CONVERTED_TO_NEW_FAVORITES, false);
    }

    public void setConvertedToNewFavorites(boolean converted) {
        setBoolean(KEY_CONVERTED_TO_NEW_FAVORITES, converted);
    }

    /**
     * Ids of the recently viewed objects, most recent first.
     */
    public List<String> getRecentIds() {
        List<String> ids = new ArrayList<String>();
        String stored = getString(KEY_RECENT_IDS, "");
        for (String id : stored.split(",")) {
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    public void setRecentIds(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        setString(KEY_RECENT_IDS, sb.toString());
    }
}
