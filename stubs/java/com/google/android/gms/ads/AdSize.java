// Stand-in for Google Mobile Ads (com.google.android.gms.ads): ad sizes only, no ad is shown.
package com.google.android.gms.ads;

/** Size of a banner in dp. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
