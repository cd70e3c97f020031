package de.mirorix.objects;

import java.util.ArrayList;

/**
 * POIs along a tour: {"poiIds": ["123", ...]}.
 */
public class Pois {
	private ArrayList<String> poiIds;

	public Pois() {
	}

	/**
	 * Never null.
	 */
	public ArrayList<String> getPoiIds() {
		return poiIds != null ? poiIds : new ArrayList<String>();
	}
}
