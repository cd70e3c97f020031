package de.mirorix.tracking;

import android.location.Location;

import java.util.Vector;

/**
 * Told about the progress of a TrackRecorder. All calls come on the main thread.
 */
public interface ITrackRecorderListener {

	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus);

	/**
	 * @param trackPoints all points recorded so far, the new one last
	 */
	public void onNewTrackPoint(Vector<Location> trackPoints, Location newTrackPoint);

	/**
	 * Called once a second while recording.
	 */
	public void onTick(int passedSeconds);

	/**
	 * A coarse position (e.g. from the network) that is not recorded, for use while GPS is
	 * missing.
	 */
	public void onNewEstimatedLocation(Location location);
}
