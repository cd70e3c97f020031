package de.mirorix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import de.mirorix.alpregio.Limes.R;

/**
 * Contents of map info windows: the marker's title and snippet, optionally with a delete icon (the
 * click on the window itself does the deleting).
 */
public class MapInfoWindow {

    private final Context mContext;

    public MapInfoWindow(Context context) {
        mContext = context;
    }

    /**
     * Null keeps the map's default window frame around {@link #getContents(Marker)}.
     */
    public View getWindow(Marker marker) {
        return null;
    }

    public View getContents(Marker marker) {
        return createContents(marker, false);
    }

    public View getContentsWithDeleteButton(Marker marker) {
        return createContents(marker, true);
    }

    private View createContents(Marker marker, boolean withDeleteButton) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.gmap_routing_infowindow, null);

        TextView title = (TextView) view.findViewById(R.id.routingInfoWindowTitle);
        TextView description = (TextView) view.findViewById(R.id.routingInfoWindowDescription);
        View delete = view.findViewById(R.id.routingInfoWindowDelete);

        String titleText = marker.getTitle();
        title.setText(titleText);
        title.setVisibility(titleText != null && titleText.length() > 0 ? View.VISIBLE : View.GONE);

        String snippet = marker.getSnippet();
        description.setText(snippet);
        description.setVisibility(snippet != null && snippet.length() > 0 ? View.VISIBLE : View.GONE);

        if (delete != null)
            delete.setVisibility(withDeleteButton ? View.VISIBLE : View.GONE);

        return view;
    }
}
