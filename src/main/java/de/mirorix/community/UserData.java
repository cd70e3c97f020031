package de.mirorix.community;

import android.accounts.Account;

import de.mirorix.application.AppProperties;

/**
 * Session of the logged-in community member: the session key, the profile, and the Android
 * account the favourite baskets are synchronised with. Held in memory only; the stored login data
 * (CommunityBundles) logs in again on the next start.
 */
public final class UserData {

    private static String sessionKey;
    private static User user;
    private static int lastTabIndex;
    private static boolean newPasswordRequired;

    private UserData() {
    }

    public static synchronized boolean userLoggedIn() {
        return sessionKey != null;
    }

    public static synchronized boolean userDataLoaded() {
        return user != null;
    }

    /**
     * @return the profile, or null before it was loaded
     */
    public static synchronized User getUser() {
        return user;
    }

    /**
     * @return the id of the member, 0 if nobody is logged in
     */
    public static synchronized int getUserId() {
        return user != null ? user.getId() : 0;
    }

    public static synchronized String getSessionKey() {
        return sessionKey;
    }

    /**
     * @return the sync account of the logged-in member, or null
     */
    public static synchronized Account getAccount() {
        if (sessionKey == null || user == null || user.getEmail() == null) {
            return null;
        }
        return new Account(user.getEmail(), AppProperties.getApiSettings().getAccountType());
    }

    public static synchronized int getLastTabIndex() {
        return lastTabIndex;
    }

    public static synchronized void setLastTabIndex(int index) {
        lastTabIndex = index;
    }

    /**
     * @return true if the member logged in with a reset password and has to choose a new one
     */
    public static synchronized boolean isNewPasswordRequired() {
        return newPasswordRequired;
    }

    static synchronized void setNewPasswordRequired(boolean required) {
        newPasswordRequired = required;
    }

    static synchronized void setSession(String key, User loggedInUser) {
        sessionKey = key;
        user = loggedInUser;
    }

    static synchronized void setUser(User loggedInUser) {
        user = loggedInUser;
    }

    static synchronized void clear() {
        sessionKey = null;
        user = null;
        lastTabIndex = 0;
        newPasswordRequired = false;
    }
}
