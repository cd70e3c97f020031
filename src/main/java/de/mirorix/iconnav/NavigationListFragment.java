/*
 * Hosts a ListView of the navigation menu inherited as mNavigationMenu and forwards row taps to
 * mNavigationItemClickListener. setDisplayIcons only takes effect if called before onCreateView,
 * because the flag is passed only into a newly built adapter. setEditModeEnabled works before or
 * after the view exists: with an adapter it applies at once, otherwise it stores the read-only
 * items and listener for onCreateView to apply.
 */
package de.mirorix.iconnav;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.DimensionUtils;

public class NavigationListFragment extends NavigationFragment implements AdapterView.OnItemClickListener {

    private NavigationListAdapter mAdapter;
    private boolean mDisplayIcons;

    private NavigationItem[] mReadonlyNavigationItems;
    private IEditNavigationItemListener mEditListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView mNavigationListView = (ListView) inflater.inflate(R.layout.navigation_list_fragment, container, false);

        // A divider resource id of 0 keeps the list's default divider; otherwise a 1dp line in
        // that colour is drawn.
        if (getDividerColor() != 0) {
            mNavigationListView.setDivider(new ColorDrawable(getResources().getColor(getDividerColor())));
            mNavigationListView.setDividerHeight(DimensionUtils.dpToPx(getActivity(), 1));
        }

        // Without a menu no adapter is created, and later edit-mode calls are only stored.
        if (mNavigationMenu != null) {
            mAdapter = new NavigationListAdapter(getActivity(), mNavigationMenu.asList(), mDisplayIcons);
            // Non-null only if edit mode was requested before the view existed; the stored
            // listener is applied with it.
            if (mReadonlyNavigationItems != null) {
                mAdapter.setEditModeEnabled(true, mReadonlyNavigationItems);
                mAdapter.setEditListener(mEditListener);
            }
            mNavigationListView.setAdapter(mAdapter);
            mNavigationListView.setOnItemClickListener(this);

            mAdapter.notifyDataSetChanged();
        }

        return mNavigationListView;
    }

    public void setDisplayIcons(boolean displayIcons) {
        this.mDisplayIcons = displayIcons;
    }

    public void setEditModeEnabled(boolean editModeEnable, IEditNavigationItemListener editListener, NavigationItem... readonlyNavigationItems) {
        // Cleared first so a stored request does not outlive a later call that disables edit mode
        // or applies it directly.
        this.mReadonlyNavigationItems = null;
        if (mAdapter != null) {
            mAdapter.setEditModeEnabled(editModeEnable, readonlyNavigationItems);
            mAdapter.setEditListener(editListener);
            mAdapter.notifyDataSetChanged();
        } else if (editModeEnable) {
            this.mReadonlyNavigationItems = readonlyNavigationItems;
            this.mEditListener = editListener;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No clicks arrive here in edit mode, since the adapter disables all rows then.
        final NavigationItem item = (NavigationItem) parent.getAdapter().getItem(position);
        if (mNavigationItemClickListener != null) {
            mNavigationItemClickListener.onNavigationItemClicked(item);
        }
    }

}
