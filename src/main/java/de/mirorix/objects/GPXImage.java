package de.mirorix.objects;

/**
 * A photo taken while recording a track: a waypoint whose id is the "file://" uri of the image,
 * with the compass heading of the camera (Integer.MAX_VALUE when unknown).
 */
public class GPXImage extends GPXWaypoint {
	private int heading = Integer.MAX_VALUE;

	public GPXImage() {
	}

	/**
	 * Degrees from north; Integer.MAX_VALUE when unknown.
	 */
	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public boolean hasHeading() {
		return heading != Integer.MAX_VALUE;
	}
}
