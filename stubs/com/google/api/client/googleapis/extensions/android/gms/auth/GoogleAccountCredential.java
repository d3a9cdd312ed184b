// Stand-in for the Google API client's account credential: holds the Context Drive works in (the stand-in Drive needs no account).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;

    private GoogleAccountCredential(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        // Ignores the account, which the real credential keeps to fetch OAuth2 tokens for
        // requests.
        return this;
    }

    public final Context getContext() {
        return context;
    }
}
