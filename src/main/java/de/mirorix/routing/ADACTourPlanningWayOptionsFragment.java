/*
 * Builds the way options screen. onCreateView hands the speed seek bar, its text and the round
 * tour switch to bindSpeedAndRoundTour. It also wires a way button to a single-choice dialog, and
 * an ok button that leaves through the activity's back handling. The dialog checks the entry at
 * mRoutingContainer.getCostf(), so that value serves as an index into the way names. updateUI only
 * calls showOptions.
 */
package de.mirorix.routing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

/**
 * The way options of the tour planner in the ADAC layout: speed (seek bar), a button choosing the
 * preferred ways, a round tour switch and a button closing the options.
 */
public class ADACTourPlanningWayOptionsFragment extends TourPlanningWayOptionsFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adac_way_options, container, false);

		bindSpeedAndRoundTour((SeekBar) view.findViewById(R.id.fragment_adac_way_options_speed_seekbar),
				(TextView) view.findViewById(R.id.fragment_adac_way_options_speed_text),
				(CompoundButton) view.findViewById(R.id.fragment_adac_way_options_type));

		view.findViewById(R.id.fragment_adac_way_options_way).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWayChoice();
			}
		});

		view.findViewById(R.id.fragment_adac_way_options_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ok leaves the screen the same way the back key does.
				getActivity().onBackPressed();
			}
		});
		return view;
	}

	private void showWayChoice() {
		CharSequence[] ways = WayOptions.getWayNames(getActivity());
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Bevorzugte_Wege)
				.setSingleChoiceItems(ways, mRoutingContainer.getCostf(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The chosen entry's index is stored as the new value, the same index the
						// dialog reads back to check an entry.
						setCostF(which);
					}
				}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	@Override
	public void updateUI() {
		showOptions();
	}
}
