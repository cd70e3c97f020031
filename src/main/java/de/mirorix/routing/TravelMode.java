/*
 * Holds a fixed set of three travel modes, hiking, biking and skiing, each pairing a string
 * resource for its name with a symbol image filename.
 */
package de.mirorix.routing;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

public class TravelMode {

	public static final TravelMode Hiking = new TravelMode(
			R.string.Fussweg,
			"symbol_fussgaenger.png");

	public static final TravelMode Biking = new TravelMode(
			R.string.Radfahren,
			"symbol_radfahren.png");

	public static final TravelMode Skiing = new TravelMode(
			R.string.Mit_den_Ski,
			"symbol_skifahrer.png");

	private int mTravelModeResourceId;
	private String mSymbolFilename;

	/**
	 * The constructor is private, so the three constants are the only instances.
	 */
	private TravelMode(int travelModeId, String symbolFilename) {
		mTravelModeResourceId = travelModeId;
		mSymbolFilename = symbolFilename;
	}

	public String getName() {
		// The name is looked up from the resource id on each call, so it follows the current
		// language.
		return MyApplication.getStringValue(mTravelModeResourceId);
	}

	public String getSymbolFilename() {
		return mSymbolFilename;
	}
}
