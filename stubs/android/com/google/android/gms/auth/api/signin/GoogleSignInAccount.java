// Stands in for GoogleSignInAccount of Google Sign-In (com.google.android.gms:play-services-auth):
// the signed-in account, known by its email.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE_GOOGLE);
    }
}
