package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;

/**
 * Offline settings store, handed out by {@link Setting#offline()}. It shares the
 * preferences_offline_settings file with UserMapSetting.
 */
public class UserOfflineSetting extends UserSetting {

    public UserOfflineSetting(Context context) {
        super(context, Setting.PREFERENCES_SETTING_KEY);
    }
}
