/*
 * Copies an Android MenuItem, and recursively every item of its submenu, into a tree of plain
 * values that can be written to a Parcel and restored from one. The public constructor walks the
 * submenu depth-first, so each node's children keep the submenu's item order. writeToParcel and
 * the private Parcel constructor must handle the fields in exactly the same order, with the
 * children sent as a list that is rebuilt through CREATOR. After construction, only the checked
 * flag can be changed, and children can only be appended.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * This helper class represents a parcelable copy of an options menu structure.
 */
public class MenuTree implements Parcelable {

    /**
     * Name of the Intent string extra whose value becomes each copied item's tag.
     */
    public static final String BUNDLE_KEY = "menutree";

    private int mId;
    private String mName;
    private String mTag;
    private boolean mIsVisible;
    private boolean mIsCheckable;
    private boolean mIsChecked;
    private ArrayList<MenuTree> mChildren;


    public MenuTree(final MenuItem menuItem) {

        mId = menuItem.getItemId();
        mName = (String) menuItem.getTitle();
        // The tag is null when the item has no intent, or when that intent has no string extra
        // under BUNDLE_KEY.
        mTag = menuItem.getIntent() != null ? menuItem.getIntent().getStringExtra(BUNDLE_KEY) : null;
        mIsVisible = menuItem.isVisible();
        mIsCheckable = menuItem.isCheckable();
        mIsChecked = menuItem.isChecked();

        mChildren = new ArrayList<MenuTree>();

        if (menuItem.hasSubMenu()) {
            SubMenu subMenu = menuItem.getSubMenu();
            // Recursion copies the whole subtree, so nested submenus become nested MenuTree
            // children in the same order.
            for (int i = 0; i < subMenu.size(); i++) {
                addChild(new MenuTree(subMenu.getItem(i)));
            }
        }
    }

    /**
     * Reads must follow the write order in writeToParcel exactly, or every later field is read
     * from the wrong position.
     */
    private MenuTree(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mTag = in.readString();
        // Booleans travel as single bytes: true is written as 1, and any nonzero byte reads back
        // as true.
        mIsVisible = in.readByte() != 0;
        mIsCheckable = in.readByte() != 0;
        mIsChecked = in.readByte() != 0;
        mChildren = new ArrayList<MenuTree>();
        // readList uses this class's loader to find MenuTree.CREATOR for each stored child, which
        // restores the whole subtree recursively.
        in.readList(mChildren, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mTag);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
        dest.writeByte((byte) (mIsCheckable ? 1 : 0));
        dest.writeByte((byte) (mIsChecked ? 1 : 0));
        dest.writeList(mChildren);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MenuTree> CREATOR = new Parcelable.Creator<MenuTree>() {
        @Override
        public MenuTree createFromParcel(Parcel in) {
            return new MenuTree(in);
        }

        @Override
        public MenuTree[] newArray(int size) {
            return new MenuTree[size];
        }
    };

    public int getItemId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public boolean isCheckable() {
        return mIsCheckable;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(final boolean value) {
        mIsChecked = value;
    }

    public void addChild(final MenuTree child) {
        mChildren.add(child);
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    /**
     * Only direct children are checked, not deeper levels; the result is false when there are no
     * children at all.
     */
    public boolean hasVisibleChildren() {
        boolean result = false;
        if (hasChildren()) {
            for (int i = 0; i < getChildrenCount(); i++) {
                if (getChild(i).isVisible()) {
                    return true;
                }
            }
        }
        return result;
    }

    public int getChildrenCount() {
        return mChildren != null? mChildren.size() : 0;
    }

    public MenuTree getChild(int index) {
        return mChildren.get(index);
    }
}
