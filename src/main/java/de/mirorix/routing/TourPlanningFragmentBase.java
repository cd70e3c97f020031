/*
 * Holds the shared logic of the tour planning screen: a drag-and-drop list of route stops backed
 * by DnDListAdapter, an optional action bar dropdown for choosing among several routing networks,
 * and actions that clear, save, calculate or show the route held in RoutingContainer. Subclasses
 * supply the list and trashcan view ids and redraw in updateUI(). Each list change goes through
 * the adapter, then notifyDataSetChanged(), then updateUI(), so the view and the rest of the
 * screen stay in step. Editing, map, way options and details each open their own activity.
 */
package de.mirorix.routing;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.TourPlanningSubActivity;
import de.mirorix.activities.TourPlanningWayOptionsActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.DnDTrashcanListener;
import de.mirorix.views.DnDListView;
import de.mirorix.views.TitleInputDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class TourPlanningFragmentBase extends Fragment {

	/**
	 * Set to true only once enableActionBarNetworkSelection() has installed the dropdown, so
	 * subclasses can tell whether the action bar already offers the network choice.
	 */
	protected boolean mHasActionBarNetworkSelection = false;

	protected DnDListAdapter mListAdapter;
	/**
	 * Filled in onCreate; the dropdown entries are built in this order, so a dropdown position is
	 * also an index into this list.
	 */
	protected List<RoutingNetwork> mAvailableNetworks;

	/**
	 * The ICONGRIDADAC menu layout gets the ADAC variant; every other layout gets the default
	 * fragment.
	 */
	public static TourPlanningFragmentBase newInstance() {
		MenuLayoutType menuLayoutType = MenuLayoutType.getMenuLayoutType();
		TourPlanningFragmentBase toReturn;

		switch (menuLayoutType) {
			default:
				toReturn = new DefaultTourPlanningFragment();
				break;
			case ICONGRIDADAC:
				toReturn = new ADACTourPlanningFragment();
				break;
		}

		return toReturn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Networks and adapter are created here, before onViewCreated binds the adapter to the
		// list view.
		mAvailableNetworks = RoutingNetwork.getSelectedNetworks();
		mListAdapter = new DnDListAdapter(this);

		// With several networks, the dropdown is offered only in landscape. With a single network,
		// that network becomes the routing selection unless it already is, which also clears
		// earlier results.
		if (mAvailableNetworks.size() > 1) {
			// landscape
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				enableActionBarNetworkSelection();
		} else if (!mAvailableNetworks.get(0).equals(Routing.getSelectedRoutingNetwork())) {
			// only one network is available
			networkSelected(mAvailableNetworks.get(0));
		}
	}

	/**
	 * Switches the action bar to list navigation, fills it with each network's hint, and
	 * preselects the network that Routing currently has selected.
	 */
	private void enableActionBarNetworkSelection() {
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// build ArrayAdapter
		List<String> networks = new ArrayList<String>();
		for (RoutingNetwork network : mAvailableNetworks)
			networks.add(network.getHint());

		// provide list of networks as navigationlist to actionbar
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				actionBar.getThemedContext(), android.R.layout.simple_spinner_item, android.R.id.text1, networks);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// itemPosition maps straight back to mAvailableNetworks because the adapter was built from
		// that list in the same order.
		actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				networkSelected(mAvailableNetworks.get(itemPosition));
				return true;
			}
		});

		// preselect
		actionBar.setSelectedNavigationItem(mAvailableNetworks.indexOf(Routing.getSelectedRoutingNetwork()));

		mHasActionBarNetworkSelection = true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpListView(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		resetItems();
	}

	/**
	 * Wires the list: a tap opens the stop's options, a long press opens the edit/delete dialog,
	 * and a drag onto the trashcan deletes or moves the stop through the DnDTrashcanListener.
	 */
	private void setUpListView(View rootView) {
		// get handle to listview in layout
		DnDListView listView = (DnDListView) rootView.findViewById(getListViewId());

		listView.setCacheColorHint(0);

		// don't draw dividers
		listView.setDivider(null);

		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				showOptions(pos);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				showPreOptionsDialog(pos);
				// Returning true consumes the long press, so the tap listener does not also fire
				// for the same touch.
				return true;
			}
		});

		View trashcan = rootView.findViewById(getTrashcanViewId());
		DnDTrashcanListener trashcanListener = new DnDTrashcanListener(trashcan);
		trashcanListener.addDnDListItemMoveListener(new DnDTrashcanListener.DnDListItemMoveListener() {
			@Override
			public void onItemRemoved(int pos) {
				deleteItem(pos);
			}

			@Override
			public void onItemMoved(int start, int end) {
				moveItem(start, end);
			}
		});
		listView.setDragPixelListener(trashcanListener);
	}

	/**
	 * Called from onResume, so the list is reloaded each time the screen returns from the edit,
	 * map or options activities.
	 */
	protected final void resetItems() {
		mListAdapter.resetItems();
		mListAdapter.notifyDataSetChanged();
		updateUI();
	}

	protected final void deleteItem(int pos) {
		mListAdapter.deleteItem(pos);
		mListAdapter.notifyDataSetChanged();
		updateUI();
	}

	protected final void moveItem(int start, int end) {
		mListAdapter.moveItem(start, end);
		mListAdapter.notifyDataSetChanged();
		updateUI();
	}

	/**
	 * Stores the network by its config name and drops computed results, which belonged to the
	 * network chosen before.
	 */
	protected final void networkSelected(RoutingNetwork network) {
		Routing.setSelectedRoutingNetwork(network.getConfigName());
		RoutingContainer.instance().clearResults();
		updateUI();
	}

	protected final void save() {
		showSaveRouteDialog();
	}

	public final void showWayOptions() {
		Intent intent = new Intent(getActivity(), TourPlanningWayOptionsActivity.class);
		startActivity(intent);
	};

	/**
	 * The fresh object id comes from the current time in milliseconds, so a route saved after
	 * clearing gets a new id.
	 */
	protected final void clear() {
		RoutingContainer.instance().clear();
		RoutingContainer.instance().setObjectId(Long.toString(System.currentTimeMillis()));
		resetItems();
	}

	protected final void calculateRoute() {
		Routing.calculateRouting(getActivity(), RoutingContainer.instance());
	}

	public final void showMap() {
		Intent intent = new Intent(getActivity(), GMapActivity.class);
		intent.putExtra("ROUTING_MODE", true);
		intent.putExtra("headerText", AppProperties.getTourPlanningTitle());
		startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
	}

	/**
	 * The route is stored first; the details activity opens only from the callback. An untitled
	 * route is shown under the id "temp" rather than its object id.
	 */
	public final void showDetails() {
		Runnable callback = new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
				intent.putExtra("objectId",
						RoutingContainer.instance().getTitle() == null ? "temp" : RoutingContainer.instance()
								.getObjectId());
				intent.putExtra("objectType", DetailedTourOrPoiType.routingTour.name());
				intent.putExtra("fromTourPlanning", true);
				startActivity(intent);
			}
		};
		Routing.storeAsRoutingTour(getActivity(), RoutingContainer.instance(), callback);
	}

	/**
	 * The stop's list position is passed so the sub activity knows which entry to edit.
	 */
	protected final void showOptions(int pos) {
		Intent intent = new Intent(getActivity(), TourPlanningSubActivity.class);
		intent.putExtra("ROUTING_LISTPOSITION", pos);
		startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of the map and edit activities are passed on as this activity's own result.
		if (requestCode == AppProperties.NEW_TOUR_REQUEST) {
			getActivity().setResult(resultCode);
		}
	}

	protected final void showPreOptionsDialog(final int pos) {

		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.Optionen))
				.setItems(new CharSequence[] { getString(R.string.Bearbeiten), getString(R.string.Loeschen) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Bearbeiten
								if (item == 0) {
									showOptions(pos);
								} else
								// Loeschen
								if (item == 1) {
									deleteItem(pos);
								}
							}
						}).show();
	}

	/**
	 * Layout id of the DnDListView that setUpListView() looks up in the root view.
	 */
	public abstract int getListViewId();

	public abstract int getTrashcanViewId();

	/**
	 * Called after every list, network or option change so the subclass can redraw.
	 */
	public abstract void updateUI();

	/**
	 * Prefills the dialog with the current title, if there is one; on confirm the title is set
	 * before the route is stored, so it is saved with it.
	 */
	private void showSaveRouteDialog() {
		TitleInputDialog dialog = TitleInputDialog.create(getActivity(), new TitleInputDialog.ITitleInputListener() {

			@Override
			public void onTitleEntered(String title) {
				RoutingContainer.instance().setTitle(title);
				Routing.storeAsRoutingTour(getActivity(), RoutingContainer.instance());
			}
		}).setCaption(R.string.Tourname);

		if (RoutingContainer.instance().getTitle() != null) {
			dialog.setEditText(RoutingContainer.instance().getTitle());
		}

		dialog.show();
	}

}
