package de.mirorix.objects;

/**
 * Elevation block of a tour from the web (ascent, descent, lowest and highest point in metres).
 */
public class Elevation {
	private int ascent;
	private int descent;
	private int minAltitude;
	private int maxAltitude;

	public Elevation() {
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getMinAltitude() {
		return minAltitude;
	}

	public int getMaxAltitude() {
		return maxAltitude;
	}
}
