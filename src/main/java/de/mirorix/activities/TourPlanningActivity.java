/*
 * Hosts the tour planner's waypoint fragment in the shared fragment container and forwards the two
 * action bar items to it. onCreate picks the title and adds the fragment only on a fresh start.
 * The menu handlers find the fragment again through the container id, so they act only while that
 * fragment is the one placed there.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.routing.TourPlanningFragmentBase;

/**
 * Tour planner: the waypoint list of the planned tour (TourPlanningFragmentBase, default or ADAC
 * variant). The action bar opens the map and the way options. The fragment sets the result for
 * callers that start it with request 435.
 */
public class TourPlanningActivity extends ActionBarFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller's extra wins, then the configured planner title if the app has a tour
        // planner, then the fixed string. A planner title that comes back null also falls through
        // to the fixed string.
        String header = getIntent().getStringExtra("headerText");
        if (header == null && AppProperties.hasTourPlanner()) {
            header = AppProperties.getTourPlanningTitle();
        }
        if (header != null) {
            setActionBarTitle(header);
        } else {
            setActionBarTitle(R.string.Planen);
        }

        // With a saved state the fragment manager restores the fragment, so it is only created on
        // a fresh start.
        if (savedInstanceState == null) {
            setAsFirstFragment(TourPlanningFragmentBase.newInstance());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.tourplanningactivity_menu_map, Menu.NONE, R.string.Karte)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.tourplanningactivity_menu_wayoptions, Menu.NONE, R.string.Wegeoptionen)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // If no fragment is in the container (null), both items go to the superclass like any
        // other item id.
        final TourPlanningFragmentBase fragment = getPlanningFragment();
        if (fragment != null) {
            if (menuItem.getItemId() == R.id.tourplanningactivity_menu_map) {
                fragment.showMap();
                return true;
            } else if (menuItem.getItemId() == R.id.tourplanningactivity_menu_wayoptions) {
                fragment.showWayOptions();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private TourPlanningFragmentBase getPlanningFragment() {
        return (TourPlanningFragmentBase) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
