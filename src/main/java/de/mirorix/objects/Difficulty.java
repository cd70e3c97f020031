package de.mirorix.objects;

/**
 * One difficulty entry of a tour (type and value, e.g. "Klettersteig": "C").
 */
public class Difficulty {
	private String type;
	private String value;

	public Difficulty() {
	}

	public Difficulty(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
