/*
 * Base activity that creates an ActionBarManager in onCreate and offers helpers for the title,
 * visibility and progress indicator of the action bar.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.view.MenuItem;

import de.mirorix.fragments.ActionBarManager;
import de.mirorix.framework.BaseFragmentActivity;
import de.mirorix.framework.ProgressBarHolder;

public abstract class ActionBarActivity extends BaseFragmentActivity implements ProgressBarHolder {

	private ActionBarManager mActionBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBarManager();
	}

	/**
	 * requestWindowFeature has to come before the content view is set, so subclasses using this
	 * variant set their content afterwards.
	 */
	protected void onCreate(Bundle savedInstanceState, int feature) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(feature);
		initActionBarManager();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The manager handles home-as-up, and then the default menu handling still runs.
		mActionBarManager.handleHomeAsUp(menuItem);
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void showIndeterminateProgressBar(boolean visible) {
		setProgressBarIndeterminateVisibility(visible);
	}

	public ActionBarManager getActionBarManager() {
		return mActionBarManager;
	}

	protected void setActionBarTitle(final int resId) {
		getActionBar().setTitle(resId);
	}

	protected void setActionBarTitle(final CharSequence title) {
		getActionBar().setTitle(title);
	}

	protected void showActionBar() {
		getActionBar().show();
	}

	protected void hideActionBar() {
		getActionBar().hide();
	}

	protected boolean isHomeMenu(final MenuItem menuItem) {
		return menuItem.getItemId() == mActionBarManager.getHomeId();
	}

	private void initActionBarManager() {
		mActionBarManager = new ActionBarManager(this);
		mActionBarManager.init(getActionBar());
	}

}
