// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the stand-in never loads an ad, so nothing calls this.
package com.google.android.gms.ads;

/** Ad events; subclasses override what they need. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
