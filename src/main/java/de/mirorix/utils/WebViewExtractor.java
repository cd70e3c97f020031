/*
 * Fills and reads HTML form fields in a WebView by injecting generated JavaScript, using the
 * element list passed in a Bundle. The constructor registers the object as a JavaScript interface
 * under METHOD_NAME. fillData writes each element's recent value into the page, and extractData
 * runs one script per element that calls back into read. read stores each non-null value in a
 * shared Intent and counts callbacks; once the count reaches the list size, it hands the Intent to
 * the listener. The listener must be set before extraction starts, or the result is not delivered.
 */
package de.mirorix.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.mirorix.application.Setting;
import de.mirorix.bundles.HtmlElement;

import java.util.List;

public class WebViewExtractor {

    private final static String METHOD_NAME = "EXTRACT";

    private WebView mWebView;
    private List<HtmlElement> mElements;
    private Intent mData;
    private int mReadElementsCount;
    private IExtractorListener mListener;

    public interface IExtractorListener {
        public void onDataExtracted(Intent data);
    }

    public WebViewExtractor(WebView webView, Bundle extras) {
        mWebView = webView;
        mWebView.addJavascriptInterface(this, METHOD_NAME);
        mElements = extras.getParcelableArrayList("htmlElementsList");
        mData = new Intent();
    }

    public void fillData(WebView webView) {
        for (HtmlElement element : mElements) {
            evaluateJavascript(webView, createFillMethod(element));
        }
    }

    public void extractData(WebView webView) {
        // Only the counter is reset; mData is kept, so keys from an earlier round stay unless they
        // are overwritten.
        mReadElementsCount = 0;
        for (HtmlElement element : mElements) {
            evaluateJavascript(webView, createExtractionMethod(element.getType(), element.getKey()));
        }
    }

    public void extractData(WebView webView, IExtractorListener listener) {
        mListener = listener;
        extractData(webView);
    }

    /**
     * Called from the injected script once per element, with type being an ElementType name. A
     * null value still counts, so with 3 elements where one id is missing from the page, the count
     * still reaches 3 and the listener fires.
     */
    @JavascriptInterface
    public void read(String type, String key, String value) {
        Log.d(getClass(), new StringBuilder().append(type).append(" ").append(key).append(" ").append(value != null ? value : "null").toString());

        if (value != null) {
            Setting.collector().setRecentFormularValue(key, value);

            // valueOf throws on an unknown name; the scripts always pass type.name(), so the names
            // match.
            HtmlElement.ElementType elementType = HtmlElement.ElementType.valueOf(type);

            switch (elementType) {
                case STRING:
                    mData.putExtra(key, value);
                    break;
                case BOOL:
                    // Stored as a boolean extra that is true only for the exact string "true".
                    mData.putExtra(key, value.equals("true"));
                    break;
            }
        }

        ++mReadElementsCount;

        if (mReadElementsCount >= mElements.size()) {
            // send intent
            if (mListener != null)
                mListener.onDataExtracted(mData);
        }
    }

    /**
     * Uses evaluateJavascript on KitKat and later, and a javascript: URL before that; in both
     * cases any script result is discarded.
     */
    private static void evaluateJavascript(WebView webView, String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Sets the element property named by the type's JavaScript identifier; the recent value is
     * inserted into the script verbatim.
     */
    private String createFillMethod(HtmlElement element) {
        String method = String.format("" +
                        "var element = document.getElementById('%s'); " +
                        "if (element != null) { " +
                        "element.%s=%s; " +
                        "}"
                , element.getKey(), element.getType().getJavascriptIdentifier(), Setting.collector().getRecentFormularValue(element));

        Log.d(getClass(), method);
        return method;
    }

    /**
     * Both branches call read, with the property value or null when the id is absent, so each
     * element produces exactly one callback.
     */
    private String createExtractionMethod(HtmlElement.ElementType type, String key) {
        String method = String.format("" +
                        "var element = document.getElementById('%s'); " +
                        "if (element != null) { " +
                        "window.%s.read('%s','%s',element.%s); " +
                        "} else { " +
                        "window.%s.read('%s','%s',null); " +
                        "}"
                , key, METHOD_NAME, type.name(), key, type.getJavascriptIdentifier(), METHOD_NAME, type.name(), key);

        Log.d(getClass(), method);
        return method;
    }
}
