/*
 * Holds a booking link and its title, exposing href as the booking URL.
 */
package de.mirorix.objects;

public class Booking {
	private String href;
	private String title;

	public String getBookingUrl() {
		return href;
	}

	public String getTitle() {
		return title;
	}
}
