/*
 * Builds the default tour planner screen. onCreateView inflates the layout, wires the calculate,
 * clear and save buttons, then adds one network toggle per available network. Each toggle carries
 * its RoutingNetwork as a view tag and is kept in mNetworkSelectors. updateUI walks that list to
 * check the selected network, set its icon and set descriptions. getListViewId and
 * getTrashcanViewId return this layout's list and trashcan ids.
 */
package de.mirorix.routing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour planner in the default layout: a row of network toggles with the selected network's
 * name, the drag-and-drop waypoint list with a trashcan, and buttons to calculate, clear and save.
 */
public class DefaultTourPlanningFragment extends TourPlanningFragmentBase {

	private View mButtonCalc;
	private View mButtonClear;
	private View mButtonSave;
	private TextView mNetworkHint;
	private final List<View> mNetworkSelectors = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_default_tourplanning, container, false);

		mButtonCalc = view.findViewById(R.id.fragment_default_tourplanning_btn_calc);
		mButtonClear = view.findViewById(R.id.fragment_default_tourplanning_btn_clear);
		mButtonSave = view.findViewById(R.id.fragment_default_tourplanning_btn_save);
		mNetworkHint = (TextView) view.findViewById(R.id.fragment_default_tourplanning_network_hint);

		mButtonCalc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calculateRoute();
			}
		});
		mButtonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		mButtonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		setUpNetworkSelectors(inflater, view);
		return view;
	}

	/**
	 * One toggle per network; they are hidden when there is only one network or when the action
	 * bar offers the choice.
	 */
	private void setUpNetworkSelectors(LayoutInflater inflater, View root) {
		View networksLayout = root.findViewById(R.id.fragment_default_tourplanning_networks_layout);
		LinearLayout networks = (LinearLayout) root.findViewById(R.id.fragment_default_tourplanning_networks);
		// mNetworkSelectors outlives the view. Clearing it first keeps a recreated view from
		// holding toggles of the old one. In the hidden case it also leaves the list empty, so
		// updateUI touches no toggles.
		mNetworkSelectors.clear();
		// With one network or fewer there is nothing to choose. When the action bar already offers
		// the choice, a second control would be redundant.
		if (mAvailableNetworks.size() <= 1 || mHasActionBarNetworkSelection) {
			networksLayout.setVisibility(View.GONE);
			return;
		}
		networksLayout.setVisibility(View.VISIBLE);
		for (final RoutingNetwork network : mAvailableNetworks) {
			View selector = inflater.inflate(R.layout.network_selector_layout, networks, false);
			// The tag is how updateUI later learns which network a toggle stands for, by casting
			// getTag back.
			selector.setTag(network);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					networkSelected(network);
				}
			};
			selector.setOnClickListener(listener);
			// The same listener goes on the row and on its toggle, so a tap on either one selects
			// the network.
			selector.findViewById(R.id.network_selector_togglebutton).setOnClickListener(listener);
			networks.addView(selector);
			mNetworkSelectors.add(selector);
		}
	}

	@Override
	public int getListViewId() {
		return R.id.fragment_default_tourplanning_listview;
	}

	@Override
	public int getTrashcanViewId() {
		return R.id.fragment_default_tourplanning_trashcan;
	}

	@Override
	public void updateUI() {
		// Before onCreateView the buttons are null, and updating would throw.
		if (mButtonCalc == null) {
			// the view is not created yet
			return;
		}
		int items = RoutingContainer.instance().getItemsSize();
		mButtonCalc.setEnabled(items >= 2);
		mButtonSave.setEnabled(items >= 2);
		// Clearing needs just one waypoint, while calculating and saving need two. With one item
		// only clear is enabled.
		mButtonClear.setEnabled(items > 0);

		RoutingNetwork selected = Routing.getSelectedRoutingNetwork();
		if (mNetworkHint != null) {
			mNetworkHint.setText(selected.getHint());
		}
		for (View selector : mNetworkSelectors) {
			RoutingNetwork network = (RoutingNetwork) selector.getTag();
			// Compared by reference: a toggle is checked only when its tag is the very instance
			// getSelectedRoutingNetwork returns.
			boolean isSelected = network == selected;
			CompoundButton toggle = (CompoundButton) selector.findViewById(R.id.network_selector_togglebutton);
			toggle.setChecked(isSelected);
			ImageView icon = (ImageView) selector.findViewById(R.id.network_selector_imageview);
			// The icon depends on the selection state, so it changes along with the toggle.
			icon.setImageResource(network.getIconResId(isSelected));
			selector.setContentDescription(network.getHint());
		}
	}
}
