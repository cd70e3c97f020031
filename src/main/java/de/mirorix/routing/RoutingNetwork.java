package de.mirorix.routing;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A way network the routing service routes on (hiking, cycling, ..., lifts and pistes). Like
 * TravelMode it has a fixed set of instances. The config name is the network's key in the
 * routing request, in the app configuration (string tour_planner_network_selectors) and in stored
 * routes.
 */
public class RoutingNetwork {

	public static final RoutingNetwork Hiking = new RoutingNetwork("wandern", R.string.Wanderwegenetz,
			R.drawable.icon_wandern_grey, R.drawable.icon_wandern_white, 4);

	public static final RoutingNetwork Biking = new RoutingNetwork("rad", R.string.Radwegenetz,
			R.drawable.icon_rad_grey, R.drawable.icon_rad_white, 15);

	public static final RoutingNetwork RoadBike = new RoutingNetwork("rennrad", R.string.Rennrad,
			R.drawable.icon_rennrad_grey, R.drawable.icon_rennrad_white, 25);

	public static final RoutingNetwork LongDistanceCycling = new RoutingNetwork("fernrad", R.string.Fernradwege,
			R.drawable.icon_fernrad_grey, R.drawable.icon_fernrad_white, 18);

	public static final RoutingNetwork MountainBike = new RoutingNetwork("mountainbike", R.string.Mountainbike,
			R.drawable.icon_mountainbike_grey, R.drawable.icon_mountainbike_white, 12);

	public static final RoutingNetwork MountainBikeTransalp = new RoutingNetwork("mtb_transalp",
			R.string.Mountainbike_Transalp, R.drawable.icon_mtb_transalp_grey, R.drawable.icon_mtb_transalp_white, 10);

	public static final RoutingNetwork LiftsAndPists = new RoutingNetwork("skifahrer", R.string.Pistenstrecke,
			R.drawable.icon_skifahrer_grey, R.drawable.icon_skifahrer_white, 20);

	private static final List<RoutingNetwork> ALL = Arrays.asList(Hiking, Biking, RoadBike, LongDistanceCycling,
			MountainBike, MountainBikeTransalp, LiftsAndPists);

	private final String mConfigName;
	private final int mHintResId;
	private final int mIconResId;
	private final int mSelectedIconResId;
	private final int mSpeed;

	/**
	 * The constructor is private, so the constants above are the only instances.
	 */
	private RoutingNetwork(String configName, int hintResId, int iconResId, int selectedIconResId, int speed) {
		mConfigName = configName;
		mHintResId = hintResId;
		mIconResId = iconResId;
		mSelectedIconResId = selectedIconResId;
		mSpeed = speed;
	}

	/**
	 * The networks this app offers, as listed (comma separated config names) in the string
	 * tour_planner_network_selectors; hiking when it names none.
	 */
	public static List<RoutingNetwork> getSelectedNetworks() {
		List<RoutingNetwork> result = new ArrayList<RoutingNetwork>();
		String config = null;
		try {
			config = MyApplication.getStringValue(R.string.tour_planner_network_selectors);
		} catch (RuntimeException e) {
			// no configuration
		}
		if (config != null) {
			for (String name : config.split("[,;\\s]+")) {
				RoutingNetwork network = getByConfigName(name);
				if (network != null && !result.contains(network)) {
					result.add(network);
				}
			}
		}
		if (result.isEmpty()) {
			result.add(Hiking);
		}
		return result;
	}

	/**
	 * The network with that config name (case is ignored), or null.
	 */
	public static RoutingNetwork getByConfigName(String configName) {
		if (configName == null) {
			return null;
		}
		String name = configName.trim().toLowerCase(Locale.US);
		for (RoutingNetwork network : ALL) {
			if (network.mConfigName.equals(name)) {
				return network;
			}
		}
		return null;
	}

	public String getConfigName() {
		return mConfigName;
	}

	/**
	 * The network's name, e.g. "Wanderwegenetz".
	 */
	public String getHint() {
		return MyApplication.getStringValue(mHintResId);
	}

	/**
	 * The icon, white when the network is selected.
	 */
	public int getIconResId(boolean selected) {
		return selected ? mSelectedIconResId : mIconResId;
	}

	/**
	 * The default speed on this network in km/h.
	 */
	public int getSpeed() {
		return mSpeed;
	}

	@Override
	public String toString() {
		return mConfigName;
	}
}
