/*
 * Registers with the Android account framework an authenticator whose every callback returns null,
 * so requests to add accounts, confirm or update credentials, get tokens or token labels, check
 * features or edit properties all yield no result. The service builds one authenticator in
 * onCreate and returns that authenticator's binder from onBind.
 */
package de.mirorix.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the account type the baskets are synchronised with
 * (res/xml/authenticator.xml). The account only carries the sync: the member logs in through the
 * community, which adds the account (Synchronizer.addAccount), so the authenticator offers nothing.
 */
public class AuthenticatorService extends Service {

    /**
     * Set in onCreate, which Android runs before any onBind, so onBind can use it without a null
     * check.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent is not examined; every binding gets the binder of the same authenticator.
        return mAuthenticator.getIBinder();
    }

    /**
     * Static nested class, so it holds no hidden reference to the service; its context comes only
     * through the constructor.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
