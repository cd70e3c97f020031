package de.mirorix.objects;

import java.util.Date;

/**
 * One item of an RSS feed: title, link, date, description and image address.
 */
public class FeedItem {
	private final String mTitle;
	private final String mLink;
	private final Date mDate;
	private final String mDescription;
	private final String mImageUrl;

	public FeedItem(String title, String link, Date date, String description, String imageUrl) {
		mTitle = title;
		mLink = link;
		mDate = date;
		mDescription = description;
		mImageUrl = imageUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLink() {
		return mLink;
	}

	/**
	 * May be null.
	 */
	public Date getDate() {
		return mDate;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * May be null.
	 */
	public String getImageUrl() {
		return mImageUrl;
	}
}
