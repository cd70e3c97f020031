package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A category tree of one TreeType as delivered by the API and cached: {"category": [...]} with the
 * top categories.
 */
public class CatTree {
	private ArrayList<Category> category;

	public CatTree() {
	}

	/**
	 * The top categories; null for an empty tree.
	 */
	public List<Category> getCategory() {
		return category;
	}

	protected void setCategory(ArrayList<Category> category) {
		this.category = category;
	}

	/**
	 * Id of the first category (depth first) whose name or tag equals the given text, or null.
	 */
	public String getCategoryIdByNameOrTag(String nameOrTag) {
		Category found = findByNameOrTag(getCategory(), nameOrTag);
		return found != null ? found.getId() : null;
	}

	private static Category findByNameOrTag(List<Category> categories, String nameOrTag) {
		if (categories == null || nameOrTag == null) {
			return null;
		}
		for (Category cat : categories) {
			if (cat == null) {
				continue;
			}
			if (cat.hasNameOrTag(nameOrTag)) {
				return cat;
			}
			Category found = findByNameOrTag(cat.getCategory(), nameOrTag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
