// Stand-in for Google Mobile Ads: initialization, which does nothing here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationCode) {
    }
}
