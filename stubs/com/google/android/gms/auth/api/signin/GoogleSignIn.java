// Stand-in for Google Sign-In: the sign-in result signs in the account it carries (extra AccountManager.KEY_ACCOUNT_NAME, "authAccount") until signOut.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The sign-in intent (GoogleSignInClient.getSignInIntent) is Android's account chooser. Whoever
 * answers it, the host or a test, puts the chosen account's email into the result Intent under
 * the extra key {@link AccountManager#KEY_ACCOUNT_NAME} ("authAccount"). getSignedInAccountFromIntent
 * signs that account in, kept in the app's shared preferences like the real library keeps it, and
 * getLastSignedInAccount returns it until GoogleSignInClient.signOut.
 */
public final class GoogleSignIn {
    private static final String PREFS = "google_sign_in";
    private static final String KEY_EMAIL = "email";

    /** The app of the last client made: a sign-in result is kept in its preferences. */
    private static Context appContext;

    private GoogleSignIn() {}

    /**
     * The options are ignored here; the real client signs in with the scopes and fields they
     * request.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** Fails when the result carries no account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null)
            return Tasks.forException(new Exception("The sign-in result carries no account."));
        if (appContext != null)
            prefs(appContext).edit().putString(KEY_EMAIL, email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
