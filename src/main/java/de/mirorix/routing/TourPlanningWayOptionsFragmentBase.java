package de.mirorix.routing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.application.MenuLayoutType;
import de.mirorix.objects.RoutingContainer;

public abstract class TourPlanningWayOptionsFragmentBase extends Fragment {

	protected RoutingContainer mRoutingContainer;
	private boolean mClearResults;
	private SeekBar mSpeedSeekBar;
	private TextView mSpeedText;
	private CompoundButton mRoundTour;
	private boolean mUpdatingUI;

	public static TourPlanningWayOptionsFragmentBase newInstance() {
		MenuLayoutType menuLayoutType = MenuLayoutType.getMenuLayoutType();
		TourPlanningWayOptionsFragmentBase toReturn;

		switch (menuLayoutType) {
			default:
				toReturn = new DefaultTourPlanningWayOptionsFragment();
				break;
			case ICONGRIDADAC:
				toReturn = new ADACTourPlanningWayOptionsFragment();
				break;
		}

		return toReturn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A speed of 0 counts as unset and is replaced by the selected network's default speed.
		mRoutingContainer = RoutingContainer.instance();
		if (mRoutingContainer.getSpeed() == 0)
			mRoutingContainer.setSpeed(Routing.getSelectedRoutingNetwork().getSpeed());
		mClearResults = false;
	}

	/**
	 * Every change to an option marks the results for clearing. The flag is never reset back to
	 * false after onCreate.
	 */
	protected final void setSpeed(int percentage) {
		mRoutingContainer.setSpeed(percentage);
		mClearResults = true;
		updateUI();
	}

	protected final void setCostF(int percentage) {
		mRoutingContainer.setCostf(percentage);
		mClearResults = true;
		updateUI();
	}

	protected final void setRoundTour(boolean isRoundTour) {
		mRoutingContainer.setRoundTour(isRoundTour);
		mClearResults = true;
		updateUI();
	}

	/**
	 * Restores the network default speed, cost factor 0 and no round tour. This is still a change,
	 * so results are marked for clearing.
	 */
	public final void clear() {
		mRoutingContainer.setSpeed(Routing.getSelectedRoutingNetwork().getSpeed());
		mRoutingContainer.setCostf(0);
		mRoutingContainer.setRoundTour(false);
		mClearResults = true;
		updateUI();
	}

	/**
	 * Tells the caller whether any option changed since this fragment was created.
	 */
	public boolean shouldClearResults() {
		return mClearResults;
	}

	public abstract void updateUI();

	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

	/**
	 * Binds the speed seek bar, its text and the round tour switch of the subclass's layout: a change
	 * by the user sets the option, a change made by showOptions() does not.
	 */
	protected final void bindSpeedAndRoundTour(SeekBar speedSeekBar, TextView speedText, CompoundButton roundTour) {
		mSpeedSeekBar = speedSeekBar;
		mSpeedText = speedText;
		mRoundTour = roundTour;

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

		mRoundTour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mUpdatingUI) {
					setRoundTour(isChecked);
				}
			}
		});
	}

	/**
	 * Whether showOptions() is setting the views, so that their listeners take no user input.
	 */
	protected final boolean isUpdatingUI() {
		return mUpdatingUI;
	}

	/**
	 * Shows the options in the bound views; does nothing before bindSpeedAndRoundTour().
	 */
	protected final void showOptions() {
		if (mSpeedSeekBar == null) {
			return;
		}
		mUpdatingUI = true;
		int speed = mRoutingContainer.getSpeed();
		mSpeedSeekBar.setProgress(Math.max(0, speed - 1));
		mSpeedText.setText(WayOptions.formatSpeed(getActivity(), speed));
		showCostF(mRoutingContainer.getCostf());
		mRoundTour.setChecked(mRoutingContainer.isRoundTour());
		mUpdatingUI = false;
	}

	/**
	 * Shows the preferred ways in a view of the subclass's layout, if it has one; called by
	 * showOptions(). The default shows nothing.
	 */
	protected void showCostF(int costf) {
	}

}
