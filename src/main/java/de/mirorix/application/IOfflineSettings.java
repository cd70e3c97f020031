package de.mirorix.application;

/**
 * Offline-saving switches and map storage limits; implemented by {@link OfflineSettings} and
 * handed out by {@link AppProperties#getOfflineSettings()}.
 */
public interface IOfflineSettings {

    boolean isInOfflineMode();

    boolean offlineSavingEnabled();

    boolean limitedMapOfflineSavingEnabled();

    long getMaximumMapStorageCapacity();

    long getMaximumMapStorageCapacityTolerance();

    boolean multipleOfflineMapDirectoriesEnabled();

    boolean swissTopoSavingEnabled();

    boolean swissTopoDualDownloadMode();
}
