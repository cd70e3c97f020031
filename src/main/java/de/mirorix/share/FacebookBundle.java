/*
 * Builds the parameter bundle and endpoint for a Facebook Graph API post. One constructor fills
 * the bundle from a tour or point of interest. It adds the title as name and caption, the long or
 * else short text as plain description, the web link, and an image URL when an image id exists.
 * The other constructor takes only a message and link from collector texts and sets no sharing
 * object. The endpoint is always the feed one.
 */
package de.mirorix.share;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tools.CollectorTexts;

public class FacebookBundle {

	private final static String GRAPH_API_ENDPOINT_FEED = "me/feed";
	private final static String GRAPH_API_ENDPOINT_PHOTOS = "me/photos";
	private final static String TOUR_IMAGE_URL = "http://img.oastatic.com/img/100/100//%s/t";

	private String mGraphApiEndpoint = GRAPH_API_ENDPOINT_FEED;
	private Bundle mBundle = new Bundle();
	private TourOrPoi mSharingObject;

	public FacebookBundle(Context context, DetailedTourOrPoi object) {
		String title = object.getTitle();
		if (title != null) {
			// Title is cut to at most 60 characters; shorter titles are kept whole.
			mBundle.putString("name", title.substring(0, Math.min(title.length(), 60)));
			mBundle.putString("caption",
				mBundle.getString("name"));
		}

		String description;
		if (object.getLongText() != null) {
			description = object.getLongText();
		} else {
			description = object.getShortText();
		}

		if (description != null) {
			// The 200-character cut counts raw HTML, so the plain text stored after markup is
			// stripped can be shorter than 200.
			Spanned descriptionHtml = Html.fromHtml(description.substring(0, Math.min(description.length(), 200)));
			mBundle.putString("description", new SpannableString(descriptionHtml).toString());
		}

		String objectLink = OAApiV1.instance(context).getLinkForTourOrPoi(object);
		mBundle.putString("link", objectLink);

		// An empty image id is treated like a missing one, and no picture is set.
		if (object.getImageid() != null && !object.getImageid().equals("")) {
			mBundle.putString("picture", String.format(TOUR_IMAGE_URL, object.getImageid()));
		}

		mSharingObject = object;
	}

	public FacebookBundle(Context context, CollectorTexts.Facebook fbData) {
		if (fbData.getText() != null) {
			mBundle.putString("message", fbData.getText());
		}

		if (fbData.getUrl() != null) {
			mBundle.putString("link", fbData.getUrl());
		}

		mSharingObject = null;
	}

	public String getGraphEndpoint() {
		return mGraphApiEndpoint;
	}

	public Bundle getParameters() {
		return mBundle;
	}

	public TourOrPoi getSharingObject() {
		return mSharingObject;
	}

}
