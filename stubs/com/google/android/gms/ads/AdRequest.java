// Stand-in for Google Mobile Ads: a request for a banner (it carries nothing here).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
