/*
 * Shows either the images or the waypoints of the activity's current track as a list, chosen by a
 * tab type string passed in the fragment arguments. The adapter is built on the fragment's own
 * ArrayList, so each refresh clears and refills that same list and then notifies the adapter.
 * onResume pulls the track from the TrackingTabActivity through onNewTrackData. The edit menu item
 * turns on a checkbox mode and starts an action mode whose delete action removes the checked rows
 * from both this list and the activity's track; ending the action mode turns the checkbox mode off
 * again.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.mirorix.activities.GalleryPager;
import de.mirorix.adapters.GPXWaypointListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPXListFragment extends ListFragment implements ITrackingFragment, ActionMode.Callback {
	
	/**
	 * Set once in onCreate; decides which list of the track is read, which empty text is shown and
	 * which track list deletions are applied to.
	 */
	private IDetailsFragment.DetailsTabType mListType;
	private GPXWaypointListAdapter mAdapter;
	/**
	 * The same instance is handed to mAdapter, so it must be changed in place and never
	 * reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<GPXWaypoint> mGPXItems;
	/**
	 * True while the row checkboxes are showing; flipped only at the end of toggleCheckBoxMode and
	 * read by onDestroyActionMode.
	 */
	private boolean mCheckBoxModeEnabled;
	
//  -------------------------------------------------------------------------------------------------------------------------		
//	Fragment life cycle
//	-------------------------------------------------------------------------------------------------------------------------	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must exist and hold this key, and the value must match an enum name
		// exactly, or valueOf throws and the fragment fails to create.
		mListType = IDetailsFragment.DetailsTabType.valueOf(getArguments().getString("IDetailsFragment-tabtype"));
		mGPXItems = new ArrayList<GPXWaypoint>();
		// The host must be a TrackingTabActivity, or this cast throws.
		mAdapter = new GPXWaypointListAdapter((TrackingTabActivity)getActivity(), mGPXItems);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset on every activity creation, so a rebuilt view never starts with checkboxes
		// showing.
		mCheckBoxModeEnabled = false;
		mAdapter.setCheckBoxModeEnabled(false);
		int bgColor = getResources().getColor(android.R.color.white);
		getListView().setBackgroundColor(bgColor);
		getListView().setCacheColorHint(bgColor);
		
		getListView().setAdapter(mAdapter);
		setListShown(true);
		
		// Only these two types set a text; any other tab type keeps the default empty text.
		switch (mListType) {
		case IMAGES:
			setEmptyText(getString(R.string.Noch_keine_Bilder_vorhanden));
			break;
		case WAYPOINTS:
			setEmptyText(getString(R.string.Noch_keine_Wegpunkte_vorhanden));
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final TrackingTabActivity activity = (TrackingTabActivity) getActivity();
		// Without a track the list stays empty and shows the empty text.
		if (activity.getCurrentObjectData() != null) {
			onNewTrackData(activity.getCurrentObjectData());
		}
	}
	
//  -------------------------------------------------------------------------------------------------------------------------		
//	Menu
//	-------------------------------------------------------------------------------------------------------------------------	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);	
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.detaillistfragment_menu_edit);
		if(menuItem != null){
			// Edit is offered only when there are rows to select.
			menuItem.setVisible(mGPXItems != null && mGPXItems.size() > 0);
		}
		
		menuItem = menu.findItem(R.id.detaillistfragment_menu_country);
		if(menuItem != null){
			menuItem.setVisible(false);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int itemid = menuItem.getItemId();
		
		if (itemid == R.id.detaillistfragment_menu_edit) {	
			
			// Checkbox mode is switched on before the action mode starts, so the rows show boxes
			// once the delete action appears.
			toggleCheckBoxMode();
			
			//show action mode
			getActivity().startActionMode(this);
			
			handled = true;
		}
		else {
			// die uebergeordneten Handler aufrufen
			handled = super.onOptionsItemSelected(menuItem);
		}
		
		return handled;
	}
	
	
	/**
	 * Works only on the row views currently on screen, capped at the item count; the adapter flag
	 * set afterwards covers rows that are built later while scrolling.
	 */
	private void toggleCheckBoxMode() {
		if (!mCheckBoxModeEnabled) {
			for (int i = 0; (i < getListView().getChildCount() && i < mGPXItems.size()); i++) {
				// Assumes every row's first child is the checkbox layout and that layout's first
				// child is the CheckBox.
				ViewGroup customListItem = (ViewGroup) getListView().getChildAt(i);
				ViewGroup checkBoxLayout = (ViewGroup) customListItem.getChildAt(0);
				checkBoxLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_row_right_slide));
				CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(0);
				// The tag is the adapter position of the row: with first visible position 5, child
				// 2 gets tag 7.
				checkBox.setTag(getListView().getFirstVisiblePosition() + i);
				checkBox.setOnCheckedChangeListener(mAdapter);
				checkBoxLayout.setVisibility(View.VISIBLE);
			}
			mAdapter.setCheckBoxModeEnabled(true);
		}
		else {
			// Hiding branch also unchecks each visible box.
			for (int i = 0; (i < getListView().getChildCount() && i < mGPXItems.size()); i++) {
				LinearLayout customListItem = (LinearLayout) getListView().getChildAt(i);
				if (customListItem != null) {
					LinearLayout layoutTmp = (LinearLayout) customListItem.getChildAt(0);
					layoutTmp.setVisibility(View.GONE);
					((CheckBox)layoutTmp.getChildAt(0)).setChecked(false);
				}
			}
			//Wenn das CheckBoxLayout ausgeblendet wird, dann soll keine Animation fuer das Einfahren verwendet werden,
			//da sonst das Layout noch dargestellt wird und erst im Anschluss ausgeblendet wird. Aus diesem Grund auch
			//nicht notifyDataSetChanged() aufrufen!
			mAdapter.setCheckBoxModeEnabled(false);
		}
		
		// Flipped only after the views were updated, so the branch above always acts on the state
		// before the toggle.
		mCheckBoxModeEnabled = !mCheckBoxModeEnabled;
	}
	
