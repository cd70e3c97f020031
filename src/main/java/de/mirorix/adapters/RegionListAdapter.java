package de.mirorix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of regions in the region list and the region search. With "hide empty regions" on,
 * regions without content are left out.
 */
public class RegionListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<Region> mElements = new ArrayList<Region>();
    private final List<Region> mVisibleElements = new ArrayList<Region>();
    private boolean mHideEmptyRegions;

    public RegionListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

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
    public int getCount() {
        return mVisibleElements.size();
    }

    @Override
    public Object getItem(int position) {
        return mVisibleElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.region_list_item, parent, false);
        }
        final TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(mVisibleElements.get(position).getName());
        }
        return view;
    }

    private void updateVisibleElements() {
        mVisibleElements.clear();
        for (Region region : mElements) {
            if (region != null && (!mHideEmptyRegions || region.hasContent())) {
                mVisibleElements.add(region);
            }
        }
    }
}
