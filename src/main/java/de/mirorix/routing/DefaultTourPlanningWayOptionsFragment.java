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

	private SeekBar mSpeedSeekBar;
	private TextView mSpeedText;
	private RadioGroup mWaysGroup;
	private CompoundButton mRoundTour;
	private boolean mUpdatingUI;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tourplanning_wayoptions, container, false);

		mSpeedSeekBar = (SeekBar) view.findViewById(R.id.tourplanning_options_seekbar);
		mSpeedText = (TextView) view.findViewById(R.id.tourplanning_options_speed_text);
		mWaysGroup = (RadioGroup) view.findViewById(R.id.tourplanning_options_ways_group);
		mRoundTour = (CompoundButton) view.findViewById(R.id.tourplanning_options_roundtour_checkBox);

		mSpeedSeekBar.setMax(WayOptions.getMaximumSpeed() - 1);
		mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && !mUpdatingUI) {
					setSpeed(progress + 1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mWaysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!mUpdatingUI && checkedId != -1) {
					setCostF(getCostFOfButton(checkedId));
				}
			}
		});

		mRoundTour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mUpdatingUI) {
					setRoundTour(isChecked);
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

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
			default:
				return R.id.tourplanning_options_network_button;
		}
	}

	@Override
	public void updateUI() {
		if (mSpeedSeekBar == null) {
			return;
		}
		mUpdatingUI = true;
		int speed = mRoutingContainer.getSpeed();
		mSpeedSeekBar.setProgress(Math.max(0, speed - 1));
		mSpeedText.setText(WayOptions.formatSpeed(getActivity(), speed));
		mWaysGroup.check(getButtonOfCostF(mRoutingContainer.getCostf()));
		mRoundTour.setChecked(mRoutingContainer.isRoundTour());
		mUpdatingUI = false;
	}
}
