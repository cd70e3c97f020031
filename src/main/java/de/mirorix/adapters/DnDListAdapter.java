package de.mirorix.adapters;

import android.content.Context;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Waypoint list of the tour planner, backed by RoutingContainer.instance(). Each row shows the
 * waypoint's letter, its address and whether it is start, waypoint or destination. A last row
 * offers to add a waypoint.
 */
public class DnDListAdapter extends BaseAdapter {

    private final List<RoutingAddress> mItems = new ArrayList<RoutingAddress>();

    /**
     * @param fragment the tour planner showing the list
     */
    public DnDListAdapter(Fragment fragment) {
        super();
    }

    /**
     * Readable address for lists and map snippets: the address lines, or the coordinates if the
     * address has no lines.
     */
    public static String convertAddressToString(Address address) {
        if (address == null) {
            return "";
        }
        final String readable = LocationUtils.getReadableAddressString(address, ", ");
        if (readable != null && readable.trim().length() > 0) {
            return readable;
        }
        if (address.hasLatitude() && address.hasLongitude()) {
            return String.format(Locale.GERMAN, "%.5f, %.5f", address.getLatitude(), address.getLongitude());
        }
        return "";
    }

    /**
     * Reloads the waypoints from the routing container.
     */
    public void resetItems() {
        mItems.clear();
        final Vector<RoutingAddress> items = RoutingContainer.instance().getItems();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void deleteItem(int position) {
        if (position >= 0 && position < RoutingContainer.instance().getItemsSize()) {
            // the container drops the legs to and from the waypoint
            RoutingContainer.instance().removeItem(position);
        }
        resetItems();
    }

    /**
     * Moves a waypoint; a target behind the last waypoint makes it the last one.
     */
    public void moveItem(int from, int to) {
        final RoutingContainer container = RoutingContainer.instance();
        final int size = container.getItemsSize();
        if (from >= 0 && from < size && to >= 0 && from != to) {
            final int target = Math.min(to, size - 1);
            final Vector<RoutingAddress> items = container.getItems();
            final RoutingAddress moved = items.remove(from);
            items.add(target, moved);
            // the legs no longer fit the order of the waypoints
            container.clearResults();
        }
        resetItems();
    }

    @Override
    public int getCount() {
        // the last row adds a waypoint
        return mItems.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dnd_list_item, parent, false);
        }
        final Context context = parent.getContext();
        final TextView letter = (TextView) view.findViewById(R.id.dndItem_textViewLetter);
        final TextView description = (TextView) view.findViewById(R.id.dndItem_textViewDesc);
        final TextView hint = (TextView) view.findViewById(R.id.dndItem_textViewHint);
        final View dragIndicator = view.findViewById(R.id.dndItem_dragIndicator);

        letter.setText(getLetter(position));
        if (position < mItems.size()) {
            description.setText(convertAddressToString(mItems.get(position)));
            hint.setText(getHint(context, position));
            hint.setVisibility(View.VISIBLE);
            dragIndicator.setVisibility(View.VISIBLE);
        } else {
            description.setText(context.getString(R.string.Hinzufuegen));
            hint.setVisibility(View.GONE);
            dragIndicator.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private String getHint(Context context, int position) {
        if (position == 0) {
            return context.getString(R.string.Startpunkt);
        } else if (position == mItems.size() - 1 && !RoutingContainer.instance().isRoundTour()) {
            return context.getString(R.string.Zielpunkt);
        }
        return context.getString(R.string.Wegpunkte);
    }

    /**
     * A, B, ... Z, then AA, AB, ...
     */
    private static String getLetter(int position) {
        final StringBuilder result = new StringBuilder();
        int value = position;
        do {
            result.insert(0, (char) ('A' + value % 26));
            value = value / 26 - 1;
        } while (value >= 0);
        return result.toString();
    }
}
