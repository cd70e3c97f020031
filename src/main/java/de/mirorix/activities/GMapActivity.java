package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.LocationSelectionMapFragment;
import de.mirorix.fragments.StandardMapFragment;
import de.mirorix.fragments.TourPlanningMapFragment;

/**
 * Full-screen map: the standard map, or with extra "ROUTING_MODE" the tour-planner map that sets
 * the waypoints of the planned tour. In routing mode it ends with RESULT_OK, so the tour planner
 * reloads its list. With extra "LOCATION_SELECTION_MODE" a location is picked on the map and goes
 * back to the caller as extra "mapLocation".
 */
public class GMapActivity extends ActionBarFragmentActivity implements BaseMapFragment.MapFragmentContainerHolder {

    public static final String KEY_ROUTING_MODE = "ROUTING_MODE";
    public static final String KEY_LOCATION_SELECTION_MODE = "LOCATION_SELECTION_MODE";

    private boolean mRoutingMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final String header = getIntent().getStringExtra("headerText");
        if (header != null) {
            setActionBarTitle(header);
        } else {
            setActionBarTitle(R.string.Karte);
        }

        mRoutingMode = getIntent().getBooleanExtra(KEY_ROUTING_MODE, false);
        if (mRoutingMode) {
            setResult(RESULT_OK);
        }

        if (savedInstanceState == null) {
            if (mRoutingMode) {
                setAsFirstFragment(new TourPlanningMapFragment());
            } else if (getIntent().getBooleanExtra(KEY_LOCATION_SELECTION_MODE, false)) {
                final LocationSelectionMapFragment fragment = new LocationSelectionMapFragment();
                fragment.setArguments(new Bundle(getIntent().getExtras()));
                setAsFirstFragment(fragment);
            } else {
                final StandardMapFragment fragment = new StandardMapFragment();
                if (getIntent().getExtras() != null) {
                    fragment.setArguments(new Bundle(getIntent().getExtras()));
                }
                setAsFirstFragment(fragment);
            }
        }
    }

    @Override
    public void onFragmentFullscreenToggled(boolean fullscreen) {
        if (fullscreen) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    @Override
    public void onCompassToggled(boolean compassEnabled) {
        if (compassEnabled) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    @Override
    public void onSelectedLayerChanged() {
        // the map fragment redraws itself
    }
}
