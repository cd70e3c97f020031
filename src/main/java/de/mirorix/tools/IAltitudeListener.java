package de.mirorix.tools;

/**
 * Receives the outcome of an altitude reading from AltimeterTask.
 */
public interface IAltitudeListener {

	/**
	 * A GPS fix with altitude arrived; altitude in whole meters.
	 */
	public void onNewAltitude(long altitude);

	/**
	 * No GPS provider is enabled.
	 */
	public void onNoSignal();

	/**
	 * A fix arrived but it carries no altitude.
	 */
	public void onNoAltitudeValue();
}
