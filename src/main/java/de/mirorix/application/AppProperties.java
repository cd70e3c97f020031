package de.mirorix.application;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.navigation.UriParser;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("ConstantConditions")
public class AppProperties extends PropertyLoader
{
    public final static int NEW_CONDITION_REQUEST = 432;
    public final static int SHOW_DETAILS_REQUEST = 433;
    public final static int NEW_COMMENT_REQUEST = 434;
    public final static int NEW_TOUR_REQUEST = 435;
    public final static String ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT_KEY";
    public final static String ACTIVITY_MODE_KEY = "ACTIVITY_MODE";
    public final static String FORCE_REFRESH_KEY = "FORCE_REFRESH";
    public static final String DEFAULT_DATA_FOLDER_NAME = "AlpRegio";

    /**
     * Each boxed field stays null until its getter first fills it, so a resource is read at most
     * once per loaded class; null means "not read yet", never "false".
     */
    private static Boolean includeRegionFilter = null;
    private static Boolean includeWhatWhereFilter = null;
    private static Boolean includeAdMob = null;
    private static Boolean includeAudioGuide = null;
    private static Boolean includeVideoGuide = null;
    private static Boolean alternatingMenuList = null;
    private static Boolean seasonalBackgroundImage = null;
    private static Boolean enableTracing = null;
    private static Boolean enableWeather = null;
    private static Boolean enableAvalancheReports = null;
    private static Boolean enableProtectedAreas = null;
    private static Boolean enableGeogaming = null;
    private static Boolean includeNavigation = null;
    private static Boolean shareWithFriends = null;
    private static Boolean canCreateConditions = null;
    private static Boolean canCreateTours = null;
    private static Boolean canEditFavoriteBaskets = null;
    private static Boolean extendedPdfLayoutOptions = null;
    private static Boolean callDelegateAfterAsynchronousUpdates = null;
    private static Boolean showAugmentedReality = null;
    private static Boolean useAPKXApiCache = null;
    private static Integer apkxMainFileVersionCode = null;
    private static Integer apkxPatchFileVersionCode = null;
    private static Long apkxMainFileSize = null;
    private static Long apkxPatchFileSize = null;
    private static Boolean startMapAtUserPosition = null;
    private static Boolean supportsTwitter = null;
    private static Boolean supportsFacebook = null;

    private static Boolean hasIntroMessage = null;

    private static Integer regionTreeMode = null;

    private static Integer objectListPreselectedItem = null;

    private static Boolean showAllObjectsOptionInLists = null;

    private static String[] mediaFiles = null;

    private static NavigationItem navigationMenu = null;
    private static NavigationItem infoMenu = null;

    private static OfflineSettings offlineSettings = null;
    private static MapLayerSettings mapLayerSettings = null;
    private static ApiSettings apiSettings = null;
    private static MenuLayoutSettings menuLayoutSettings = null;
    private static IMenuColorSettings menuColors = null;

    /**
     * Set before the testing-server lookup runs and cleared again only when that lookup throws, so
     * a lookup that finds no entry is not repeated.
     */
    private static boolean serverConfigInitialized = false;
    private static String testingServerData = null;

    public static boolean showAllObjectsOptionInLists() {
        if (showAllObjectsOptionInLists == null) {
            showAllObjectsOptionInLists = getBoolean(R.bool.show_all_objects_option_in_lists);
        }
        return showAllObjectsOptionInLists;
    }

    public static IOfflineSettings getOfflineSettings() {
        if (offlineSettings == null) {
            offlineSettings = new OfflineSettings();
        }
        return offlineSettings;
    }

    public static IMapLayerSettings getMapSettings() {
        if (mapLayerSettings == null) {
            mapLayerSettings = new MapLayerSettings();
        }
        return mapLayerSettings;
    }

    public static ApiSettings getApiSettings() {
        if (apiSettings == null) {
            apiSettings = new ApiSettings();
        }
        return apiSettings;
    }

