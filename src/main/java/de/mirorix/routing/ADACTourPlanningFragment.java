/*
 * Builds the tour planner screen for this layout. onCreateView inflates the layout, keeps four
 * buttons and wires them to showNetworkChoice, calculateRoute, showWayOptions and save.
 * getListViewId and getTrashcanViewId return this layout's list and trashcan ids. updateUI does
 * nothing until onCreateView has stored the buttons. After that it sets which buttons are enabled
 * from the waypoint count, and shows the network button only when there is a real choice.
 */
package de.mirorix.routing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.RoutingContainer;

/**
 * The tour planner in the ADAC layout: a button choosing the network, the drag-and-drop waypoint
 * list with a trashcan, and buttons to calculate, open the way options and save.
 */
public class ADACTourPlanningFragment extends TourPlanningFragmentBase {

	private View mButtonWhat;
	private View mButtonOk;
	private View mButtonOptions;
	private View mButtonSave;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adac_tourplanning, container, false);

		mButtonWhat = view.findViewById(R.id.fragment_adac_tourplanning_what);
		mButtonOk = view.findViewById(R.id.fragment_adac_tourplanning_button_ok);
		mButtonOptions = view.findViewById(R.id.fragment_adac_tourplanning_button_options);
		mButtonSave = view.findViewById(R.id.fragment_adac_tourplanning_button_save);

		mButtonWhat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNetworkChoice();
			}
		});
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calculateRoute();
			}
		});
		mButtonOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWayOptions();
			}
		});
		mButtonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		return view;
	}

	private void showNetworkChoice() {
		// The names follow the order of mAvailableNetworks, so the dialog's index "which" maps
		// straight back through mAvailableNetworks.get(which).
		CharSequence[] names = new CharSequence[mAvailableNetworks.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mAvailableNetworks.get(i).getHint();
		}
		// indexOf gives -1 when the selected network is not in the list, and a checked item of -1
		// leaves no entry checked.
		int selected = mAvailableNetworks.indexOf(Routing.getSelectedRoutingNetwork());
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Wegenetz)
				.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking an entry closes the dialog before switching networks. The
						// negative button has no listener, so it only closes the dialog.
						dialog.dismiss();
						networkSelected(mAvailableNetworks.get(which));
					}
				}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	@Override
	public int getListViewId() {
		return R.id.fragment_adac_tourplanning_listview;
	}

	@Override
	public int getTrashcanViewId() {
		return R.id.fragment_adac_tourplanning_trashcan;
	}

	@Override
	public void updateUI() {
		if (mButtonOk == null) {
			// the view is not created yet
			return;
		}
		int items = RoutingContainer.instance().getItemsSize();
		// Calculating and saving need at least two waypoints: with 0 or 1 item both buttons are
		// disabled, with 2 both are enabled.
		mButtonOk.setEnabled(items >= 2);
		mButtonSave.setEnabled(items >= 2);
		// the network choice is only offered when there is a choice
		mButtonWhat.setVisibility(mAvailableNetworks.size() > 1 && !mHasActionBarNetworkSelection ? View.VISIBLE : View.GONE);
		// The spoken label is refreshed on every update, so it names the network that is selected
		// now.
		mButtonWhat.setContentDescription(Routing.getSelectedRoutingNetwork().getHint());
	}
}
