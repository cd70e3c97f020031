package de.mirorix.objects;

import android.location.Address;

import java.util.Locale;

/**
 * A way point of a planned tour or an A-to-B route: an Address with a flag telling that its
 * description still has to be resolved (e.g. a point dropped on the map).
 */
public class RoutingAddress extends Address {
	private boolean mNeedsUpdate;

	public RoutingAddress(Locale locale) {
		super(locale != null ? locale : Locale.getDefault());
	}

	/**
	 * A RoutingAddress with all fields of the given address; null for null. A RoutingAddress keeps
	 * its needs-update flag, any other address does not need an update.
	 */
	public static RoutingAddress convertAddress(Address address) {
		if (address == null) {
			return null;
		}
		RoutingAddress result = new RoutingAddress(address.getLocale());
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			result.setAddressLine(i, address.getAddressLine(i));
		}
		result.setFeatureName(address.getFeatureName());
		result.setAdminArea(address.getAdminArea());
		result.setSubAdminArea(address.getSubAdminArea());
		result.setLocality(address.getLocality());
		result.setSubLocality(address.getSubLocality());
		result.setThoroughfare(address.getThoroughfare());
		result.setSubThoroughfare(address.getSubThoroughfare());
		result.setPremises(address.getPremises());
		result.setPostalCode(address.getPostalCode());
		result.setCountryCode(address.getCountryCode());
		result.setCountryName(address.getCountryName());
		if (address.hasLatitude()) {
			result.setLatitude(address.getLatitude());
		}
		if (address.hasLongitude()) {
			result.setLongitude(address.getLongitude());
		}
		result.setPhone(address.getPhone());
		result.setUrl(address.getUrl());
		if (address.getExtras() != null) {
			result.setExtras(address.getExtras());
		}
		if (address instanceof RoutingAddress) {
			result.setNeedsUpdate(((RoutingAddress) address).needsUpdate());
		}
		return result;
	}

	/**
	 * True when the readable description of this point still has to be resolved.
	 */
	public boolean needsUpdate() {
		return mNeedsUpdate;
	}

	public void setNeedsUpdate(boolean needsUpdate) {
		mNeedsUpdate = needsUpdate;
	}
}
