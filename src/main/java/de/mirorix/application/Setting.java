/*
 * Gives one static entry point to the app's persisted user settings. Most accessors lazily create
 * a single instance on the first call, using the application context, and hand back that same
 * instance afterwards. The WW filter and geo game accessors instead build a new object on every
 * call, keyed by tree type or game id. The two preference store names defined here are passed by
 * the setting classes to their base class, and several classes can share one store.
 */
package de.mirorix.application;

import de.mirorix.objects.TreeType;

public class Setting {
    private static UserDialogSetting dialogSetting;
    private static UserMapSetting mapSetting;
    private static UserOfflineSetting offlineSetting;
    private static UserCollectorSetting collectorSetting;
    private static UserFavoritesSetting favoritesSetting;
    private static UserCommunitySetting communitySetting;
    private static UserPdfLayoutSetting pdfLayoutSetting;
    private static UserMapDialogSetting mapDialogSetting;
    private static UserApplicationSetting applicationSetting;

    /**
     * UserMapSetting passes this name to its base class as its preference store.
     */
    public static final String PREFERENCES_SETTING_KEY = "preferences_offline_settings";
    /**
     * UserApplicationSetting and UserCollectorSetting both use this store, so their keys sit side
     * by side and must stay distinct.
     */
    public static final String PREFERENCES_APPLICATION_KEY = "ApplicationPreferences";

    /**
     * Built on the first call from the application context and kept in the static field. Later
     * calls return the same instance, so MyApplication's context must be available before that
     * first call.
     */
    public static UserApplicationSetting app() {
        if(applicationSetting == null) applicationSetting = new UserApplicationSetting(MyApplication.getAppContext());
        return applicationSetting;
    }

    public static UserDialogSetting dialogs() {
        if(dialogSetting == null) dialogSetting = new UserDialogSetting(MyApplication.getAppContext());
        return dialogSetting;
    }

    public static UserMapSetting map() {
        if(mapSetting == null) mapSetting = new UserMapSetting(MyApplication.getAppContext());
        return mapSetting;
    }

    public static UserOfflineSetting offline() {
        if(offlineSetting == null) offlineSetting = new UserOfflineSetting(MyApplication.getAppContext());
        return offlineSetting;
    }

    public static UserCollectorSetting collector() {
        if(collectorSetting == null) collectorSetting = new UserCollectorSetting(MyApplication.getAppContext());
        return collectorSetting;
    }

    public static UserFavoritesSetting favorites() {
        if(favoritesSetting == null) favoritesSetting = new UserFavoritesSetting(MyApplication.getAppContext());
        return favoritesSetting;
    }

    public static UserCommunitySetting community() {
        if(communitySetting == null) communitySetting = new UserCommunitySetting(MyApplication.getAppContext());
        return communitySetting;
    }

    public static UserPdfLayoutSetting pdfLayout() {
        if(pdfLayoutSetting == null) pdfLayoutSetting = new UserPdfLayoutSetting(MyApplication.getAppContext());
        return pdfLayoutSetting;
    }

    public static UserMapDialogSetting mapDialogs() {
        if(mapDialogSetting == null) mapDialogSetting = new UserMapDialogSetting(MyApplication.getAppContext());
        return mapDialogSetting;
    }

    /**
     * Unlike the cached accessors, each call builds a new object for the given tree type, so
     * callers do not share an instance here.
     */
    public static UserWWFilterSetting wwFilter(TreeType treeType) {
        return new UserWWFilterSetting(MyApplication.getAppContext(), treeType);
    }

    /**
     * Returns a new object on every call. UserGeoGamingSetting appends the game id to its
     * preference name, so each game's state lives in a separate store.
     */
    public static UserGeoGamingSetting geoGame(String geoGameId) {
        return new UserGeoGamingSetting(MyApplication.getAppContext(), geoGameId);
    }
}
