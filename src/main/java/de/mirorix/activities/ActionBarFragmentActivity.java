package de.mirorix.activities;

import android.app.ActionBar;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.mirorix.alpregio.Limes.R;

/**
 * Fragments are tagged with their class name, so getFragment finds at most one fragment per class.
 */
public abstract class ActionBarFragmentActivity extends ActionBarActivity {

	/**
	 * Get a fragment with its {@link Class}. Returns null if no such fragment is found
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T getFragment(final Class<T> targetFragment) {
		return (T) getSupportFragmentManager().findFragmentByTag(targetFragment.getName());
	}

	/**
	 * Add the fragment without adding it to the stack
	 */
	protected void addFragment(final Fragment fragment) {
		// Added without a container, so the fragment has no view slot here and is found only by
		// its class tag.
		getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName()).commit();
	}

	/**
	 * Set the given fragment as the first fragment. The stack will be cleared and the actionbar tabs will be removed.
	 */
	protected void setAsFirstFragment(final Fragment nextFragment) {
		// The back stack is cleared before the replace, and the replace is not added to it. Back
		// then leaves the activity instead of returning to an earlier fragment.
		hideKeyboardAndClearAllTabs();
		clearBackStack();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nextFragment, nextFragment.getClass().getName()).commit();
	}

	/**
	 * Set the fragment of the given {@link Class} as the first fragment. The stack will be cleared and the actionbar tabs will be removed.
	 */
	protected <T extends Fragment> void setAsFirstFragment(final Class<T> targetFragment) {
		final T fragment = getFragment(targetFragment);
		if (fragment != null) {
			setAsFirstFragment(fragment);
		}
	}

	/**
	 * Set the given fragment as the next fragment. The actionbar tabs will be removed.
	 */
	protected void setFragment(final Fragment nextFragment) {
		hideKeyboardAndClearAllTabs();
		// Added to the back stack, so Back restores the previous fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, nextFragment, nextFragment.getClass().getName()).addToBackStack(null).commit();
	}

	/**
	 * Set the fragment of the given {@link Class} as the next fragment. The actionbar tabs will be removed.
	 */
	protected <T extends Fragment> void setFragment(final Class<T> targetFragment) {
		final T fragment = getFragment(targetFragment);
		if (fragment != null) {
			setFragment(fragment);
		}
	}

	private void hideKeyboardAndClearAllTabs() {
		final View currentFocus = this.getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getActionBar().removeAllTabs();
		// Tabs are removed and standard mode is restored, so the next fragment starts without tab
		// navigation.
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void clearBackStack() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

}
