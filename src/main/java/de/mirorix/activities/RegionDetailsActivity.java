/*
 * Loads one region's description in the background and hands it to the region web view fragment,
 * which the activity adds as its first fragment. LoadRegionTask fetches the description and, if it
 * lists top-ten tour ids, resolves them from internal storage or the web service before returning.
 * The fragment gets the region twice: once from the background thread and once on the UI thread
 * after completion. A failed load or a cancelled progress dialog finishes the activity.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.fragments.RegionWebViewFragment;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Id;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Activity that opens detailed information about a specific region.
 * 
 * Following extras needs to be set on start: objectId - The id of the region of
 * which the detailed objects should be shown.
 */
public class RegionDetailsActivity extends ActionBarFragmentActivity {

	private String mHeaderText;
	private String mRegionId;

	private LoadRegionTask mLoadRegionTask;
	private RegionDescription mRegion;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState, 5);

		setContentView(R.layout.fragment_activity);

		mHeaderText = getIntent().getStringExtra("headerText");
		if (mHeaderText != null)
			setActionBarTitle(mHeaderText);

		mRegionId = getIntent().getStringExtra("objectId");
		// mRegion is only assigned in onPostExecute, so on a new instance it is still null here
		// and the region is fetched again on every onCreate, including after recreation.
		if (mRegion == null) {
			mLoadRegionTask = new LoadRegionTask(this, mRegionId);
			mLoadRegionTask.runOnThreadPool();
		}

		// On recreation the fragment manager restores the existing fragment, so a new one is only
		// added on a fresh start to avoid a duplicate.
		if (instanceState == null) {
			final RegionWebViewFragment regionFragment = new RegionWebViewFragment();
			setAsFirstFragment(regionFragment);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLoadRegionTask != null) {
			mLoadRegionTask.cancel(true);
			mLoadRegionTask = null;
		}
	}

	private RegionWebViewFragment getRegionWebViewFragment() {
		// Finds the fragment generically
		return getFragment(RegionWebViewFragment.class);
	}

	private class LoadRegionTask extends
			LoadWithProgressTask<Void, Void, RegionDescription> {

		private OAApiV1 mApi;
		private String mRegionId;

		public LoadRegionTask(Activity activity, String regionId) {
			super(activity);
			mRegionId = regionId;
			mApi = OAApiV1.instance(activity);
		}

		@Override
		protected void onDialogCancelled() {
			// Without the region there is nothing to show, so cancelling the progress dialog
			// closes the activity.
			getActivity().finish();

		}

		@Override
		protected RegionDescription doInBackground(Void... params) {
			RegionDescription region = mApi.getRegionDescription(mRegionId);
			if (region != null) {
				if (region.hasTopTenTourIds()) {
					region.setTopTenTours(loadTours(region.getTopTenTourIds()));
				}

				// This runs inside doInBackground, so the fragment receives the region here off
				// the UI thread, before onPostExecute delivers the same object again through
				// onDataLoaded.
				RegionWebViewFragment regionWebViewFragment = getRegionWebViewFragment();
				if (regionWebViewFragment != null) {
					regionWebViewFragment.onDataLoadedAsync(region);
				}
			} else {
				region = null;
			}
			return region;
		}

		@Override
		protected void onPostExecute(RegionDescription region) {
			super.onPostExecute(region);
			if (region != null) {
				mRegion = region;
				getActionBar().setTitle(region.getTitle());
				RegionWebViewFragment regionWebViewFragment = getRegionWebViewFragment();
				if (regionWebViewFragment != null) {
					regionWebViewFragment.onDataLoaded(region);
				}
			} else {
				// A null description means the load failed; the dialog cannot be dismissed by
				// back, and its only button finishes the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						RegionDetailsActivity.this);
				builder.setTitle(R.string.Verbindungsfehler)
						.setMessage(
								R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										RegionDetailsActivity.this.finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		/**
		 * Load Detailed Tours from id list. Tries to use the internal storage
		 * first and falls back to the web service if loading fails.
		 */
		private ArrayList<TourOrPoi> loadTours(List<Id> ids) {
			// Ids whose stored copy cannot be read are collected for the web request. Example: ids
			// A, B, C with B failing from storage give A and C from storage first, then B from the
			// web, so the result is not in id order.
			List<String> tourAndPoiStringIds = new ArrayList<String>();
			ArrayList<TourOrPoi> tours = new ArrayList<TourOrPoi>();
			for (Id id : ids) {
				try {
					TourOrPoi tour = mApi
							.receiveDetailedGsonFromInternalStorage(id.getId());
					tours.add(tour);
				} catch (Exception e) {
					e.printStackTrace();
					tourAndPoiStringIds.add(id.getId());
				}
			}

			/* split id list if necessary. load from web service */
			String[] requests = WebUtils.requestifyIdCollection(tourAndPoiStringIds);
			for (int i = 0; i < requests.length; i++) {
				Set<DetailedTourOrPoi> tmpSet = mApi.receiveDetailedTourOrPoisFromWeb(requests[i]);
				// A null or empty response is skipped, so those tours are left out of the list
				// without any error.
				if (tmpSet != null && tmpSet.size() > 0) {
					mApi.cacheDetailedGsonsToInternalStorage(tmpSet);
					tours.addAll(tmpSet);
				}
			}

			return tours;
		}
	}

}
