package de.mirorix.fragments;

import com.google.android.gms.maps.model.Marker;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.maps.MapClusterInfoWindowClickListener;

/**
 * The marker map of the tour planning and A-to-B screens, a named class so that the fragment
 * manager can make it anew after a rotation or a restore. A single object of the map can be used
 * as a waypoint; the request goes to the marker listener, which the screen's fragment sets again
 * at every resume.
 */
public class WaypointMapFragment extends MarkerMapFragment {
	@Override
	public MapClusterInfoWindowClickListener.InfoWindowOption[] getAdditionalOptions(final Marker marker) {
		return new MapClusterInfoWindowClickListener.InfoWindowOption[] { new MapClusterInfoWindowClickListener.InfoWindowOption(getString(R.string.Als_Wegpunkt_verwenden),
				new Runnable() {
					@Override
					public void run() {
						// Only a marker standing for exactly one clustered object can
						// become a waypoint. Clusters of several objects are ignored.
						QuadTreeNode node = getClusterEngine().tryGetQuadTreeNodeByMarker(marker);
						if (node != null && node.hasSingleClusterable()) {
							getMarkerListener().onNewNamedMarkerRequested(node.getFirstClusterable());
						}
					}
				}) };
	}
}
