package de.mirorix.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import de.mirorix.utils.WebViewExtractor.IExtractorListener;

public class AssetWebViewClient extends BaseWebViewClient {

    private WebViewExtractor          mWebViewExtractor;
    private IExtractorListener        mExtractorListener;

    public AssetWebViewClient(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (mWebViewExtractor != null) {
            mWebViewExtractor.fillData(view);
        }
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        super.shouldOverrideUrlLoading(view, url);

        if (url.startsWith("continue://form")) {
            if (mWebViewExtractor != null) {
                Log.i(getClass(), "extracting data after user pressed send-button");
                // The callback reads mExtractorListener when extraction finishes, so it uses
                // whichever listener is registered at that moment.
                mWebViewExtractor.extractData(view, new IExtractorListener() {
                            @Override
                            public void onDataExtracted(Intent data) {
                                if (mExtractorListener != null)
                                    mExtractorListener.onDataExtracted(data);
                            }

                        });
            }
        }

        return true;
    }

    public void initExtractor(WebView webView, Bundle keys, IExtractorListener listener) {
        mWebViewExtractor = new WebViewExtractor(webView, keys);
        mExtractorListener = listener;
    }

    /**
     * Uses the extractor's listener-free extraction, so the registered listener is not notified.
     */
    public void extractAndSaveData(WebView webView) {
        if (mWebViewExtractor != null) {
            mWebViewExtractor.extractData(webView);
        }
    }
}
