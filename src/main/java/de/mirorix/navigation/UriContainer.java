/*
 * Maps navigation uri strings to intents by holding an ordered list of NavigationUri handlers. The
 * constructor registers every handler once: web and market schemes, shortcuts, category trees, ski
 * resort and object list entries, menu pages, plain activity launches through the add helpers, and
 * direct object handlers. getIntent asks each handler in registration order and lets the first one
 * whose canHandleUri accepts the string build the intent. If two handlers could accept the same
 * uri, the earlier one wins, so reordering the constructor changes routing.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.EmergencyCallActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.SettingsActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.community.CommunityActivity;
import de.mirorix.objects.TreeType;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.tools.AltimeterActivity;
import de.mirorix.tools.CompassActivity;
import de.mirorix.tools.GeoGamingActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.tools.SlopeAngleActivity;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;

public class UriContainer {

	/**
	 * Handlers are kept in registration order and the first match in this list decides, so any new
	 * entry must be appended where it keeps the intended precedence.
	 */
	ArrayList<NavigationUri> mUris = new ArrayList<NavigationUri>();

	public UriContainer() {
		// The web schemes are registered first, so their handlers are tried before every later
		// entry.
		addUri(new WebUri("http"));
		addUri(new WebUri("http-nonavigation"));
		addUri(new WebUri("https"));
		addUri(new WebUri("feed"));
		addUri(new WebUri("file"));
		addUri(new WebUri("file-newcontroller"));
		addUri(new MarketUri());

		addUri(new ShortcutUri(TreeType.POI));
		addUri(new ShortcutUri(TreeType.HUT));
		addUri(new ShortcutUri(TreeType.OFFER));
		addUri(new ShortcutUri(TreeType.TOUR));

		addUri(new CategoryTreeUri(TreeType.POI));
		addUri(new CategoryTreeUri(TreeType.HUT));
		addUri(new CategoryTreeUri(TreeType.OFFER));
		addUri(new CategoryTreeUri(TreeType.CONDITION));
		addUri(new CategoryTreeUri(TreeType.TOUR));

		// Both ski resort entries come from the static factories, because that class exposes no
		// public constructor.
		addUri(SkiResortUri.createSkiResortListUri());
		addUri(SkiResortUri.createSnowReportUri());

		addUri(ObjectListUri.createObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createObjectListUri(TreeType.SKIRESORT));
		addUri(ObjectListUri.createInternObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createInternObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createInternObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createInternObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createInternObjectListUri(TreeType.SKIRESORT));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.POI));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.HUT));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.OFFER));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.TOUR));
		addUri(ObjectListUri.createExternObjectListUri(TreeType.SKIRESORT));

		addUri(new TopTipUri());
		addUri(new DynamicMenuUri());
		addUri(new InfoUri());
		addUri(new DownloadMediaUri());
		addUri(new FavoritesUri("memos"));
		addUri(new FavoritesUri("favourites"));
		addUri(new ContentCollectorUri());
		addUri(new AltitudeCollectorUri());
		addUri(new AToBUri());

		// These are plain activity launches. The two-argument form passes only the scheme and the
		// class; the other forms forward a header flag, or a header resource id and a mode value,
		// unchanged to ActivityUri.
		add("map", GMapActivity.class);
		add("emergencyCall", EmergencyCallActivity.class);
		add("tourPlanner", TourPlanningActivity.class);
		add("offlineSettings", SettingsActivity.class, true);
		add("trackRecorder", TrackingTabActivity.class);
		add("myTracks", DetailListTabActivity.class, R.string.Meine_Tracks, 13);
		add("qrCodeReader", QRCodeHelpActivity.class);
		add("skiresorts", SkiresortActivity.class, R.string.Skigebiete, -1);
		addUri(new FeedbackUri());

		add("signErrorReport", ShortcomingsDetectiveActivity.class, true);

		add("compass", CompassActivity.class);
		add("altimeter", AltimeterActivity.class);
		add("slopeAngle", SlopeAngleActivity.class);
		add("peakFinder", AugmentedReality.class);

		add("geogames", GeoGamingActivity.class);
		
		add("wwFilterTest", WWFilterActivity.class);
		add("community", CommunityActivity.class);
		
		addUri(new DirectObjectUri("tour"));
		addUri(new DirectObjectUri("poi"));
		addUri(new DirectObjectUri("skiresort"));

	}

	/**
	 * Also returns true for any uri starting with the submenu or TestingServer config prefix even
	 * when no handler matches it, and getIntent then returns null, so callers must cope with a
	 * null intent. A null uri throws a NullPointerException here.
	 */
	public boolean canHandleUri(final String uri) {
		return uri.startsWith("submenu://") || getMatchingUri(uri) != null || uri.startsWith("config://TestingServer");
	}

	public Intent getIntent(final Context contextFrom, final String headerText, final String uri) {
		// Returns null when no registered handler accepts the uri; otherwise the matching handler
		// receives the caller's context, header text and full uri unchanged.
		NavigationUri dynamicUri = getMatchingUri(uri);
		return (dynamicUri != null) ? dynamicUri.createIntent(contextFrom, headerText, uri) : null;
	}

	/**
	 * Scans the list in order, so the cost grows with the number of handlers, and returns the
	 * first handler that accepts the uri, or null if none does.
	 */
	private NavigationUri getMatchingUri(final String uri) {
		for (NavigationUri eachUri : mUris) {
			if (eachUri.canHandleUri(uri)) {
				return eachUri;
			}
		}
		return null;
	}

	/**
	 * Shorthand that wraps an activity class in an ActivityUri under the given scheme and appends
	 * it to the handler list.
	 */
	private <T> void add(final String myScheme, final Class<T> activityClass) {
		addUri(new ActivityUri<T>(myScheme, activityClass));
	}

	private <T> void add(final String myScheme, final Class<T> activityClass, final boolean putHeader) {
		addUri(new ActivityUri<T>(myScheme, activityClass, putHeader));
	}

	private <T> void add(final String myScheme, final Class<T> activityClass, final int headerResId, final int activityMode) {
		addUri(new ActivityUri<T>(myScheme, activityClass, headerResId, activityMode));
	}

	private void addUri(NavigationUri u) {
		mUris.add(u);
	}

}
