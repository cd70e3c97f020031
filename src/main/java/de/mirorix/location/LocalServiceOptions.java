/*
 * Holds the settings for a location service that watches a set of tours or POIs: the element set,
 * the notification text, icon and on/off flag, the accuracy and distance limits, and an optional
 * visit callback. Setters fill it in, getters read it back, and poiVisited passes a visit on to
 * the callback when one is set.
 */
package de.mirorix.location;

import de.mirorix.objects.TourOrPoi;

import java.util.Set;

public class LocalServiceOptions {
	public interface PoiVisitedListener {
		public void visited(TourOrPoi tourOrPoi);
	}

	/**
	 * May be null; hasElements treats null and an empty set alike.
	 */
	private Set<TourOrPoi> mElements;
	private String mNotificationDescription;
	private int mNotificationIconResId, mMaxAccuracy,mMaxDistance;
	private boolean mShowNotification;
	private PoiVisitedListener mPoiVisitedListener;

	/**
	 * Accuracy and distance both default to 50, and the notification starts enabled. The accuracy
	 * limit has no setter here, so it keeps this default.
	 */
	public LocalServiceOptions(final Set<TourOrPoi> elements) {
		mElements = elements;
		mMaxAccuracy = 50;
		mMaxDistance = 50;
		mShowNotification = true;
	}

	public void setPoiVisitedListener(final PoiVisitedListener listener) {
		mPoiVisitedListener = listener;
	}
	
	public void disableNotification() {
		mShowNotification = false;
	}

	public void setNotificationDescription(String description) {
		mNotificationDescription = description;
	}

	/**
	 * Until this is called, the icon resource id stays at the int default of 0.
	 */
	public void setNotificationIcon(int iconResId) {
		mNotificationIconResId = iconResId;
	}

	public void setMaxDistance(int maxDistance) {
		mMaxDistance = maxDistance;
	}

	public boolean hasElements() {
		return mElements != null && mElements.size() > 0;
	}

	public Set<TourOrPoi> getElements() {
		return mElements;
	}

	public int getMaxAccuracy() {
		return mMaxAccuracy;
	}

	public int getMaxDistance() {
		return mMaxDistance;
	}

	public String getDescription() {
		return mNotificationDescription;
	}

	public int getIconResId() {
		return mNotificationIconResId;
	}

	public boolean showNotification() {
		return mShowNotification;
	}

	/**
	 * Does nothing when no listener has been set, so callers need not check first.
	 */
	public void poiVisited(final TourOrPoi tourOrPoi) {
		if (mPoiVisitedListener != null) {
			mPoiVisitedListener.visited(tourOrPoi);
		}
	}

}
