package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;

/**
 * Community settings store (preferences file "preferences_community_settings"), handed out by
 * {@link Setting#community()}.
 */
public class UserCommunitySetting extends UserSetting {

    private static final String PREFERENCES_NAME = "preferences_community_settings";

    public UserCommunitySetting(Context context) {
        super(context, PREFERENCES_NAME);
    }
}
