package de.mirorix.objects;

import de.mirorix.utils.DateParser;

/**
 * Weather forecast for the position of an object: forecast text, image and temperatures. Valid until validUntil (yyyy-MM-dd'T'HH:mm:ss); the location string is set
 * by the app after a reverse geocoding.
 */
public class Weather {
	private String validUntil;
	private String forecast;
	private String imageString;
	private String minTemperature;
	private String maxTemperature;
	private String locationString;

	public Weather() {
	}

	/**
	 * True while the forecast has not expired. Without an expiry date it is never valid.
	 */
	public boolean isValid() {
		if (validUntil == null) {
			return false;
		}
		return System.currentTimeMillis() < DateParser.getDateFromString(validUntil);
	}

	public boolean hasForecast() {
		return forecast != null && forecast.trim().length() > 0;
	}

	public String getForecast() {
		return forecast;
	}

	public boolean hasImage() {
		return imageString != null && imageString.length() > 0;
	}

	public String getImageString() {
		return imageString;
	}

	/**
	 * Never null; "" when unknown.
	 */
	public String getMinTemperature() {
		return minTemperature != null ? minTemperature : "";
	}

	/**
	 * Never null; "" when unknown.
	 */
	public String getMaxTemperature() {
		return maxTemperature != null ? maxTemperature : "";
	}

	public String getLocationString() {
		return locationString;
	}

	public void setLocationString(String locationString) {
		this.locationString = locationString;
	}
}
