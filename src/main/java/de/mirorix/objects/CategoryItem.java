package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigable node of a category tree for the category chooser. The root stands for the whole
 * tree (id "0", which the element loader reads as "all categories"); every other node wraps a
 * Category.
 */
public class CategoryItem {
	public static final String ROOT_ID = "0";

	private final String mId;
	private final String mName;
	private final String mTag;
	private final boolean mIsRoot;
	private final ArrayList<CategoryItem> mChildren = new ArrayList<CategoryItem>();

	/**
	 * Root of the given tree.
	 */
	public CategoryItem(CatTree tree) {
		this(ROOT_ID, "", null, true);
		if (tree != null) {
			addChildren(tree.getCategory());
		}
	}

	private CategoryItem(Category category) {
		this(category.getId(), category.getName(), category.getTag(), false);
		addChildren(category.getCategory());
	}

	private CategoryItem(String id, String name, String tag, boolean isRoot) {
		mId = id;
		mName = name;
		mTag = tag;
		mIsRoot = isRoot;
	}

	private void addChildren(List<Category> categories) {
		if (categories != null) {
			for (Category category : categories) {
				if (category != null && category.getId() != null) {
					mChildren.add(new CategoryItem(category));
				}
			}
		}
	}

	/**
	 * A copy of this node that keeps only the given children (with their subtrees).
	 */
	private CategoryItem copyWithChildren(List<CategoryItem> children) {
		CategoryItem copy = new CategoryItem(mId, mName, mTag, mIsRoot);
		copy.mChildren.addAll(children);
		return copy;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getTag() {
		return mTag;
	}

	public boolean isRoot() {
		return mIsRoot;
	}

	public boolean hasChildren() {
		return mChildren.size() > 0;
	}

	public List<CategoryItem> getChildren() {
		return mChildren;
	}

	/**
	 * The id to load the objects of this node with: the ids of the top categories (comma joined)
	 * for the root, else the own id.
	 */
	public String getIdOrChildIds() {
		if (!mIsRoot) {
			return mId;
		}
		StringBuilder sb = new StringBuilder();
		for (CategoryItem child : mChildren) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(child.getId());
		}
		return sb.length() > 0 ? sb.toString() : mId;
	}

	/**
	 * The ids of the children; with addAllOption the own id comes first (the "all in" entry).
	 */
	public ArrayList<String> getChildrenIds(boolean addAllOption) {
		ArrayList<String> ids = new ArrayList<String>();
		if (addAllOption) {
			ids.add(mId);
		}
		for (CategoryItem child : mChildren) {
			ids.add(child.getId());
		}
		return ids;
	}

	/**
	 * The names of the children; with addAllOption an "all in" entry (allPrefix followed by the own
	 * name) comes first.
	 */
	public ArrayList<String> getChildrenNames(boolean addAllOption, String allPrefix) {
		ArrayList<String> names = new ArrayList<String>();
		if (addAllOption) {
			String prefix = allPrefix != null ? allPrefix.trim() : "";
			names.add(mName != null && mName.length() > 0 ? prefix + " " + mName : prefix);
		}
		for (CategoryItem child : mChildren) {
			names.add(child.getName() != null ? child.getName() : "");
		}
		return names;
	}

	/**
	 * This node or the first descendant (depth first) with the given id; null when there is none.
	 */
	public CategoryItem findById(String id) {
		if (id == null) {
			return null;
		}
		if (id.equals(mId)) {
			return this;
		}
		for (CategoryItem child : mChildren) {
			CategoryItem found = child.findById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first descendant (depth first) whose name or tag equals the text (case ignored); null when
	 * there is none.
	 */
	public CategoryItem findByNameOrTag(String nameOrTag) {
		if (nameOrTag == null) {
			return null;
		}
		for (CategoryItem child : mChildren) {
			if ((child.mName != null && child.mName.equalsIgnoreCase(nameOrTag))
					|| (child.mTag != null && child.mTag.equalsIgnoreCase(nameOrTag))) {
				return child;
			}
			CategoryItem found = child.findByNameOrTag(nameOrTag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A copy of this node with only the children whose name starts with the prefix.
	 */
	public CategoryItem filterByName(String prefix) {
		List<CategoryItem> kept = new ArrayList<CategoryItem>();
		for (CategoryItem child : mChildren) {
			if (startsWithIgnoreCase(child.mName, prefix)) {
				kept.add(child);
			}
		}
		return copyWithChildren(kept);
	}

	/**
	 * A copy of this node with only the children whose tag starts with the prefix.
	 */
	public CategoryItem filterByTag(String prefix) {
		List<CategoryItem> kept = new ArrayList<CategoryItem>();
		for (CategoryItem child : mChildren) {
			if (startsWithIgnoreCase(child.mTag, prefix)) {
				kept.add(child);
			}
		}
		return copyWithChildren(kept);
	}

	private static boolean startsWithIgnoreCase(String text, String prefix) {
		if (prefix == null || prefix.length() == 0) {
			return true;
		}
		return text != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
