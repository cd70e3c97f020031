package de.mirorix.iconnav;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;

/**
 * Base of the fragments that show a navigation menu (list, icon grid, ADAC grid) and report clicks
 * on its items to a listener.
 */
public abstract class NavigationFragment extends Fragment {

    protected NavigationItem mNavigationMenu;
    protected NavigationItemsHelper.NavigationItemClickListener mNavigationItemClickListener;
    private int mDividerColor;

    private static final String KEY_MENU = "navigationMenu";
    private static final String KEY_DIVIDER_COLOR = "dividerColor";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment restored by the fragment manager gets the host as listener again.
        if (mNavigationItemClickListener == null && activity instanceof NavigationItemsHelper.NavigationItemClickListener) {
            mNavigationItemClickListener = (NavigationItemsHelper.NavigationItemClickListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && mNavigationMenu == null) {
            mNavigationMenu = savedInstanceState.getParcelable(KEY_MENU);
            mDividerColor = savedInstanceState.getInt(KEY_DIVIDER_COLOR, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavigationMenu != null) {
            outState.putParcelable(KEY_MENU, mNavigationMenu);
        }
        outState.putInt(KEY_DIVIDER_COLOR, mDividerColor);
    }

    public void setNavigationMenu(NavigationItem navigationMenu) {
        mNavigationMenu = navigationMenu;
    }

    public void setNavigationItemClickListener(NavigationItemsHelper.NavigationItemClickListener listener) {
        mNavigationItemClickListener = listener;
    }

    /**
     * @param colorResId colour resource of the dividers, 0 for none
     */
    public void setDividerColor(int colorResId) {
        mDividerColor = colorResId;
    }

    /**
     * @return the colour resource of the dividers, 0 if none is set
     */
    public int getDividerColor() {
        return mDividerColor;
    }

    /**
     * Forwards a click on an item to the listener.
     */
    protected void onItemClicked(NavigationItem item) {
        if (mNavigationItemClickListener != null && item != null) {
            mNavigationItemClickListener.onNavigationItemClicked(item);
        }
    }
}
