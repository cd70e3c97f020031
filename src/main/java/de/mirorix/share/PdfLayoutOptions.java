package de.mirorix.share;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.bundles.NamedItem;

import java.util.Locale;

/**
 * Options of a tour PDF: the layout, the map scale and whether pictures are included, turned into
 * the "layout", "scale" and "blocks" parameters of the PDF request.
 */
public class PdfLayoutOptions {

	/**
	 * PDF layouts with their request codes.
	 */
	public enum LayoutType {
		/** Whole tour description with map ("complete"). */
		COMPLETE_TOUR("complete"),
		/** One page map of the whole tour ("tourmap"). */
		TOUR_MAP("tourmap"),
		/** Map pages along the tour at a chosen scale ("fullscreen"). */
		FULLSCREEN_MAP("fullscreen"),
		/** Folding map to take along ("folded"). */
		FOLDED_MAP("folded");

		private final String mCode;

		private LayoutType(String code) {
			mCode = code;
		}

		public String getCode() {
			return mCode;
		}
	}

	/**
	 * Map scales, most detailed first. Each allows tours up to a length (meters) so the map pages
	 * stay few; the last one allows every length.
	 */
	public enum MapScale {
		SCALE_10000(10000, 15000),
		SCALE_25000(25000, 40000),
		SCALE_50000(50000, 100000),
		SCALE_100000(100000, Integer.MAX_VALUE);

		private final int mDenominator;
		private final int mMaxTourLength;

		private MapScale(int denominator, int maxTourLength) {
			mDenominator = denominator;
			mMaxTourLength = maxTourLength;
		}

		/**
		 * E.g. "1:25.000".
		 */
		public String getFriendlyName() {
			return "1:" + String.format(Locale.GERMANY, "%,d", mDenominator);
		}

		/**
		 * @param tourLength meters
		 */
		public boolean isAllowed(int tourLength) {
			return tourLength <= mMaxTourLength;
		}

		/**
		 * The most detailed scale allowed for the tour length.
		 */
		public static MapScale getMinimumScale(int tourLength) {
			for (MapScale scale : values()) {
				if (scale.isAllowed(tourLength))
					return scale;
			}
			return values()[values().length - 1];
		}

		/**
		 * A root item whose children are the allowed scales; a child's id is the scale's ordinal.
		 */
		public static NamedItem getAllowedMapScales(int tourLength) {
			NamedItem root = new NamedItem(-1, MyApplication.getStringValue(R.string.Massstab));
			for (MapScale scale : values()) {
				if (scale.isAllowed(tourLength)) {
					root.addChild(new NamedItem(scale.ordinal(), scale.getFriendlyName()));
				}
			}
			return root;
		}

		/**
		 * The scale with the ordinal id; an unknown id gives the most detailed scale.
		 */
		public static MapScale getById(int id) {
			return (id >= 0 && id < values().length) ? values()[id] : values()[0];
		}

		int getDenominator() {
			return mDenominator;
		}
	}

	private final LayoutType mLayoutType;
	private MapScale mMapScale = MapScale.values()[0];
	private boolean mIncludePictures = true;

	public PdfLayoutOptions(LayoutType layoutType) {
		mLayoutType = layoutType;
	}

	public void setMapScale(MapScale mapScale) {
		if (mapScale != null)
			mMapScale = mapScale;
	}

	public void includePictures(boolean include) {
		mIncludePictures = include;
	}

	public String getLayoutCode() {
		return mLayoutType.getCode();
	}

	/**
	 * The scale denominator, e.g. "25000": the chosen scale when it is allowed for the tour length
	 * (meters), else the most detailed allowed one.
	 */
	public String getMapScaleCode(int tourLength) {
		MapScale scale = mMapScale.isAllowed(tourLength) ? mMapScale : MapScale.getMinimumScale(tourLength);
		return Integer.toString(scale.getDenominator());
	}

	/**
	 * Comma separated content blocks of the layout, with "images" when pictures are included
	 * (not for map-only layouts).
	 */
	public String getBlocksCode() {
		String blocks;
		switch (mLayoutType) {
		case COMPLETE_TOUR:
			blocks = "title,facts,description,directions,map,elevation";
			break;
		case TOUR_MAP:
			blocks = "title,map,elevation";
			break;
		case FOLDED_MAP:
			blocks = "title,map,facts";
			break;
		case FULLSCREEN_MAP:
		default:
			blocks = "map";
			break;
		}
		if (mIncludePictures && mLayoutType != LayoutType.FULLSCREEN_MAP) {
			blocks += ",images";
		}
		return blocks;
	}
}
