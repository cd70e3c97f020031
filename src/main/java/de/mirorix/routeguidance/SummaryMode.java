package de.mirorix.routeguidance;

/**
 * What the summary box of the route guidance shows: the whole route, the part already covered or
 * the part still ahead. A tap on the box switches to the next mode.
 */
public enum SummaryMode {
	ALL, PAST, REMAINING;

	public SummaryMode getNext() {
		SummaryMode[] modes = values();
		return modes[(ordinal() + 1) % modes.length];
	}
}
