package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Images block of an object or comment: {"image": [{"id", "title", "description", "author",
 * "gallery"}]}.
 */
public class Images {
	private ArrayList<Image> image;

	public Images() {
	}

	/**
	 * All images; may be null when the block has no list.
	 */
	public ArrayList<Image> getImage() {
		return image;
	}

	/**
	 * The images meant for the gallery (all images not explicitly excluded). Never null.
	 */
	public ArrayList<Image> getGalleryImages() {
		ArrayList<Image> result = new ArrayList<Image>();
		if (image != null) {
			for (Image img : image) {
				if (img != null && img.isGalleryImage()) {
					result.add(img);
				}
			}
		}
		return result;
	}

	/**
	 * One image of the image server.
	 */
	public static class Image {
		private String id;
		private String title;
		private String description;
		private String author;
		private Boolean gallery;

		public Image() {
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * Falls back to the title when there is no description; may return null.
		 */
		public String getDescription() {
			return description != null ? description : title;
		}

		public String getAuthor() {
			return author;
		}

		public boolean isGalleryImage() {
			return gallery == null || gallery;
		}
	}
}
