// Stands in for GoogleSignIn of Google Sign-In (com.google.android.gms:play-services-auth), which
// needs Google Play services. The signed-in account is kept in the app's SharedPreferences, from
// SignInStandInActivity's sign-in until signOut. Tasks come from the served play-services-tasks.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT_EMAIL = "accountEmail";
    private static final String PREFERENCES_NAME = "google_sign_in_stand_in";
    private static final String KEY_ACCOUNT_EMAIL = "accountEmail";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = preferences(context).getString(KEY_ACCOUNT_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored; the library's client asks for what they request.
        return new GoogleSignInClient(activity);
    }

    /**
     * Reads the account from the sign-in activity's result. A result without an account fails
     * with an ApiException, as the library's does.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_EMAIL) == null) {
            // Every failure gets RESULT_INTERNAL_ERROR; the library reports the sign-in screen's
            // own status, such as its cancelled code.
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_EMAIL)));
    }

    static void rememberAccount(Context context, String email) {
        preferences(context).edit().putString(KEY_ACCOUNT_EMAIL, email).commit();
    }

    static void forgetAccount(Context context) {
        preferences(context).edit().remove(KEY_ACCOUNT_EMAIL).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
