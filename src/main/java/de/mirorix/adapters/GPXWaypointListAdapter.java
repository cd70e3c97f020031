/*
 * Binds the waypoints and photos of a track to list rows through ListRowAdapter, which inflates
 * each row and calls bindRow. The item list is shared with its owner by reference. The edit mode's
 * state lives in each item's checked flag: the check box listener writes it,
 * setCheckBoxModeEnabled(false) resets it for every item, and the two photo getters read the
 * photos in list order.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXWaypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the waypoints or photos of a recorded track: icon, title and distance from the current
 * position, with a check box in the edit mode that marks the row for deletion.
 */
public class GPXWaypointListAdapter extends ListRowAdapter<GPXWaypoint> implements CompoundButton.OnCheckedChangeListener {

    /**
     * This is the caller's own list object, so getCount and the row positions follow its current
     * contents.
     */
    private final List<GPXWaypoint> mItems;
    private boolean mCheckBoxModeEnabled;

    public GPXWaypointListAdapter(Activity activity, ArrayList<GPXWaypoint> items) {
        super(activity, R.layout.gpx_list_item);
        // The list is kept by reference; the fragment changes it in place.
        mItems = items;
    }

    /**
     * Only switching the mode off clears the marks. Rows already shown change their check box
     * visibility only when they are bound again.
     */
    public void setCheckBoxModeEnabled(boolean enabled) {
        mCheckBoxModeEnabled = enabled;
        if (!enabled) {
            for (GPXWaypoint item : mItems) {
                item.setCheckedInListView(false);
            }
        }
    }

    /**
     * @return the ids (file paths) of the photos, in list order
     */
    public String[] getImageIds() {
        // Pins are skipped, so an index here is not a row position. For example, rows [pin, photo,
        // photo] give an array of two ids.
        final List<String> ids = new ArrayList<String>();
        for (GPXWaypoint item : mItems) {
            if (item instanceof GPXImage) {
                ids.add(item.getId());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * @return the titles of the photos, in list order
     */
    public String[] getImageDescriptions() {
        final List<String> titles = new ArrayList<String>();
        for (GPXWaypoint item : mItems) {
            if (item instanceof GPXImage) {
                // A null title becomes an empty string, so this array matches getImageIds entry
                // for entry.
                titles.add(item.getTitle() != null ? item.getTitle() : "");
            }
        }
        return titles.toArray(new String[titles.size()]);
    }

    @Override
    protected List<GPXWaypoint> getRowItems() {
        return mItems;
    }

    @Override
    protected void bindRow(View view, GPXWaypoint item, int position) {
        final View checkBoxLayout = view.findViewById(R.id.gpxItemCheckBoxLayout);
        final ImageView icon = (ImageView) view.findViewById(R.id.gpxItemIcon);
        final TextView title = (TextView) view.findViewById(R.id.gpxItemTitle);
        final TextView distance = (TextView) view.findViewById(R.id.gpxItemDistance);

        icon.setImageResource(item instanceof GPXImage ? R.drawable.img_icon_photo : R.drawable.img_icon_pin);
        title.setText(item.getTitle());

        // Without a known position the distance text is left empty.
        final Location current = LocationManagement.instance().getLastKnownLocation();
        final String distanceText = current != null
                ? LocationUtils.getReadableDistanceBetweenLocations(current, LocationUtils.createLocation(item)) : null;
        distance.setText(distanceText != null ? distanceText : "");

        // The check box is the first child of its layout (GPXListFragment relies on that).
        final CheckBox checkBox = findCheckBox(checkBoxLayout);
        if (checkBox != null) {
            // The listener is detached while a reused row's state is set, so setChecked does not
            // fire onCheckedChanged for it.
            checkBox.setOnCheckedChangeListener(null);
            // onCheckedChanged uses this position tag to find the row's item.
            checkBox.setTag(position);
            checkBox.setChecked(item.isCheckedInListView());
            checkBox.setOnCheckedChangeListener(this);
        }
        // Hiding the layout also hides the check box, so marks can only change in the edit mode.
        checkBoxLayout.setVisibility(mCheckBoxModeEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Object tag = buttonView.getTag();
        // A tag that is not an Integer, or a position outside the current list (for example after
        // items were removed), is ignored.
        if (tag instanceof Integer) {
            final int position = (Integer) tag;
            if (position >= 0 && position < mItems.size()) {
                mItems.get(position).setCheckedInListView(isChecked);
            }
        }
    }

    /**
     * Accepts a layout that is itself a check box or has one as its first child. Otherwise it
     * returns null and bindRow skips the check box.
     */
    private static CheckBox findCheckBox(View checkBoxLayout) {
        if (checkBoxLayout instanceof CheckBox) {
            return (CheckBox) checkBoxLayout;
        }
        if (checkBoxLayout instanceof ViewGroup && ((ViewGroup) checkBoxLayout).getChildCount() > 0
                && ((ViewGroup) checkBoxLayout).getChildAt(0) instanceof CheckBox) {
            return (CheckBox) ((ViewGroup) checkBoxLayout).getChildAt(0);
        }
        return null;
    }
}
