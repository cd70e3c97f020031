package de.mirorix.objects;

/**
 * Reference to the elevation profile image of a tour; the id is an image id of the image server.
 */
public class ElevationProfile {
	private String id;

	public ElevationProfile() {
	}

	public ElevationProfile(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
