// Stand-in for Google Sign-In: makes the sign-in intent (Android's account chooser) and signs out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** Its result must carry the account's email under AccountManager.KEY_ACCOUNT_NAME (see GoogleSignIn). */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(context);
        // Completes at once, unlike the real client, whose sign-out task finishes asynchronously.
        return Tasks.forResult(null);
    }
}
