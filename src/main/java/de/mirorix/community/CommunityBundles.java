package de.mirorix.community;

import android.os.Bundle;

import de.mirorix.application.Setting;
import de.mirorix.bundles.LoginData;

/**
 * Persisted community state: the login data a member chose to keep (for the automatic login on
 * start), and the registration form while the user leaves it.
 */
public class CommunityBundles {

    private static final String KEY_USER = "login_user";
    private static final String KEY_PASSWORD = "login_password";
    private static final String KEY_AUTO_LOGIN = "login_auto";

    private static Bundle registerBundle;

    public CommunityBundles() {
    }

    /**
     * @return the stored login data; an empty one without auto-login if nothing is stored
     */
    public LoginData loadLoginData() {
        final LoginData loginData = new LoginData();
        loginData.setUser(Setting.community().getString(KEY_USER, null));
        loginData.setPassword(Setting.community().getString(KEY_PASSWORD, null));
        loginData.setAutoLogin(Setting.community().getBoolean(KEY_AUTO_LOGIN, false) && loginData.getUser() != null
                && loginData.getPassword() != null);
        return loginData;
    }

    /**
     * Keeps the login data for the next start if it asks for the automatic login, else forgets the
     * password and keeps only the e-mail address.
     */
    public void saveLoginData(LoginData loginData) {
        Setting.community().setString(KEY_USER, loginData.getUser());
        if (loginData.autoLogin()) {
            Setting.community().setString(KEY_PASSWORD, loginData.getPassword());
            Setting.community().setBoolean(KEY_AUTO_LOGIN, true);
        } else {
            Setting.community().remove(KEY_PASSWORD);
            Setting.community().setBoolean(KEY_AUTO_LOGIN, false);
        }
    }

    /**
     * Forgets the password and the automatic login (logout).
     */
    public void clearLoginData() {
        Setting.community().remove(KEY_PASSWORD);
        Setting.community().setBoolean(KEY_AUTO_LOGIN, false);
    }

    public Bundle loadRegisterBundle() {
        return registerBundle != null ? new Bundle(registerBundle) : new Bundle();
    }

    public void saveRegisterBundle(Bundle bundle) {
        registerBundle = bundle != null ? new Bundle(bundle) : null;
    }
}
