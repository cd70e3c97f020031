package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A favourites basket as delivered by the web API: {"id", "title", "contentIds": ["..."]}.
 */
public class WebBasket {
	private String id;
	private String title;
	private ArrayList<String> contentIds;

	public WebBasket() {
	}

	public WebBasket(String id, String title, List<String> contentIds) {
		this.id = id;
		this.title = title;
		this.contentIds = contentIds != null ? new ArrayList<String>(contentIds) : null;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Never null.
	 */
	public List<String> getContentIds() {
		return contentIds != null ? contentIds : new ArrayList<String>();
	}

	/**
	 * The content ids joined with commas, "" when there are none.
	 */
	public String getContentIdsString() {
		StringBuilder sb = new StringBuilder();
		for (String contentId : getContentIds()) {
			if (contentId == null || contentId.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(contentId);
		}
		return sb.toString();
	}
}
