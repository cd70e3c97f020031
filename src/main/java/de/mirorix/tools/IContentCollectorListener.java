package de.mirorix.tools;

import de.mirorix.objects.TourOrPoi;

import java.util.Set;

/**
 * Client side of ContentCollectorService: progress of a running content collector.
 */
public interface IContentCollectorListener {

	/**
	 * The service is bound and now reports to this listener.
	 */
	public void onConnectedToService();

	/**
	 * The user came near an object of the set and it counts as collected.
	 */
	public void onContentCollected(TourOrPoi element);

	/**
	 * The number of collected objects reached a goal.
	 */
	public void onGoalReached();

	/**
	 * A batch of the set's objects was loaded; collected ones are marked.
	 */
	public void onContentLoaded(Set<TourOrPoi> elements);
}
