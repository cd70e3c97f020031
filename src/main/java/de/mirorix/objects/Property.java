package de.mirorix.objects;

/**
 * A tagged property of a tour or hut: a machine tag and its display text.
 */
public class Property {
	private String tag;
	private String text;

	public Property() {
	}

	public Property(String tag, String text) {
		this.tag = tag;
		this.text = text;
	}

	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}
}
