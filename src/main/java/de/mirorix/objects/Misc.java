package de.mirorix.objects;

/**
 * Miscellaneous facts of a ski resort (phone, web site and the like).
 */
public class Misc {
	private String phone;
	private String homepage;
	private String remarks;

	public Misc() {
	}

	public String getPhone() {
		return phone;
	}

	public String getHomepage() {
		return homepage;
	}

	public String getRemarks() {
		return remarks;
	}
}
