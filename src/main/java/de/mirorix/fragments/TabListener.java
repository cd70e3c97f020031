/*
 * Ties one fragment to an ActionBar tab and keeps it in the support fragment manager under a fixed
 * tag. The constructor makes sure the fragment exists in a detached state. Selecting the tab
 * attaches it and tells every registered global listener the tag; unselecting detaches it. The
 * framework callbacks ignore the platform transaction they are given. Each runs the
 * support-library version inside its own support transaction, which it commits.
 */
package de.mirorix.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import de.mirorix.alpregio.Limes.R;

import java.util.ArrayList;
import java.util.List;

public class TabListener<T extends Fragment> implements ActionBar.TabListener {

    private Fragment mFragment;
    private final FragmentActivity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private final Bundle mArgs;
    private List<ActionBarManager.GlobalTabListener> mGlobalTabListeners;

    /**
     * Constructor used each time a new tab is created.
     * 
     * @param activity
     *            The host Activity, used to instantiate the fragment
     * @param tag
     *            The identifier tag for the fragment
     * @param clz
     *            The fragment's Class, used to instantiate the fragment
     */
    public TabListener(final FragmentActivity activity, final String tag, final Class<T> clz) {
        // Leaves the fragment arguments as null.
        this(activity, tag, clz, null);
    }

    public TabListener(final FragmentActivity activity, final String tag, final Class<T> clz, final Bundle args) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        mArgs = args;

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state. If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);

        // A new fragment is added to R.id.realtabcontent and detached in the same commit, so it
        // exists under its tag without being shown until its tab is selected.
        if (mFragment == null) {
            mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
            mActivity.getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, mFragment, mTag).detach(mFragment).commit();
        } else if (!mFragment.isDetached()) {
            mActivity.getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
        }

        mGlobalTabListeners = new ArrayList<ActionBarManager.GlobalTabListener>();
    }

    public String getFragmentTag() {
        return mTag;
    }

    public Class<T> getFragmentClass() {
        return mClass;
    }

    public Bundle getFragmentArgs() {
        return mArgs;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public void setFragment(final Fragment fragment) {
        this.mFragment = fragment;
    }

    public void addGlobalTabListener(final ActionBarManager.GlobalTabListener globalTabListener) {
        // Adding the same listener twice has no effect, because contains compares entries with
        // equals.
        if (!mGlobalTabListeners.contains(globalTabListener)) {
            mGlobalTabListeners.add(globalTabListener);
        }
    }

    public void onTabSelected(final ActionBar.Tab tab, final android.support.v4.app.FragmentTransaction ft) {
        // Only adds the attach to the given transaction; the caller commits it.
        ft.attach(mFragment);

        if (mGlobalTabListeners.size() > 0) {
            for (ActionBarManager.GlobalTabListener globalTabListener : mGlobalTabListeners) {
                // Null entries in the list are skipped and get no call.
                if (globalTabListener != null) {
                    globalTabListener.onTabSelected(mTag);
                }
            }
        }
    }

    public void onTabUnselected(final ActionBar.Tab tab, final android.support.v4.app.FragmentTransaction ft) {
        ft.detach(mFragment);
    }

    /**
     * Reselecting a tab changes nothing.
     */
    public void onTabReselected(final ActionBar.Tab tab, final android.support.v4.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, final android.app.FragmentTransaction ft) {
        // The platform transaction cannot hold support fragments, so a support transaction is
        // created, filled by the overload and committed here.
        FragmentTransaction ftSupport = mActivity.getSupportFragmentManager().beginTransaction();
        onTabSelected(tab, ftSupport);
        ftSupport.commit();
    }

    @Override
    public void onTabUnselected(final ActionBar.Tab tab, final android.app.FragmentTransaction ft) {
        FragmentTransaction ftSupport = mActivity.getSupportFragmentManager().beginTransaction();
        onTabUnselected(tab, ftSupport);
        ftSupport.commit();
    }

    @Override
    public void onTabReselected(final ActionBar.Tab tab, final android.app.FragmentTransaction ft) {

    }
}
