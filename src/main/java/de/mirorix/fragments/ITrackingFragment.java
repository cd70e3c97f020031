package de.mirorix.fragments;

import de.mirorix.objects.GPXTrack;

/**
 * Contract of the fragments shown as tabs of the track recorder: they get the current track.
 */
public interface ITrackingFragment {

    public void onNewTrackData(GPXTrack newTrackData);
}
