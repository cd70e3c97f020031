/*
 * Keeps app-wide state in the shared application preference store: splash rotation, a first-run
 * flag, the stored version code, update timing, per-category deleted-object check times and cached
 * usage tracing data. The time checks compare stored millisecond timestamps with
 * System.currentTimeMillis(). An update check is due after 24 hours and a deleted-object check
 * after 12 hours. After a check runs, the matching setter has to record the time, otherwise the
 * check keeps returning true. The deprecated methods keep comma-separated id lists under each
 * aspect's backend name.
 */
package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;
import de.mirorix.objects.TreeType;
import de.mirorix.tracing.AspectX;

public class UserApplicationSetting extends UserSetting {

    private static final String KEY_NEXT_SPLASH_SCREEN_INDEX = "NextSplashIndex";
    private static final String KEY_VIRGIN = "virgin";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";

    private static final String KEY_CHECK_FOR_UPDATE = "checkForUpdate";

    private static final String KEY_LAST_UPDATE_CHECK_TIME = "lastUpdateCheckTime";

    private static final String KEY_USAGE_TRACING = "usage_tracing";

    public UserApplicationSetting(Context context) {
        super(context, Setting.PREFERENCES_APPLICATION_KEY);
    }

    /**
     * Rotates through indices 0 to max-1 across calls by storing the next index. Example with max
     * 3: a stored 0 returns 0 and stores 1, while a stored 3 is above 2, resets to 0, returns 0
     * and stores 1. With max 0 or less, every call returns 0.
     */
    public int getRandomSplashScreenIndex(int max) {
        int nextSplashIndex = getInteger(KEY_NEXT_SPLASH_SCREEN_INDEX, 0);
        if(nextSplashIndex > (max-1)) nextSplashIndex = 0;
        setInteger(KEY_NEXT_SPLASH_SCREEN_INDEX, nextSplashIndex+1);
        return nextSplashIndex;
    }

    public boolean isVirgin() {
        return getBoolean(KEY_VIRGIN, true);
    }

    public void setIsVirgin(boolean isVirgin) {
        setBoolean(KEY_VIRGIN, isVirgin);
    }

    /**
     * A value of -1 means no version code has been stored yet.
     */
    public int getVersionCode() {
        return getInteger(KEY_VERSION_CODE, -1);
    }

    public void setVersionCode(int newVersionCode) {
        setInteger(KEY_VERSION_CODE, newVersionCode);
    }

    public long getLastUpdateTime() {
        return getLong(KEY_LAST_UPDATE_TIME, 0L);
    }

    public void setLastUpdateTime(long time) {
        setLong(KEY_LAST_UPDATE_TIME, time);
    }

    public boolean updateCheckAllowed() {
        return getBoolean(KEY_CHECK_FOR_UPDATE, true);
    }

    public void setUpdateCheckAllowed(boolean checkForUpdate) {
        setBoolean(KEY_CHECK_FOR_UPDATE, checkForUpdate);
    }

    /**
     * Returns true once more than 24 hours (86,400,000 ms) have passed since the stored check
     * time. With nothing stored, the base time is 0, so the first call returns true.
     */
    public boolean timeToUpdate() {
        long lastUpdateTime = getLong(KEY_LAST_UPDATE_CHECK_TIME, 0);
        long currenttime = System.currentTimeMillis();
        return (lastUpdateTime + 24 * 60 * 60 * 1000) < currenttime;
    }

   public void setLastTimeOfUpdateCheck(long updateCheckTime) {
       setLong(KEY_LAST_UPDATE_CHECK_TIME, updateCheckTime);
   }

    /**
     * The key joins the category id, an underscore and the tree type name. Returns true once more
     * than 12 hours (43,200,000 ms) have passed since setCheckedForDeletedObjects stored the time
     * for that pair. It also returns true on first use, because the default is 0.
     */
    public boolean checkForDeletedObjects(String categoryId, TreeType treeType) {
        long lastCheck = getLong(categoryId.concat("_").concat(treeType.name()), 0);
        long timePassed = System.currentTimeMillis() - lastCheck;
        return timePassed > (12 * 60 * 60 * 1000);
    }

    public void setCheckedForDeletedObjects(String categoryId, TreeType treeType) {
        setLong(categoryId.concat("_").concat(treeType.name()), System.currentTimeMillis());
    }

    //Usage tracing
    @Deprecated
    public String getIdsForAspect(AspectX aspect) {
        return getString(aspect.backendName, "");
    }

    @Deprecated
    public void addIdToAspect(AspectX aspect, String id) {
        // Adds a comma only when the list already has content. The new id is not checked against
        // existing ones, so the same id can appear twice.
        String ids = getIdsForAspect(aspect);
        if(ids != null && ids.length() > 0) ids = ids.concat(",").concat(id);
        else ids = id;
        setString(aspect.backendName, ids);
    }

    @Deprecated
    public void removeIdsFromAspect(AspectX aspect, String idsCsv) {
        String ids = getIdsForAspect(aspect);
        // Removes every occurrence of idsCsv made of whole ids, then drops the bounding commas.
        String wrapped = ",".concat(ids).concat(",");
        String target = ",".concat(idsCsv).concat(",");
        while(wrapped.contains(target)) wrapped = wrapped.replace(target, ",");
        // Example: ids "a,b,c" with idsCsv "b" wrap to ",a,b,c,", become ",a,c," and end as "a,c".
        // A multi-id idsCsv is removed only where it appears as that exact run. If nothing is
        // left, the wrapped string is "," and the stored result is empty.
        ids = wrapped.length() > 1 ? wrapped.substring(1, wrapped.length() - 1) : "";
        setString(aspect.backendName, ids);
    }

    public String getTracingJsonCache() {
        // An unset cache reads as an empty JSON array.
        return getString(KEY_USAGE_TRACING, "[]");
    }

    public void setTracingJsonCache(String jsonCache) {
        setString(KEY_USAGE_TRACING, jsonCache);
    }
}
