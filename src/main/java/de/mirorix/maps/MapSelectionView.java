/*
 * Shows one expandable group per base layer from the MapLayerContainer singleton, with that base
 * layer's overlays as child rows, and keeps only the group of the selected base layer open. A tap
 * on a group or child first saves the live selection into Setting.map(), then changes the stored
 * base layer or overlay state, then has the container re-apply the settings through a
 * MapLayerSelectorUser, and finally redraws the list. Check marks for the selected base layer come
 * from the container's live layer; for every other base layer they come from the stored settings,
 * with the container's defaults as the fallback.
 */
package de.mirorix.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.Setting;

import java.util.List;

/**
 * The list in which the base layer and its overlays are chosen: one group per base layer, its
 * overlays as children. A choice is stored in Setting.map() and applied to the
 * {@link MapLayerContainer} at once.
 */
public class MapSelectionView extends ExpandableListView {

    private final MapLayerContainer mContainer;
    private final List<MapLayerType> mBaseLayers;
    private final LayerAdapter mAdapter;

    public MapSelectionView(Context context) {
        super(context);
        mContainer = MapLayerContainer.instance();
        // Read once; group positions in the adapter and in both click listeners index into this
        // list, so it is assumed not to change while the view exists.
        mBaseLayers = mContainer.getBaseLayers();
        mAdapter = new LayerAdapter(context);

        TextView header = new TextView(context);
        header.setText(R.string.Grundkarte_und_zusaetzliche_Ebenen);
        // 10 dp in pixels, truncated by the cast: a density of 2.0 gives 20 px, 1.5 gives 15 px.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        // The header is not selectable, so tapping it triggers neither click listener.
        addHeaderView(header, null, false);

        // No expand arrow; which group is open is decided only by expandSelectedGroup.
        setGroupIndicator(null);
        setAdapter(mAdapter);

        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                selectBaseLayer(mBaseLayers.get(groupPosition));
                // Returning true consumes the click, so the list never toggles the group by
                // itself.
                return true;
            }
        });
        setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                MapLayerType baseLayer = mBaseLayers.get(groupPosition);
                // Child positions index the same overlay list that getChildrenCount and getChild
                // use.
                MapLayerType subLayer = mContainer.getSubLayers(baseLayer).get(childPosition);
                toggleSubLayer(baseLayer, subLayer);
                return true;
            }
        });
        expandSelectedGroup();
    }

    private MapLayerType getSelectedBaseLayer() {
        return mContainer.getSelectedLayer().getLayerType();
    }

    /**
     * An overlay of a base layer the user never changed shows the container's default state.
     */
    private boolean isSubLayerShown(MapLayerType baseLayer, MapLayerType subLayer) {
        if (baseLayer == getSelectedBaseLayer()) {
            return mContainer.getSelectedLayer().hasSubLayer(subLayer);
        }
        return Setting.map().getSubLayerState(baseLayer, subLayer,
                mContainer.getDefaultSubLayerState(baseLayer, subLayer));
    }

    /**
     * Stores what is shown now as the user's choice, so that a selection made by a QR code or a
     * category is kept when the user changes one part of it.
     */
    private void storeCurrentSelection() {
        // Writing every overlay's current state means a later change of a single overlay leaves
        // the others as they are shown now.
        MainMapLayer selected = mContainer.getSelectedLayer();
        MapLayerType baseLayer = selected.getLayerType();
        Setting.map().setSelectedMapLayer(baseLayer);
        for (MapLayerType subLayer : mContainer.getSubLayers(baseLayer)) {
            Setting.map().setSubLayerState(baseLayer, subLayer, selected.hasSubLayer(subLayer));
        }
    }

    private void selectBaseLayer(MapLayerType baseLayer) {
        // A tap on the already selected group stores and re-applies nothing; it only re-expands
        // and redraws.
        if (baseLayer != getSelectedBaseLayer()) {
            // Must run before the new base layer is stored, because it writes the currently shown
            // base layer too and would overwrite the new choice if run afterwards.
            storeCurrentSelection();
            Setting.map().setSelectedMapLayer(baseLayer);
            mContainer.applyMapLayerSelector(new MapLayerSelectorUser());
        }
        expandSelectedGroup();
        mAdapter.notifyDataSetChanged();
    }

    private void toggleSubLayer(MapLayerType baseLayer, MapLayerType subLayer) {
        // The new state is the opposite of what the row shows now.
        boolean shown = isSubLayerShown(baseLayer, subLayer);
        storeCurrentSelection();
        // Tapping an overlay inside a group that is not selected also selects that group's base
        // layer, with the toggled overlay inverted and its other overlays taken from the settings.
        Setting.map().setSelectedMapLayer(baseLayer);
        Setting.map().setSubLayerState(baseLayer, subLayer, !shown);
        mContainer.applyMapLayerSelector(new MapLayerSelectorUser());
        expandSelectedGroup();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Every group except the selected base layer's is collapsed, so after any tap only that group
     * stays open.
     */
    private void expandSelectedGroup() {
        MapLayerType selected = getSelectedBaseLayer();
        for (int i = 0; i < mBaseLayers.size(); i++) {
            if (mBaseLayers.get(i) == selected) {
                expandGroup(i);
            } else {
                collapseGroup(i);
            }
        }
    }

    /**
     * Groups: map_selection_group_layout; children: map_selection_child_layout.
     */
    private class LayerAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater mInflater;

        LayerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return mBaseLayers.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Asked from the container on every call, so the counts follow the container's current
            // overlay lists.
            return mContainer.getSubLayers(mBaseLayers.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mBaseLayers.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mContainer.getSubLayers(mBaseLayers.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.map_selection_group_layout, parent, false);
            MapLayerType type = mBaseLayers.get(groupPosition);
            // Group rows pass 0 as description, which hides it; the check mark marks the selected
            // base layer.
            bind(view, type, 0, type == getSelectedBaseLayer());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.map_selection_child_layout, parent, false);
            MapLayerType baseLayer = mBaseLayers.get(groupPosition);
            MapLayerType subLayer = mContainer.getSubLayers(baseLayer).get(childPosition);
            // Child rows show the overlay's description and whether the overlay is shown according
            // to isSubLayerShown.
            bind(view, subLayer, subLayer.getDescriptionResId(), isSubLayerShown(baseLayer, subLayer));
            return view;
        }

        /**
         * Each view is looked up and skipped when absent, so group and child layouts may leave out
         * any of them.
         */
        private void bind(View view, MapLayerType type, int descriptionResId, boolean checked) {
            ImageView preview = (ImageView) view.findViewById(R.id.mapSelectionPreviewImage);
            TextView name = (TextView) view.findViewById(R.id.mapSelectionTextView);
            TextView description = (TextView) view.findViewById(R.id.mapSelectionTextView2);
            CompoundButton button = (CompoundButton) view.findViewById(R.id.mapSelectionButton);
            if (preview != null) {
                preview.setImageResource(type.getPreviewResId());
            }
            if (name != null) {
                name.setText(type.getNameResId());
            }
            if (description != null) {
                // 0 means no description; GONE hides the text view so it takes no space in the
                // row.
                if (descriptionResId != 0) {
                    description.setText(descriptionResId);
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }
            }
            if (button != null) {
                // The whole row is the touch target; the button only shows the state.
                button.setClickable(false);
                button.setFocusable(false);
                button.setChecked(checked);
            }
        }
    }
}
