/*
 * Stores one map flag through the UserSetting getters and setters, in a preferences file of its
 * own.
 */
package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;

/**
 * Remembers whether the map still shows its bad-network message. Uses the
 * preferences_map_dialog_settings file.
 */
public class UserMapDialogSetting extends UserSetting {

    private static final String PREFERENCES_NAME = "preferences_map_dialog_settings";

    /**
     * Changing this key string orphans the value already stored under the old key.
     */
    private static final String KEY_DISPLAY_BAD_NETWORK_MESSAGE = "displayBadNetworkMessage";

    public UserMapDialogSetting(Context context) {
        super(context, PREFERENCES_NAME);
    }

    public boolean displayBadNetworkMessage() {
        // Reads true until false has been stored, so the message shows on a first run.
        return getBoolean(KEY_DISPLAY_BAD_NETWORK_MESSAGE, true);
    }

    public void setDisplayBadNetworkMessage(boolean display) {
        setBoolean(KEY_DISPLAY_BAD_NETWORK_MESSAGE, display);
    }
}
