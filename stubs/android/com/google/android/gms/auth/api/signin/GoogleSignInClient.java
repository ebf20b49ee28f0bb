// Stands in for GoogleSignInClient of Google Sign-In (com.google.android.gms:play-services-auth).
// Its sign-in intent opens SignInStandInActivity instead of Google Play services.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }

    public Task<Void> signOut() {
        // Done at once, with a completed task; the library's completes later.
        GoogleSignIn.forgetAccount(context);
        return Tasks.forResult(null);
    }
}
