/*
 * Shows the device's current position for reading out during an emergency call and opens the
 * dialer with the emergency number. While the screen is in the foreground, it first shows the last
 * known location. It then registers with LocationManagement for accurate tracking and shows each
 * GPS or network fix delivered. Tracking is switched off again in onPause, so enabling and
 * disabling stay paired.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.location.LocationFormat;
import de.mirorix.location.LocationManagement;

/**
 * Emergency call: shows the current position (to read out on the phone) and a button that dials
 * the emergency number.
 */
public class EmergencyCallActivity extends ActionBarActivity implements LocationManagement.OnNewLocationListener {

    private TextView mLocationView;
    private View mLocationLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergencycall);
        setActionBarTitle(R.string.Notruf);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mLocationView = (TextView) findViewById(R.id.emergencyCallLocation);
        mLocationLayout = findViewById(R.id.emergencyCallLocationLayout);

        findViewById(R.id.emergencyCallButton01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialEmergencyNumber();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last known fix is shown before tracking starts, so the screen has a position at
        // once; a null result hides the position block.
        showLocation(LocationManagement.instance().getLastKnownLocation());
        LocationManagement.instance().enableAccurateTracking(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause so no fix is delivered to a paused screen; pairs with
        // enableAccurateTracking in onResume.
        LocationManagement.instance().disableAccurateTracking(this);
        super.onPause();
    }

    @Override
    public void onNewGPSLocation(Location location) {
        showLocation(location);
    }

    @Override
    public void onNewNetworkLocation(Location location) {
        showLocation(location);
    }

    private void showLocation(Location location) {
        // A null location hides the whole block rather than leaving an old position on screen;
        // mLocationLayout may be absent from the layout, hence its null checks.
        if (location != null) {
            mLocationView.setText(LocationFormat.getCoordinateDegreesWithAltitudeString(location));
            if (mLocationLayout != null) {
                mLocationLayout.setVisibility(View.VISIBLE);
            }
        } else if (mLocationLayout != null) {
            mLocationLayout.setVisibility(View.GONE);
        }
    }

    private void dialEmergencyNumber() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.emergency_number)));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
        }
    }
}
