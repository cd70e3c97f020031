package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of a category tree: id, name, tag, icon, the map overlays suited to it and its
 * child categories ("category").
 */
public class Category {
	private String id;
	private String name;
	private String tag;
	private String iconMapUrl;
	private ArrayList<String> mapOverlays;
	private ArrayList<Category> category;

	public Category() {
	}

	public Category(String id, String name, String tag) {
		this.id = id;
		this.name = name;
		this.tag = tag;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * A machine name of the category (e.g. used by menu links); may be null.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Address of the category's map icon; may be null.
	 */
	public String getIconMapUrl() {
		return iconMapUrl;
	}

	/**
	 * Names of the map layers that suit this category (MapLayerType names); may be null.
	 */
	public ArrayList<String> getMapOverlays() {
		return mapOverlays;
	}

	/**
	 * The child categories; null when there are none.
	 */
	public List<Category> getCategory() {
		return category;
	}

	public boolean hasChildren() {
		return category != null && category.size() > 0;
	}

	/**
	 * True when name or tag equals the given text (case ignored).
	 */
	public boolean hasNameOrTag(String nameOrTag) {
		return nameOrTag != null
				&& ((name != null && name.equalsIgnoreCase(nameOrTag)) || (tag != null && tag.equalsIgnoreCase(nameOrTag)));
	}
}
