// Stands in for GoogleAccountCredential of the Google API Client for Android
// (com.google.api-client:google-api-client-android), whose tokens come from Google Play services.
// As the request initializer of the served google-http-client it authorizes every request with the
// stand-in bearer token.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private static final String STAND_IN_TOKEN = "stand-in";

    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    /**
     * The stand-in token is valid for every scope, so the scopes are not kept.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
    }

    @Override
    public void initialize(HttpRequest request) {
        // One fixed token for any account or none; the library fetches a token for the selected
        // account from Google Play services.
        request.getHeaders().setAuthorization("Bearer " + STAND_IN_TOKEN);
    }
}
