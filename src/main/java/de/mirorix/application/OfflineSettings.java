/*
 * Answers offline-related questions: whether the app is offline right now, and which offline
 * saving features are enabled by resource flags. Each flag is read once and cached in a Boolean
 * field. The offline check combines the user's offline mode from Setting.map() with current
 * network availability.
 */
package de.mirorix.application;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.NetworkUtils;

public class OfflineSettings extends PropertyLoader implements IOfflineSettings {


  private Boolean mIncludeOfflineFunctionality = null;
  private Boolean mLimitedOfflineFunctionality = null;
  private Boolean mAllowMultipleOfflineMapDirectories = null;
  private Boolean mEnableSwissTopoOfflineSaving = null;
  private Boolean mSwissTopoOfflineDualDownloadMode = null;

  @Override
  public boolean isInOfflineMode() {
    // With the user's offline mode on, the app counts as offline unless Wi-Fi is available, so
    // mobile data alone still counts as offline. With the mode off, it is offline only when no
    // network at all is available.
    if(Setting.map().offlineModeEnabled())
      //noinspection SimplifiableIfStatement
      if(NetworkUtils.isWifiAvailable())
        return false;
      else
        return true;

    return !NetworkUtils.isNetworkAvailable();
  }


  @Override
  public boolean offlineSavingEnabled(){
    if(mIncludeOfflineFunctionality == null)
      mIncludeOfflineFunctionality = getBoolean(R.bool.include_offline_functionality);

    // Either full or limited offline saving counts as enabled. limitedMapOfflineSavingEnabled() is
    // consulted only when the full flag is false.
    return mIncludeOfflineFunctionality || limitedMapOfflineSavingEnabled();
  }

  @Override
  public boolean limitedMapOfflineSavingEnabled(){
    if(mLimitedOfflineFunctionality == null)
      mLimitedOfflineFunctionality = getBoolean(R.bool.limited_offline_functionality);

    return mLimitedOfflineFunctionality;
  }

  @Override
  public long getMaximumMapStorageCapacity(){
    // 500 × 1024 × 1024 = 524288000 bytes (500 MiB). The int product fits in an int and is then
    // widened to long.
    return 500*1024*1024;
  }

  @Override
  public long getMaximumMapStorageCapacityTolerance(){
    // 100 MiB, which is 104857600 bytes.
    return 100*1024*1024;
  }

  @Override
  public boolean multipleOfflineMapDirectoriesEnabled(){
    if(mAllowMultipleOfflineMapDirectories == null)
      mAllowMultipleOfflineMapDirectories = getBoolean(R.bool.allow_multiple_offline_map_directories);

    return mAllowMultipleOfflineMapDirectories;
  }

  @Override
  public boolean swissTopoSavingEnabled(){
		if(mEnableSwissTopoOfflineSaving == null)
			mEnableSwissTopoOfflineSaving = getBoolean(R.bool.EnableSwissTopoOfflineSaving);

		return mEnableSwissTopoOfflineSaving;
  }

  @Override
  public boolean swissTopoDualDownloadMode(){
		if(mSwissTopoOfflineDualDownloadMode == null)
			mSwissTopoOfflineDualDownloadMode = getBoolean(R.bool.SwissTopoOfflineDualDownloadMode);

		return mSwissTopoOfflineDualDownloadMode;
  }

}
