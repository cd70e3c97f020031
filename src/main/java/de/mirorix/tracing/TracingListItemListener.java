/*
 * Records one TEASER aspect for each distinct list item id as items scroll into view. Own content
 * and section rows are skipped.
 */
package de.mirorix.tracing;

import android.widget.AbsListView;

import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class TracingListItemListener implements AbsListView.OnScrollListener {

	private UsageTracing mUsageTracing;

	private DetailListAdapter mAdapter;

	/**
	 * Holds the ids already reported, so each id is tracked at most once during the lifetime of
	 * this listener.
	 */
	private Set<String> mTraced;

	public TracingListItemListener(DetailListAdapter adapter) {
		mAdapter = adapter;
		mUsageTracing = UsageTracing.instance();
		mTraced = new HashSet<>();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The second condition stops the loop at the adapter's item count when the visible range
		// runs past the last item.
		for (int i = 0; i < visibleItemCount && mAdapter.getCount() > i + firstVisibleItem; ++i) {
			TourOrPoi listItem = (TourOrPoi) mAdapter.getItem(i + firstVisibleItem);
			if ((!listItem.isOwnContent()) && !listItem.getType().equals("section")
					&& !mTraced.contains(listItem.getId())) {
				Log.e(getClass(), "not contained... added " + listItem.getId());
				mTraced.add(listItem.getId());
				mUsageTracing.trackAspect(AspectX.TEASER, listItem.getId());
			}
		}
	}


}
