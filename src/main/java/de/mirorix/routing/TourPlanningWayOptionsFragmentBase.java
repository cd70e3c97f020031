package de.mirorix.routing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.application.MenuLayoutType;
import de.mirorix.objects.RoutingContainer;

public abstract class TourPlanningWayOptionsFragmentBase extends Fragment {

	protected RoutingContainer mRoutingContainer;
	private boolean mClearResults;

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

}
