// Stands in for MobileAds of Google Mobile Ads (com.google.android.gms:play-services-ads 19 and
// earlier), which Maven Central does not serve.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * The stand-in banner (AdView) needs no SDK set-up and no ad network, so there is nothing to
     * initialize.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
