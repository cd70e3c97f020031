/*
 * Describes an object set and carries it through a Parcel as header, tree type by enum name,
 * category id list and raw object id string, in that order on both sides. Category ids are kept as
 * a list of trimmed, non-blank entries. The object ids stay as one comma-separated string.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of an object set for the content collector: a header and tree type, then either
 * category ids or an explicit list of object ids.
 */
public class SetDefinition implements Parcelable {

    private final String mHeader;
    private final TreeType mTreeType;
    private final List<String> mCategoryIds = new ArrayList<String>();
    private String mObjectIds;

    public SetDefinition(String header, TreeType treeType) {
        mHeader = header;
        mTreeType = treeType;
    }

    private SetDefinition(Parcel in) {
        mHeader = in.readString();
        String treeTypeName = in.readString();
        // The tree type travels as its enum name, and null stays null. TreeType.valueOf throws
        // IllegalArgumentException if the name is not a constant of TreeType.
        mTreeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : null;
        // readStringList fills the list that the field initializer already made, which is why that
        // list can stay final.
        in.readStringList(mCategoryIds);
        mObjectIds = in.readString();
    }

    public String getHeader() {
        return mHeader;
    }

    public TreeType getTreeType() {
        return mTreeType;
    }

    /**
     * Replaces the category ids by the comma separated ids.
     */
    public void setCategoryIds(String categoryIds) {
        mCategoryIds.clear();
        if (categoryIds != null) {
            // Each piece is trimmed and blank pieces are dropped. For example, " 12, ,7," gives
            // [12, 7]. A null string only clears the list.
            for (String id : categoryIds.split(",")) {
                if (id.trim().length() > 0) {
                    mCategoryIds.add(id.trim());
                }
            }
        }
    }

    /**
     * Unlike the string form, this copies the entries as given, with no trimming and no blank
     * removal. A null list just clears.
     */
    public void setCategoryIds(List<String> categoryIds) {
        mCategoryIds.clear();
        if (categoryIds != null) {
            mCategoryIds.addAll(categoryIds);
        }
    }

    public List<String> getCategoryIds() {
        // Returns a copy, so changes by the caller do not reach the stored ids.
        return new ArrayList<String>(mCategoryIds);
    }

    public boolean hasCategory() {
        return !mCategoryIds.isEmpty();
    }

    /**
     * Sets the explicit object ids, comma separated.
     */
    public void setObjectIds(String objectIds) {
        mObjectIds = objectIds;
    }

    /**
     * The explicit object ids, comma separated, or null.
     */
    public String getObjectList() {
        return mObjectIds;
    }

    public boolean hasObjectList() {
        // A string of only spaces counts as no object list, even though getObjectList still
        // returns it as it is.
        return mObjectIds != null && mObjectIds.trim().length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHeader);
        dest.writeString(mTreeType != null ? mTreeType.name() : null);
        dest.writeStringList(mCategoryIds);
        dest.writeString(mObjectIds);
    }

    public static final Parcelable.Creator<SetDefinition> CREATOR = new Parcelable.Creator<SetDefinition>() {
        @Override
        public SetDefinition createFromParcel(Parcel in) {
            return new SetDefinition(in);
        }

        @Override
        public SetDefinition[] newArray(int size) {
            return new SetDefinition[size];
        }
    };
}
