package de.mirorix.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.Log;

/**
 * Shares a tour or POI on Twitter: a tweet with the title and the object's link, handed to the
 * Twitter app or, without it, to Twitter's tweet page in the browser, where the user signs in and
 * sends it.
 */
public class TwitterConnector {

	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=%s&url=%s";
	private static final int MAX_TITLE_LENGTH = 100;

	private final Activity mActivity;

	public TwitterConnector(Activity activity) {
		mActivity = activity;
	}

	public void postTourOrPoiOnWall(DetailedTourOrPoi tourOrPoi) {
		String title = tourOrPoi.getTitle() != null ? tourOrPoi.getTitle() : "";
		if (title.length() > MAX_TITLE_LENGTH) {
			title = title.substring(0, MAX_TITLE_LENGTH - 3) + "...";
		}
		String link = OAApiV1.instance(mActivity).getLinkForTourOrPoi(tourOrPoi);

		if (!tweet(title, link)) {
			Toast.makeText(mActivity, R.string.Seite_zur_Autorisierung_konnte_nicht_geoeffnet_werden, Toast.LENGTH_LONG).show();
			return;
		}

		if (!tourOrPoi.isOwnContent()) {
			UsageTracing.instance().trackAspect(AspectX.SHARED_TWITTER, tourOrPoi.getId());
		}
	}

	/**
	 * True when the tweet was handed to the Twitter app or the browser.
	 */
	private boolean tweet(String title, String link) {
		String text = link != null ? title + " " + link : title;

		Intent app = new Intent(Intent.ACTION_SEND);
		app.setType("text/plain");
		app.setPackage(TWITTER_PACKAGE);
		app.putExtra(Intent.EXTRA_TEXT, text);
		if (app.resolveActivity(mActivity.getPackageManager()) != null) {
			mActivity.startActivity(app);
			return true;
		}

		String url = String.format(TWEET_URL, Uri.encode(title), Uri.encode(link != null ? link : ""));
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(getClass(), "no app for the tweet page: " + e);
			return false;
		}
	}
}
