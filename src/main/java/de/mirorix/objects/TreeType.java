package de.mirorix.objects;

/**
 * Families of content objects, each with its own category tree. The identifier is the key of the
 * tree in the API and in the caches; the current language is appended to it.
 */
public enum TreeType {
	TOUR("tourtree_"), POI("poitree_"), HUT("huttree_"), OFFER("offertree_"), SKIRESORT("skiresorttree_"), CONDITION(
			"conditiontree_"), TOPTIP("toptiptree_");

	private String mIdentifier;

	private TreeType(String identifier) {
		mIdentifier = identifier;
	}

	/**
	 * Key of the category tree, e.g. "tourtree_" (the language is appended by the caller). No
	 * identifier is a prefix of another one.
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Finds a constant by its name ignoring case ("tour", "TOUR") or by its identifier. Returns null
	 * for null or an unknown name.
	 */
	public static TreeType getByName(String name) {
		if (name != null) {
			String trimmed = name.trim();
			for (TreeType type : values()) {
				if (type.name().equalsIgnoreCase(trimmed) || type.getIdentifier().equals(trimmed)) {
					return type;
				}
			}
		}
		return null;
	}
}
