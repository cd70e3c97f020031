/*
 * Lists the usage-tracing aspects. Each one carries the name sent to the tracing backend and a
 * flag saying whether events must carry object ids. tryParseUri maps menu URIs onto a few of them
 * by prefix.
 */
package de.mirorix.tracing;

public enum AspectX {
	TEASER(true, "teaser"),
	DETAIL(true, "detail"),
	APP_INSTALLED("appInstalled"),
	APP_UPDATED("appUpdated"),
	APP_STARTED("appStarted"),
	MAP("map"),
    MAP_OFFLINE("mapOffline"),
	QRCODE_MAP("qrCodeMap"),
	QRCODE_TOUR(true, "tourQrcode"),
	QRCODE_POI(true, "poiQrcode"),
	QRCODE_EXTERNAL("qrCodeExternal"),
	QRCODE_FAILED("qrCodeFailed"),
	SHARED_MAIL(true, "shareByMail"),
	SHARED_TWITTER(true, "shareByTwitter"),
	SHARED_FACEBOOK(true, "shareByFacebook"),
    SETTINGS("miscSettings"),
    MISC_PAGES("miscPage"),
	TOUR_PLANNER("tourplannerPage"),
	TOUR_PLANNED_COMMUNITY("tourPlanned"),
	/**
	 * This has the same backend name as TOUR_PLANNED_COMMUNITY, so requests for the two are
	 * identical. The two TRACK_ entries above this pair work the same way.
	 */
	TOUR_PLANNED_ANONYMOUS("tourPlanned"),
    TRACK_RECORDER("trackRecorderPage"),
    TRACK_RECORDED_COMMUNITY("tourTracked"),
    TRACK_RECORDER_ANONYMOUS("tourTracked"),
    TOOL_ALTITUDE("toolAltitude"),
    TOOL_GRADIENT("toolGradient"),
    TOOL_COMPASS("toolCompass"),
    TOOL_PEAKFINDER("toolPeakFinder"),
    TOOL_EMERGENCY_CALL("toolEmergencyCall"),;

	public final String backendName;
	public final boolean requiresIds;

	/**
	 * Aspects built with this constructor need no object id.
	 */
	AspectX(String backendName) {
		this(false, backendName);
	}

	AspectX(boolean requiresIds, String backendName) {
		this.requiresIds = requiresIds;
		this.backendName = backendName;
	}


	public static AspectX tryParseUri(String uri) {
		if (uri == null)
			return null;

		AspectX aspectX = null;
        if (uri.startsWith("menu://map")) {
            aspectX = AspectX.MAP;
        } else if (uri.startsWith("menu://offlineSettings")) {
            aspectX = AspectX.SETTINGS;
        } else if (uri.startsWith("menu://tourPlanner")) {
            aspectX = AspectX.TOUR_PLANNER;
        } else if (uri.startsWith("menu://trackRecorder")) {
            aspectX = AspectX.TRACK_RECORDER;
        } else if (uri.startsWith("menu://emergencyCall")) {
            aspectX = AspectX.TOOL_EMERGENCY_CALL;
        } else if (uri.startsWith("menu://compass")) {
            aspectX = AspectX.TOOL_COMPASS;
        } else if (uri.startsWith("menu://altimeter")) {
            aspectX = AspectX.TOOL_ALTITUDE;
        } else if (uri.startsWith("menu://slopeAngle")) {
            aspectX = AspectX.TOOL_GRADIENT;
        } else if (uri.startsWith("menu://peakFinder")) {
            aspectX = AspectX.TOOL_PEAKFINDER;
        }
        return aspectX;
	}
}
