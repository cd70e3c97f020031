// Stand-in for Google Mobile Ads (com.google.android.gms.ads): an empty request that is never sent.
package com.google.android.gms.ads;

/** An ad request; holds nothing. */
public final class AdRequest {

    private AdRequest() {
    }

    /** Builds an empty request. */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
