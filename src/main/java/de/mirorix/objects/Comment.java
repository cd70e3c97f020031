package de.mirorix.objects;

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
		// False for both null and an empty description.
		return description != null && !description.equals("");
	}

	@Override
	public String getTitle() {
		// A comment has no separate title; its description is used, never null.
		return getDescription();
	}

	/**
	 * Returns the first gallery image's id, or null when there are no images.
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
		// May return null, while getAuthorName returns "" when no author is set.
		return meta != null && meta.getDate() != null ? meta.getDate().getCreated() : null;
	}

	public String getAuthorName() {
		return meta != null && meta.getAuthor() != null ? meta.getAuthor() : "";
	}

	public boolean hasGalleryImages() {
		return images != null && images.getGalleryImages() != null && images.getGalleryImages().size() > 0;
	}

	public ArrayList<Images.Image> getGalleryImages() {
		// May return null, so check hasGalleryImages first.
		return images != null ? images.getGalleryImages() : null;
	}
}
