/*
 * WebViewClient for the app's web pages that tracks the URL of the page currently loading and
 * passes every link to WebViewActivity. In new-instance mode the activity is meant to show a
 * single page, so a finished load whose URL differs from the started one, or that has no title,
 * closes the activity. Otherwise it hides the large progress bar in fullscreen mode and dims the
 * back and forward buttons when the WebView cannot navigate in that direction.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.mirorix.activities.WebViewActivity;

public class MirorixWebViewClient extends BaseWebViewClient {

    private boolean      mFullscreen               = false;
    private boolean      mLoadInNewActivityInstance;
    private boolean      mUseButtonNavigation = false;
    /**
     * Set in onPageStarted and cleared after a normal finish; a non-null value means a load has
     * started but has not finished normally.
     */
    private String       mCurrentUrl;
    private ProgressBar  progressLarge;
    private ImageButton  buttonForward;
    private ImageButton  buttonBack;

    public MirorixWebViewClient(FragmentActivity activity, ProgressBar progressLarge, ImageButton buttonBack, ImageButton buttonForward) {
        super(activity);
        this.progressLarge = progressLarge;
        this.buttonBack = buttonBack;
        this.buttonForward = buttonForward;
        // Button handling is enabled only when both buttons exist, so onPageFinished can use them
        // without null checks.
        mUseButtonNavigation = buttonForward != null && buttonBack != null;
        mLoadInNewActivityInstance = false;
        mCurrentUrl = null;
    }

    public void setLoadInNewActivityInstanceEnabled(boolean enabled) {
        mLoadInNewActivityInstance = enabled;
    }

    public void setFullscreenEnabled(boolean enabled) {
        mFullscreen = enabled;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True only in new-instance mode while a started page has not finished normally.
        boolean _isNewInstanceWithUrl = mLoadInNewActivityInstance && mCurrentUrl != null;
        WebViewActivity.handleUrlLoading(getActivity(), view, url, mLoadInNewActivityInstance, _isNewInstanceWithUrl);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (view != null) {
            Log.e(getClass(), "page finished: " + mCurrentUrl + " " + url + " " + view.getTitle());
            
            // For example, a load that started with a.html and finished with b.html counts as a
            // redirect, so the activity finishes and mCurrentUrl is kept.
            if (mLoadInNewActivityInstance && ((mCurrentUrl != null && !mCurrentUrl.equals(url)) || view.getTitle() == null)) {
                // The page was redirected. Since the new activity instance
                // only should show one page, the activity is closed
                Log.e(getClass(), "LoadInNewActivityInstance is true and " + mCurrentUrl + " redirected to " + url + ". Activity finished.");
                getActivity().finish();
            } else {
                mCurrentUrl = null;

                if (mFullscreen && progressLarge != null && progressLarge.isShown()) {
                    progressLarge.setVisibility(View.GONE);
                }

                if (mUseButtonNavigation) {

                    if (view.canGoForward()) {
                        // Alpha 255 is fully opaque, while 102 is 40 percent, which marks the
                        // direction as unavailable.
                        buttonForward.getBackground().setAlpha(255);
                    } else {
                        buttonForward.getBackground().setAlpha(102);
                    }
                    buttonForward.invalidate();

                    if (view.canGoBack()) {
                        buttonBack.getBackground().setAlpha(255);
                    } else {
                        buttonBack.getBackground().setAlpha(102);
                    }
                    buttonBack.invalidate();
                }
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.e(getClass(), "page started: " + url);
        // The URL is recorded here so that onPageFinished can detect a redirect by comparing URLs.
        mCurrentUrl = url;
    
        if (mFullscreen && progressLarge != null) {
            progressLarge.setVisibility(View.VISIBLE);
        }
    }
}
