package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded track: a tour of type gpxtrack with its waypoints and photos, recording and movement
 * time (seconds), speeds (km/h) and the GPS time of the last point. Stored as Gson JSON in the
 * tracks directory.
 */
public class GPXTrack extends DetailedTourOrPoi {
	private ArrayList<GPXWaypoint> gpxWaypoints;
	private ArrayList<GPXImage> gpxImages;
	private int recordingTime;
	private int movementTime;
	private double averageSpeed;
	private double totalAverageSpeed;
	private double maxSpeed;
	private long gpsTimestampInMillis;

	public GPXTrack() {
		setType(DetailedTourOrPoiType.gpxtrack.name());
	}

	/**
	 * May be null until the first waypoint is added.
	 */
	public List<GPXWaypoint> getGpxWaypoints() {
		return gpxWaypoints;
	}

	public void setGpxWaypoints(ArrayList<GPXWaypoint> gpxWaypoints) {
		this.gpxWaypoints = gpxWaypoints;
	}

	/**
	 * May be null until the first photo is added.
	 */
	public List<GPXImage> getGpxImages() {
		return gpxImages;
	}

	public void setGpxImages(ArrayList<GPXImage> gpxImages) {
		this.gpxImages = gpxImages;
	}

	/**
	 * Waypoints followed by photos, in a new list on each call (removing from it changes nothing
	 * stored).
	 */
	public ArrayList<GPXWaypoint> getGpxItems() {
		ArrayList<GPXWaypoint> items = new ArrayList<GPXWaypoint>();
		if (gpxWaypoints != null) {
			items.addAll(gpxWaypoints);
		}
		if (gpxImages != null) {
			items.addAll(gpxImages);
		}
		return items;
	}

	/**
	 * Seconds from start to end of the recording.
	 */
	public int getRecordingTime() {
		return recordingTime;
	}

	public void setRecordingTime(int recordingTime) {
		this.recordingTime = recordingTime;
	}

	/**
	 * Seconds in motion.
	 */
	public int getMovementTime() {
		return movementTime;
	}

	public void setMovementTime(int movementTime) {
		this.movementTime = movementTime;
	}

	/**
	 * Average speed in motion, km/h.
	 */
	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	/**
	 * Average speed over the whole recording time, km/h.
	 */
	public double getTotalAverageSpeed() {
		return totalAverageSpeed;
	}

	public void setTotalAverageSpeed(double totalAverageSpeed) {
		this.totalAverageSpeed = totalAverageSpeed;
	}

	/**
	 * km/h.
	 */
	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	/**
	 * GPS time of the last recorded point; 0 when unknown.
	 */
	public long getGpsTimestampInMillis() {
		return gpsTimestampInMillis;
	}

	public void setGpsTimestampInMillis(long gpsTimestampInMillis) {
		this.gpsTimestampInMillis = gpsTimestampInMillis;
	}
}
