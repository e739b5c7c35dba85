/*
 * Answers the account manager's calls for the sync account. Of the seven overridden calls,
 * addAccount and confirmCredentials return null, and the other five throw
 * UnsupportedOperationException.
 */
package com.beldenix.service.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;

/**
 * Authenticator of the BeldenixSyncAdapter.ACCOUNT_TYPE account, which the app creates itself
 * (BeldenixSyncAdapter.createSyncAccount) only to run the contacts sync. It has no credentials or
 * tokens: adding or confirming asks nothing, the rest is not supported.
 */
public class BeldenixSyncAuthenticator extends AbstractAccountAuthenticator {

    /**
     * The injector builds it with a context, which the base class requires.
     */
    @Inject
    public BeldenixSyncAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Returning null gives the account manager neither an intent to launch nor a result
        // bundle.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Likewise null: there is no password to confirm.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // A caller asking for a token gets this exception instead of a bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
