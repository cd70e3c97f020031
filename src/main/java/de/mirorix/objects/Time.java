package de.mirorix.objects;

/**
 * Duration block of a tour from the web; min is the duration in minutes.
 */
public class Time {
	private int min;

	public Time() {
	}

	public int getMin() {
		return min;
	}
}