    public static MenuLayoutSettings getMenuLayoutSettings() {
        if (menuLayoutSettings == null) {
            menuLayoutSettings = new MenuLayoutSettings();
        }
        return menuLayoutSettings;
    }

    /**
     * The colour scheme is chosen once, on the first call, from isSummer(). It keeps that season
     * for as long as the class stays loaded, even if the date moves into the other season.
     */
    public static IMenuColorSettings getMenuColors() {
        if (menuColors == null) {
            menuColors = AppProperties.isSummer() ? new SummerColors() : new WinterColors();
        }
        return menuColors;
    }

    /**
     * Summer runs from 15 March through 14 November. Calendar months are zero-based, hence the +1.
     * For example, 20 March gives month 3 and day 20, so isLateMarch is true. 14 November counts
     * as summer, while 15 November and 1 December do not. When seasonal images are switched off,
     * every date counts as summer.
     */
    public static boolean isSummer() {
        if (AppProperties.seasonalBackgroundImage()) {
            Calendar calendar = Calendar.getInstance();
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DATE);
            final boolean isInSummer = month >= 4 && month <= 10;
            final boolean isEarlyNovember = month == 11 && day < 15;
            final boolean isLateMarch = month == 3 && day >= 15;

            return isInSummer || isEarlyNovember || isLateMarch;
        }
        return true;
    }

    /**
     * Returns the comma-separated category ids of the chosen season as an array, so "a,b" becomes
     * ["a", "b"]. It returns null when the user setting hides additional map content or when the
     * resource is null or empty.
     */
    public static String[] getMapContentPanelIds(boolean useWinterContent) {
        String ids = AppProperties.getString(useWinterContent ? R.string.map_content_panel_winter_category_ids : R.string.map_content_panel_category_ids);
        if (Setting.map().showAdditionalMapContent() && ids != null && ids.length() > 0) {
            return ids.split(",");
        }
        return null;
    }

    /**
     * Summer ids alone are enough. Winter ids count only when one of the two winter map layers is
     * enabled, so a winter-only id list with both winter layers off gives false.
     */
    public static boolean hasMapContentPanel() {
        String summerIds = AppProperties.getString(R.string.map_content_panel_category_ids);
        boolean hasSummerPanel = summerIds != null && summerIds.length() > 0;
        if (hasSummerPanel) {
            return true;
        }
        if (getMapSettings().enableOutdoorActiveWinter() || getMapSettings().enableOSMWinter()) {
            String winterIds = AppProperties.getString(R.string.map_content_panel_winter_category_ids);
            boolean hasWinterPanel = winterIds != null && winterIds.length() > 0;
            return hasWinterPanel;
        }

        return false;
    }

    /**
     * Treats the winter panel as separate whenever its id string differs from the summer one. Both
     * resources must resolve to non-null strings, because equals is called on the summer value.
     */
    public static boolean hasWinterMapContentPanel() {
        String summerIds = AppProperties.getString(R.string.map_content_panel_category_ids);
        String winterIds = AppProperties.getString(R.string.map_content_panel_winter_category_ids);
        boolean hasWinterPanel = !summerIds.equals(winterIds);
        return hasWinterPanel;
    }

    public static boolean seasonalBackgroundImage() {
        if (seasonalBackgroundImage == null) {
            seasonalBackgroundImage = getBoolean(R.bool.seasonal_background_image);
        }
        return seasonalBackgroundImage;
    }

    /**
     * Whether the list alternates is decided once, by comparing the two resolved table colours;
     * equal colours mean no alternation. When alternating, even positions get the normal selector
     * and odd ones the alternating selector, so position 3 gets the alternating one.
     */
    public static int getMenuBackground(int listPosition) {
        if (alternatingMenuList == null) {
            alternatingMenuList = getResources().getColor(getMenuColors().getAlternatingTableColorResId()) != getResources().getColor(getMenuColors().getTableColorResId());
        }
        if (!alternatingMenuList) {
            return getMenuColors().getListBackgroundSelector();
        }
        if (listPosition % 2 == 0) {
            return getMenuColors().getListBackgroundSelector();

        }
        return getMenuColors().getListAlternatingBackgroundSelector();
    }

    public static boolean includeRegionFilter() {
        if (includeRegionFilter == null) {
            includeRegionFilter = getBoolean(R.bool.include_regionfilter);
        }
        return includeRegionFilter;
    }

    public static boolean includeWhatWhereFilter() {
        if (includeWhatWhereFilter == null) {
            includeWhatWhereFilter = getBoolean(R.bool.include_whatwherefilter);
        }
        return includeWhatWhereFilter;
    }

    public static boolean includeAdMob() {
        if (includeAdMob == null) {
            includeAdMob = getBoolean(R.bool.include_admob);
        }
        return includeAdMob;
    }

    public static boolean includeAudioGuide() {
        if (includeAudioGuide == null) {
            includeAudioGuide = getBoolean(R.bool.include_audioguide);
        }
        return includeAudioGuide;
    }

    public static boolean includeVideoGuide() {
        if (includeVideoGuide == null) {
            includeVideoGuide = getBoolean(R.bool.include_videoguide);
        }
        return includeVideoGuide;
    }

    public static boolean startMapAtUserPosition() {
        if (startMapAtUserPosition == null) {
            startMapAtUserPosition = getBoolean(R.bool.start_map_at_user_position);
        }
        return startMapAtUserPosition;
    }

    /**
     * Both coordinate strings must parse as doubles. Otherwise Double.parseDouble throws
     * NumberFormatException, and no fallback position exists.
     */
    public static LatLng getMapStartPosition() {
        return new LatLng(Double.parseDouble(AppProperties.getString(R.string.startpoint_lat)), Double.parseDouble(AppProperties.getString(R.string.startpoint_lon)));
    }

    public static int getMapStartZoom() {
        return getInteger(R.integer.zoom_level, 12);
    }

    /**
     * Sharing counts as supported only when both keys are non-empty. A missing resource is logged
     * and stored as false, and the result is cached, so the check is not repeated.
     */
    public static boolean supportsTwitter() {
        if (supportsTwitter == null) {
            try {
                String consumerKey = AppProperties.getString(R.string.twitter_consumer_key);
                String secretKey = AppProperties.getString(R.string.twitter_secret_key);
                supportsTwitter = consumerKey.length() > 0 && secretKey.length() > 0;
            } catch (Resources.NotFoundException e) {
                supportsTwitter = false;
                e.printStackTrace();
            }
        }
        return supportsTwitter;
    }

    /**
     * Same scheme as supportsTwitter, with a single id: non-empty means supported, and a missing
     * resource means false.
     */
    public static boolean supportsFacebook() {
        if (supportsFacebook == null) {
            try {
                String facebookId = AppProperties.getString(R.string.facebook_id);
                supportsFacebook = facebookId.length() > 0;
            } catch (Resources.NotFoundException e) {
                supportsFacebook = false;
                e.printStackTrace();
            }
        }
        return supportsFacebook;
    }

    /**
     * Unlike the other menu checks, this one matches the item by its title rather than its URI.
     */
    public static boolean supportsRouteGuidance() {
        return getNavigationMenu().getNavigationItemByTitle("A B Route Guide") != null;
    }

    public static boolean hasInfoMenu() {
        return getNavigationMenu().getNavigationItemByUri("menu://impressum") != null;
    }

    public static boolean hasTrackRecorder() {
        return getNavigationMenu().getNavigationItemByUri("menu://trackRecorder") != null;
    }

    public static boolean hasCommunity() {
        return getNavigationMenu().getNavigationItemByUri("menu://community") != null;
    }

    public static boolean hasConditions() {
        return getNavigationMenu().getNavigationItemByUri("menu://conditions") != null;
    }

    public static boolean hasShortcomingsDetective() {
        return getNavigationMenu().getNavigationItemByUri("menu://signErrorReport") != null;
    }

    /**
     * Reads the title straight from the found item, so call it only after
     * hasShortcomingsDetective() returned true.
     */
    public static String getShortcomingsDetectiveTitle() {
        return getNavigationMenu().getNavigationItemByUri("menu://signErrorReport").getTitle();
    }

    public static boolean hasTourPlanner() {
        return getNavigationMenu().getNavigationItemByUri("menu://tourPlanner") != null;
    }

    /**
     * Call this only when hasTourPlanner() is true, since the lookup result is dereferenced
     * directly.
     */
    public static String getTourPlanningTitle() {
        return getNavigationMenu().getNavigationItemByUri("menu://tourPlanner").getTitle();
    }

    public static boolean supportsOwnContent() {
        return hasTrackRecorder() || hasTourPlanner() || hasCommunity();
    }

    /**
     * Matches by URI prefix, so entries with query parameters after the base URI are also found.
     */
    public static boolean hasAltitudeCollector() {
        return getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://altitudeCollector").size() > 0;
    }

    /**
     * An explicit subject resource wins. If it is blank or null, the title of the first
     * altitude-collector menu item is used. That fallback needs at least one such item; an empty
     * list makes get(0) throw IndexOutOfBoundsException.
     */
    public static String getAltitudeCollectorSubject() {
        String result = AppProperties.getString(R.string.altitude_collector_subject);
        if (result == null || result.trim().equals("")) {
            result = getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://altitudeCollector").get(0).getTitle();
        }
        return result;
    }

    /**
     * Same fallback as the altitude subject, using the first item whose URI starts with the
     * collector prefix; at least one such item must exist.
     */
    public static String getContentCollectorSubject() {
        String result = AppProperties.getString(R.string.content_collector_subject);
        if (result == null || result.trim().equals("")) {
            result = getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://collector").get(0).getTitle();
        }
        return result;
    }

    /**
     * Without a configured subject, the geo-game list is loaded through OAApiV1 and the title of
     * the game with the given id is used. The id must match a game, since the result of getById is
     * dereferenced.
     */
    public static String getGeoGameSubject(String gameId) {
        String result = AppProperties.getString(R.string.geogame_subject);
        if (result == null || result.trim().equals("")) {
            OAApiV1 apiV1 = OAApiV1.instance(getContext());
            GeoGames geoGames = apiV1.loadGeoGames();
            GeoGame game = geoGames.getById(gameId);
            result = game.getTitle();
        }
        return result;
    }

    /**
     * Returns the first collector item whose whole query string is exactly "?autostart=true". A
     * query with any further parameter does not match, and the method returns null when no item
     * matches.
     */
    public static NavigationItem getAutoStartContentCollectorNavigationItem() {
        NavigationItem result = null;
        ArrayList<NavigationItem> items = getNavigationMenu().getAllNavigationItemsStartingWithUri("menu://collector");
        for (NavigationItem item : items) {
            String q = UriParser.getQuery(item.getUri());
            if (q != null && q.equals("?autostart=true")) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Built once from the navigationItems string array. All the hasX feature checks above go
     * through this cached menu.
     */
    public static NavigationItem getNavigationMenu() {
        if (navigationMenu == null) {
            String[] addNavItems = getResources().getStringArray(R.array.navigationItems);
            navigationMenu = NavigationItemsHelper.getNavigationMenu(getContext(), addNavItems);
        }
        return navigationMenu;
    }

    public static boolean hasMediaFiles() {
        return getMediaFiles() != null && getMediaFiles().length > 0;
    }

    public static String[] getMediaFiles() {
        if (mediaFiles == null) {
            mediaFiles = getResources().getStringArray(R.array.additionalMedia);
        }
        return mediaFiles;
    }

    /**
     * Each fixed entry is inserted at index 0, so the last insert ends up first. The final order
     * is legal notice, acknowledgements, privacy policy, then the optional download entry, then
     * the items from menuMoreItems. The download entry is added only when media files exist and
     * the audio guide is enabled.
     */
    public static NavigationItem getInfoMenu() {
        if (infoMenu == null) {
            String[] addNavItems = getResources().getStringArray(R.array.menuMoreItems);
            infoMenu = NavigationItemsHelper.getNavigationMenu(getContext(), addNavItems);

            // insert impressum, acknowledgements, privacy-policy
            if (hasMediaFiles() && includeAudioGuide()) {
                infoMenu.addNavigationItem(0, new NavigationItem(getString(R.string.download_audio_title), "menu://downloadAdditionalMedia", R.drawable.iconnav_btn_hinweise));
            }
            infoMenu.addNavigationItem(0, new NavigationItem(getString(R.string.data_privacy), "file://Privacy.html", R.drawable.iconnav_btn_datenschutz));
            infoMenu.addNavigationItem(0, new NavigationItem(getString(R.string.acknowledgements), "file://Acknowledgements.html", R.drawable.iconnav_btn_lizenzhinweise));
            infoMenu.addNavigationItem(0, new NavigationItem(getString(R.string.legal_notice), "file://impressum.html", R.drawable.iconnav_btn_impressum));
        }
        return infoMenu;
    }

    public static String getTestingServerData() {
        if (!serverConfigInitialized) {
            try {
                serverConfigInitialized = true;

                String confItem = NavigationItemsHelper.getNavigationUri(AppProperties.getResources().getStringArray(R.array.navigationItems), "config://TestingServer/");
                if (confItem != null) {
                    testingServerData = confItem.replace("config://TestingServer/", "");
                }
            } catch (Resources.NotFoundException e) {
                serverConfigInitialized = false;
                testingServerData = null;
                e.printStackTrace();
            }
        }

        return testingServerData;
    }

    public static boolean enableTracing() {
        if (enableTracing == null) {
            enableTracing = getBoolean(R.bool.enable_tracing);
        }
        return enableTracing;
    }

    public static boolean weatherEnabled() {
        if (enableWeather == null) {
            enableWeather = getBoolean(R.bool.enable_weather);
        }
        return enableWeather;
    }

    public static boolean avalancheReportsEnabled() {
        if (enableAvalancheReports == null) {
            enableAvalancheReports = getBoolean(R.bool.enable_avalanche_reports);
        }
        return enableAvalancheReports;
    }

    public static boolean protectedAreasEnabled() {
        if (enableProtectedAreas == null) {
            enableProtectedAreas = getBoolean(R.bool.enable_protected_areas);
        }
        return enableProtectedAreas;
    }

    public static boolean geogamingEnabled() {
        if (enableGeogaming == null) {
            enableGeogaming = getBoolean(R.bool.enable_geogaming);
        }
        return enableGeogaming;
    }

    public static String getGeogamingTitle() {
        return getNavigationMenu().getNavigationItemByUri("menu://geogames").getTitle();
    }

    public static boolean includeNavigation() {
        if (includeNavigation == null) {
            includeNavigation = getBoolean(R.bool.include_navigation);
        }
        return includeNavigation;
    }

    public static boolean shareWithFriends() {
        if (shareWithFriends == null) {
            shareWithFriends = getBoolean(R.bool.community_enable_share_with_friends);
        }
        return shareWithFriends;
    }

    /**
     * The resource flag alone is not enough: the community and conditions menu entries must both
     * exist as well.
     */
    public static boolean canCreateConditions() {
        if (canCreateConditions == null) {
            canCreateConditions = getBoolean(R.bool.community_can_create_current_conditions);
        }
        return hasCommunity() && hasConditions() && canCreateConditions;
    }

    /**
     * Also requires the community menu entry besides the resource flag.
     */
    public static boolean canCreateTours() {
        if (canCreateTours == null) {
            canCreateTours = getBoolean(R.bool.community_can_create_tours);
        }
        return hasCommunity() && canCreateTours;
    }

    public static boolean canEditFavoriteBaskets() {
        if (canEditFavoriteBaskets == null) {
            canEditFavoriteBaskets = getBoolean(R.bool.community_can_add_and_delete_baskets);
        }
        return canEditFavoriteBaskets;
    }

    public static boolean extendedPdfLayoutOptions() {
        if (extendedPdfLayoutOptions == null) {
            extendedPdfLayoutOptions = getBoolean(R.bool.community_pdf_extended_layout_options);
        }
        return extendedPdfLayoutOptions;
    }

    public static boolean callDelegateAfterAsynchronousUpdates() {
        if (callDelegateAfterAsynchronousUpdates == null) {
            callDelegateAfterAsynchronousUpdates = getBoolean(R.bool.call_delegate_after_asynchronous_updates);
        }
        return callDelegateAfterAsynchronousUpdates;
    }

    public static boolean showAugmentedReality() {
        if (showAugmentedReality == null) {
            showAugmentedReality = getBoolean(R.bool.show_augmented_reality);
        }
        return showAugmentedReality;
    }

    public static boolean useAPKXApiCache() {
        if (useAPKXApiCache == null) {
            useAPKXApiCache = getBoolean(R.bool.use_apkx_apicache);
        }
        return useAPKXApiCache;
    }

    /**
     * Falls back to -1 when the integer resource is absent; the same applies to the patch file
     * version code.
     */
    public static int getAPKXMainFileVersionCode() {
        if (apkxMainFileVersionCode == null) {
            apkxMainFileVersionCode = getInteger(R.integer.apkx_mainfile_versioncode, -1);
        }
        return apkxMainFileVersionCode;
    }

    public static int getAPKXPatchFileVersionCode() {
        if (apkxPatchFileVersionCode == null) {
            apkxPatchFileVersionCode = getInteger(R.integer.apkx_patchfile_versioncode, -1);
        }
        return apkxPatchFileVersionCode;
    }

    /**
     * Parses the size string into a long. If the string is null or fails to parse, the field stays
     * null and -1 is returned, so the parse is attempted again on the next call.
     */
    public static long getAPKXMainFileSize() {
        if (apkxMainFileSize == null) {
            String s = getString(R.string.apkx_mainfile_size);
            if (s != null) {
                try {
                    apkxMainFileSize = Long.parseLong(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return apkxMainFileSize != null ? apkxMainFileSize : -1;
    }

    public static long getAPKXPatchFileSize() {
        if (apkxPatchFileSize == null) {
            String s = getString(R.string.apkx_patchfile_size);
            if (s != null) {
                try {
                    apkxPatchFileSize = Long.parseLong(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return apkxPatchFileSize != null ? apkxPatchFileSize : -1;
    }

    /**
     * Defaults to 1 when the resource is absent, and the object-list preselection below defaults
     * to 0.
     */
    public static int getRegionTreeMode() {
        if (regionTreeMode == null) {
            regionTreeMode = getInteger(R.integer.region_tree, 1);
        }
        return regionTreeMode;
    }

    public static int getObjectListPreselectedItem() {
        if (objectListPreselectedItem == null) {
            objectListPreselectedItem = getInteger(R.integer.object_list_preselected_item, 0);
        }
        return objectListPreselectedItem;
    }

    /**
     * An intro message exists when the start-message string is non-empty. A missing resource is
     * logged and cached as false.
     */
    public static boolean hasIntroMessage() {
        if (hasIntroMessage == null) {
            try {
                String msg = AppProperties.getString(R.string.app_start_message);
                hasIntroMessage = msg != null && msg.length() > 0;
            } catch (Resources.NotFoundException e) {
                hasIntroMessage = false;
                e.printStackTrace();
            }
        }
        return hasIntroMessage;
    }

    /**
     * check if running app is "AlpenvereinAktiv"
     *
     * @return true if AlpenvereinAktiv
     */
    public static boolean isAvApp() {
        // Calls equals on the literal, so a null API key gives false instead of throwing.
        return "alpenvereinaktiv".equals(getApiSettings().getApiKey());
    }
}
