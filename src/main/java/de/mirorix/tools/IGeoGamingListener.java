package de.mirorix.tools;

/**
 * Client side of GeoGamingService: requests and events of a running geo game.
 */
public interface IGeoGamingListener {

	/**
	 * The user asked (from the notification) to see the game's tour on the map.
	 */
	public void onOpenMapRequest();

	/**
	 * The current station was reached or its quiz was asked for.
	 */
	public void onOpenStationRequest();

	/**
	 * The next station of the game is now the target.
	 */
	public void onNextStationActivated();
}
