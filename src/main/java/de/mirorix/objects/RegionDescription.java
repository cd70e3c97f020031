package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Description page of a region or protected area as delivered by the API: title, category name,
 * description, protected-area flag, rules and the ids of its top ten tours. The load time and the
 * loaded top ten tours are added by the app.
 */
public class RegionDescription {
	/**
	 * A cached description is used for one day.
	 */
	private static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

	private String id;
	private String title;
	private String categoryName;
	private String description;
	private boolean protectedArea;
	private String rules;
	private String restrictions;
	private String hints;
	private ArrayList<Id> topTenTourIds;

	private long lastLoadedTime;
	private transient ArrayList<TourOrPoi> topTenTours;

	public RegionDescription() {
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * e.g. "Naturschutzgebiet"; may be null.
	 */
	public String getCategoryName() {
		return categoryName;
	}

	public boolean hasDescription() {
		return description != null && description.trim().length() > 0;
	}

	/**
	 * HTML text; may be null.
	 */
	public String getDescription() {
		return description;
	}

	public boolean isProtectedArea() {
		return protectedArea;
	}

	/**
	 * Rules of a protected area (HTML); may be null.
	 */
	public String getRules() {
		return rules;
	}

	/**
	 * Restrictions (prohibitions) of a protected area (HTML); may be null.
	 */
	public String getRestrictions() {
		return restrictions;
	}

	/**
	 * Further hints for visitors (HTML); may be null.
	 */
	public String getHints() {
		return hints;
	}

	public boolean hasTopTenTourIds() {
		return topTenTourIds != null && topTenTourIds.size() > 0;
	}

	/**
	 * Never null.
	 */
	public List<Id> getTopTenTourIds() {
		return topTenTourIds != null ? topTenTourIds : new ArrayList<Id>();
	}

	/**
	 * The loaded top ten tours; null until they were loaded.
	 */
	public ArrayList<TourOrPoi> getTopTenTours() {
		return topTenTours;
	}

	public void setTopTenTours(ArrayList<TourOrPoi> topTenTours) {
		this.topTenTours = topTenTours;
	}

	public void setLastLoadedTime(long lastLoadedTime) {
		this.lastLoadedTime = lastLoadedTime;
	}

	/**
	 * True for one day after it was loaded.
	 */
	public boolean isUpToDate() {
		long age = System.currentTimeMillis() - lastLoadedTime;
		return lastLoadedTime > 0 && age >= 0 && age < MAX_AGE_MILLIS;
	}
}
