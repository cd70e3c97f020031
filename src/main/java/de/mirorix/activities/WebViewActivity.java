/*
 * Shows a URL inside an in-app WebView with back and forward buttons, plus landscape, fullscreen
 * and hidden-navbar modes read from the launching Intent. The static handleUrlLoading picks one
 * way to handle each URL by its scheme and suffix. It may start a new instance of this activity,
 * render a bundled asset file off the UI thread, wrap an image in HTML, fetch a feed and render it
 * as HTML, hand the URL to UriHandler, queue a PDF download, or load the URL directly. Results
 * from background tasks reach the WebView only if the activity is not finishing.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.FeedItem;
import de.mirorix.share.DownloadNotificationService;
import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebViewActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Intent extra that handleUrlLoading sets when it starts a new instance; onCreate reads it to
	 * put the client into that mode, hide the navbar and turn zoom controls off.
	 */
	public static final String KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE = "loadInNewActivityInstance";
	/**
	 * When this extra is true, onCreate hides only the back/forward bar and changes no other
	 * setting.
	 */
	public static final String KEY_HIDE_NAVIGATION_BAR = "hideNavigationBar";

	private RelativeLayout webViewNavbar;
	private ProgressBar progressLarge;
	private RelativeLayout mWebViewLayout;
	/**
	 * The first %s gets the image URL with its scheme prefix removed and the second gets the
	 * width; the webimage branch passes "90%".
	 */
	private static final String WEBIMAGE_TEMPLATE = "<br/><br/><img src=\"%s\"; width=\"%s\"; style=\"display: block; margin-left: auto; margin-right: auto;\">";
	private WebView webView;
	private ImageButton buttonBack;
	private ImageButton buttonForward;
	private MirorixWebViewClient mWebViewClient;
	private String url;
	private boolean mLoadInNewActivityInstance;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState, 5);
		setContentView(R.layout.webviews);
		setActionBarTitle(getIntent().getStringExtra("headerText"));

		// The "url" extra is the one handleUrlLoading puts on the Intent when it starts this
		// activity.
		url = getIntent().getStringExtra("url");
		mLoadInNewActivityInstance = getIntent().getBooleanExtra(KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, false);
		webViewNavbar = (RelativeLayout) findViewById(R.id.webViewNavbar);
		progressLarge = (ProgressBar) findViewById(R.id.progressBarLarge);
		mWebViewLayout = (RelativeLayout) findViewById(R.id.webViewLayout);
		webView = (WebView) findViewById(R.id.webView);
		buttonBack = (ImageButton) findViewById(R.id.buttonBackward);
		buttonForward = (ImageButton) findViewById(R.id.buttonForward);
		buttonBack.setOnClickListener(this);
		// 0x66 is 102 of 255, so both button backgrounds are drawn at about 40% opacity.
		buttonBack.getBackground().setAlpha(0x66);
		buttonForward.setOnClickListener(this);
		buttonForward.getBackground().setAlpha(0x66);

		mWebViewClient = new MirorixWebViewClient(this, progressLarge, buttonBack, buttonForward);
		webView.setWebViewClient(mWebViewClient);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// This runs after zoom was enabled above, so in new-instance mode built-in zoom controls
		// end up turned off.
		if (mLoadInNewActivityInstance) {
			mWebViewClient.setLoadInNewActivityInstanceEnabled(true);
			webViewNavbar.setVisibility(View.GONE);
			webView.getSettings().setBuiltInZoomControls(false);
		}

		boolean landscape = getIntent().getBooleanExtra("landscape", false);
		boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);

		if (landscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Overview mode with a wide viewport scales the page to the screen width, and the large
		// progress bar is shown from the start.
		if (fullscreen) {
			mWebViewClient.setFullscreenEnabled(true);
			webViewNavbar.setVisibility(View.GONE);
			progressLarge.setVisibility(View.VISIBLE);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}

		boolean hideNavBar = getIntent().getBooleanExtra(KEY_HIDE_NAVIGATION_BAR, false);
		if (hideNavBar) {
			webViewNavbar.setVisibility(View.GONE);
		}
		setProgressBarIndeterminateVisibility(true);
		// Passing false means the starting URL is always handled in place, so the activity never
		// starts itself again for its own URL.
		handleUrlLoading(this, webView, url, false, false);
	}

	public static void handleUrlLoading(final FragmentActivity activity, final WebView webView, final String url, boolean loadInNewActivityInstance, boolean disableActivityAnimation) {
		Log.e(WebViewActivity.class, "Handle url intern");
		// A new instance is started only when the flag is set, an activity is given and the URL is
		// one this class can render itself; a "mailto:" URL fails the check and reaches UriHandler
		// below.
		if (loadInNewActivityInstance && activity != null && urlCanBeHandledInNewInstance(url)) {
			Log.e(activity.getClass(), "Loading in new activity instance");
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra(WebViewActivity.KEY_LOAD_IN_NEW_ACTIVITY_INSTANCE, loadInNewActivityInstance);
			if (disableActivityAnimation) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			activity.startActivity(intent);
		} else {
			if (url.startsWith("file://") && !url.endsWith(".pdf") || url.startsWith("file-newcontroller://")) {
				Log.e(activity.getClass(), "Loading file url");
				// The original URL becomes the history URL of the loaded data, so the back list
				// records the file URL that onClick checks for.
				final String historyUrl = url;
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						return fileUriToHtmlString(activity, params[0]);
					}

					@Override
					protected void onPostExecute(String result) {
						// A finishing activity gets nothing loaded; a null result only stops the
						// title-bar spinner.
						if (!activity.isFinishing()) {
							if (result != null) {
								// With the asset folder as base URL, relative links and images in
								// the page resolve against bundled assets.
								webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", historyUrl);
							} else {
								activity.setProgressBarIndeterminateVisibility(false);
							}
						}
					}
				}.execute(url);
			} else if (!url.endsWith(".html") && !url.startsWith("http://") && !url.startsWith("https://")) {
				if (url.startsWith("webimage://")) {
					Log.e(activity.getClass(), "loading webimage url");
					webView.loadDataWithBaseURL("file:///", String.format(WEBIMAGE_TEMPLATE, url.substring(11), "90%"), "text/html", "utf-8", null);
				} else if(url.startsWith("feed://")) {
					Log.e(activity.getClass(), "loading feed url");
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							return getHtmlString(activity, params[0]);
						}

						@Override
						protected void onPostExecute(String result) {
							// A null result means the feed could not be fetched or parsed, so a
							// toast is shown and the spinner is stopped.
							if (!activity.isFinishing()) {
								if (result != null &&  webView != null) {
									webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
								} else {
									Toast.makeText(activity, R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_, Toast.LENGTH_LONG).show();
									activity.setProgressBarIndeterminateVisibility(false);
								}
							}
						}
					}.execute(url);
				} else {
					// Pass other urls to the UriHandler
					UriHandler.handleUrl(activity, url);
				}
			} else if (url.endsWith(".pdf") && url.lastIndexOf("http") == 0) {
				Log.e(activity.getClass(), "download pdf");
				// Download pdf files
				Toast.makeText(activity, R.string.Datei_wird_heruntergeladen___, Toast.LENGTH_LONG).show();

				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.addRequestHeader("Content-Type", "application/pdf");
				request.addRequestHeader("Accept", "application/pdf");
				request.setDescription(activity.getString(R.string.app_name));
				// The file is saved under Downloads with the last path segment as its name, so
				// ".../docs/a.pdf" is saved as "a.pdf".
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(url.lastIndexOf("/") + 1));
				DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				long enqueueId = downloadManager.enqueue(request);
				
				// The service receives the download id to match, a string resource id for its
				// message, and the MIME type.
				Intent showNotification = new Intent(activity, DownloadNotificationService.class);
				showNotification.putExtra("ENQUEUE", enqueueId);
				showNotification.putExtra("MESSAGE_ID", R.string.Datei_heruntergeladen);
				showNotification.putExtra("MIMETYPE","application/pdf");
	        	activity.startService(showNotification);
				
				// Whatever activity was passed in is finished once the download is queued, so a
				// WebViewActivity started for a PDF closes at once.
				activity.finish();
			} else {
				// Open html or http url in webview
				Log.e(activity.getClass(), "Loading normal web url");
				// Left for this branch are http(s) URLs and .html URLs that are not PDF downloads.
				webView.loadUrl(url);
			}
		}
	}

	/**
	 * True for every prefix or suffix that the in-place branches render themselves; other schemes
	 * such as "tel:" are never sent to a new instance.
	 */
	private static boolean urlCanBeHandledInNewInstance(String url) {
		return url.startsWith("file://") 
				|| url.startsWith("file-newcontroller://") 
				|| url.endsWith(".html")
				|| url.startsWith("http://") 
				|| url.startsWith("https://") 
				|| url.startsWith("webimage://")
				|| url.startsWith("feed://");
	}

	private static String fileUriToHtmlString(Context context, String uri) {
		if (uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}

		String filename;
		String assetPath;
		if (uri.startsWith("file://")) {
			assetPath = uri.replace("file://", "");
			if (assetPath.contains("/")) {
				filename = assetPath.substring(assetPath.lastIndexOf("/") + 1);
				assetPath = assetPath.replace("/" + filename, "");
				if (assetPath.contains("/android_asset/")) {
					assetPath = assetPath.replace("/android_asset/", "");
				}
			} else {
				filename = assetPath;
				assetPath = "";
			}
		} else if (uri.startsWith("file-newcontroller://")) {
			assetPath = uri.replace("file-newcontroller://", "");
			if (assetPath.contains("/")) {
				filename = assetPath.substring(assetPath.lastIndexOf("/") + 1);
				assetPath = assetPath.replace("/" + filename, "");
			} else {
				filename = assetPath;
				assetPath = "";
			}
		} else {
			// handleUrlLoading calls this only with the two prefixes above, so this branch is not
			// reached from there.
			return uri;
		}
		Log.e(WebViewActivity.class, filename + " " + assetPath);
		return AssetUtils.getContent(context, assetPath, filename);
	}

	@Override
	public void onClick(View v) {
		// After goBack the current history entry is read to decide whether the page must be loaded
		// again through the client.
		if (v == buttonBack && webView.canGoBack()) {
			webView.goBack();
			WebBackForwardList history = webView.copyBackForwardList();
			String url = history.getCurrentItem().getUrl();
			Log.e(this.getClass(), "history url : " + url);
			// File urls have to be loaded again through the client
			if (url.startsWith("file://") || url.startsWith("file-newcontroller://")) {
				// Those pages were shown as data loaded with a history URL, not fetched from that
				// URL, so the client is asked to handle the file URL again.
				mWebViewClient.shouldOverrideUrlLoading(webView, url);
			}

		} else if (v == buttonForward && webView.canGoForward()) {
			webView.goForward();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (webView != null)

		{
			// The WebView is detached from its layout and emptied before destroy() is called on
			// it.
			mWebViewLayout.removeView(webView);
			webView.removeAllViews();
			webView.setVisibility(View.GONE);
			webView.destroy();
		}
	}
	
	/**
	 * Returns the feed as an HTML page, or null if any step throws. A null stream from getFromWeb
	 * makes the InputStreamReader constructor throw, so a failed fetch also ends in null.
	 */
	private static String getHtmlString(Activity context, String urlString) {
		String htmlString = null;
		InputStream is = null;
		try {
			urlString = urlString.replace("feed://", "http://");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			is = getFromWeb(urlString);
			xpp.setInput(new InputStreamReader(is, "UTF-8"));
			// Both patterns are tried in order, so a pubDate whose time has only hours and minutes
			// fails the first and matches the second.
			SimpleDateFormat stringToDateWithSeconds = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			SimpleDateFormat stringToDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);
			ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
			// Set only between item tags, so channel-level title and link elements are ignored.
			boolean innerBody = false;
			String title = null;
			String link = null;
			String description = null;
			Date d = null;
			String imageUrl = null;
			
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					// Clearing all fields at each new item keeps values from the previous item
					// from carrying over.
					if (xpp.getName().equals("item")) {
						innerBody = true;
						title = null;
						link = null;
						description = null;
						d = null;
						imageUrl = null;
					} else if (innerBody && xpp.getName().equals("title")) {
						// nextText reads the element's text and moves the parser to its end tag.
						title = xpp.nextText();
					} else if (innerBody && xpp.getName().equals("link")) {
						link = xpp.nextText();
					} else if (innerBody && (xpp.getName().equals("date") || xpp.getName().equals("pubDate"))) {
						d = parseDate(xpp.nextText(), stringToDateWithSeconds, stringToDate);
					} else if (innerBody && xpp.getName().equals("description")) {
						description = xpp.nextText();
					} else if(innerBody && xpp.getName().equals("enclosure")) {
						// Only the first attribute named "url" is taken as the image.
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							if( xpp.getAttributeName(i).equals("url") ) {
								imageUrl = xpp.getAttributeValue(i);
								break;
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (xpp.getName().equals("item") && innerBody) {
						innerBody = false;
						// Each item is added when it closes; children that were absent stay null.
						feedItems.add(new FeedItem(title, link, d, description, imageUrl));
					}
				}
			}
			SimpleDateFormat dateToString = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			SimpleDateFormat clockToString = new SimpleDateFormat("HH:mm", Locale.GERMAN);
			StringBuffer str = new StringBuffer();
			str.append("<html><head>");
			str.append("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">");
			str.append("</head><body>");
			for (FeedItem f : feedItems) {
				str.append("<h3 style=\"display:inline\">");
				str.append(htmlEncode(f.getTitle()));
				str.append("</h3><br/>");
				if (f.getDate() != null) {
					// Date and time are formatted separately in German style, for example
					// "dd.MM.yyyy" and "HH:mm", and filled into the string resource.
					str.append(String.format(context.getString(R.string.am__s_um__s_Uhr), dateToString.format(f.getDate()), clockToString.format(f.getDate())));
				}
				str.append("<p>");
				str.append(String.format(Locale.GERMAN, "<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">", htmlEncode(f.getImageUrl())));
				// The description goes into the page as given, so markup in it is rendered, while
				// title, link and image URL are entity-encoded.
				str.append(String.format(Locale.GERMAN, "<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>", f.getDescription(), htmlEncode(f.getLink())));
				Log.e(WebViewActivity.class, f.getDescription());
				str.append("</p>");
				str.append("<br/><hr><br/>");
			}
			str.append("</body></html>");
			htmlString = str.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return htmlString;
	}
	
	private static String htmlEncode(String text) {
		// Null is passed through, so callers get null back instead of calling TextUtils with it.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Returns the result of the first format that parses the text, or null if every format throws
	 * ParseException.
	 */
	private static Date parseDate(String text, SimpleDateFormat... formats) {
		for (SimpleDateFormat format : formats) {
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	/**
	 * Returns the response body stream, or null when the request fails or the response has no
	 * entity. The caller must close the stream, which getHtmlString does in its finally block.
	 */
	private static InputStream getFromWeb(String url) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				return entity.getContent();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
