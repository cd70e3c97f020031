package de.mirorix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * Adapter of the country, province and region spinners. With "hide empty regions" on, regions
 * without content are shown greyed out and can't be chosen.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<Region> {

    private static final float DISABLED_ALPHA = 0.4f;

    private boolean mHideEmptyRegions;

    public CustomSpinnerAdapter(Context context, int textViewResourceId, List<Region> regions) {
        super(context, textViewResourceId, regions);
    }

    public void setHideEmptyRegions(boolean hideEmptyRegions) {
        mHideEmptyRegions = hideEmptyRegions;
    }

    /**
     * @return the position of the region with the id, or 0 if it is not in the list
     */
    public int getPositionByRegionId(String regionId) {
        if (regionId != null) {
            for (int i = 0; i < getCount(); i++) {
                final Region region = getItem(i);
                if (region != null && regionId.equals(region.getId())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * @return the first position that can be chosen, or 0 if there is none
     */
    public int getFirstUsefulPosition() {
        for (int i = 0; i < getCount(); i++) {
            if (!isItemDisabled(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * @return true if the region at the position has no content and empty regions are hidden
     */
    public boolean isItemDisabled(int position) {
        if (!mHideEmptyRegions || position < 0 || position >= getCount()) {
            return false;
        }
        final Region region = getItem(position);
        return region == null || !region.hasContent();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !mHideEmptyRegions;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isItemDisabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    private View bind(View view, int position) {
        final Region region = getItem(position);
        final TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        if (textView != null && region != null) {
            textView.setText(region.getName());
        }
        view.setAlpha(isItemDisabled(position) ? DISABLED_ALPHA : 1f);
        return view;
    }
}
