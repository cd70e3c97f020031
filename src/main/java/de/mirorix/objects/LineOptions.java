package de.mirorix.objects;

/**
 * Line style of a tour geometry; the stroke colour is an HTML colour such as "#ff0000".
 */
public class LineOptions {
	private String strokeColor;

	public LineOptions() {
	}

	public String getStrokeColor() {
		return strokeColor;
	}
}
