// Stands in for AdRequest of Google Mobile Ads (com.google.android.gms:play-services-ads), which
// Maven Central does not serve. The stand-in request carries no targeting.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
