/*
 * Holds a picture chosen for upload together with its path, a preview drawable and an editable
 * title, and carries all three across a Parcel.
 */
package de.mirorix.bundles;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.application.MyApplication;

/**
 * A photo chosen for upload: its file path, a preview drawable and the title the user gives it.
 */
public class ImageWithTitle implements Parcelable {

    private final String mPath;
    private final BitmapDrawable mDrawable;
    /**
     * Starts empty rather than null, so a title exists until setTitle stores another.
     */
    private String mTitle = "";

    public ImageWithTitle(String path, BitmapDrawable drawable) {
        mPath = path;
        mDrawable = drawable;
    }

    /**
     * Reads in the order writeToParcel writes: path, title, then bitmap. A null bitmap comes back
     * as a null drawable.
     */
    private ImageWithTitle(Parcel in) {
        mPath = in.readString();
        mTitle = in.readString();
        Bitmap bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        // The bitmap is wrapped again using the application's resources, because the drawable
        // itself is not parcelled.
        mDrawable = bitmap != null ? new BitmapDrawable(MyApplication.getAppResources(), bitmap) : null;
    }

    /**
     * The image's location, e.g. "file:///sdcard/DCIM/photo.jpg".
     */
    public String getPath() {
        return mPath;
    }

    public BitmapDrawable getDrawable() {
        return mDrawable;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mTitle);
        // Only the bitmap travels, so the drawable restored on the receiving side is a new object.
        dest.writeParcelable(mDrawable != null ? mDrawable.getBitmap() : null, flags);
    }

    public static final Parcelable.Creator<ImageWithTitle> CREATOR = new Parcelable.Creator<ImageWithTitle>() {
        @Override
        public ImageWithTitle createFromParcel(Parcel in) {
            return new ImageWithTitle(in);
        }

        @Override
        public ImageWithTitle[] newArray(int size) {
            return new ImageWithTitle[size];
        }
    };
}
