package de.mirorix.objects;

/**
 * Favicon of a content source; the id is an image id of the image server.
 */
public class Favicon {
	private String id;

	public Favicon() {
	}

	public String getId() {
		return id;
	}
}
