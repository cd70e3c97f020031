package de.mirorix.objects;

/**
 * A named point of a recorded track: id, title, position and altitude (Integer.MAX_VALUE when
 * unknown). The check state is only used by the waypoint list.
 */
public class GPXWaypoint {
	private String id;
	private String title;
	private double latitude;
	private double longitude;
	private int altitude = Integer.MAX_VALUE;

	private transient boolean checkedInListView;

	public GPXWaypoint() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Metres; Integer.MAX_VALUE when unknown.
	 */
	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public boolean hasAltitude() {
		return altitude != Integer.MAX_VALUE;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}
}
