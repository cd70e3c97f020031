package de.mirorix.objects;

/**
 * Source (publisher) of a content object: id, name, web address, favicon and logo.
 */
public class Source {
	private String id;
	private String name;
	private String url;
	private Favicon favicon;
	private Logo logo;

	public Source() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public Favicon getFavicon() {
		return favicon;
	}

	public Logo getLogo() {
		return logo;
	}

	/**
	 * Logo of a source; isLogo tells whether the image really is a logo that may be shown.
	 */
	public static class Logo {
		private String id;
		private Boolean isLogo;

		public Logo() {
		}

		public String getId() {
			return id;
		}

		/**
		 * A missing flag counts as a logo.
		 */
		public boolean isLogo() {
			return isLogo == null || isLogo;
		}
	}
}
