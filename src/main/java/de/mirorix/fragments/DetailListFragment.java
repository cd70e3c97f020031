/*
 * Shows tours and POIs (TourOrPoi) in a list backed by a DetailListAdapter that wraps the shared
 * list mSortedElements. The arguments bundle decides which adapter sections appear, which edit
 * actions (save, copy, move, remove, delete) are offered, and whether swipe refresh works. The
 * host pushes content changes through the onDetailList... callbacks. These change mSortedElements
 * on the UI thread, re-sort it with the tab type's comparator, rebuild the section indexer and
 * restore the scroll position. Taps open detail screens, and long taps offer a one-item action.
 * The edit menu entry turns on checkbox mode and an action mode whose items act on all checked
 * elements; removal and deletion run in the background and report back through a listener.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.activities.DetailListActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.adapters.SectionType;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.FavoriteBasket;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.FavoritesManager;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.NamedItem;
import de.mirorix.framework.Action;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Category;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.tools.GeoGamingAccess;
import de.mirorix.tracing.TracingListItemListener;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.Log;
import de.mirorix.views.SelectNamedItemDialog;
import de.mirorix.views.TitleInputDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Displays tours and POIs as a list. */
public class DetailListFragment extends ListFragment implements IDetailListFragment, AdapterView.OnItemLongClickListener, ActionMode.Callback {
	/**
	 * Keys of the arguments bundle. Every boolean flag is read with a default of false, so a
	 * missing key shows no extra sections and allows no edits.
	 */
	public static final String KEY_DISPLAY_MEMO_SECTIONS = "display_memo_sections";
	public static final String KEY_DISPLAY_MYCONTENT_SECTIONS = "display_mycontent_sections";
	public static final String KEY_DISPLAY_COLLECTOR_SECTIONS = "display_collector_sections";
	public static final String KEY_ENABLE_LONG_TITLES = "enable_long_titles";
	/**
	 * The five allow flags decide both whether the edit menu item is visible and which entries
	 * remain in the action mode menu.
	 */
	public static final String KEY_ALLOW_SAVE_ELEMENTS = "allow_save_elements";
	public static final String KEY_ALLOW_COPY_ELEMENTS = "allow_copy_elements";
	public static final String KEY_ALLOW_MOVE_ELEMENTS = "allow_move_elements";
	public static final String KEY_ALLOW_REMOVE_ELEMENTS = "allow_remove_elements";
	public static final String KEY_ALLOW_DELETE_ELEMENTS = "allow_delete_elements";
	/**
	 * Read straight from the arguments in onCreateView and onLoadingCompleted, not kept in a
	 * field.
	 */
	public static final String KEY_ALLOW_REFRESH_ELEMENTS = "allow_refresh_elements";
	/**
	 * Id of the basket this list shows. It is passed to the basket picker and is the source basket
	 * for move and remove.
	 */
	public static final String KEY_BASKET_ID = "basket_id";
	/**
	 * Built on mSortedElements in onCreate. Search results temporarily point it at a different
	 * list.
	 */
	private DetailListAdapter mAdapter;
	private DetailListTabType mTabType;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Flipped only by toggleCheckBoxMode. onCreateActionMode builds its menu only while this is
	 * true.
	 */
	private boolean mCheckBoxModeEnabled;
	/**
	 * Set in onAttach and cleared in onDetach. The update callbacks use null to decide whether to
	 * change the list directly or to post the change to the UI thread.
	 */
	private ActionBarActivity mActivity;
	private boolean mAllowSaveElements;
	private boolean mAllowCopyElements;
	private boolean mAllowMoveElements;
	private boolean mAllowRemoveElements;
	private boolean mAllowDeleteElements;
	private String mBasketId;

