/*
 * Shows navigation items as list rows, each with a title, an optional icon and either an arrow or
 * edit and delete buttons. getView inflates the row layout only when no recycled row is passed in,
 * caches its child views in a ViewHolder stored as the row's tag, and rebinds them on every call.
 * Edit mode disables row clicks through isEnabled. Immutable items are tracked by position and
 * show no buttons. Taps on edit or delete pass the row's item to the registered listener, and each
 * row's background comes from AppProperties by position.
 */
package de.mirorix.iconnav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.images.ColoredIcon;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.Log;

import java.util.List;

/**
 * Navigation Adapter
 */


public class NavigationListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private List<NavigationItem> elements;
	private boolean mDisplayIcons;
	private boolean mEditModeEnabled;
	/**
	 * Parallel to elements by index and sized from the list at construction, so the flags assume
	 * the list keeps its length; true hides edit and delete for that row.
	 */
	private boolean[] mImmutableItems;
	private IEditNavigationItemListener mEditListener;
	private ViewHolder holder;
	
	public NavigationListAdapter(Context context, final List<NavigationItem> elements, boolean displayIcons) {
		mInflater = LayoutInflater.from(context);
		this.elements = elements;
		this.mDisplayIcons = displayIcons;
		this.mEditModeEnabled = false;
		this.mImmutableItems = new boolean[elements.size()];
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids are not stable if items move.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// In edit mode every row is disabled, so the ListView delivers no item clicks and only the
		// edit and delete buttons react.
		return !mEditModeEnabled;
	}

	/**
	 * Flags are only ever set to true here, so a later call adds to earlier immutable items and
	 * never clears them. Each item is found with indexOf (equals), so it must be in elements, or
	 * index -1 throws.
	 */
	public void setEditModeEnabled(boolean editModeEnabled, NavigationItem... immutable) {
		mEditModeEnabled = editModeEnabled;
		if (immutable != null && immutable.length >0) {
			Log.e(getClass(), "Has "+immutable.length+" immutable items");

			for (int i = 0; i < immutable.length; i++) {
				this.mImmutableItems[elements.indexOf(immutable[i])] = true;
			}
		} else {
			Log.e(getClass(), "immutable is null or empty");
		}
	}

	public void setEditListener(IEditNavigationItemListener editListener) {
		this.mEditListener = editListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A null convertView means no recycled row is available; otherwise the cached holder is
		// reused and the styling below is already applied.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.navigation_list_item, parent, false);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.navigation_list_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.navigation_list_item_title);
			holder.text.setTextColor(AppProperties.getMenuColors().getTextColorStateList());
			holder.arrow = (ImageView) convertView.findViewById(R.id.navigation_list_item_arrow);
			holder.arrow.setImageDrawable(new ColoredIcon(R.drawable.ic_pfeil_white));
			holder.edit = (ImageView) convertView.findViewById(R.id.navigation_list_item_edit);
			holder.edit.setImageDrawable(new ColoredIcon(R.drawable.ic_edit_white));
			holder.delete = (ImageView) convertView.findViewById(R.id.navigation_list_item_delete);
			holder.delete.setImageDrawable(new ColoredIcon(R.drawable.ic_delete_white));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final NavigationItem item = elements.get(position);

		holder.text.setText(item.getTitle());


		// The icon is hidden when icons are switched off or the item has none.
		if (mDisplayIcons && item.hasIcon()) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(item.getIcon());
		} else {
			holder.icon.setVisibility(View.GONE);
		}

		if (this.mEditModeEnabled) {
			// Recycled rows keep their old visibility, so each branch sets arrow, edit and delete
			// explicitly.
			holder.arrow.setVisibility(View.GONE);

			if (this.mImmutableItems[position]) {
				holder.edit.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
			} else {
				holder.edit.setVisibility(View.VISIBLE);
				// Listeners are replaced on every bind so they capture this row's item.
				// mEditListener is read at click time, so a listener set after binding still
				// applies.
				holder.edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mEditListener != null) {
							mEditListener.onEditTitleRequested(item);
						}
					}
				});

				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mEditListener != null) {
							mEditListener.onDeleteItemRequested(item);
						}
					}
				});
			}
		} else {
			holder.arrow.setVisibility(View.VISIBLE);
			holder.edit.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
		}

		// set background
		View itemView = (View) holder.text.getParent();
		// The background goes on the title's parent view and depends on position, so neighbouring
		// rows may differ.
		itemView.setBackgroundResource(AppProperties.getMenuBackground(position));

		return convertView;
	}

	/**
	 * Holds the child views looked up once at inflation so rebinding skips findViewById.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView text;
		ImageView arrow;
		ImageView edit;
		ImageView delete;
	}


}
