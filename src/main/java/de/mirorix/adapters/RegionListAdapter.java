/*
 * Keeps the full region list and a filtered copy, and ListRowAdapter builds the rows from the
 * copy. Both setters and notifyDataSetChanged rebuild the copy, so counts and positions refer to
 * visible regions only.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of regions in the region list and the region search. With "hide empty regions" on,
 * regions without content are left out.
 */
public class RegionListAdapter extends ListRowAdapter<Region> {

    /**
     * The list is kept by reference; changes to it show after the next notifyDataSetChanged.
     */
    private List<Region> mElements = new ArrayList<Region>();
    private final List<Region> mVisibleElements = new ArrayList<Region>();
    private boolean mHideEmptyRegions;

    public RegionListAdapter(Context context) {
        super(context, R.layout.region_list_item);
    }

    /**
     * The visible list is rebuilt here, but the view is not notified; the caller has to call
     * notifyDataSetChanged.
     */
    public void setHideEmptyRegions(boolean hideEmptyRegions) {
        mHideEmptyRegions = hideEmptyRegions;
        updateVisibleElements();
    }

    public void setElements(List<Region> elements) {
        mElements = elements != null ? elements : new ArrayList<Region>();
        updateVisibleElements();
    }

    @Override
    public void notifyDataSetChanged() {
        // The content counts may have changed since the last call.
        updateVisibleElements();
        super.notifyDataSetChanged();
    }

    @Override
    protected List<Region> getRowItems() {
        return mVisibleElements;
    }

    @Override
    protected void bindRow(View view, Region item, int position) {
        final TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(item.getName());
        }
    }

    private void updateVisibleElements() {
        mVisibleElements.clear();
        for (Region region : mElements) {
            // Null entries are dropped in every case. For example, [a, null, empty b] gives [a, b]
            // with hiding off and [a] with hiding on.
            if (region != null && (!mHideEmptyRegions || region.hasContent())) {
                mVisibleElements.add(region);
            }
        }
    }
}
