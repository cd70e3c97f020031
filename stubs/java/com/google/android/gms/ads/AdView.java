// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain, empty view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Banner view stand-in. It keeps what it is given and stays empty: no request leaves the app,
 * no ad is ever loaded and the listener is never told of one.
 */
public class AdView extends FrameLayout {

    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Shows no ad; the request is dropped. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
        mAdListener = null;
        removeAllViews();
    }
}
