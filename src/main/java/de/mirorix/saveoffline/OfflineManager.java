package de.mirorix.saveoffline;

import android.content.Context;

import de.mirorix.application.AppProperties;
import de.mirorix.application.IOfflineSettings;
import de.mirorix.utils.Log;

import java.io.File;

/**
 * Enforces the storage limit of apps with limited offline map saving: the tiles already saved
 * plus the ones to load must stay within the maximum map storage capacity and its tolerance.
 */
public class OfflineManager {

    private Context mContext;

    public OfflineManager(Context context) {
        mContext = context;
    }

    public boolean allowMapSaving(long bytesToLoad) {
        IOfflineSettings settings = AppProperties.getOfflineSettings();
        if (!settings.limitedMapOfflineSavingEnabled()) {
            return true;
        }
        long stored = getStoredMapBytes();
        long allowed = settings.getMaximumMapStorageCapacity() + settings.getMaximumMapStorageCapacityTolerance();
        Log.d(getClass(), "stored map bytes: " + stored + ", to load: " + bytesToLoad + ", allowed: " + allowed);
        return stored + bytesToLoad <= allowed;
    }

    /**
     * The size of the tile database on disk (0 when there is none).
     */
    public long getStoredMapBytes() {
        File databaseFile = TileDatabaseConnection.instance().getDatabaseFile();
        return databaseFile != null && databaseFile.exists() ? databaseFile.length() : 0;
    }

    protected Context getContext() {
        return mContext;
    }
}
