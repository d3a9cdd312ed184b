// Stand-in for the Google HTTP client on Android: hands out a transport (nothing is sent over it here).
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public class AndroidHttp {
    private AndroidHttp() {}

    public static HttpTransport newCompatibleTransport() {
        // Carries nothing, unlike the real NetHttpTransport.
        return new HttpTransport() {};
    }
}
