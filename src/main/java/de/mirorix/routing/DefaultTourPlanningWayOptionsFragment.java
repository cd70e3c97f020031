/*
 * Shows the tour planner's way options. The speed bar, speed text and round-tour box are handed to
 * the base class's bindSpeedAndRoundTour, while a radio group picks the way preference. A checked
 * button becomes a Routing.COSTF_ value passed to setCostF, and showCostF turns a value back into
 * a button and checks it. The group's listener ignores changes while isUpdatingUI() is true.
 */
package de.mirorix.routing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

/**
 * The way options of the tour planner in the default layout: speed (seek bar), preferred ways
 * (network, short, fast or flat) and round tour.
 */
public class DefaultTourPlanningWayOptionsFragment extends TourPlanningWayOptionsFragmentBase {

	private RadioGroup mWaysGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tourplanning_wayoptions, container, false);

		mWaysGroup = (RadioGroup) view.findViewById(R.id.tourplanning_options_ways_group);
		bindSpeedAndRoundTour((SeekBar) view.findViewById(R.id.tourplanning_options_seekbar),
				(TextView) view.findViewById(R.id.tourplanning_options_speed_text),
				(CompoundButton) view.findViewById(R.id.tourplanning_options_roundtour_checkBox));

		mWaysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A cleared group reports -1, which leaves the cost function unchanged.
				if (!isUpdatingUI() && checkedId != -1) {
					setCostF(getCostFOfButton(checkedId));
				}
			}
		});
		return view;
	}

	/**
	 * Any id other than the short, fast and flat buttons, the network button included, gives
	 * COSTF_NETWORK.
	 */
	private static int getCostFOfButton(int buttonId) {
		if (buttonId == R.id.tourplanning_options_shortway_button) {
			return Routing.COSTF_SHORT;
		} else if (buttonId == R.id.tourplanning_options_fastway_button) {
			return Routing.COSTF_FAST;
		} else if (buttonId == R.id.tourplanning_options_flatway_button) {
			return Routing.COSTF_FLAT;
		}
		return Routing.COSTF_NETWORK;
	}

	private static int getButtonOfCostF(int costf) {
		switch (costf) {
			case Routing.COSTF_SHORT:
				return R.id.tourplanning_options_shortway_button;
			case Routing.COSTF_FAST:
				return R.id.tourplanning_options_fastway_button;
			case Routing.COSTF_FLAT:
				return R.id.tourplanning_options_flatway_button;
			// Values outside 1 to 3 check the network button, so costf 5, for example, shows as
			// network ways.
			default:
				return R.id.tourplanning_options_network_button;
		}
	}

	@Override
	public void updateUI() {
		showOptions();
	}

	@Override
	protected void showCostF(int costf) {
		mWaysGroup.check(getButtonOfCostF(costf));
	}
}
