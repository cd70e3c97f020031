/*
 * Hosts one fragment whose class name comes from the starting intent, passes the intent's extras
 * to it as arguments, and takes the title from another extra.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.Limes.R;

/**
 * Shows one fragment full screen: extra "fragment_class" names the fragment (it reads its other
 * extras from the activity's intent), "actionbar_title" the title.
 */
public class FragmentDisplayActivity extends ActionBarFragmentActivity {

    public static final String KEY_FRAGMENT_CLASS = "fragment_class";
    public static final String KEY_ACTIONBAR_TITLE = "actionbar_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final String title = getIntent().getStringExtra(KEY_ACTIONBAR_TITLE);
        if (title != null) {
            setActionBarTitle(title);
        }

        final String fragmentClass = getIntent().getStringExtra(KEY_FRAGMENT_CLASS);
        // The fragment is created only on first start; after recreation the fragment manager
        // restores it with its state.
        if (savedInstanceState == null && fragmentClass != null) {
            final Fragment fragment = Fragment.instantiate(this, fragmentClass, getIntent().getExtras());
            setAsFirstFragment(fragment);
        } else if (fragmentClass == null) {
            // Without a fragment class there is nothing to show, so the activity closes at once.
            finish();
        }
    }
}
