package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.MenuTree;
import de.mirorix.fragments.GroupedMenuFragment;

/**
 * Shows the "more" menu of a details screen (extra "menutree") as grouped buttons. A tapped entry
 * ends the activity with RESULT_OK and the entry's MenuTree under "menutree".
 */
public class GroupedMenuActivity extends ActionBarFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final MenuTree menu = getIntent().getParcelableExtra(MenuTree.BUNDLE_KEY);
        if (menu != null && menu.getName() != null) {
            setActionBarTitle(menu.getName());
        } else {
            setActionBarTitle(R.string.Mehr);
        }

        if (savedInstanceState == null) {
            final GroupedMenuFragment fragment = new GroupedMenuFragment();
            final Bundle args = new Bundle();
            args.putParcelable(MenuTree.BUNDLE_KEY, menu);
            fragment.setArguments(args);
            setAsFirstFragment(fragment);
        }
    }
}
