package de.mirorix.objects;

import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The elements behind the tabs of a detail list: keeps them in load order (an element loaded again
 * replaces the old one), applies the time filter of conditions, keeps a search result and tells the
 * registered tabs about every change.
 */
public class DetailListObjectContainer implements Iterable<TourOrPoi> {
	private final List<TourOrPoi> mElements = new ArrayList<TourOrPoi>();
	private final List<IDetailListFragment> mListeners = new ArrayList<IDetailListFragment>();
	private List<TourOrPoi> mSearchResult;
	private ConditionFilterView.TimeFilterValue mFilter;

	public DetailListObjectContainer() {
	}

	/**
	 * Registers a tab; a tab registered after loading gets the present elements at once.
	 */
	public synchronized void addListener(IDetailListFragment listener) {
		if (listener == null || mListeners.contains(listener)) {
			return;
		}
		mListeners.add(listener);
		if (!mElements.isEmpty()) {
			listener.onDetailListElementsAdded(new ArrayList<TourOrPoi>(mElements), new ArrayList<TourOrPoi>(mElements));
		}
	}

	public synchronized void removeListener(IDetailListFragment listener) {
		mListeners.remove(listener);
	}

	private List<IDetailListFragment> listeners() {
		return new ArrayList<IDetailListFragment>(mListeners);
	}

	/*
	 * Elements
	 */

	/**
	 * Adds the elements that pass the time filter.
	 */
	public synchronized void addAll(Collection<? extends TourOrPoi> elements) {
		add(elements, false);
	}

	/**
	 * Adds the published elements and the own content that pass the time filter.
	 */
	public synchronized void addPublishedOrOwn(Collection<? extends TourOrPoi> elements) {
		add(elements, true);
	}

	private void add(Collection<? extends TourOrPoi> elements, boolean publishedOrOwnOnly) {
		if (elements == null || elements.isEmpty()) {
			return;
		}
		List<TourOrPoi> added = new ArrayList<TourOrPoi>();
		List<TourOrPoi> replaced = new ArrayList<TourOrPoi>();
		for (TourOrPoi element : elements) {
			if (element == null || added.contains(element)) {
				continue;
			}
			if (publishedOrOwnOnly && !(element.isPublished() || element.isOwnContent())) {
				continue;
			}
			if (!passesFilter(element)) {
				continue;
			}
			int index = mElements.indexOf(element);
			if (index >= 0) {
				replaced.add(mElements.remove(index));
			}
			added.add(element);
		}
		if (!replaced.isEmpty()) {
			List<TourOrPoi> current = new ArrayList<TourOrPoi>(mElements);
			for (IDetailListFragment listener : listeners()) {
				listener.onDetailListElementsRemoved(current, replaced);
			}
		}
		if (!added.isEmpty()) {
			mElements.addAll(added);
			List<TourOrPoi> current = new ArrayList<TourOrPoi>(mElements);
			for (IDetailListFragment listener : listeners()) {
				listener.onDetailListElementsAdded(current, added);
			}
		}
	}

	private boolean passesFilter(TourOrPoi element) {
		return mFilter == null || !element.isOfType(DetailedTourOrPoiType.condition) || element.isInTime(mFilter);
	}

	/**
	 * Sets the time filter (null for none) and removes the elements it excludes; it also applies to
	 * all elements added later.
	 */
	public synchronized void filterElements(ConditionFilterView.TimeFilterValue filter) {
		mFilter = filter;
		if (filter == null) {
			return;
		}
		List<TourOrPoi> excluded = new ArrayList<TourOrPoi>();
		for (TourOrPoi element : mElements) {
			if (!passesFilter(element)) {
				excluded.add(element);
			}
		}
		removeAll(excluded);
	}

	public synchronized void remove(TourOrPoi element) {
		if (element != null && mElements.remove(element)) {
			if (mSearchResult != null) {
				mSearchResult.remove(element);
			}
			List<TourOrPoi> current = new ArrayList<TourOrPoi>(mElements);
			for (IDetailListFragment listener : listeners()) {
				listener.onDetailListElementRemoved(current, element);
			}
		}
	}

	public synchronized void removeAll(List<? extends TourOrPoi> elements) {
		if (elements == null || elements.isEmpty()) {
			return;
		}
		List<TourOrPoi> removed = new ArrayList<TourOrPoi>();
		for (TourOrPoi element : elements) {
			if (element != null && mElements.remove(element)) {
				removed.add(element);
			}
		}
		if (removed.isEmpty()) {
			return;
		}
		if (mSearchResult != null) {
			mSearchResult.removeAll(removed);
		}
		List<TourOrPoi> current = new ArrayList<TourOrPoi>(mElements);
		for (IDetailListFragment listener : listeners()) {
			listener.onDetailListElementsRemoved(current, removed);
		}
	}

	public synchronized void clearElements() {
		mElements.clear();
		mSearchResult = null;
		for (IDetailListFragment listener : listeners()) {
			listener.onDetailListElementsCleared();
		}
	}

	/**
	 * The first element, null for an empty container.
	 */
	public synchronized TourOrPoi first() {
		return mElements.isEmpty() ? null : mElements.get(0);
	}

	public synchronized boolean isEmpty() {
		return mElements.isEmpty();
	}

	public synchronized int size() {
		return mElements.size();
	}

	/**
	 * Iterates over a copy, so the container may be changed while iterating.
	 */
	@Override
	public synchronized Iterator<TourOrPoi> iterator() {
		return new ArrayList<TourOrPoi>(mElements).iterator();
	}

	/*
	 * Search
	 */

	/**
	 * Shows the given elements as search result (an empty result counts as none).
	 */
	public synchronized void setSearchResult(List<TourOrPoi> searchResult) {
		mSearchResult = searchResult != null && !searchResult.isEmpty() ? new ArrayList<TourOrPoi>(searchResult) : null;
		if (mSearchResult != null) {
			List<TourOrPoi> result = new ArrayList<TourOrPoi>(mSearchResult);
			for (IDetailListFragment listener : listeners()) {
				listener.onDetailListSearchResult(result);
			}
		} else {
			clearSearchResult();
		}
	}

	public synchronized boolean hasSearchResult() {
		return mSearchResult != null && !mSearchResult.isEmpty();
	}

	/**
	 * Drops the search result; the tabs show all elements again.
	 */
	public synchronized void clearSearchResult() {
		mSearchResult = null;
		List<TourOrPoi> current = new ArrayList<TourOrPoi>(mElements);
		for (IDetailListFragment listener : listeners()) {
			listener.onDetailListSearchResultCleared(current);
		}
	}

	/*
	 * Categories
	 */

	public synchronized void informListenerOnCategoryObjectsLoaded(List<Category> categories, TreeType treeType) {
		for (IDetailListFragment listener : listeners()) {
			listener.onCategoryObjectsLoaded(categories, treeType);
		}
	}
}
