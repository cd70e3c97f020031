/*
 * Converts between three forms of a track (GPX XML, the space-separated geometry string and lists
 * of android Location points) and keeps recorded tracks on disk. Writing goes from points through
 * writeGPX, which renames a temp file into place, plus a JSON cache. Reading goes readGPX, then
 * ParsedGPX, toGPXTracks, createTrack and applyTrackPoints, which derives the statistics from the
 * points. loadTrack prefers the JSON cache and falls back to parsing the GPX. Images round-trip as
 * a wpt whose type is "image" and whose link href holds the image id, and an elevation profile is
 * rendered from a tour's geometry into a PNG.
 */
package de.mirorix.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * GPX 1.1 reading and writing, the files of recorded tracks, track statistics and elevation
 * profile images.
 * <p>
 * A recorded track named N lies in the tracks directory as N.gpx (GPX 1.1 with the track points
 * and their times) plus a folder N.tour holding track.json (the GPXTrack with waypoints, images
 * and statistics, written with OAApiV1.cacheGPXTrackToFile), and exported statistics and profile
 * images. N is FileUtils.generateFilename(title), the same as GPXTrack.generateFilename().
 * <p>
 * Geometries are strings of space-separated "longitude,latitude[,altitude]" points.
 */
public class GPXUtils {

	/**
	 * Matched case-insensitively when listing, and its length is cut off the file name in
	 * loadTrack to get the track's file name.
	 */
	public static final String GPX_EXTENSION = ".gpx";
	public static final String TRACK_DIR_EXTENSION = ".tour";
	public static final String TRACK_JSON_FILE = "track.json";

	/**
	 * Written as default namespace and in schemaLocation; readGPX never checks it, so GPX 1.0
	 * files with their own namespace are read the same way.
	 */
	private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";
	/**
	 * Marks a wpt as an image: writeWaypoint emits it as the type, and addWaypoint turns such a
	 * wpt with a link back into a GPXImage.
	 */
	private static final String TYPE_IMAGE = "image";

	private GPXUtils() {
	}

	/**
	 * A track as read from a GPX file: its name and its points (with altitude and time where the
	 * file has them).
	 */
	public static class ParsedTrack {
		public String name;
		/**
		 * Filled in document order; the points of every trkseg of one trk are appended here, so
		 * segments are joined without a break.
		 */
		public final List<Location> points = new ArrayList<Location>();
	}

	/**
	 * The content of a GPX file.
	 */
	public static class ParsedGPX {
		/**
		 * From the metadata name, or a name directly under gpx before the first track as in GPX
		 * 1.0; toGPXTracks uses it as the fallback title.
		 */
		public String name;
		public final List<ParsedTrack> tracks = new ArrayList<ParsedTrack>();
		/**
		 * Waypoints and images of the whole file; toGPXTracks hands a copy of each list to every
		 * track it creates.
		 */
		public final ArrayList<GPXWaypoint> waypoints = new ArrayList<GPXWaypoint>();
		public final ArrayList<GPXImage> images = new ArrayList<GPXImage>();
	}

	// -----------------------------------------------------------------------------------------
	// recorded tracks
	// -----------------------------------------------------------------------------------------

