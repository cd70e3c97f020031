package de.mirorix.objects;

/**
 * Best season of a tour: one flag per month ({"jan": true, "feb": false, ...}).
 */
public class Season {
	private boolean jan;
	private boolean feb;
	private boolean mar;
	private boolean apr;
	private boolean may;
	private boolean jun;
	private boolean jul;
	private boolean aug;
	private boolean sep;
	private boolean oct;
	private boolean nov;
	private boolean dec;

	public Season() {
	}

	/**
	 * @param month 1 (January) to 12 (December); other values give false.
	 */
	public boolean getHasSeason(int month) {
		switch (month) {
		case 1:
			return jan;
		case 2:
			return feb;
		case 3:
			return mar;
		case 4:
			return apr;
		case 5:
			return may;
		case 6:
			return jun;
		case 7:
			return jul;
		case 8:
			return aug;
		case 9:
			return sep;
		case 10:
			return oct;
		case 11:
			return nov;
		case 12:
			return dec;
		default:
			return false;
		}
	}

	/**
	 * True when at least one month is set.
	 */
	public boolean hasValue() {
		for (int month = 1; month <= 12; month++) {
			if (getHasSeason(month)) {
				return true;
			}
		}
		return false;
	}
}