//  -------------------------------------------------------------------------------------------------------------------------		
//	ListFragment events
//	-------------------------------------------------------------------------------------------------------------------------	
	
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// The position indexes mGPXItems directly because the adapter is built on that list.
		GPXWaypoint element = mGPXItems.get(position);
		
		// Only images react to a click; plain waypoints do nothing.
		if(element instanceof GPXImage){
			Intent intent = new Intent(getActivity(), GalleryPager.class);
			// The gallery gets all image ids and descriptions from the adapter and opens at the
			// clicked row's position.
			intent.putExtra("extra_items", mAdapter.getImageIds());
			intent.putExtra("extra_descs", mAdapter.getImageDescriptions());
			intent.putExtra("extra_index", position);
			startActivity(intent);
		}
	}
	
//  -------------------------------------------------------------------------------------------------------------------------		
//	ITrackingFragment implements
//	-------------------------------------------------------------------------------------------------------------------------	
	
	@Override
	public void onNewTrackData(GPXTrack newTrackData) {
		// The incoming list is compared by List equality, so an unchanged track does not trigger a
		// redraw.
		switch(mListType) {
		case IMAGES:
			// Items are replaced only when the entries differ. A null list keeps the current rows.
			if(newTrackData.getGpxImages() != null && !newTrackData.getGpxImages().equals(mGPXItems)) {
				mGPXItems.clear();
				mGPXItems.addAll(newTrackData.getGpxImages());
				mAdapter.notifyDataSetChanged();
			}
			break;
		case WAYPOINTS:
			if(newTrackData.getGpxWaypoints() != null && !newTrackData.getGpxWaypoints().equals(mGPXItems)) {
				mGPXItems.clear();
				mGPXItems.addAll(newTrackData.getGpxWaypoints());
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
//  -------------------------------------------------------------------------------------------------------------------------		
//	ActionMode implements
//	-------------------------------------------------------------------------------------------------------------------------	
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.trackingtabactivity_actionmode_menu, menu);
	    
		// Returning true lets the action mode show.
		return true;//return true if you want menu shown
	}

	
	@Override
	public boolean onPrepareActionMode(ActionMode action, Menu menu) {
		
	    // False tells the framework the menu was not changed.
	    return false; //return false if you don't want to update the ActionMode
	}

	
	@Override
	public boolean onActionItemClicked(ActionMode action, MenuItem menuItem) {
		boolean retVal = false;
		
		if(menuItem.getItemId() == R.id.trackingtabactivity_actionmode_delete) {
			// Checked items are collected so they can also be removed from the activity's track
			// afterwards.
			List<GPXWaypoint> objectsToDelete = new ArrayList<GPXWaypoint>();
			
			//Erstelle alle Daten die entfernt werden sollen
			Iterator<GPXWaypoint> iter = mGPXItems.iterator();
			while(iter.hasNext()) {
				GPXWaypoint gpxWaypoint = iter.next();
				//Die Eigenschaft "checked" wird in dem GPXWaypointListAdapter gesetzt
				if (gpxWaypoint.isCheckedInListView()) {
					objectsToDelete.add(gpxWaypoint);
					// Removing through the iterator is needed; removing from mGPXItems inside this
					// loop would throw ConcurrentModificationException.
					iter.remove();
				}
			}
			
			mAdapter.notifyDataSetChanged();
			
			// The deletion must reach the track too; otherwise the next onResume would find the
			// lists unequal and bring the deleted rows back.
			switch(mListType) {
			case IMAGES:
				((TrackingTabActivity)getActivity()).getCurrentObjectData().getGpxImages().removeAll(objectsToDelete);
				break;
			case WAYPOINTS:
				((TrackingTabActivity)getActivity()).getCurrentObjectData().getGpxWaypoints().removeAll(objectsToDelete);
				break;
			}

			retVal = true;
			// Finishing the mode leads to onDestroyActionMode, which hides the checkboxes again.
			action.finish();
		}
		else {
			// Any other action item also ends the mode but reports it as not handled.
			action.finish();
		}

		return retVal;
	}
	

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Der CheckBoxMode ist eigentlich immer noch aktiviert (= true), wird aber benoetigt, um abzufragen,
		// ob beim Verlassen des ActionMode der CheckBoxModus wieder deaktiviert werden muss.
		if (mCheckBoxModeEnabled) {
			toggleCheckBoxMode();
		}
	}
}
