// Stands in for the Google Sign-In screen of Google Play services (play-services-auth): it signs
// the stand-in account in at once, without showing anything, and returns RESULT_OK with the
// account for GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInStandInActivity extends Activity {
    private static final String ACCOUNT_EMAIL = "user@example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.rememberAccount(this, ACCOUNT_EMAIL);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, ACCOUNT_EMAIL));
        finish();
    }
}