	/**
	 * All recorded and imported tracks of the tracks directory.
	 */
	public static Set<TourOrPoi> getGPXTracks(Context context) {
		// Keeps the listFiles order; a track equal to one already in the set is not added again.
		Set<TourOrPoi> result = new LinkedHashSet<TourOrPoi>();
		File tracksDir = MyApplication.getTracksDirectory();
		File[] files = tracksDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Lower-casing with Locale.US accepts ".GPX" too; directories such as the N.tour
				// folders are skipped.
				return file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(GPX_EXTENSION);
			}
		});
		// listFiles returns null when the directory is missing or unreadable, and the result is
		// then empty.
		if (files != null) {
			for (File file : files) {
				// An unreadable file yields null and is skipped, so one broken file does not stop
				// the listing.
				GPXTrack track = loadTrack(context, file);
				if (track != null) {
					result.add(track);
				}
			}
		}
		Log.d(GPXUtils.class, result.size() + " tracks found in " + tracksDir);
		return result;
	}

	public static File getGPXFile(String filename) {
		// Only builds the path; unlike getTrackDir it creates nothing.
		return new File(MyApplication.getTracksDirectory(), filename + GPX_EXTENSION);
	}

	/**
	 * The folder of a track's additional files (created when missing).
	 */
	public static File getTrackDir(File parentDir, String filename) {
		File dir = new File(parentDir, filename + TRACK_DIR_EXTENSION);
		if (!dir.exists()) {
			// Created here so callers can write into the returned folder straight away, even when
			// they only look it up.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Loads a recorded track: from its track.json when there is one, else from the GPX file.
	 * Returns null when neither can be read.
	 */
	public static GPXTrack loadTrack(Context context, File gpxFile) {
		// Strips the extension by length, which works for ".gpx" and ".GPX" alike: "walk.gpx"
		// gives "walk".
		String filename = gpxFile.getName().substring(0, gpxFile.getName().length() - GPX_EXTENSION.length());
		// Built directly instead of through getTrackDir, so loading never creates the folder.
		File json = new File(new File(gpxFile.getParentFile(), filename + TRACK_DIR_EXTENSION), TRACK_JSON_FILE);
		GPXTrack track = null;
		if (json.exists()) {
			try {
				// The JSON holds waypoints, images and stored statistics, so it wins over the GPX;
				// a read error only logs and falls through to the GPX.
				track = OAApiV1.instance(context).receiveGPXGsonFromFile(json);
			} catch (Exception e) {
				Log.e(GPXUtils.class, "could not read " + json + ": " + e.getMessage());
			}
		}
		if (track == null && gpxFile.exists()) {
			try {
				ParsedGPX gpx = readGPX(gpxFile);
				// Without a merged entry, index 0 is the file's first trk or rte with points, and
				// its statistics are computed afresh from those points.
				List<GPXTrack> tracks = toGPXTracks(gpx, false);
				if (!tracks.isEmpty()) {
					track = tracks.get(0);
					// An unnamed track from a GPX file takes the file name as its title.
					if (track.getTitle() == null || track.getTitle().length() == 0) {
						track.setTitle(filename);
					}
				}
			} catch (Exception e) {
				Log.e(GPXUtils.class, "could not read " + gpxFile + ": " + e.getMessage());
			}
		}
		if (track != null) {
			// Set for both sources, so each loaded track is typed as a GPX track; a missing id
			// defaults to the file name, which is unique within the directory.
			track.setType(DetailedTourOrPoiType.gpxtrack.name());
			if (track.getId() == null) {
				track.setId(filename);
			}
		}
		return track;
	}

	/**
	 * Writes a recorded track into the tracks directory: N.gpx from the given points (or the
	 * track's geometry when there are none) and N.tour/track.json.
	 */
	public static void storeTrack(Context context, GPXTrack track, List<Location> points) throws IOException {
		// Without a title there is no file name, so nothing is written and no error is raised.
		if (track.getTitle() == null) {
			return;
		}
		File tracksDir = MyApplication.getTracksDirectory();
		if (!tracksDir.exists()) {
			tracksDir.mkdirs();
		}
		// The same title gives the same name, so storing again replaces the earlier files of that
		// track.
		String filename = FileUtils.generateFilename(track.getTitle());
		// The GPX is written first; if the JSON write then fails, the new GPX stays and the
		// failure is rethrown as an IOException carrying only the message.
		writeGPX(track, points, new File(tracksDir, filename + GPX_EXTENSION));
		try {
			OAApiV1.instance(context).cacheGPXTrackToFile(track, new File(getTrackDir(tracksDir, filename), TRACK_JSON_FILE));
		} catch (Exception e) {
			throw new IOException("could not write track json: " + e.getMessage());
		}
	}

	// -----------------------------------------------------------------------------------------
	// geometry and statistics
	// -----------------------------------------------------------------------------------------

	/**
	 * The points of a geometry string; points without altitude get none. Broken points are
	 * skipped.
	 */
	public static List<Location> parseGeometry(String geometry) {
		List<Location> points = new ArrayList<Location>();
		if (geometry == null) {
			return points;
		}
		// trim keeps leading or trailing blanks from producing an empty token, and tokens with
		// fewer than two parts are ignored. Example: "11.2,47.5,812 11.21,47.51" gives two points,
		// the second without altitude.
		for (String token : geometry.trim().split("\\s+")) {
			String[] parts = token.split(",");
			if (parts.length >= 2) {
				try {
					Location location = new Location("gpx");
					location.setLongitude(Double.parseDouble(parts[0]));
					location.setLatitude(Double.parseDouble(parts[1]));
					// An empty third part, as in "11.2,47.5,", leaves the point without altitude.
					if (parts.length >= 3 && parts[2].length() > 0) {
						location.setAltitude(Double.parseDouble(parts[2]));
					}
					points.add(location);
				} catch (NumberFormatException e) {
					// skip
				}
			}
		}
		return points;
	}

	/**
	 * The bounds of a geometry's points as { west, south, east, north }, or null when it has no
	 * readable point. Only longitude and latitude are read.
	 */
	public static double[] getGeometryBounds(String geometry) {
		if (geometry == null) {
			return null;
		}
		// Starting at opposite extremes lets the first readable point set all four values.
		double west = Double.MAX_VALUE;
		double south = Double.MAX_VALUE;
		double east = -Double.MAX_VALUE;
		double north = -Double.MAX_VALUE;
		boolean found = false;
		for (String token : geometry.trim().split("\\s+")) {
			String[] parts = token.split(",");
			if (parts.length >= 2) {
				try {
					double lng = Double.parseDouble(parts[0]);
					double lat = Double.parseDouble(parts[1]);
					west = Math.min(west, lng);
					east = Math.max(east, lng);
					south = Math.min(south, lat);
					north = Math.max(north, lat);
					found = true;
				} catch (NumberFormatException e) {
					// skip
				}
			}
		}
		// Example: "11.2,47.5 11.3,47.4" gives {11.2, 47.4, 11.3, 47.5}.
		return found ? new double[] { west, south, east, north } : null;
	}

	/**
	 * The geometry string of the points, e.g. "11.2,47.5,812 11.21,47.51,830".
	 */
	public static String createGeometry(List<Location> points) {
		// Inverse of parseGeometry up to precision: coordinates get six decimals and altitude
		// whole metres, so a point at 11.2, 47.5 with altitude 811.6 becomes
		// "11.200000,47.500000,812".
		StringBuilder sb = new StringBuilder();
		for (Location point : points) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(formatCoordinate(point.getLongitude())).append(',').append(formatCoordinate(point.getLatitude()));
			if (point.hasAltitude()) {
				sb.append(',').append(Math.round(point.getAltitude()));
			}
		}
		return sb.toString();
	}

	private static String formatCoordinate(double value) {
		// Locale.US forces a dot as decimal separator; a locale comma would clash with the commas
		// separating the geometry's values.
		return String.format(Locale.US, "%.6f", value);
	}

	/**
	 * Sets geometry, position and all statistics of a track from its points: length (m), ascent,
	 * descent, lowest and highest point (m), recording and moving time (s, time in min), speeds
	 * (km/h) and the time of the last fix.
	 */
	public static void applyTrackPoints(GPXTrack track, List<Location> points) {
		// Set even for an empty list, giving an empty geometry; all other values then keep what
		// the track had.
		track.setGeometry(createGeometry(points));
		if (points.isEmpty()) {
			return;
		}
		Location first = points.get(0);
		Location last = points.get(points.size() - 1);
		track.setLatitude(first.getLatitude());
		track.setLongitude(first.getLongitude());

		double length = 0;
		int ascent = 0;
		int descent = 0;
		// These start inverted, and stay inverted when no point has altitude, so the check after
		// the loop then leaves min and max unset.
		double minAltitude = Double.MAX_VALUE;
		double maxAltitude = -Double.MAX_VALUE;
		// NaN marks that no altitude has been seen yet.
		double altitudeReference = Double.NaN;
		double movementSeconds = 0;
		double maxSpeed = 0;

		Location previous = null;
		for (Location point : points) {
			if (point.hasAltitude()) {
				double altitude = point.getAltitude();
				minAltitude = Math.min(minAltitude, altitude);
				maxAltitude = Math.max(maxAltitude, altitude);
				if (Double.isNaN(altitudeReference)) {
					altitudeReference = altitude;
				} else if (altitude - altitudeReference >= TrackRecorder.ALTITUDE_THRESHOLD) {
					ascent += (int) Math.round(altitude - altitudeReference);
					altitudeReference = altitude;
				} else if (altitudeReference - altitude >= TrackRecorder.ALTITUDE_THRESHOLD) {
					descent += (int) Math.round(altitudeReference - altitude);
					altitudeReference = altitude;
				}
			}
			if (previous != null) {
				float distance = previous.distanceTo(point);
				length += distance;
				// A time of 0 means unknown; pairs with unknown or non-increasing times add to the
				// length but not to moving time or speed.
				if (previous.getTime() > 0 && point.getTime() > previous.getTime()) {
					double seconds = (point.getTime() - previous.getTime()) / 1000.0;
					double speed = distance / seconds;
					// moving means faster than 0.5 m/s; long gaps (pauses) do not count
					if (speed >= 0.5 && seconds < 600) {
						// Example: 20 m in 10 s is 2 m/s, so the 10 s count and the maximum speed
						// becomes at least 2 m/s, stored below as 7.2 km/h; a 15 minute gap is 900
						// s and is ignored.
						movementSeconds += seconds;
						maxSpeed = Math.max(maxSpeed, speed);
					}
				}
			}
			previous = point;
		}

		track.setLength(length);
		track.setAscent(ascent);
		track.setDescent(descent);
		// True only when at least one point had an altitude.
		if (minAltitude <= maxAltitude) {
			track.setMinAltitude((int) Math.round(minAltitude));
			track.setMaxAltitude((int) Math.round(maxAltitude));
		}

		int recordingSeconds = 0;
		// Uses only the first and last point, so pauses count in the recording time but not in the
		// moving time.
		if (first.getTime() > 0 && last.getTime() > first.getTime()) {
			recordingSeconds = (int) ((last.getTime() - first.getTime()) / 1000);
		}
		track.setRecordingTime(recordingSeconds);
		track.setMovementTime((int) Math.round(movementSeconds));
		// Integer division to whole minutes: 3599 s gives 59.
		track.setTime(recordingSeconds / 60);
		// m/s times 3.6 gives km/h.
		track.setMaxSpeed(maxSpeed * 3.6);
		// Average over the moving time, and below over the whole recording time; each is 0 when
		// its time is 0 rather than dividing by zero.
		track.setAverageSpeed(movementSeconds > 0 ? length / movementSeconds * 3.6 : 0);
		track.setTotalAverageSpeed(recordingSeconds > 0 ? length / recordingSeconds * 3.6 : 0);
		track.setGpsTimestampInMillis(last.getTime());
	}

	// -----------------------------------------------------------------------------------------
	// GPX writing
	// -----------------------------------------------------------------------------------------

	/**
	 * Writes a tour as GPX 1.1: its waypoints and images (for tracks) as wpt and its course as one
	 * trk. The given points are used when there are any, since they carry times; otherwise the
	 * tour's geometry.
	 */
	public static void writeGPX(DetailedTourOrPoi tour, List<Location> points, File file) throws IOException {
		// Null or empty points fall back to the geometry, whose points carry no times, so the trk
		// then has no time elements.
		if (points == null || points.isEmpty()) {
			points = parseGeometry(tour.getGeometry());
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Writes N.gpx.tmp and renames it afterwards, so an exception while writing leaves a
		// previous N.gpx untouched.
		File temp = new File(file.getAbsolutePath() + ".tmp");
		// Explicit UTF-8 to match the encoding declared in the XML header.
		Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
		try {
			writeGPX(tour, points, writer);
		} finally {
			// Closed before the rename so all buffered output is in the temp file.
			writer.close();
		}
		if (file.exists()) {
			file.delete();
		}
		if (!temp.renameTo(file)) {
			throw new IOException("could not write " + file);
		}
	}

	private static void writeGPX(DetailedTourOrPoi tour, List<Location> points, Writer w) throws IOException {
		String title = tour.getTitle() != null ? tour.getTitle() : "";
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write("<gpx version=\"1.1\" creator=\"" + escape(MyApplication.getStringValue(R.string.app_name)) + "\"");
		w.write(" xmlns=\"" + GPX_NAMESPACE + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		w.write(" xsi:schemaLocation=\"" + GPX_NAMESPACE + " http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
		w.write(" <metadata>\n  <name>" + escape(title) + "</name>\n");
		// The metadata time is the first point's time, or the current time when there are no
		// points or the first has no time.
		long time = !points.isEmpty() && points.get(0).getTime() > 0 ? points.get(0).getTime() : System.currentTimeMillis();
		w.write("  <time>" + formatTime(time) + "</time>\n </metadata>\n");

		// Waypoints precede the trk because the GPX 1.1 schema orders wpt before trk. Only a
		// GPXTrack carries waypoints and images; other tours get just metadata and the trk.
		if (tour instanceof GPXTrack) {
			GPXTrack track = (GPXTrack) tour;
			if (track.getGpxWaypoints() != null) {
				for (GPXWaypoint waypoint : track.getGpxWaypoints()) {
					writeWaypoint(w, waypoint, null);
				}
			}
			if (track.getGpxImages() != null) {
				for (GPXImage image : track.getGpxImages()) {
					// The image id becomes the link href, which addWaypoint reads back into a
					// GPXImage.
					writeWaypoint(w, image, image.getId());
				}
			}
		}

		w.write(" <trk>\n  <name>" + escape(title) + "</name>\n");
		if (tour.getType() != null) {
			w.write("  <type>" + escape(tour.getType()) + "</type>\n");
		}
		w.write("  <trkseg>\n");
		// One trkseg holds every point, so segment boundaries are not kept.
		for (Location point : points) {
			w.write("   <trkpt lat=\"" + formatCoordinate(point.getLatitude()) + "\" lon=\"" + formatCoordinate(point.getLongitude()) + "\">");
			if (point.hasAltitude()) {
				// One decimal, with Locale.US for the dot.
				w.write("<ele>" + String.format(Locale.US, "%.1f", point.getAltitude()) + "</ele>");
			}
			// Unknown times (0) are omitted, matching parseTime's 0 for unreadable values on
			// reading.
			if (point.getTime() > 0) {
				w.write("<time>" + formatTime(point.getTime()) + "</time>");
			}
			w.write("</trkpt>\n");
		}
		w.write("  </trkseg>\n </trk>\n</gpx>\n");
	}

	private static void writeWaypoint(Writer w, GPXWaypoint waypoint, String imageLink) throws IOException {
		w.write(" <wpt lat=\"" + formatCoordinate(waypoint.getLatitude()) + "\" lon=\"" + formatCoordinate(waypoint.getLongitude()) + "\">\n");
		if (waypoint.getTitle() != null) {
			w.write("  <name>" + escape(waypoint.getTitle()) + "</name>\n");
		}
		if (imageLink != null) {
			// The link text repeats the name, empty when there is none.
			w.write("  <link href=\"" + escape(imageLink) + "\"><text>" + escape(waypoint.getTitle() != null ? waypoint.getTitle() : "") + "</text></link>\n");
			w.write("  <type>" + TYPE_IMAGE + "</type>\n");
		}
		w.write(" </wpt>\n");
	}

	private static String escape(String s) {
		// Replaces the five XML special characters so text and attribute values stay well formed;
		// other characters below 0x20 except tab, newline and carriage return are dropped, as XML
		// 1.0 does not allow them.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					if (c >= 0x20 || c == '\n' || c == '\t' || c == '\r') {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	private static String formatTime(long millis) {
		// A new formatter per call, as SimpleDateFormat is not thread-safe; UTC with a literal Z
		// suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	// -----------------------------------------------------------------------------------------
	// GPX reading
	// -----------------------------------------------------------------------------------------

	public static ParsedGPX readGPX(File file) throws IOException, XmlPullParserException {
		// The stream is closed even when parsing throws.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return readGPX(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads tracks (trk, and routes as rte), waypoints and images (wpt of type "image") of GPX
	 * 1.0 or 1.1. Every trk or rte becomes one ParsedTrack; its segments are joined.
	 */
	public static ParsedGPX readGPX(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// With namespaces off, prefixed names such as "gpx:trkpt" arrive whole and localName
		// strips the prefix; GPX 1.0 and 1.1 share the element names read here.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser take it from the XML declaration.
		parser.setInput(in, null);

		ParsedGPX result = new ParsedGPX();
		ParsedTrack currentTrack = null;
		Location currentPoint = null;
		boolean inWaypoint = false;
		String wptName = null;
		String wptLink = null;
		String wptType = null;
		boolean inMetadata = false;
		StringBuilder text = new StringBuilder();

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			String tag = localName(parser.getName());
			switch (event) {
				case XmlPullParser.START_TAG:
					// Text is cleared at every start and end tag, so at an end tag it holds only
					// the text since the last tag, such as the digits inside ele.
					text.setLength(0);
					if ("metadata".equals(tag)) {
						inMetadata = true;
					} else if ("trk".equals(tag) || "rte".equals(tag)) {
						currentTrack = new ParsedTrack();
					} else if ("trkpt".equals(tag) || "rtept".equals(tag) || "wpt".equals(tag)) {
						currentPoint = new Location("gpx");
						// A missing or unreadable lat or lon becomes 0 through parseDouble.
						currentPoint.setLatitude(parseDouble(parser.getAttributeValue(null, "lat")));
						currentPoint.setLongitude(parseDouble(parser.getAttributeValue(null, "lon")));
						if ("wpt".equals(tag)) {
							inWaypoint = true;
							// Reset per wpt so the name, link and type of the previous one do not
							// carry over.
							wptName = null;
							wptLink = null;
							wptType = null;
						}
					} else if ("link".equals(tag) && inWaypoint) {
						// Only a wpt's link is kept; links of tracks or metadata are ignored.
						wptLink = parser.getAttributeValue(null, "href");
					}
					break;
				case XmlPullParser.TEXT:
					text.append(parser.getText());
					break;
				case XmlPullParser.END_TAG:
					String value = text.toString().trim();
					if ("metadata".equals(tag)) {
						inMetadata = false;
					} else if ("ele".equals(tag) && currentPoint != null && value.length() > 0) {
						currentPoint.setAltitude(parseDouble(value));
					} else if ("time".equals(tag) && currentPoint != null) {
						long time = parseTime(value);
						// Only positive times are set, keeping 0 as no time, as the rest of the
						// class expects.
						if (time > 0) {
							currentPoint.setTime(time);
						}
					} else if ("name".equals(tag)) {
						// A wpt name goes to the waypoint; a trk or rte name outside any point
						// sets the track name once; otherwise a metadata name, or a top-level name
						// before any track, names the file. Names of track points are dropped.
						if (inWaypoint) {
							wptName = value;
						} else if (currentPoint == null && currentTrack != null && currentTrack.name == null) {
							currentTrack.name = value;
						} else if (inMetadata || (currentTrack == null && result.name == null)) {
							result.name = value;
						}
					} else if ("type".equals(tag) && inWaypoint) {
						wptType = value;
					} else if ("trkpt".equals(tag) || "rtept".equals(tag)) {
						// trkpt or rtept elements outside a trk or rte are discarded.
						if (currentTrack != null && currentPoint != null) {
							currentTrack.points.add(currentPoint);
						}
						currentPoint = null;
					} else if ("wpt".equals(tag)) {
						if (currentPoint != null) {
							addWaypoint(result, currentPoint, wptName, wptLink, wptType);
						}
						currentPoint = null;
						inWaypoint = false;
					} else if ("trk".equals(tag) || "rte".equals(tag)) {
						// Tracks without points are not added.
						if (currentTrack != null && !currentTrack.points.isEmpty()) {
							result.tracks.add(currentTrack);
						}
						currentTrack = null;
					}
					text.setLength(0);
					break;
			}
			event = parser.next();
		}
		return result;
	}

	private static void addWaypoint(ParsedGPX result, Location point, String name, String link, String type) {
		// Integer.MAX_VALUE is stored when the wpt has no ele.
		int altitude = point.hasAltitude() ? (int) Math.round(point.getAltitude()) : Integer.MAX_VALUE;
		// A wpt typed image but without a link becomes an ordinary waypoint.
		if (TYPE_IMAGE.equals(type) && link != null) {
			GPXImage image = new GPXImage();
			image.setId(link);
			image.setTitle(name != null ? name : "");
			image.setLatitude(point.getLatitude());
			image.setLongitude(point.getLongitude());
			image.setAltitude(altitude);
			image.setHeading(Integer.MAX_VALUE);
			result.images.add(image);
		} else {
			GPXWaypoint waypoint = new GPXWaypoint();
			// Unnamed waypoints are numbered by position: with two waypoints already read, the
			// next unnamed one becomes "3". The title also serves as id.
			String title = name != null && name.length() > 0 ? name : Integer.toString(result.waypoints.size() + 1);
			waypoint.setId(title);
			waypoint.setTitle(title);
			waypoint.setLatitude(point.getLatitude());
			waypoint.setLongitude(point.getLongitude());
			waypoint.setAltitude(altitude);
			result.waypoints.add(waypoint);
		}
	}

	/**
	 * Turns the tracks of a GPX file into GPXTracks with statistics. With withMergedTrack, the
	 * first entry joins all tracks into one (titled "all tracks merged") when there are several.
	 * The waypoints and images of the file go to every track.
	 */
	public static List<GPXTrack> toGPXTracks(ParsedGPX gpx, boolean withMergedTrack) {
		List<GPXTrack> result = new ArrayList<GPXTrack>();
		// A merged entry appears only with more than one track; its points are those of every
		// track in file order.
		if (withMergedTrack && gpx.tracks.size() > 1) {
			List<Location> all = new ArrayList<Location>();
			for (ParsedTrack track : gpx.tracks) {
				all.addAll(track.points);
			}
			result.add(createTrack(MyApplication.getStringValue(R.string.alle_Tracks_zusammenfuehren), all, gpx));
		}
		// Counts every track, named or not: with gpx.name "Tour" and three unnamed tracks the
		// titles are "Tour 1", "Tour 2", "Tour 3"; a single unnamed track is just "Tour", and
		// without any name "Track".
		int index = 1;
		for (ParsedTrack track : gpx.tracks) {
			String title = track.name;
			if (title == null || title.length() == 0) {
				title = gpx.name != null && gpx.name.length() > 0 ? gpx.name : "Track";
				if (gpx.tracks.size() > 1) {
					title = title + " " + index;
				}
			}
			result.add(createTrack(title, track.points, gpx));
			index++;
		}
		return result;
	}

	private static GPXTrack createTrack(String title, List<Location> points, ParsedGPX gpx) {
		GPXTrack track = new GPXTrack();
		track.setTitle(title);
		track.setType(DetailedTourOrPoiType.gpxtrack.name());
		applyTrackPoints(track, points);
		if (!gpx.waypoints.isEmpty()) {
			// Each track gets its own list, holding the same waypoint and image objects.
			track.setGpxWaypoints(new ArrayList<GPXWaypoint>(gpx.waypoints));
		}
		if (!gpx.images.isEmpty()) {
			track.setGpxImages(new ArrayList<GPXImage>(gpx.images));
		}
		return track;
	}

	/**
	 * The points of the tracks of a GPX file, for continuing a recording: all tracks joined, or
	 * only the one with the given index (the index of toGPXTracks with a merged entry first).
	 */
	public static List<Location> getTrackPoints(ParsedGPX gpx, int index) {
		List<Location> result = new ArrayList<Location>();
		// With several tracks, index 0 is the merged entry and falls to the last branch, while 1
		// to n select track index - 1. A single track has no merged entry, so 0 selects it.
		// Negative or too large indexes give every point joined.
		if (gpx.tracks.size() > 1 && index > 0 && index <= gpx.tracks.size()) {
			result.addAll(gpx.tracks.get(index - 1).points);
		} else if (gpx.tracks.size() == 1 && index >= 0) {
			result.addAll(gpx.tracks.get(0).points);
		} else {
			for (ParsedTrack track : gpx.tracks) {
				result.addAll(track.points);
			}
		}
		return result;
	}

	private static String localName(String name) {
		if (name == null) {
			return null;
		}
		int colon = name.indexOf(':');
		// "gpx:trkpt" gives "trkpt"; a name without a colon is returned as it is.
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	private static double parseDouble(String s) {
		// Null or unreadable numbers give 0 instead of failing the whole file.
		if (s == null) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Tried in order; the Z letter reads zones like +0200, the form parseTime converts to first.
	 */
	private static final String[] TIME_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss" };

	/**
	 * Milliseconds of an ISO 8601 time such as "2014-06-01T09:12:03Z"; 0 when it cannot be read.
	 * Times without a zone count as UTC.
	 */
	static long parseTime(String value) {
		if (value == null || value.length() == 0) {
			return 0;
		}
		String s = value.trim();
		// A trailing Z becomes +0000 and "+02:00" becomes "+0200", both readable by the Z pattern
		// letter; the length check keeps the index length - 6 valid.
		if (s.endsWith("Z")) {
			s = s.substring(0, s.length() - 1) + "+0000";
		} else if (s.length() > 6 && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')
				&& s.charAt(s.length() - 3) == ':') {
			// "+02:00" -> "+0200"
			s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
		}
		for (String pattern : TIME_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Non-lenient so a value such as hour 25 fails instead of rolling over; the UTC zone
			// applies to times without their own zone.
			format.setLenient(false);
			try {
				return format.parse(s).getTime();
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		// No pattern matched.
		return 0;
	}

	// -----------------------------------------------------------------------------------------
	// elevation profile
	// -----------------------------------------------------------------------------------------

	private static final int PROFILE_WIDTH = 800;
	/**
	 * Pixel sizes: the plot spans x 70 to 785 and y 15 to 260, leaving room for altitude labels on
	 * the left and distance labels below.
	 */
	private static final int PROFILE_HEIGHT = 300;
	private static final int PROFILE_MARGIN_LEFT = 70;
	private static final int PROFILE_MARGIN_BOTTOM = 40;
	private static final int PROFILE_MARGIN = 15;

	/**
	 * Draws the altitude over the distance of the tour's geometry into "Hoehenprofil.png" (the
	 * name from the string resource) in trackDir.
	 *
	 * @return the image's file URL, or null when the geometry has too few points with altitude
	 */
	public static String generateAndStoreElevationProfileImage(File trackDir, DetailedTourOrPoi tour) {
		if (tour == null || trackDir == null) {
			return null;
		}
		List<Location> points = parseGeometry(tour.getGeometry());
		List<double[]> profile = new ArrayList<double[]>();
		// Distance grows over every point, including those without altitude, so x positions follow
		// the real distance when altitudes are missing.
		double distance = 0;
		Location previous = null;
		for (Location point : points) {
			if (previous != null) {
				distance += previous.distanceTo(point);
			}
			previous = point;
			if (point.hasAltitude()) {
				profile.add(new double[] { distance, point.getAltitude() });
			}
		}
		// Two altitude points are needed for a line, and a positive distance for the x scale.
		if (profile.size() < 2 || distance <= 0) {
			return null;
		}

		double minAltitude = Double.MAX_VALUE;
		double maxAltitude = -Double.MAX_VALUE;
		for (double[] p : profile) {
			minAltitude = Math.min(minAltitude, p[1]);
			maxAltitude = Math.max(maxAltitude, p[1]);
		}
		// at least 100 m of range, rounded to tens
		double bottom = Math.floor(minAltitude / 10) * 10;
		// Example: altitudes 812 to 850 give bottom 810 and top max(910, 850) = 910. The span of
		// at least 100 m also keeps top - bottom from being 0 on flat tracks.
		double top = Math.max(bottom + 100, Math.ceil(maxAltitude / 10) * 10);

		Bitmap bitmap = Bitmap.createBitmap(PROFILE_WIDTH, PROFILE_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		float left = PROFILE_MARGIN_LEFT;
		float right = PROFILE_WIDTH - PROFILE_MARGIN;
		float upper = PROFILE_MARGIN;
		float lower = PROFILE_HEIGHT - PROFILE_MARGIN_BOTTOM;

		Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setStrokeWidth(1);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(18);

		// horizontal grid lines with altitudes
		for (int i = 0; i <= 4; i++) {
			// Five lines at quarters of the range; in the example they are labelled 810, 835, 860,
			// 885 and 910 m.
			float y = lower - (lower - upper) * i / 4f;
			canvas.drawLine(left, y, right, y, gridPaint);
			double altitude = bottom + (top - bottom) * i / 4.0;
			canvas.drawText(Math.round(altitude) + " m", 5, y + 6, textPaint);
		}
		// distance labels
		for (int i = 0; i <= 4; i++) {
			float x = left + (right - left) * i / 4f;
			canvas.drawLine(x, upper, x, lower, gridPaint);
			double km = distance * i / 4.0 / 1000.0;
			// The default locale applies to this display text, unlike the file formats. The label
			// x is capped at 720 so the last label, whose line is at x 785, stays inside the 800
			// pixel image.
			String label = String.format(Locale.getDefault(), "%.1f km", km);
			canvas.drawText(label, Math.min(x - 20, PROFILE_WIDTH - 80), PROFILE_HEIGHT - 12, textPaint);
		}

		Path area = new Path();
		Path line = new Path();
		boolean firstPoint = true;
		for (double[] p : profile) {
			// x maps distance onto left to right; y maps altitude from bottom to top onto lower to
			// upper, so higher altitude means smaller y.
			float x = (float) (left + (right - left) * p[0] / distance);
			float y = (float) (lower - (lower - upper) * (p[1] - bottom) / (top - bottom));
			if (firstPoint) {
				// The filled area starts on the baseline under the first point, follows the
				// profile and closes through the lower right corner.
				area.moveTo(x, lower);
				area.lineTo(x, y);
				line.moveTo(x, y);
				firstPoint = false;
			} else {
				area.lineTo(x, y);
				line.lineTo(x, y);
			}
		}
		area.lineTo(right, lower);
		area.close();

		Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		areaPaint.setStyle(Paint.Style.FILL);
		areaPaint.setColor(Color.argb(120, 120, 170, 60));
		canvas.drawPath(area, areaPaint);
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		linePaint.setColor(Color.rgb(70, 110, 20));
		canvas.drawPath(line, linePaint);

		if (!trackDir.exists()) {
			trackDir.mkdirs();
		}
		// The file name comes from a string resource.
		File file = new File(trackDir, MyApplication.getStringValue(R.string.Hoehenprofil) + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(GPXUtils.class, "could not write " + file + ": " + e.getMessage());
			return null;
		} finally {
			// Pixel memory is released whether or not writing succeeded; compress has already run
			// by then.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		// A file URL of the written PNG.
		return "file://" + file.getAbsolutePath();
	}
}
