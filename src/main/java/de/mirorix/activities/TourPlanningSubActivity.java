/*
 * Edits one entry of the shared routing list, at the position given by the intent extra
 * "ROUTING_LISTPOSITION". onCreate shows the existing waypoint when that position lies inside the
 * list and embeds a location selection fragment, which reports back through onLocationSelected. A
 * chosen location replaces the entry or is appended, while a null choice from the delete button
 * removes it. Every choice then finishes the activity. Asking for the map instead starts the map
 * activity in routing mode and also finishes.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.fragments.LocationSelectionFragment;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

public class TourPlanningSubActivity extends ActionBarActivity
		implements LocationSelectionFragment.ILocationSelectionListener {

	private View buttonDel;
	private LinearLayout currentWayPointLayout;
	private TextView currentWayPointTextView;
	private int listPosition;
	private RoutingContainer routingContainer;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		// One flag picks both the layout variant and the fragment variant created below.
		boolean adacMode = false;
		// layout
		switch (MenuLayoutType.getMenuLayoutType()) {
		case ICONGRIDADAC:
			this.setContentView(R.layout.tourplanning_sub_adac);

			// The landscape background colour is only applied in the ADAC layout, whose root view
			// has this id.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View viewById = this.findViewById(R.id.tourplanning_sub_activity_adac_rootview);
				viewById.setBackgroundResource(R.color.landscape_background_color);
			}

			adacMode = true;
			break;
		default:
			this.setContentView(R.layout.tourplanning_sub);
			break;
		}

		this.setActionBarTitle(AppProperties.getTourPlanningTitle());

		this.currentWayPointLayout = (LinearLayout) this.findViewById(R.id.tourPlanningSubCurrentWayPoint);
		// The waypoint panel stays hidden unless displayWayPoint is called, so it is only shown
		// when an existing entry is being edited.
		this.currentWayPointLayout.setVisibility(View.GONE);
		this.currentWayPointTextView = (TextView) this.findViewById(R.id.tourPlanningSubWayPointDesc);
		this.buttonDel = this.findViewById(R.id.tourPlanningSubWayPointButtonDel);
		this.buttonDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// select a null location in order to delete this waypoint
				onLocationSelected(null);
			}
		});
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction customAnimations = fm.beginTransaction();
		customAnimations.replace(R.id.location_selection_fragment_container, LocationSelectionFragment.newInstance(adacMode));
		customAnimations.commit();

		this.routingContainer = RoutingContainer.instance();
		this.listPosition = this.getIntent().getIntExtra("ROUTING_LISTPOSITION", 0);
		// if we want a new waypoint
		if (this.routingContainer.getItemsSize() <= this.listPosition) {
			this.listPosition = this.routingContainer.getItemsSize();
		} else {
			this.displayWayPoint(this.routingContainer.getItem(this.listPosition));
		}
	}

	@Override
	public void onLocationSelected(final RoutingAddress location) {
		if (location == null) {
			// the location was deleted
			if (this.listPosition < this.routingContainer.getItemsSize()) {
				this.routingContainer.removeItem(this.listPosition);
			}
		} else {

			if (this.listPosition < this.routingContainer.getItemsSize()) {
				this.routingContainer.setItem(this.listPosition, location);
			} else {
				this.routingContainer.addItem(location);
			}
		}
		// The activity finishes after every selection, including deletion.
		this.finish();
	}

	@Override
	public void onOpenMapRequested() {
		Intent toIntent = new Intent(this, GMapActivity.class);
		toIntent.putExtra("ROUTING_MODE", true);
		toIntent.putExtra("headerText", AppProperties.getTourPlanningTitle());
		// The request code is checked in onActivityResult, which passes the map's result code on
		// as this activity's own result.
		this.startActivityForResult(toIntent, AppProperties.NEW_TOUR_REQUEST);
		this.finish();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for NEW_TOUR_REQUEST are forwarded via setResult.
		if (requestCode == AppProperties.NEW_TOUR_REQUEST) {
			this.setResult(resultCode);
		}
	}

	private void displayWayPoint(final RoutingAddress newWayPoint) {
		// The address parts are joined with line breaks for the multi-line text view.
		this.currentWayPointTextView.setText(LocationUtils.getReadableAddressString(newWayPoint, "\n"));
		this.currentWayPointLayout.setVisibility(View.VISIBLE);
	}
}
