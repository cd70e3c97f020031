/*
 * Base for screens that show a navigation menu over a background image. initializeUI, which
 * subclasses call with the current configuration, splits a weighted LinearLayout between a top
 * placeholder and the fragment container. It then picks a list or grid fragment for the menu
 * layout type and installs it as the first fragment. Subclasses supply the layout settings and the
 * menu root through the two abstract methods. A click on a menu item opens a submenu activity;
 * other items are resolved by a ResolveUriTask, and any earlier task is cancelled first.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.application.NavigationLayout;
import de.mirorix.iconnav.NavigationFragment;
import de.mirorix.iconnav.NavigationGridAdacFragment;
import de.mirorix.iconnav.NavigationGridFragment;
import de.mirorix.iconnav.NavigationListFragment;
import de.mirorix.images.ImageLoader;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.navigation.ResolveUriTask;
import de.mirorix.utils.DimensionUtils;

public abstract class AbstractNavigationActivity extends ActionBarFragmentActivity implements NavigationItemsHelper.NavigationItemClickListener {
	private FrameLayout mFragmentContainer;

	/**
	 * Share of the screen with no content, taken from DimensionUtils and chosen by whether the
	 * action bar is showing.
	 */
	private float mNoContentTopPercent;
	private ImageView mBackgroundImageView;
	private View mPlaceHolderViewTop;
	/**
	 * Weight sum of the layout, 100 plus the no-content share, so the weights below work like
	 * percentages. Example: a share of 10 gives a sum of 110.
	 */
	private float mWeight;
	private ResolveUriTask mResolveUriTask;

	private NavigationFragment mNavigationFragment;

	/**
	 * Both onCreate variants set the title from the intent.
	 */
	@Override
	protected void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		initHeader();
	}
	
	@Override
	protected void onCreate(final Bundle instanceState, int windowFeature) {
		super.onCreate(instanceState, windowFeature);
		initHeader();
	}
	
	protected void initializeUI(Configuration newConfig) {
		mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
		mBackgroundImageView = (ImageView) findViewById(R.id.background_image);
		ImageLoader.setFullscreenImage(this, mBackgroundImageView, getNavigationLayout().getBackgroundImageResId());
		mPlaceHolderViewTop = findViewById(R.id.placeholder_top);

		// Without a fragment_container in the layout, only the background image is loaded and no
		// menu fragment is created.
		if (mFragmentContainer != null) {

			if (getNavigationLayout().alignBackgroundImageOnTop()) {
				mBackgroundImageView.setPadding(0, DimensionUtils.getPaddingForCorrectScaling(this) - (getActionBar().isShowing() ? DimensionUtils.getActionBarHeight(this) : 0), 0,
						0);
			} else {
				mBackgroundImageView.setPadding(0, 0, 0, getActionBar().isShowing() ? DimensionUtils.getPaddingForCorrectScalingWithActionBar(this) : DimensionUtils.getPaddingForCorrectScaling(this));
			}

			mNoContentTopPercent = getActionBar().isShowing() ? DimensionUtils.getNoContentSpaceRatioWithActionBar(this) : DimensionUtils.getNoContentSpaceRatio(this);
			mWeight = 100 + mNoContentTopPercent;

			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout_weighted_navigation);
			linearLayout.setWeightSum(mWeight);

			final MenuLayoutType menuLayoutType = getNavigationLayout().getMenuLayoutType();
			
			// In landscape the placeholder gets zero weight, the container gets the whole weight
			// sum, and the background image is hidden.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				final LinearLayout.LayoutParams placeholderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);

				mPlaceHolderViewTop.setLayoutParams(placeholderLayoutParams);

				final LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, mWeight);

				mFragmentContainer.setLayoutParams(containerLayoutParams);
				mBackgroundImageView.setVisibility(View.GONE);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// The value from DimensionUtils.getMarginTop is the placeholder's base weight;
				// when it is zero the no-content share is left out of the placeholder.
				final float navigationItemCount = DimensionUtils.getMarginTop(menuLayoutType, getNavigationLayout().getMarginTop(), getNavigationLayout().getMarginBottom(), this);
				boolean useOnlyNavigationItemPadding = navigationItemCount == 0;
				
				// With a top-aligned background, list and ADAC layouts also leave the no-content
				// share out of the placeholder.
				if (navigationItemCount != 0) {
					if (getNavigationLayout().alignBackgroundImageOnTop()) {
						if (menuLayoutType == MenuLayoutType.LIST || menuLayoutType == MenuLayoutType.LISTWITHICONS || menuLayoutType == MenuLayoutType.ICONGRIDADAC
								|| menuLayoutType == MenuLayoutType.ICONLISTADAC) {
							useOnlyNavigationItemPadding = true;
						}
					}
				
				}
				// Example: base 20 and share 10 give 30, or just 20 when the share is left out.
				float placeholderWeight = useOnlyNavigationItemPadding ? navigationItemCount : navigationItemCount + mNoContentTopPercent;
				
				final LinearLayout.LayoutParams placeholderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, placeholderWeight);

				mPlaceHolderViewTop.setLayoutParams(placeholderLayoutParams);

				// The no-content share goes to the container only when the placeholder did not
				// take it, and bottom-aligned grid layouts drop it entirely. Example: base 20,
				// bottom margin 5, share 10, placeholder without the share gives a container of
				// 100 - 20 - 5 + 10 = 85. That leaves 5 of the 110 unassigned.
				boolean addNoContentPadding = useOnlyNavigationItemPadding;
				
				if (!getNavigationLayout().alignBackgroundImageOnTop()) {
					if (menuLayoutType == MenuLayoutType.ICONGRID || menuLayoutType == MenuLayoutType.ICONGRIDTRANSPARENT) {
						addNoContentPadding = false;
					}
				}
				
				float containerWeight = 100 - navigationItemCount - getNavigationLayout().getMarginBottom();
				containerWeight += addNoContentPadding ? mNoContentTopPercent : 0;
				
				final LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, containerWeight);

				mFragmentContainer.setLayoutParams(containerLayoutParams);
				mBackgroundImageView.setVisibility(View.VISIBLE);
			}
			

			// Other types leave the field as it was.
			switch (menuLayoutType) {
			case LIST:
				mNavigationFragment = new NavigationListFragment();
				break;
			case LISTWITHICONS:
				mNavigationFragment = new NavigationListFragment();
				((NavigationListFragment) mNavigationFragment).setDisplayIcons(true);
				break;
			case ICONGRID:
				mNavigationFragment = new NavigationGridFragment();
				((NavigationGridFragment) mNavigationFragment).setScreenOrientation(newConfig.orientation);
				break;
			case ICONGRIDTRANSPARENT:
				mNavigationFragment = new NavigationGridFragment();
				((NavigationGridFragment) mNavigationFragment).setUseTransparentGrid(true);
				((NavigationGridFragment) mNavigationFragment).setScreenOrientation(newConfig.orientation);
				break;
			case ICONGRIDADAC:
			case ICONLISTADAC:
				mNavigationFragment = NavigationGridAdacFragment.newInstance(menuLayoutType);
				break;
			default:
				break;
			}
			
			mNavigationFragment.setNavigationMenu(getNavigationMenu());
			mNavigationFragment.setNavigationItemClickListener(this);
			mNavigationFragment.setDividerColor(getNavigationLayout().getTableDividerColorId());
			setAsFirstFragment(mNavigationFragment);
		}
	}

	@Override
	public void onNavigationItemClicked(final NavigationItem selectedItem) {
		// Non-menu items are resolved on the thread pool. Any unfinished earlier task is cancelled
		// so that only the latest click takes effect.
		if (!selectedItem.isMenu()) {
			if (mResolveUriTask != null) {
				mResolveUriTask.cancel(true);
			}
			mResolveUriTask = new ResolveUriTask(this);
			mResolveUriTask.runOnThreadPool(selectedItem);
			return;
		}

		// A menu item opens a nested activity with the item as its menu and its title under the
		// same "headerText" key that initHeader reads.
		final Intent newActivityIntent = new Intent(this, SubmenuNavigationActivity.class);
		newActivityIntent.putExtra("navigationMenu", selectedItem);
		newActivityIntent.putExtra("headerText", selectedItem.getTitle());
		
		// Any exception from startActivity, such as no matching activity, shows a toast instead of
		// crashing.
		try {
			startActivity(newActivityIntent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	protected NavigationFragment getNavigationFragment() {
		return mNavigationFragment;
	}

	/**
	 * The title is set only when the intent carries one; otherwise the action bar keeps its
	 * default.
	 */
	private void initHeader() {
		String headerText = getIntent().getStringExtra("headerText");
		
		if (headerText != null) {
			setActionBarTitle(headerText);
		}
	}

	protected abstract NavigationLayout getNavigationLayout();

	protected abstract NavigationItem getNavigationMenu();

}
