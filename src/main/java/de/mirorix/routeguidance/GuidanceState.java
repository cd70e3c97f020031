package de.mirorix.routeguidance;

import de.mirorix.utils.UnitUtils;

import java.util.Locale;

/**
 * The figures of the summary box: length and duration of the whole route, of the part covered and
 * of the part ahead. The remaining time assumes the route's average pace; the time covered is the
 * time since guidance got its first position.
 */
public class GuidanceState {

	private double mTotalDistance;
	private double mTotalMinutes;
	private double mPassedDistance;
	private double mRemainingDistance;
	private long mStartTime;

	public GuidanceState(GuidanceInput input) {
		mTotalDistance = input.getDistance();
		mTotalMinutes = input.getTime();
		mRemainingDistance = mTotalDistance;
	}

	public void update(RouteCourse course) {
		if (course == null) {
			return;
		}
		if (mTotalDistance <= 0) {
			mTotalDistance = course.getTotalDistance();
		}
		mPassedDistance = course.getPassedDistance();
		mRemainingDistance = course.getRemainingDistance();
		if (mStartTime == 0 && course.hasPosition()) {
			mStartTime = System.currentTimeMillis();
		}
	}

	public String getSummaryDistance(SummaryMode mode) {
		double distance;
		switch (mode) {
			case PAST:
				distance = mPassedDistance;
				break;
			case REMAINING:
				distance = mRemainingDistance;
				break;
			case ALL:
			default:
				distance = mTotalDistance;
				break;
		}
		return UnitUtils.getLengthValue(distance).getValueWithUnit();
	}

	public String getSummaryTime(SummaryMode mode) {
		double minutes;
		switch (mode) {
			case PAST:
				minutes = mStartTime > 0 ? (System.currentTimeMillis() - mStartTime) / 60000.0 : 0;
				break;
			case REMAINING:
				minutes = mTotalDistance > 0 ? mTotalMinutes * mRemainingDistance / mTotalDistance : mTotalMinutes;
				break;
			case ALL:
			default:
				minutes = mTotalMinutes;
				break;
		}
		return formatMinutes(minutes);
	}

	/**
	 * E.g. 200 minutes gives "3:20 h".
	 */
	private static String formatMinutes(double minutes) {
		long rounded = Math.max(0, Math.round(minutes));
		return String.format(Locale.getDefault(), "%d:%02d h", rounded / 60, rounded % 60);
	}
}
