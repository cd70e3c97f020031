package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Wrapper of the "currentConditions" block of a detailed object: {"conditions": [{"id": ...}]}.
 * The entries usually carry only their id; the full objects are loaded later.
 */
public class Conditions {
	private ArrayList<TourOrPoi> conditions;

	public Conditions() {
	}

	/**
	 * May return null when the block has no list.
	 */
	public ArrayList<TourOrPoi> getConditions() {
		return conditions;
	}
}
