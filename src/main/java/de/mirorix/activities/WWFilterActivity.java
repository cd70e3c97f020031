/*
 * Hosts the filter fragment used to search a tree type, with tours as the default. It seeds the
 * fragment with the stored category and region choice for that tree type. Each choice the fragment
 * reports through the listener is written back into the same filter setting. The options menu
 * offers a reset that is passed to the fragment. Fullscreen ads are set up when AdMob is enabled.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.application.Setting;
import de.mirorix.application.UserWWFilterSetting;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TreeType;
import de.mirorix.uifilter.IWWFilterFragmentListener;
import de.mirorix.uifilter.WWFilterFragmentBase;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;

public class WWFilterActivity extends ActionBarFragmentActivity implements IWWFilterFragmentListener {

	private WWFilterFragmentBase mFragment;
	private UserWWFilterSetting mFilterSetting;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.fragment_activity);

		String[] allowedSourceIds = this.getIntent().getStringArrayExtra("source_ids");
		String treeTypeName = this.getIntent().getStringExtra("treeType");
		TreeType treeType;
		if (treeTypeName != null) {
			// valueOf throws IllegalArgumentException if the extra holds a name that is not a
			// TreeType constant.
			treeType = TreeType.valueOf(treeTypeName);
		} else {
			treeType = TreeType.TOUR;
		}
		String categoryRootId = this.getIntent().getStringExtra("categoryRootId");

		// Tours get the "Touren_finden" title; every other tree type gets "Finden".
		this.setActionBarTitle(treeType == TreeType.TOUR ? R.string.Touren_finden : R.string.Finden);

		this.mFilterSetting = Setting.wwFilter(treeType);
		String selectedCategoryId = this.mFilterSetting.getSelectedCategoryIds();
		String selectedCategoryString = this.mFilterSetting.getSelectedCategoryName();
		String selectedRegionId = this.mFilterSetting.getSelectedRegionId();
		String selectedRegionString = this.mFilterSetting.getSelectedRegionName();

		MenuLayoutType adacMode = MenuLayoutType.getMenuLayoutType();
		// In the ADAC layout with no stored region, a default is chosen: the current position if a
		// last known location exists, otherwise all regions. This default only goes to the
		// fragment and is not written to the setting here.
		if ((adacMode == MenuLayoutType.ICONGRIDADAC) && (selectedRegionId == null)) {
			if (LocationManagement.instance().getLastKnownLocation() != null) {
				selectedRegionId = "useUserLocationAsRegion";
				selectedRegionString = this.getString(R.string.Aktuelle_Position);
			} else {
				selectedRegionId = "useAllRegions";
				selectedRegionString = this.getString(R.string.Alle_Regionen);
			}
		}

		this.mFragment = WWFilterFragmentBase.newInstance(treeType, categoryRootId, allowedSourceIds,
				selectedCategoryId, selectedCategoryString, selectedRegionId, selectedRegionString);
		this.mFragment.setWWFilterFragmentListener(this);
		this.setAsFirstFragment(this.mFragment);

		if (AppProperties.includeAdMob()) {
			// The manager instance is not kept; only its construction with this activity is needed
			// here.
			new AdsFullscreenManager(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.reset_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// This only delegates and adds no menu changes.
		return super.onPrepareOptionsMenu(menu);
	}

	// Auswahl aus der optionsMenu
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// Reset is delegated to the fragment, and returning true marks the item as handled.
		case R.id.reset_menu_item:
			this.mFragment.reset();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onWhatSelected(final String selectedCategoryIds, final String selectedCategoryNames) {
		// Writes straight into the tree-type filter setting fetched in onCreate.
		this.mFilterSetting.setCategory(selectedCategoryIds, selectedCategoryNames);
	}

	@Override
	public void onWhereSelected(final String selectedRegionId, final String selectedRegionName,
			final String geocoderResult) {
		this.mFilterSetting.setRegion(selectedRegionId, selectedRegionName);
		// Only a region with a geocoder result is recorded as the last used region. Both branches
		// log at error level.
		if (geocoderResult != null) {
			this.mFilterSetting.setAsLastUsedRegion(selectedRegionId, geocoderResult);
			Log.e(this.getClass(), "geocoderResult is " + geocoderResult);
		} else {
			Log.e(this.getClass(), "geocoderResult is null");
		}
	}

}