	/**
	 * Stores only the tab type, as its enum name. onCreate turns it back with valueOf, so the name
	 * must match a DetailListTabType constant.
	 */
	public static DetailListFragment newInstance(DetailListTabType tabtype) {
		DetailListFragment f = new DetailListFragment();
		Bundle args = new Bundle();
		args.putString("IDetailListFragment-tabtype", tabtype.name());
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built on mSortedElements. While the fragment is attached, later updates
		// change mSortedElements on the UI thread and then call notifyDataSetChanged.
		mSortedElements = new ArrayList<TourOrPoi>();
		// The adapter keeps this same list instance, so later changes to mSortedElements show up
		// after notifyDataSetChanged.
		mAdapter = new DetailListAdapter(getActivity(), mSortedElements);

		// The section flags add up. For example, memo plus my-content enables MY_TRACKS and
		// MY_PLANNED_TOURS from both branches, plus the remaining sections of each.
		if (getArguments() != null) {
			if (getArguments().getBoolean(KEY_DISPLAY_MEMO_SECTIONS, false)) {
				mAdapter.enableSection(SectionType.MY_TRACKS);
				mAdapter.enableSection(SectionType.MY_PLANNED_TOURS);
				mAdapter.enableSection(SectionType.TOURS);
				mAdapter.enableSection(SectionType.POIS);
				mAdapter.enableSection(SectionType.HUTS);
				mAdapter.enableSection(SectionType.SKIRESORTS);
				mAdapter.enableSection(SectionType.OFFERS);
				mAdapter.enableSection(SectionType.CONDITIONS);
			}
			if (getArguments().getBoolean(KEY_DISPLAY_MYCONTENT_SECTIONS, false)) {
				mAdapter.enableSection(SectionType.MY_TRACKS);
				mAdapter.enableSection(SectionType.MY_PLANNED_TOURS);
				mAdapter.enableSection(SectionType.MY_TOURS);
				mAdapter.enableSection(SectionType.MY_COMMENTS);
				mAdapter.enableSection(SectionType.MY_CONDITIONS);
			}
			if (getArguments().getBoolean(KEY_DISPLAY_COLLECTOR_SECTIONS, false)) {
				mAdapter.enableSection(SectionType.COLLECTED);
				mAdapter.enableSection(SectionType.NEARBY);
				mAdapter.enableSection(SectionType.REMAINING);
			}
			if (getArguments().getBoolean(KEY_ENABLE_LONG_TITLES, false)) {
				mAdapter.enableLongTitles();
			}
			// In snowreport mode the adapter shows ski resorts as snow reports.
			// onPrepareOptionsMenu then hides the edit item and shows the country item.
			if (getArguments().getBoolean("snowreport")) {
				mAdapter.setSkiresortAsSnowreport(true);
			}

			mAllowSaveElements = getArguments().getBoolean(KEY_ALLOW_SAVE_ELEMENTS, false);
			mAllowCopyElements = getArguments().getBoolean(KEY_ALLOW_COPY_ELEMENTS, false);
			mAllowMoveElements = getArguments().getBoolean(KEY_ALLOW_MOVE_ELEMENTS, false);
			mAllowRemoveElements = getArguments().getBoolean(KEY_ALLOW_REMOVE_ELEMENTS, false);
			mAllowDeleteElements = getArguments().getBoolean(KEY_ALLOW_DELETE_ELEMENTS, false);

			// Stays null when the key is absent. It is passed unchanged to the basket picker, to
			// move and to remove.
			mBasketId = getArguments().getString(KEY_BASKET_ID);
		}
		
		setListAdapter(mAdapter);

		mCheckBoxModeEnabled = false;
		// With no arguments the tab falls back to TEMPORARY. With arguments but no tab type key,
		// getString yields null and valueOf throws, so arguments should come from newInstance.
		mTabType = DetailListTabType.valueOf(getArguments() != null ? getArguments().getString("IDetailListFragment-tabtype") : DetailListTabType.TEMPORARY.name());
        // Without this the options menu callbacks below would never be called for this fragment.
        setHasOptionsMenu(true);

		Log.e(getClass(), "OnCreate");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrows the failed cast with a message that names the activity, so a wrong host
			// type is easy to spot.
			mActivity = (ActionBarActivity)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActionBarActivity");
		}
	}
	
	@Override
	public void onDetach() {
		// After this the update callbacks change mSortedElements directly instead of posting, and
		// activityIsActive reports false.
		mActivity = null;
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Edit is shown only if there are enabled items, snowreport mode is off and at least one
		// allow flag is set. For example, a snowreport list with delete allowed still hides it.
		// The country item is shown exactly when snowreport mode is on.
		menu.findItem(R.id.detaillistfragment_menu_edit).setVisible(mAdapter.getEnabledItemCount() > 0 && !mAdapter.showsSkiresortsAsSnowreport() && (mAllowCopyElements || mAllowMoveElements || mAllowDeleteElements || mAllowRemoveElements || mAllowSaveElements));
		menu.findItem(R.id.detaillistfragment_menu_country).setVisible(mAdapter.showsSkiresortsAsSnowreport());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.detaillistfragment_menu_edit) {
			// The toggle must come first: onCreateActionMode checks mCheckBoxModeEnabled and
			// returns false, aborting the mode, when it is still off.
			toggleCheckBoxMode();
			getActivity().startActionMode(this);
		} else if (item.getItemId() == R.id.detaillistfragment_menu_country) {
			// Opens the ski resort screen in snowreport mode and finishes the current activity
			// instead of stacking on top of it.
			Intent intent = new Intent(getActivity(), SkiresortActivity.class);
			intent.putExtra("headerText", this.getString(R.string.Schneebericht));
			intent.putExtra("snowreport", true);
			startActivity(intent);
			getActivity().finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(getClass(), "OnCreateView called");
		View rootView = inflater.inflate(R.layout.listfragment_layout, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.detaillist_swiperefreshlayout);
        // Swipe refresh starts disabled unless the refresh flag is set; onLoadingCompleted can
        // enable it again later.
        mSwipeRefreshLayout.setEnabled(getArguments() != null && getArguments().getBoolean(KEY_ALLOW_REFRESH_ELEMENTS));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list view exists only after onCreateView, which is why the wiring happens here and
		// not in onCreate.
		mListView = getListView();
		mListView.setOnItemLongClickListener(this);
		
		// A solid background with matching cache color hint improves list performance.
		int bgColor =  getResources().getColor(android.R.color.white);
		mListView.setBackgroundColor(bgColor);
		mListView.setCacheColorHint(bgColor);
		mListView.setVerticalScrollBarEnabled(false);
		// The scroll listener toggles the fast-scroll thumb. It also forwards events to a
		// TracingListItemListener, but only when AppProperties.enableTracing() is on.
		mListView.setOnScrollListener(FastScrollWorkaroundListener.getFastScrollWorkaroundListener(AppProperties.enableTracing() ? new TracingListItemListener(mAdapter) : null));
		
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
				// A refresh assumes the host is a DetailListActivity; the cast fails for any other
				// host.
				DetailListActivity activity = (DetailListActivity)getActivity();

        		// Disabled while the update runs so a second swipe cannot start another update.
        		// Only onUpdateFinished turns it back on and stops the spinner; per-category
        		// failures leave both as they are.
        		mSwipeRefreshLayout.setEnabled(false);
				activity.updateElements(new OAApiV1.UpdateListener() {
					@Override
					public void onUpdateStarted(String[] categoryIds) {
						//nothing
					}

					@Override
					public void onUpdateFinished(String[] categoryIds) {
		        		mSwipeRefreshLayout.setEnabled(true);
						mSwipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onCategoryUpdateDone(String categoryId, Set<TourOrPoi> updateElements) {
						//nothing
					}

					@Override
					public void onNoCategoryUpdateNeeded(String categoryId) {
						//nothing
					}

					@Override
					public void onCategoryUpdateFailed(String categoryId) {
						//nothing
					}
				});
            }
        });
		
		Log.e(getClass(), "OnActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up changes made while detached, because those change mSortedElements without
		// notifying the adapter.
		mAdapter.notifyDataSetChanged();

		// One-shot flag: it is removed from the arguments, so only the first resume after it was
		// set jumps back to the top.
		if(getArguments().getBoolean("IDetailListFragment-resetListPosition", false)) {
			getArguments().remove("IDetailListFragment-resetListPosition");
			mListView.setSelection(0);
		}
		
		Log.e(getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		Log.e(getClass(), "OnDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		Log.e(getClass(), "OnDestroyView");
		super.onDestroyView();
	}
	
	/**
	 * Toggles the visibility of the checkboxes for selecting items in the list.
	 */
	private void toggleCheckBoxMode() {
		// Keeps the field and the adapter in step, then redraws the visible rows so their
		// checkboxes appear or disappear at once.
		mCheckBoxModeEnabled = !mCheckBoxModeEnabled;
		mAdapter.setCheckBoxModeEnabled(mCheckBoxModeEnabled);	
        getListView().invalidateViews();
	}

	/**
	 * Catches click events on list elements.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Chooses the target by item type. GPX tracks open the tracking screen with only a title,
		// comments open the details of the object they relate to, geogames open through
		// GeoGamingAccess, and everything else opens DetailsTabActivity.
		TourOrPoi details = (TourOrPoi) mAdapter.getItem(position);
		String headerText;
		if (details.isOfType(DetailedTourOrPoiType.gpxtrack)) {
			Intent intent = new Intent(getActivity(), TrackingTabActivity.class);
			headerText = details.getTitle();
			intent.putExtra("headerText", headerText);
			// Started through the activity, so the result reaches the activity's onActivityResult
			// rather than this fragment.
			getActivity().startActivityForResult(intent, AppProperties.SHOW_DETAILS_REQUEST);
		} else if (details.isOfType(DetailedTourOrPoiType.comment)) {
			TourOrPoi relatedObject = details.getComment().getRelatedOoi();
			showDetails(relatedObject);
		} else if (details.isOfType(DetailedTourOrPoiType.geogame)) {
			GeoGamingAccess.openGeoGame(getActivity(), details.getGeoGame());
		} else {
			showDetails(details);
		}
	}
	
	private void showDetails(TourOrPoi object) {
		// DetailsTabActivity receives the title, id and type of the object as extras.
		String objectId = object.getId();
		String type = object.getType();
		String headerText = object.getTitle();
		Log.e(getClass(), type);
		Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
		intent.putExtra("headerText", headerText);
		intent.putExtra("objectId", objectId);
		intent.putExtra("objectType", type);
		getActivity().startActivityForResult(intent, AppProperties.SHOW_DETAILS_REQUEST);
	}

	/**
	 * Catches item long click events. Depending on the fragment's settings, offers to delete the object,
	 * remove it from the list, or add it to or remove it from the memo.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Comments and geogames return false, so the long click is not consumed. For the rest the
		// first matching rule wins: delete if allowed, else remove from the list if allowed, else
		// toggle the item's memo state.
		boolean handled = true;
		TourOrPoi currentToP = (TourOrPoi) mAdapter.getItem(position);
		if (currentToP.isOfType(DetailedTourOrPoiType.comment) || currentToP.isOfType(DetailedTourOrPoiType.geogame)) {
			handled = false;
		} else {
			final FavoritesManager manager = FavoritesAccess.getManager(getActivity());
			if (mAllowDeleteElements) {
				deleteElement(currentToP);
			} else if (mAllowRemoveElements) {
				removeElementFromList(currentToP);
			} else if (manager.isInFavorites(currentToP)) {
				removeElementFromMemo(manager, currentToP);
			} else {
				addElementToMemo(manager, currentToP);
			}
		}
		return handled;
	}

	@Override
	public DetailListTabType getTabType() {
		return mTabType;
	}

	@Override
	public void onCategoryObjectsLoaded(List<Category> categories, TreeType treeType) {
		// Empty implementation, not needed here.
	}
	
	@Override
	public void onLoadingCompleted() {
        // mSwipeRefreshLayout is null until onCreateView has run, so loading may complete before
        // the view exists without harm.
        if(getArguments() != null && getArguments().getBoolean(KEY_ALLOW_REFRESH_ELEMENTS) && mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(true);
        }
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		final boolean handled;
		// Returning false when checkbox mode is off aborts the action mode. Otherwise the full
		// menu is inflated and each entry whose allow flag is false is removed.
		if (mCheckBoxModeEnabled) {			
			mode.getMenuInflater().inflate(R.menu.detaillisttabactivity_actionmode_menu, menu);
			if(!mAllowSaveElements) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_save);
			}
			if(!mAllowCopyElements) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_copy);
			}
			if(!mAllowMoveElements) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_move);
			}
			if(!mAllowRemoveElements) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_remove);
			}
			if(!mAllowDeleteElements) {
				menu.removeItem(R.id.detaillisttabactivity_actionmode_delete);
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// "Select all" hides once every item is checked, and "deselect all" shows only while at
		// least one item is checked.
		menu.findItem(R.id.detaillisttabactivity_actionmode_select_all).setVisible(!mAdapter.allItemsChecked());
		menu.findItem(R.id.detaillisttabactivity_actionmode_deselect_all).setVisible(mAdapter.hasCheckedItem());
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		final boolean handled;
		if (item.getItemId() == R.id.detaillisttabactivity_actionmode_select_all) {
			mAdapter.selectAll(true);
			handled = true;
		} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_deselect_all) {
			mAdapter.selectAll(false);
			handled = true;
		} else {
			// The selection is read from the adapter's items each time, in adapter order.
			final List<TourOrPoi> checkedElements = getCheckedItems();
			// With nothing checked a toast appears and the action mode stays open.
			if (checkedElements.size() == 0) {
				Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
				handled = false;
			} else {
				if (item.getItemId() == R.id.detaillisttabactivity_actionmode_save) {
					((DetailListTabActivity) getActivity()).saveObjectsOffline(checkedElements);
					mode.finish();
					handled = true;
				} else {
					if (item.getItemId() == R.id.detaillisttabactivity_actionmode_copy) {
						// The mode stays open while the picker is shown; copy finishes it once a
						// basket is chosen.
						SelectNamedItemDialog dialog = new SelectNamedItemDialog(getActivity(), R.string.Kopieren_nach);
						dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
							@Override
							public void onItemSelected(NamedItem item) {
								// Item id 1 stands for creating a new list
								if(item.getId() == 1) {
									showNewCategoryDialog(new TitleInputDialog.ITitleInputListener() {
										@Override
										public void onTitleEntered(String value) {
											// If the new basket cannot be created (null), nothing
											// is copied and the action mode stays open.
											FavoriteBasket newBasket = FavoritesAccess.getManager(getActivity()).addCustomBasket(value);
											if(newBasket != null) {
												copy(mode, checkedElements, newBasket.getId());
											}
										}
									});
								} else {
									// For existing baskets the item's description carries the
									// target basket id.
									copy(mode, checkedElements, item.getDescription());
								}
							}
						});
						// Shows the picker filled with the baskets FavoritesAccess offers for the
						// current basket.
						dialog.selectItem(FavoritesAccess.getBasketsToSelect(getActivity(), mBasketId));
						handled = true;
					} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_move) {
						SelectNamedItemDialog dialog = new SelectNamedItemDialog(getActivity(), R.string.Verschieben_nach);
						dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
							@Override
							public void onItemSelected(NamedItem item) {
								// Item id 1 stands for creating a new list
								if(item.getId() == 1) {
									showNewCategoryDialog(new TitleInputDialog.ITitleInputListener() {
										@Override
										public void onTitleEntered(String value) {
											FavoriteBasket newBasket = FavoritesAccess.getManager(getActivity()).addCustomBasket(value);
											if(newBasket != null) {
												move(mode, checkedElements, newBasket.getId());
											}
										}
									});
								} else {
									// Same flow as copy, but move also takes the elements out of
									// the host's object container on success.
									move(mode, checkedElements, item.getDescription());
								}
							}
						});
						dialog.selectItem(FavoritesAccess.getBasketsToSelect(getActivity(), mBasketId));
						handled = true;
					} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_remove) {
						 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

						 // The message is chosen by count: a plural text for more than one
						 // element, singular otherwise.
						 adb.setMessage(checkedElements.size() > 1 ? R.string.Sollen_die_Objekte_aus_der_Liste_entfernt_werden_ : R.string.Soll_das_Objekt_aus_der_Liste_entfernt_werden_)
						 	.setCancelable(false)
						 	.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
	                           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                        	   removeElementsFromBasket(checkedElements);
	                        		  // Finishing the mode triggers onDestroyActionMode, which
	                        		  // turns checkbox mode off.
	                        		  mode.finish();
	                           }
						 	});
						 
						 adb.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
	                           public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                        	   dialog.cancel();
	                           }
						 });
						 
						 AlertDialog dialog = adb.create();
						 dialog.show();
						 
						 handled = true;
					} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_delete) {
						 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

						 adb.setMessage(checkedElements.size() > 1 ? R.string.Wollen_Sie_die_Objekte_wirklich_loeschen_ : R.string.Wollen_Sie_das_Objekt_wirklich_loeschen_)
						 	.setCancelable(false)
						 	.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
	                           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                        	   deleteElements(checkedElements);
	                        	   mode.finish();
	                           }
						 	});
						 
						 adb.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
	                           public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                        	   dialog.cancel();
	                           }
						 });
						 
						 AlertDialog dialog = adb.create();
						 dialog.show();
						 
						 handled = true;
					} else {
						// Unknown items close the mode and report not handled.
						mode.finish();
						handled = false;
					}
				}
			}
		}
		return handled;
	}
	
	private boolean activityIsActive() {
		// Used by the search callback, which drops results when the host is gone or inactive.
		return mActivity != null && mActivity.isActive();
	}
	
	private void showNewCategoryDialog(TitleInputDialog.ITitleInputListener listener) {
		TitleInputDialog.create(getActivity(), listener)
			.setCaption(R.string.Neue_Liste)
			.setConfirmCaption(R.string.Erstellen)
			.show();
	}

	/**
	 * Copying leaves this list unchanged. RESULT_OK with FORCE_REFRESH tells whoever started the
	 * host activity to reload.
	 */
	private void copy(ActionMode mode, List<TourOrPoi> elements, String basketId) {
		FavoritesAccess.copyElements(getActivity(), elements, basketId);
		mode.finish();
		Intent result = new Intent();
		result.putExtra("FORCE_REFRESH", true);
		getActivity().setResult(Activity.RESULT_OK, result);
	}
	
	private void move(ActionMode mode, List<TourOrPoi> elements, String targetBasketId) {
		// The elements are taken out of the host's object container only when moveElements reports
		// success, but the refresh result is set either way.
		if(FavoritesAccess.moveElements(getActivity(), elements, mBasketId, targetBasketId)) {
			((DetailListActivity)getActivity()).getObjectContainer().removeAll(elements);
		}
		
		mode.finish();
		
		// Tells the calling activity to refresh.
		Intent result = new Intent();
		result.putExtra("FORCE_REFRESH", true);
		getActivity().setResult(Activity.RESULT_OK, result);
	}
	
	/**
	 * The progress bar starts on the UI thread. The listener from createAfterDeletionListener
	 * stops it after the background removal.
	 */
	private void removeElementsFromBasket(final List<TourOrPoi> elements) {
		final DetailListTabActivity activity = (DetailListTabActivity) getActivity();
		activity.showIndeterminateProgressBar(true);
		Action.executeAsynchronous(new Runnable() {
			@Override
			public void run() {
				// The activity captured before starting is used here, because getActivity() may
				// return null on the worker thread after a detach.
				FavoritesAccess.removeElements(activity, elements, mBasketId, createAfterDeletionListener(activity, elements));
			}
		});
	}
	
	private void deleteElements(final List<TourOrPoi> elements) {
		final DetailListTabActivity activity = (DetailListTabActivity) getActivity();
		activity.showIndeterminateProgressBar(true);
		Action.executeAsynchronous(new Runnable() {
			@Override
			public void run() {
				// Same pattern as removal, but deletes the elements instead of taking them out of
				// mBasketId.
				FavoritesAccess.deleteElements(activity, elements, createAfterDeletionListener(activity, elements));
			}
		});
	}
	
	/**
	 * The callbacks may arrive off the UI thread, so their UI work is posted to the activity. Both
	 * do nothing when the activity is no longer active. On success the elements leave the object
	 * container and handleEmptyList runs; on failure the given message resource is shown in a
	 * dialog.
	 */
	private FavoritesAccess.IDeleteElementsListener createAfterDeletionListener(final DetailListTabActivity activity, final List<TourOrPoi> elements) {
		return new FavoritesAccess.IDeleteElementsListener() {
			@Override
			public void onElementsDeleted() {
				if(activity.isActive()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.showIndeterminateProgressBar(false);
							activity.getObjectContainer().removeAll(elements);
							activity.handleEmptyList();
						}
					});
				}
			}
			
			@Override
			public void onDeletionFailed(final int messageResId) {
				if(activity.isActive()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.showIndeterminateProgressBar(false);
							activity.createAndShowDialog(messageResId);
						}
					});
				}
			}
		};
	}
	
	/**
	 * Single-item version of the action mode's remove, reached by long click. It wraps the item in
	 * a list and reuses removeElementsFromBasket, with no action mode to finish.
	 */
	private void removeElementFromList(final TourOrPoi currentToP) {
		 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		 adb.setMessage(R.string.Soll_das_Objekt_aus_der_Liste_entfernt_werden_)
		 	.setCancelable(false)
		 	.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            	   ArrayList<TourOrPoi> elements =  new ArrayList<TourOrPoi>();
            	   elements.add(currentToP);
            	   removeElementsFromBasket(elements);
               }
		 	});
		 
		 adb.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            	   dialog.cancel();
               }
		 });
		 
		 AlertDialog dialog = adb.create();
		 dialog.show();
	}
	
	/**
	 * Single-item delete after confirmation, sharing the background path of the action mode.
	 */
	private void deleteElement(final TourOrPoi currentToP) {
		 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		 adb.setMessage(R.string.Wollen_Sie_das_Objekt_wirklich_loeschen_)
		 	.setCancelable(false)
		 	.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            	   ArrayList<TourOrPoi> elements =  new ArrayList<TourOrPoi>();
            	   elements.add(currentToP);
            	   deleteElements(elements);
               }
		 	});
		 
		 adb.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            	   dialog.cancel();
               }
		 });
		 
		 AlertDialog dialog = adb.create();
		 dialog.show();
	}
	
	/**
	 * The memo change happens on the UI thread in the dialog callback, followed by a toast.
	 */
	private void removeElementFromMemo(final FavoritesManager manager, final TourOrPoi currentToP) {
		 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		 adb.setMessage(R.string.Wollen_Sie_das_Objekt_vom_Merkzettel_entfernen_)
		 	.setCancelable(false)
		 	.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            	   manager.removeFromFavorites(currentToP);
            	   Toast.makeText(getActivity(), R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_, Toast.LENGTH_LONG).show();
               }
		 	});
		 
		 adb.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	   dialog.cancel();
	               }
			 });
		 
		 AlertDialog dialog = adb.create();
		 dialog.show();
	}
	
	/**
	 * Counterpart of removeElementFromMemo; it calls addToMemo after confirmation.
	 */
	private void addElementToMemo(final FavoritesManager manager, final TourOrPoi currentToP) {
		 AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		 adb.setMessage(R.string.Wollen_Sie_das_Objekt_zum_Merkzettel_hinzufuegen_)
		 	.setCancelable(false)
		 	.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            	   manager.addToMemo(currentToP);
            	   Toast.makeText(getActivity(), R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_, Toast.LENGTH_LONG).show();
               }
		 	});
		 
		 adb.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	   dialog.cancel();
	               }
			 });
		 
		 AlertDialog dialog = adb.create();
		 dialog.show();
	}

	/**
	 * Goes through every adapter position from 0 to getCount()-1 and keeps the items flagged as
	 * checked. Every adapter item must be a TourOrPoi for the cast to work.
	 */
	private List<TourOrPoi> getCheckedItems() {
		List<TourOrPoi> result = new ArrayList<TourOrPoi>();
		TourOrPoi top;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			top = (TourOrPoi) mAdapter.getItem(i);
			if (top.isCheckedInListView()) {
				result.add(top);
			}
		}
		
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Runs however the mode ends (finish or back) and hides the checkboxes. The items' checked
		// flags are not reset here.
		if (mCheckBoxModeEnabled) {
			toggleCheckBoxMode();
		}
	}
	
	/**
	 * Represents the currently visible elements sorted.
	 */
	private List<TourOrPoi> mSortedElements;
	
	@Override
	public void onDetailListElementAdded(Collection<? extends TourOrPoi> newElements, TourOrPoi added) {
		// Wraps the single element and uses the bulk path. newElements is passed through but not
		// read there.
		List<TourOrPoi> wrapper = new ArrayList<TourOrPoi>();
		wrapper.add(added);
		onDetailListElementsAdded(newElements, wrapper);
	}

	@Override
	public void onDetailListElementsAdded(Collection<? extends TourOrPoi> newElements, final Collection<? extends TourOrPoi> added) {
		TourOrPoi focusedElement = null;
		int top = 0;

		// The position is noted only while resumed with a non-empty list. Any exception is printed
		// and swallowed, which just skips the restore.
		if(isResumed() && getListView() != null && mAdapter.getCount() > 0) {
			try {
				focusedElement = (TourOrPoi) mAdapter.getItem(getListView().getFirstVisiblePosition());
				View v = getListView().getChildAt(0);
				if(v != null) {
					top = v.getTop();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// When detached the list changes directly without a notify; onResume notifies later.
		if(mActivity == null) {
			mSortedElements.addAll(added);
		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSortedElements.addAll(added);
					// The adapter is handed the same list again and notified before the section
					// indexer is rebuilt from the new contents.
					mAdapter.setElements(mSortedElements);
					mAdapter.notifyDataSetChanged();
					mAdapter.initializeSectionIndexer(mTabType);
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		// A null comparator means no sorting, so new elements stay at the end in arrival order.
		final Comparator<TourOrPoi> comparator = mTabType.getComparator();
		if(comparator != null) {
			final Runnable sort = new Runnable() {
				@Override
				public void run() {
			try {
				// Collections.sort throws IllegalArgumentException when a comparator breaks its
				// contract.
				Collections.sort(mSortedElements, comparator);
			} catch (IllegalArgumentException e) {
				String message = e.getMessage();
				if(message == null) {
					message = "Error occured while sorting! ";
				}
				
				// For the DISTANCE tab the rethrown message adds the size, up to 250 element
				// coordinates and the last known location, the inputs of the distance ordering.
				if(mTabType == DetailListTabType.DISTANCE) {
					message += "\n" + mSortedElements.size();
					for(int i = 0; i < 250 && i < mSortedElements.size(); i++) {
						message += " " + mSortedElements.get(i).getLatitude();
						message += "," + mSortedElements.get(i).getLongitude();
					}
					message += "\n"; 
					Location lastLoc = LocationManagement.instance().getLastKnownLocation();
					message += "center: " + (lastLoc == null ? "null" : lastLoc.getLatitude() + "," + lastLoc.getLongitude());
					message += "\n";
				}
				
				throw new IllegalArgumentException(message + "Type of tab: " +  mTabType.name());
			}
				}
			};
			
			// runOnUiThread runs at once on the UI thread and otherwise queues in order. Either
			// way the sort runs after the append posted above.
			if(mActivity == null) {
				sort.run();
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sort.run();
						mAdapter.setElements(mSortedElements);
						mAdapter.notifyDataSetChanged();
						
						mAdapter.initializeSectionIndexer(mTabType);
						mAdapter.notifyDataSetChanged();						
					}
				});
			}
		}
		
		// Off the UI thread the reported size can be read before the posted append has run.
		Log.e(getClass(), mTabType + ": Adding "+added.size()+" elements to the fragmentlist. whole size is now : " + mSortedElements.size());

		if(isResumed() && getListView() != null) {
			final TourOrPoi focused = focusedElement;
			final int topSel = top;
			// The restore is posted so it runs after the list has taken in the new data. For
			// example, a first visible child with top -40 is placed again 40 pixels above the
			// list's top edge, at its new index. Hiding the tab navigation while loading detaches
			// this fragment, so its view may be gone by the time the restore runs.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					if(focused != null && getView() != null) {
						getListView().setSelectionFromTop(mAdapter.indexOf(focused), topSel);
					}
				}
			});
		}
	}

	@Override
	public void onDetailListElementRemoved(Collection<? extends TourOrPoi> newElements, TourOrPoi removed) {
		// Wraps the single element and delegates to the bulk removal.
		List<TourOrPoi> toRemove = new ArrayList<TourOrPoi>();
		toRemove.add(removed);
		onDetailListElementsRemoved(newElements, toRemove);
	}
	
	@Override
	public void onDetailListSearchResult(
			Collection<? extends TourOrPoi> searchedElements) {
		// Copied and sorted on the calling thread. The adapter is then pointed at this new list,
		// leaving mSortedElements untouched until the search is cleared.
		final List<TourOrPoi> elements = new ArrayList<TourOrPoi>(searchedElements);
		Comparator<TourOrPoi> comparator = mTabType.getComparator();
		if(comparator != null) {
			Collections.sort(elements, comparator);
		}
		
		// Results that arrive while the host is missing or inactive are dropped.
		if(activityIsActive()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.setElements(elements);
					mAdapter.notifyDataSetChanged();
					mAdapter.initializeSectionIndexer(mTabType);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	public void onDetailListSearchResultCleared(Collection<? extends TourOrPoi> newElements) {
		// An empty add resets the adapter to mSortedElements, sorts it and rebuilds the indexer,
		// which undoes the search view.
		onDetailListElementsAdded(newElements, new ArrayList<TourOrPoi>());
	}

	@Override
	public void onDetailListElementsRemoved(Collection<? extends TourOrPoi> newElements, final Collection<? extends TourOrPoi> removed) {
		// Removals only take effect while attached; when detached they are dropped. Only
		// mSortedElements changes, not a search result list the adapter may be showing.
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSortedElements.removeAll(removed);
					mAdapter.notifyDataSetChanged();
					mAdapter.initializeSectionIndexer(mTabType);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onDetailListElementsCleared() {
		// Clearing also applies only while attached.
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSortedElements.clear();
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Shows the fast scroll thumb only while the list is flinging, and forwards scroll events to an optional tracing listener.
	 */
	private static class FastScrollWorkaroundListener {
		
		/**
		 * The thumb is forced visible during a fling and released when scrolling stops. Touch
		 * scrolling leaves it as it is.
		 */
		private static void scrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					view.setFastScrollAlwaysVisible(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					view.setFastScrollAlwaysVisible(true);
					break;
			}
		}
		
		/**
		 * Both variants handle the thumb. Only the tracing variant forwards onScrollStateChanged
		 * and onScroll; the other ignores onScroll.
		 */
		private static AbsListView.OnScrollListener getFastScrollWorkaroundListener(final TracingListItemListener tracingListener) {
			if (tracingListener != null) {
				return new AbsListView.OnScrollListener() {
					@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
						scrollStateChanged(view, scrollState);
						tracingListener.onScrollStateChanged(view, scrollState);
					}
					@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						tracingListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					}
				};
			} else {
				return new AbsListView.OnScrollListener() {
					@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
						scrollStateChanged(view, scrollState);
					}
					@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				};
			}
		}

	}

}
