package de.mirorix.objects;

/**
 * Meta block of a content object or report: author, full author, dates, source and workflow state.
 */
public class Meta {
	private String author;
	private Author authorFull;
	private Date date;
	private Source source;
	private String workflowState;

	public Meta() {
	}

	public String getAuthor() {
		return author;
	}

	public Author getAuthorFull() {
		return authorFull;
	}

	public Date getDate() {
		return date;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * e.g. "published" or "draft"; may be null.
	 */
	public String getWorkflowState() {
		return workflowState;
	}

	/**
	 * The full author record of the community (id and profile image).
	 */
	public static class Author {
		private int id;
		private String name;
		private String profileImageId;

		public Author() {
		}

		/**
		 * 0 when unknown.
		 */
		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getProfileImageId() {
			return profileImageId;
		}
	}

	/**
	 * Dates as ISO strings (yyyy-MM-dd'T'HH:mm:ss); any of them may be null.
	 */
	public static class Date {
		private String created;
		private String lastModified;
		private String validFrom;
		private String validTo;

		public Date() {
		}

		public String getCreated() {
			return created;
		}

		public String getLastModified() {
			return lastModified;
		}

		public String getValidFrom() {
			return validFrom;
		}

		public String getValidTo() {
			return validTo;
		}
	}
}
