package de.mirorix.fragments;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Locale;

/**
 * Contract of the fragments shown as tabs of the detail screen: they get the loaded object. The
 * argument "IDetailsFragment-tabtype" holds the name of the tab's {@link DetailsTabType}.
 */
public interface IDetailsFragment {

    String KEY_TAB_TYPE = "IDetailsFragment-tabtype";

    /**
     * The tabs of the detail and track screens.
     */
    public enum DetailsTabType {
        DETAILS,
        ELEVATIONPROFILE,
        LIFTS,
        IMAGES,
        MAP,
        OFFLINE,
        WAYPOINTS,
        TRACK_STATISTIC;

        /**
         * The tab type of a key of the tab order arrays, e.g. "map", or null if there is none.
         */
        public static DetailsTabType fromAlpBuilderKey(String key) {
            DetailsTabType type = null;
            try {
                type = DetailsTabType.valueOf(key.toUpperCase(Locale.US));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return type;
        }
    }

    /**
     * The loaded object, on the UI thread.
     */
    public void onNewDetailedData(DetailedTourOrPoi newDetailed);

    /**
     * The loaded object, on the loading thread, for work that should not block the UI.
     */
    public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed);
}
