/*
 * Copies a fixed set of fields from a TourOrPoi once, at construction, then writes them to and
 * reads them back from a Parcel in one fixed order. The getters return these copies, and the class
 * has no setters.
 */
package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Small Parcelable snapshot of a TourOrPoi handed to the augmented-reality view: id, title, type,
 * position, altitude, category icon and preview image.
 */
public class TourOrPoiParcelable implements Parcelable {
	private String mId;
	private String mTitle;
	private String mType;
	private double mLatitude;
	private double mLongitude;
	private int mAltitude;
	private String mIconName;
	private String mImageId;

	/**
	 * tourOrPoi must not be null. Its values are read only here, so later changes to that object
	 * do not show up in this snapshot.
	 */
	public TourOrPoiParcelable(TourOrPoi tourOrPoi) {
		mId = tourOrPoi.getId();
		mTitle = tourOrPoi.getTitle();
		mType = tourOrPoi.getType();
		mLatitude = tourOrPoi.getLatitude();
		mLongitude = tourOrPoi.getLongitude();
		// Only DetailedTourOrPoi carries an altitude, so any other TourOrPoi gets 0, which
		// getAltitude treats as unknown.
		mAltitude = tourOrPoi instanceof DetailedTourOrPoi ? ((DetailedTourOrPoi) tourOrPoi).getAltitude() : 0;
		mIconName = tourOrPoi.getIconName();
		mImageId = tourOrPoi.getImageid();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
	 * field must change both methods alike, or every later value is read from the wrong position.
	 */
	protected TourOrPoiParcelable(Parcel in) {
		mId = in.readString();
		mTitle = in.readString();
		mType = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mAltitude = in.readInt();
		mIconName = in.readString();
		mImageId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mTitle);
		dest.writeString(mType);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeInt(mAltitude);
		dest.writeString(mIconName);
		dest.writeString(mImageId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this through the public static field named CREATOR to rebuild instances from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<TourOrPoiParcelable> CREATOR = new Parcelable.Creator<TourOrPoiParcelable>() {
		@Override
		public TourOrPoiParcelable createFromParcel(Parcel in) {
			return new TourOrPoiParcelable(in);
		}

		@Override
		public TourOrPoiParcelable[] newArray(int size) {
			return new TourOrPoiParcelable[size];
		}
	};

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getType() {
		return mType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * Metres; 0 when unknown.
	 */
	public int getAltitude() {
		return mAltitude;
	}

	public String getIconName() {
		return mIconName;
	}

	public String getImageId() {
		return mImageId;
	}
}
