/*
 * Builds action bar navigation tabs for the profile, the profile editor and the account, each
 * backed by a TabListener that opens its fragment class with a sub-bundle of the arguments. The
 * editor tab stays hidden except while an EditProfileMode action mode runs: creating the mode
 * swaps the profile tab for the editor tab, and destroying it swaps back. Tabs are located by
 * fragment class name, the tag also given to each TabListener. Across recreation, the edit-mode
 * flag and a tab index are saved; the index is the one onPause recorded in UserData.
 */
package de.mirorix.community;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.TabListener;

public class UserFragment extends CommunityFragment {
	/**
	 * Private because only this fragment's own saved state uses it, unlike the public keys that
	 * callers put into the arguments.
	 */
	private static final String EDIT_MODE_KEY = "editmode";

	public static final String SELECTED_TAB_KEY = "selectedTab";
	public static final String MY_ACCOUNT_BUNDLE_KEY = "myaccount";
	public static final String MY_PROFILE_BUNDLE_KEY = "myprofile";
	public static final String EDIT_MY_PROFILE_BUNDLE_KEY = "editmyprofile";

	private ActionBar mActionBar;
	/**
	 * Set and cleared only by the EditProfileMode callbacks, not by activateEditMode, so it
	 * reflects whether the action mode actually exists.
	 */
	private boolean mIsInEditMode;
	private ActionMode mEditMode;

	private ActionBarManager mActionBarManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_user_fragment, container, false);

		mActionBar = getActivity().getActionBar();
		mActionBarManager = new ActionBarManager(getActivity());

		// Both profile tabs share one label, and only one of them is visible at a time, so the
		// user sees a single profile tab.
		addTab(R.string.Mein_Profil, MyProfileFragment.class, getArguments().getBundle(MY_PROFILE_BUNDLE_KEY));
		addTab(R.string.Mein_Profil, EditMyProfileFragment.class, getArguments().getBundle(EDIT_MY_PROFILE_BUNDLE_KEY));
		addTab(R.string.Mein_Konto, MyAccountFragment.class, getArguments().getBundle(MY_ACCOUNT_BUNDLE_KEY));

		// init runs only after all three tabs have been added, and before any hide or select call
		// that refers to them.
		mActionBarManager.init(mActionBar);

		if ((savedInstanceState != null) && (savedInstanceState.getBoolean(EDIT_MODE_KEY, false))) {
			// A restored edit mode is restarted without reloading, so the editor is not refilled
			// from UserData.
			activateEditMode(false);
		} else {
			mActionBarManager.hideABNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
		}
		// The index comes from saved state on recreation, otherwise from the arguments, defaulting
		// to 0 in both cases.
		int selectedTabIndex = savedInstanceState != null ? savedInstanceState.getInt(SELECTED_TAB_KEY, 0) : getArguments().getInt(SELECTED_TAB_KEY, 0);
		// Out-of-range indexes fall back to the first tab: with three tabs, a stored 5 or -1
		// selects 0, while 2 is kept.
		mActionBar.setSelectedNavigationItem((selectedTabIndex < mActionBar.getTabCount()) && (selectedTabIndex > -1) ? selectedTabIndex : 0);
		return view;
	}

	public void selectTabByTag(String tag) {
		mActionBarManager.selectNavigationItem(mActionBar, tag);
	}

	public void activateEditMode(boolean reloadData) {
		// startActionMode calls onCreateActionMode, which sets mIsInEditMode and switches the
		// tabs; the returned mode is kept so finishEditMode can end it.
		mEditMode = getActivity().startActionMode(new EditProfileMode(reloadData));
	}

	public boolean isInEditMode() {
		return mIsInEditMode;
	}

	/**
	 * Returns true only when an active edit mode was ended, so the caller can tell whether
	 * anything was closed.
	 */
	public boolean finishEditMode() {
		if (isInEditMode()) {
			mEditMode.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the selected tab and whether the edit mode is active
		outState.putInt(SELECTED_TAB_KEY, UserData.getLastTabIndex());
		outState.putBoolean(EDIT_MODE_KEY, mIsInEditMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		if (mActionBar != null) {
			int tabIndex = mActionBar.getSelectedNavigationIndex();
			// getSelectedNavigationIndex gives -1 when nothing is selected; skipping it keeps the
			// last valid index in UserData.
			if (tabIndex > -1) {
				UserData.setLastTabIndex(tabIndex);
			}
		}
		super.onPause();
	}

	/**
	 * Adds a new navigation tab to this fragment
	 * 
	 * @param nameResId
	 *            - Name of the new tab
	 * @param fragmentClass
	 *            - Class of the fragment that is supposed to be started if this tab gets selected
	 * @param args
	 *            - Arguments for the fragment
	 */
	private <T extends CommunityFragment> void addTab(int nameResId, Class<T> fragmentClass, Bundle args) {
		// Only the label is set here; the manager attaches the listener whose tag is the
		// fragment's class name.
		ActionBar.Tab result = mActionBar.newTab().setText(nameResId);
		mActionBarManager.addABNavigationItem(result, new TabListener<T>(getActivity(), fragmentClass.getName(), fragmentClass, args));
	}

	private class EditProfileMode implements ActionMode.Callback {
		/**
		 * Cleared after the first reload, so a later onCreateActionMode on the same callback does
		 * not overwrite edits with UserData again.
		 */
		private boolean mReloadData;

		public EditProfileMode(boolean reloadData) {
			mReloadData = reloadData;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mIsInEditMode = true;

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.save_menu, menu);

			mActionBarManager.hideABNavigationItem(mActionBar, MyProfileFragment.class.getName());
			mActionBarManager.showABNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
			mActionBarManager.selectNavigationItem(mActionBar, EditMyProfileFragment.class.getName());

			// While editing, every tab selection is reported to the listener's changeTabRequest;
			// onDestroyActionMode removes this hook.
			mActionBarManager.setGlobalTabListener(new ActionBarManager.GlobalTabListener() {
				@Override
				public void onTabSelected(String tag) {
					mListener.changeTabRequest(tag);
				}
			});

			if (mReloadData) {
				// The editor fragment is found by the class-name tag its TabListener received and
				// is filled with an EditProfile built from UserData's current user.
				EditMyProfileFragment editFragment = (EditMyProfileFragment) getFragmentManager().findFragmentByTag(EditMyProfileFragment.class.getName());
				editFragment.setProfile(new EditProfile(UserData.getUser()));
				mReloadData = false;
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.save_menu_item:
				// Saving only notifies the listener; the action mode stays open until it is
				// finished separately.
				mListener.onSaveProfileRequest();
				break;
			default:
				result = false;
				break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Undoes onCreateActionMode in reverse: clears the flag and the tab hook, then hides
			// the editor tab and shows the profile tab again.
			mIsInEditMode = false;
			mActionBarManager.setGlobalTabListener(null);
			mActionBarManager.hideABNavigationItem(mActionBar, EditMyProfileFragment.class.getName());
			mActionBarManager.showABNavigationItem(mActionBar, MyProfileFragment.class.getName());
		}
	}
}
