package de.mirorix.objects;

/**
 * Exposition (compass orientation) of a climbing tour; the image description is shown as text.
 */
public class Exposition {
	private String imageDescription;

	public Exposition() {
	}

	public String getImageDescription() {
		return imageDescription;
	}
}
