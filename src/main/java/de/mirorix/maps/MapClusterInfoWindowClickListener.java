package de.mirorix.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.clustering.MapClusterEngine;
import de.mirorix.clustering.QuadTreeNode;

/**
 * Handles taps on info windows. A cluster of several objects is zoomed into. For other markers
 * the provider's additional options (e.g. "use as waypoint") are offered next to its default
 * action (showing the details, or deleting a user-set marker); without additional options the
 * provider's callback runs at once.
 */
public class MapClusterInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

    /**
     * Supplies the options of an info window and handles the default action.
     */
    public interface ClusterInfoWindowOptionProvider {
        /**
         * Options offered besides the default action; null or empty for none.
         */
        InfoWindowOption[] getAdditionalOptions(Marker marker);

        /**
         * The default action of a tapped info window.
         */
        void onInfoWindowClickedCallback(Marker marker);
    }

    /**
     * One option of an info window: its label and what it does.
     */
    public static class InfoWindowOption {
        private final String mLabel;
        private final Runnable mAction;

        public InfoWindowOption(String label, Runnable action) {
            mLabel = label;
            mAction = action;
        }

        public String getLabel() {
            return mLabel;
        }

        public void run() {
            if (mAction != null) {
                mAction.run();
            }
        }
    }

    private final Activity mActivity;
    private final MapClusterEngine mClusterEngine;
    private final ClusterInfoWindowOptionProvider mProvider;

    public MapClusterInfoWindowClickListener(Activity activity, MapClusterEngine clusterEngine,
            ClusterInfoWindowOptionProvider provider) {
        mActivity = activity;
        mClusterEngine = clusterEngine;
        mProvider = provider;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        QuadTreeNode node = mClusterEngine != null ? mClusterEngine.tryGetQuadTreeNodeByMarker(marker) : null;
        if (node != null && !node.hasSingleClusterable()) {
            marker.hideInfoWindow();
            mClusterEngine.zoomIntoCluster(node);
            return;
        }

        final InfoWindowOption[] additionalOptions = mProvider != null ? mProvider.getAdditionalOptions(marker) : null;
        if (additionalOptions == null || additionalOptions.length == 0 || mActivity == null) {
            if (mProvider != null) {
                mProvider.onInfoWindowClickedCallback(marker);
            }
            return;
        }

        // The first entry is the provider's default action: an object of the list (a cluster
        // marker) shows its details, a user-set marker is deleted.
        String[] labels = new String[additionalOptions.length + 1];
        labels[0] = mActivity.getString(node != null ? R.string.Details_anzeigen : R.string.Loeschen);
        for (int i = 0; i < additionalOptions.length; i++) {
            labels[i + 1] = additionalOptions[i].getLabel();
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(marker.getTitle())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            mProvider.onInfoWindowClickedCallback(marker);
                        } else {
                            additionalOptions[which - 1].run();
                        }
                    }
                })
                .setNegativeButton(R.string.Abbrechen, null)
                .show();
    }
}
