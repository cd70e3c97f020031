package de.mirorix.routing;

import android.content.Context;

import de.mirorix.alpregio.Limes.R;

/**
 * Texts and limits shared by the way option screens.
 */
final class WayOptions {

	private WayOptions() {
	}

	/**
	 * The highest speed (km/h) the speed bar offers: three times the selected network's speed.
	 */
	static int getMaximumSpeed() {
		return Math.max(10, Routing.getSelectedRoutingNetwork().getSpeed() * 3);
	}

	/**
	 * E.g. "4 km/h".
	 */
	static String formatSpeed(Context context, int speed) {
		return speed + " " + context.getString(R.string._km_h).trim();
	}

	/**
	 * The way preferences in the order of the Routing.COSTF_ constants.
	 */
	static CharSequence[] getWayNames(Context context) {
		return new CharSequence[] { context.getString(R.string.Wegenetz), context.getString(R.string.Kurze_Wege),
				context.getString(R.string.Schnelle_Wege), context.getString(R.string.Flache_Wege) };
	}
}
