package de.mirorix.tools;

import android.content.Context;
import android.os.AsyncTask;

import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the objects a LoadBundle names in the background, without any UI: an id list
 * (OBJECT_ID_LIST, from the internal cache or else from the web) or the objects of categories
 * (CATEGORY, from the stored category lists or else from the web). The listener hears once, on
 * the thread that called loadElements.
 */
public class ContentLoader {

	public interface IContentLoaderListener {
		public void onLoadingFailed();

		public void onContentLoaded(Set<TourOrPoi> elements);
	}

	private final Context mContext;
	private IContentLoaderListener mListener;
	private LoaderTask mTask;

	public ContentLoader(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setListener(IContentLoaderListener listener) {
		mListener = listener;
	}

	/**
	 * Starts loading; a load still running from an earlier call is cancelled.
	 */
	public void loadElements(LoadBundle loadBundle) {
		cancel();
		mTask = new LoaderTask(loadBundle);
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stops a running load; its listener is not called.
	 */
	public void cancel() {
		if (mTask != null) {
			mTask.cancel(false);
			mTask = null;
		}
	}

	private class LoaderTask extends AsyncTask<Void, Void, Set<TourOrPoi>> {

		private final LoadBundle mLoadBundle;

		LoaderTask(LoadBundle loadBundle) {
			mLoadBundle = loadBundle;
		}

		@Override
		protected Set<TourOrPoi> doInBackground(Void... params) {
			OAApiV1 api = OAApiV1.instance(mContext);
			try {
				if (mLoadBundle == null || mLoadBundle.getMode() == null)
					return null;

				switch (mLoadBundle.getMode()) {
				case OBJECT_ID_LIST:
					return loadObjectIdList(api);
				case CATEGORY:
					return loadCategories(api);
				default:
					Log.e(ContentLoader.class, "unsupported load mode " + mLoadBundle.getMode());
					return null;
				}
			} catch (Exception e) {
				Log.e(ContentLoader.class, "loading failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Set<TourOrPoi> elements) {
			if (mTask == this)
				mTask = null;
			if (mListener == null)
				return;
			if (elements == null) {
				mListener.onLoadingFailed();
			} else {
				mListener.onContentLoaded(elements);
			}
		}

		/**
		 * Null when nothing could be loaded although ids were asked for from the web.
		 */
		private Set<TourOrPoi> loadObjectIdList(OAApiV1 api) {
			Set<TourOrPoi> result = new LinkedHashSet<TourOrPoi>();
			List<String> ids = mLoadBundle.getExternObjectList();
			if (ids == null)
				return result;

			List<String> missingIds = new ArrayList<String>();
			for (String id : ids) {
				if (isCancelled())
					return null;
				try {
					DetailedTourOrPoi cached = api.receiveDetailedGsonFromInternalStorage(id);
					if (cached != null) {
						result.add(cached);
					} else {
						missingIds.add(id);
					}
				} catch (Exception e) {
					// not cached, loaded from the web below
					missingIds.add(id);
				}
			}

			boolean webFailed = false;
			for (String request : WebUtils.requestifyIdCollection(missingIds)) {
				if (isCancelled())
					return null;
				Set<DetailedTourOrPoi> response = api.getFullDataGsonsFromWeb(request);
				if (response == null) {
					webFailed = true;
				} else {
					result.addAll(response);
					api.cacheDetailedGsonsToInternalStorage(response);
				}
			}

			return (webFailed && result.isEmpty()) ? null : result;
		}

		/**
		 * Null when a category could be read neither from storage nor from the web.
		 */
		private Set<TourOrPoi> loadCategories(OAApiV1 api) {
			Set<TourOrPoi> result = new LinkedHashSet<TourOrPoi>();
			if (!mLoadBundle.hasCategoryIds())
				return result;

			for (String categoryId : mLoadBundle.getCategoryIds()) {
				if (isCancelled())
					return null;
				try {
					List<TourOrPoi> stored = api.getOids(categoryId, mLoadBundle.getRegions(), mLoadBundle.getSourceIds(),
							mLoadBundle.getObjectIds());
					if (stored != null && !stored.isEmpty()) {
						result.addAll(stored);
						continue;
					}
				} catch (Exception e) {
					// not stored yet, loaded from the web below
				}

				String[] requests = api.createObjectsRequestString(categoryId, mLoadBundle.getTreeType(), null, null);
				if (requests == null)
					return null;
				for (String request : requests) {
					if (isCancelled())
						return null;
					Set<DetailedTourOrPoi> response = api.getFullDataGsonsFromWeb(request);
					if (response == null)
						return null;
					result.addAll(response);
				}
			}
			return result;
		}
	}
}
