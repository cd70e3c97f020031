package de.mirorix.objects;

/**
 * A region found through a geocoder hit: a copy of the tree region plus the label of the hit
 * (e.g. the place that was searched).
 */
public class GeocoderRegion extends Region {
	private String mGeocoderResult;

	public GeocoderRegion(Region region, String geocoderResult) {
		super(region);
		mGeocoderResult = geocoderResult;
	}

	/**
	 * The region name followed by the label of the hit in brackets, unless both are the same.
	 */
	@Override
	public String getName() {
		String name = super.getName();
		if (mGeocoderResult == null || mGeocoderResult.length() == 0 || mGeocoderResult.equals(name)) {
			return name;
		}
		return name == null ? mGeocoderResult : name + " (" + mGeocoderResult + ")";
	}

	/**
	 * The label of the geocoder hit; may be null.
	 */
	public String getGeocoderResult() {
		return mGeocoderResult;
	}
}
