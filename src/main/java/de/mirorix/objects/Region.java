package de.mirorix.objects;

import de.mirorix.comparators.AlphabetComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Node of the region tree (country, province, region) as delivered by the API: id, name, bounding
 * box, protected-area flag and child regions ("region"). Content count and check state are set by
 * the app at runtime.
 */
public class Region implements AlphabetComparator.INamedItem {
	private String id;
	private String name;
	/**
	 * "minLon,minLat,maxLon,maxLat" (WGS84 degrees).
	 */
	private String bbox;
	private boolean protectedArea;
	private ArrayList<Region> region;

	private transient int contentCount;
	private transient boolean checkedContent;
	private transient Region parentRegion;

	public Region() {
	}

	/**
	 * Copies id, name, bounding box, protected-area flag and content state; not the children and not
	 * the parent.
	 */
	public Region(Region other) {
		if (other != null) {
			id = other.id;
			name = other.name;
			bbox = other.bbox;
			protectedArea = other.protectedArea;
			contentCount = other.contentCount;
			checkedContent = other.checkedContent;
		}
		region = new ArrayList<Region>();
	}

	/**
	 * A region that only knows its id.
	 */
	public static Region withId(String id) {
		Region result = new Region();
		result.id = id;
		return result;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getBbox() {
		return bbox;
	}

	public boolean isProtectedArea() {
		return protectedArea;
	}

	/**
	 * The child regions; null when the node has none.
	 */
	public ArrayList<Region> getRegion() {
		return region;
	}

	/*
	 * Content state
	 */

	public int getContentCount() {
		return contentCount;
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	public void setCheckedContent(boolean checkedContent) {
		this.checkedContent = checkedContent;
	}

	/**
	 * Until the content was checked every region counts as having content.
	 */
	public boolean hasContent() {
		return !checkedContent || contentCount > 0;
	}

	/*
	 * Tree navigation
	 */

	/**
	 * The parent set by the app (e.g. for "all in" entries); null for plain tree nodes.
	 */
	public Region getParentRegion() {
		return parentRegion;
	}

	public void setParentRegion(Region parentRegion) {
		this.parentRegion = parentRegion;
	}

	/**
	 * This region when it or one of its descendants has the given id, else null.
	 */
	public Region getParentRegion(String regionId) {
		if (regionId == null) {
			return null;
		}
		if (regionId.equals(id)) {
			return this;
		}
		if (region != null) {
			for (Region child : region) {
				if (child != null && child.getParentRegion(regionId) != null) {
					return this;
				}
			}
		}
		return null;
	}

	/**
	 * True when the position lies inside the bounding box; false without a readable box.
	 */
	public boolean isInBbox(double latitude, double longitude) {
		if (bbox == null) {
			return false;
		}
		String[] parts = bbox.split(",");
		if (parts.length != 4) {
			return false;
		}
		try {
			double minLon = Double.parseDouble(parts[0].trim());
			double minLat = Double.parseDouble(parts[1].trim());
			double maxLon = Double.parseDouble(parts[2].trim());
			double maxLat = Double.parseDouble(parts[3].trim());
			return latitude >= Math.min(minLat, maxLat) && latitude <= Math.max(minLat, maxLat)
					&& longitude >= Math.min(minLon, maxLon) && longitude <= Math.max(minLon, maxLon);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Removes, at every depth, the child regions whose numeric id is in the blacklist.
	 */
	public void filterBlacklist(List<Integer> blacklist) {
		if (blacklist == null || blacklist.isEmpty() || region == null) {
			return;
		}
		for (Iterator<Region> it = region.iterator(); it.hasNext();) {
			Region child = it.next();
			if (child == null) {
				continue;
			}
			if (isBlacklisted(child.getId(), blacklist)) {
				it.remove();
			} else {
				child.filterBlacklist(blacklist);
			}
		}
	}

	private static boolean isBlacklisted(String regionId, List<Integer> blacklist) {
		if (regionId == null) {
			return false;
		}
		try {
			return blacklist.contains(Integer.valueOf(regionId.trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return name != null ? name : String.valueOf(id);
	}
}
