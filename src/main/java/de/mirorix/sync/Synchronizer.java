/*
 * Ties the logged-in user's account to the basket content provider's authority for Android sync
 * adapters. addAccount marks the account syncable for that authority and registers it with the
 * AccountManager. removeAccount cancels its syncs, marks it unsyncable and removes it. syncBaskets
 * requests an immediate sync with the chosen SyncMode, and isSynchronizing checks whether a sync
 * for that account and authority is running.
 */
package de.mirorix.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SyncInfo;
import android.os.Bundle;

import de.mirorix.application.MyApplication;
import de.mirorix.community.UserData;

import java.util.List;

/**
 * This class abstracts the functionality of the data synchronization.
 * 
 */
public class Synchronizer {

  public static enum SyncMode {
    LOCAL_TO_WEB, WEB_TO_LOCAL, ALL
  }

  /**
   * Extras key whose value is the SyncMode constant's name, so SyncMode.valueOf on the stored
   * string gives back the enum.
   */
  public static final String SYNC_MODE = "sync_mode";

  public static void addAccount() {
    if (UserData.userLoggedIn()) {
      ContentResolver.setIsSyncable(UserData.getAccount(),
          "de.mirorix.alpregio.Limes.basketcontentprovider", 1);

      AccountManager accounts = AccountManager.get(MyApplication.getAppContext());
      accounts.addAccountExplicitly(UserData.getAccount(), null, null);
    }
  }

  public static void removeAccount() {
    if (UserData.userLoggedIn()) {
      // Cancelling first stops any queued or running sync before the account is made unsyncable
      // and removed.
      ContentResolver.cancelSync(UserData.getAccount(),
          "de.mirorix.alpregio.Limes.basketcontentprovider");
      ContentResolver.setIsSyncable(UserData.getAccount(),
          "de.mirorix.alpregio.Limes.basketcontentprovider", 0);

      AccountManager accounts = AccountManager.get(MyApplication.getAppContext());
      accounts.removeAccount(UserData.getAccount(), null, null);
    }
  }

  public static void syncBaskets(SyncMode syncMode) {
    Bundle extras = new Bundle();
    // Manual and expedited flags ask the framework to start the sync at once instead of waiting
    // for its own scheduling.
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    extras.putString(SYNC_MODE, syncMode.name());

    ContentResolver.requestSync(UserData.getAccount(),
        "de.mirorix.alpregio.Limes.basketcontentprovider", extras);
  }

  public static boolean isSynchronizing() {
    boolean synchronizing = false;

    Account account = UserData.getAccount();
    // With no account the method returns false without looking at the running syncs.
    if (account != null) {
      List<SyncInfo> syncs = ContentResolver.getCurrentSyncs();
      for (SyncInfo syncInfo : syncs) {
        if (syncInfo.account.equals(account)
            && syncInfo.authority.equals("de.mirorix.alpregio.Limes.basketcontentprovider")) {
          synchronizing = true;
          break;
        }
      }
    }

    return synchronizing;
  }



}
