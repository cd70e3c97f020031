package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Wrapper of a property list: {"property": [{"tag", "text"}]}.
 */
public class Properties {
	private ArrayList<Property> property;

	public Properties() {
	}

	/**
	 * May return null when the block has no list.
	 */
	public ArrayList<Property> getProperty() {
		return property;
	}
}
