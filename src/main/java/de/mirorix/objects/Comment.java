/*
 * Represents a user comment on a tour or point of interest and adapts it to RelatedTourOrPoi, so
 * its description serves as the title and its first gallery image as the image. It carries a
 * rating, text, the related object's id, metadata and images. Parcelable round trips write the
 * inherited fields first and then the comment's own fields.
 */
package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Comment extends RelatedTourOrPoi {
	private int assessment;
	private String description;
	private String relatedData;
	private Meta meta;
	private Images images;

	@Override
	public Comment getComment() {
		return this;
	}

	@Override
	public boolean hasTitle() {
		// A null or empty description counts as no title, which also feeds hasContent.
		return description != null && !description.equals("");
	}

	@Override
	public String getTitle() {
		return getDescription();
	}

	/**
	 * Returns the id of the first gallery image, or null when there is none.
	 */
	@Override
	public String getImageid() {
		String imageid = null;
		if (hasGalleryImages()) {
			imageid = getGalleryImages().get(0).getId();
		}
		return imageid;
	}

	public String getRelatedObjectId() {
		return relatedData;
	}

	@Override
	public String getType() {
		return DetailedTourOrPoiType.comment.name();
	}

	@Override
	public boolean isCheckedInListView() {
		return false;
	}

	public int getAssessment() {
		return assessment;
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public String getDateOfCreation() {
		// These two getters fall back when meta or its parts are missing: null for the date, an
		// empty string for the author.
		return meta != null && meta.getDate() != null ? meta.getDate().getCreated() : null;
	}

	public String getAuthorName() {
		return meta != null && meta.getAuthor() != null ? meta.getAuthor() : "";
	}

	public boolean hasGalleryImages() {
		// Needs a non-null gallery list with at least one entry; an empty list counts as no
		// images.
		return images != null && images.getGalleryImages() != null && images.getGalleryImages().size() > 0;
	}

	public ArrayList<Images.Image> getGalleryImages() {
		return images != null ? images.getGalleryImages() : null;
	}

	public Comment() {
	}

	public void setAssessment(int assessment) {
		this.assessment = assessment;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImages(Images images) {
		this.images = images;
	}

	public Images getImages() {
		return images;
	}

	/**
	 * The id of the category of the object the comment is about.
	 */
	public void setCategoryId(String categoryId) {
		setCategoryid(categoryId);
	}

	public String getCategoryId() {
		return getCategoryid();
	}

	public void setRelatedObjectId(String relatedObjectId) {
		this.relatedData = relatedObjectId;
	}

	/**
	 * True when a rating, a text or a photo was given.
	 */
	public boolean hasContent() {
		// A rating of 0 or below counts as no rating.
		return assessment > 0 || hasTitle() || hasGalleryImages();
	}

	/*
	 * Parcelable: the TourOrPoi fields, then the comment's own fields (meta and images as JSON).
	 */

	protected Comment(Parcel in) {
		super(in);
		assessment = in.readInt();
		description = in.readString();
		relatedData = in.readString();
		String metaJson = in.readString();
		// A null string in the parcel stands for a null meta, so no JSON is parsed in that case.
		meta = metaJson != null ? new Gson().fromJson(metaJson, Meta.class) : null;
		String imagesJson = in.readString();
		images = imagesJson != null ? new Gson().fromJson(imagesJson, Images.class) : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(assessment);
		dest.writeString(description);
		dest.writeString(relatedData);
		// Meta and images are stored as JSON strings, or null when absent, to match the reads in
		// the parcel constructor.
		dest.writeString(meta != null ? new Gson().toJson(meta) : null);
		dest.writeString(images != null ? new Gson().toJson(images) : null);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
