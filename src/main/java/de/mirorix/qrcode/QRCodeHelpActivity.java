package de.mirorix.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.maps.MapLayerSelectorQRCode;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.Log;

import java.util.List;

/**
 * The QR code reader: a help page whose button starts the scanner, then the scanned code is
 * opened. A link to a tour or POI opens its details, a link naming a map layer opens the map with
 * that layer, any other web link opens in the browser. The code goes along as "qrCodeContent".
 */
public class QRCodeHelpActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult.
     */
    private static final int REQUEST_SCAN = 1;
    /**
     * The link of the help page's button.
     */
    private static final String SCAN_LINK = "qrcode://scan";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_help);
        setTitle(R.string.qrcode_help_title);

        WebView webView = (WebView) findViewById(R.id.qrcodeHelpWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the scan link is intercepted; returning false lets the WebView load any
                // other link itself.
                if (SCAN_LINK.equals(url)) {
                    startScanner();
                    return true;
                }
                return false;
            }
        });
        webView.loadDataWithBaseURL(null, createHelpPage(), "text/html", "utf-8", null);
    }

    private String createHelpPage() {
        // Resource texts are HTML-encoded, so characters such as < or & in a translation cannot
        // break the markup.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>body{font-family:sans-serif;margin:16px;text-align:center;}"
                + "a.button{display:inline-block;margin-top:24px;padding:12px 24px;border-radius:6px;"
                + "background:#3a7d2c;color:#fff;text-decoration:none;font-weight:bold;}</style></head><body>"
                + "<h2>" + TextUtils.htmlEncode(getString(R.string.qrcode_help_title)) + "</h2>"
                + "<p>" + TextUtils.htmlEncode(getString(R.string.Abstand_zum_QR_Code)) + "</p>"
                + "<a class=\"button\" href=\"" + SCAN_LINK + "\">"
                + TextUtils.htmlEncode(getString(R.string.qrcode_help_button_text)) + "</a>"
                + "</body></html>";
    }

    private void startScanner() {
        startActivityForResult(new Intent(this, QRCodeCaptureActivity.class), REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a missing intent gives no feedback at all.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            handleContent(data.getStringExtra(QRCodeCaptureActivity.EXTRA_QR_CODE_CONTENT));
        }
    }

    /**
     * Opens what the code stands for.
     */
    void handleContent(String content) {
        Log.d(getClass(), "QR code content: " + content);
        // Null or blank text counts as unknown content.
        if (content == null || content.trim().length() == 0) {
            onUnknownContent();
            return;
        }
        content = content.trim();
        Uri uri = Uri.parse(content);

        // Object links are tested before map layers and web links, so an http link that names an
        // object opens in the app instead of a browser.
        String[] object = findObject(uri);
        if (object != null) {
            // DetailsTabActivity tracks QRCODE_TOUR / QRCODE_POI once the object is loaded.
            Intent intent = new Intent(this, DetailsTabActivity.class);
            intent.putExtra("objectId", object[0]);
            // The type can be null when the link gave only an id, such as a share link without a
            // type parameter.
            intent.putExtra("objectType", object[1]);
            intent.putExtra("qrCodeContent", content);
            startActivity(intent);
            return;
        }

        // MapLayerSelectorQRCode decides whether the text names a layer, and the map screen
        // receives the raw text.
        if (new MapLayerSelectorQRCode(content).supportsContent()) {
            UsageTracing.instance().trackAspect(AspectX.QRCODE_MAP);
            Intent intent = new Intent(this, GMapActivity.class);
            intent.putExtra("qrCodeContent", content);
            startActivity(intent);
            return;
        }

        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            UsageTracing.instance().trackAspect(AspectX.QRCODE_EXTERNAL);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (ActivityNotFoundException e) {
                // Without a viewer for the link, control falls through to the unknown-content
                // message.
                Log.e(getClass(), "no browser for " + content);
            }
        }
        onUnknownContent();
    }

    private void onUnknownContent() {
        UsageTracing.instance().trackAspect(AspectX.QRCODE_FAILED);
        Toast.makeText(this, R.string.Unbekannter_Qr_Code, Toast.LENGTH_LONG).show();
    }

    /**
     * The object a link names, as {id, type}; the type may be null. Understood are paths with an
     * object type followed by the id (".../tour/123"), share links (".../de/r/123/") and the
     * parameters "objectId" (or "id") and "type".
     */
    static String[] findObject(Uri uri) {
        // Opaque URIs such as mailto:x have no path or query to search.
        if (uri == null || !uri.isHierarchical()) {
            return null;
        }
        String type = uri.getQueryParameter("type");
        String id = uri.getQueryParameter("objectId");
        // objectId wins over id when both are present.
        if (id == null) {
            id = uri.getQueryParameter("id");
        }
        // An all-digit id from the query is used with the query's type, which may be null.
        if (isObjectId(id)) {
            return new String[] { id, type };
        }
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size() - 1; i++) {
            String segment = segments.get(i);
            String next = segments.get(i + 1);
            if (!isObjectId(next)) {
                continue;
            }
            // A share link such as /de/r/123/ takes its type only from the query parameter.
            if (segment.equals("r")) {
                return new String[] { next, type };
            }
            for (DetailedTourOrPoiType objectType : DetailedTourOrPoiType.values()) {
                if (objectType.name().equalsIgnoreCase(segment)) {
                    // The enum's own name is returned, so TOUR in a link is returned spelled the
                    // way the enum constant is.
                    return new String[] { next, objectType.name() };
                }
            }
        }
        return null;
    }

    private static boolean isObjectId(String value) {
        // Only a non-empty run of digits counts as an id, so a value such as 12a or an empty
        // string is rejected.
        return value != null && value.matches("\\d+");
    }
}
