/*
 * Hosts the way options fragment in the shared container. When the screen is left for good, it
 * asks that fragment whether the results in the shared routing container must be dropped.
 */
package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.TourPlanningWayOptionsFragmentBase;

/**
 * Way options of the tour planner (preferred ways, speed, round tour). Results calculated with
 * other options are dropped when the screen is left.
 */
public class TourPlanningWayOptionsActivity extends ActionBarFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        setActionBarTitle(R.string.Wegeoptionen);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            setAsFirstFragment(TourPlanningWayOptionsFragmentBase.newInstance());
        }
    }

    @Override
    protected void onPause() {
        // isFinishing tells leaving the screen apart from a mere pause. A pause or a configuration
        // change therefore keeps the results.
        if (isFinishing()) {
            final TourPlanningWayOptionsFragmentBase fragment = (TourPlanningWayOptionsFragmentBase) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (fragment != null && fragment.shouldClearResults()) {
                RoutingContainer.instance().clearResults();
            }
        }
        super.onPause();
    }
}
