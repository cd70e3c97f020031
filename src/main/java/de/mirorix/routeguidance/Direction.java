package de.mirorix.routeguidance;

import de.mirorix.alpregio.Limes.R;

import java.util.Locale;

/**
 * The way to go at a crossing, with the arrow the direction panel shows for it.
 */
public enum Direction {
	STRAIGHT(R.drawable.routeguidance_straight),
	HALF_LEFT(R.drawable.routeguidance_half_left),
	LEFT(R.drawable.routeguidance_left),
	FULL_LEFT(R.drawable.routeguidance_full_left),
	HALF_RIGHT(R.drawable.routeguidance_half_right),
	RIGHT(R.drawable.routeguidance_right),
	FULL_RIGHT(R.drawable.routeguidance_full_right),
	TARGET(R.drawable.routeguidance_target);

	private final int mDrawableResId;

	private Direction(int drawableResId) {
		mDrawableResId = drawableResId;
	}

	public int getDrawableResId() {
		return mDrawableResId;
	}

	/**
	 * The direction of a turn by the given angle in degrees, negative to the left: up to 20 degrees
	 * is straight on, up to 60 half, up to 130 a normal turn, more a sharp turn.
	 */
	public static Direction fromTurnAngle(double angle) {
		double a = Math.abs(angle);
		if (a < 20) {
			return STRAIGHT;
		} else if (a < 60) {
			return angle < 0 ? HALF_LEFT : HALF_RIGHT;
		} else if (a < 130) {
			return angle < 0 ? LEFT : RIGHT;
		}
		return angle < 0 ? FULL_LEFT : FULL_RIGHT;
	}

	/**
	 * The direction of a name such as "half_left" (case is ignored), or null.
	 */
	public static Direction fromName(String name) {
		if (name == null) {
			return null;
		}
		try {
			return valueOf(name.trim().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
