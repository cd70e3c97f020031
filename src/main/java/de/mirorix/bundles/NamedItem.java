package de.mirorix.bundles;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a selection tree shown by the named item dialog: an int id, a title, an optional
 * description (a value such as a basket id) and child items.
 */
public class NamedItem {

    private final int mId;
    private final CharSequence mTitle;
    private final String mDescription;
    private final List<NamedItem> mChildren = new ArrayList<NamedItem>();

    public NamedItem(int id, CharSequence title, String description) {
        mId = id;
        mTitle = title;
        mDescription = description;
    }

    public NamedItem(int id, String title) {
        this(id, title, null);
    }

    public int getId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void addChild(NamedItem child) {
        if (child != null) {
            mChildren.add(child);
        }
    }

    public List<NamedItem> getChildren() {
        return mChildren;
    }

    public boolean hasChildren() {
        return !mChildren.isEmpty();
    }

    @Override
    public String toString() {
        return mTitle != null ? mTitle.toString() : "";
    }
}
