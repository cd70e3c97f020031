package de.mirorix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter with one row per item of a list: the row layout is inflated unless a row view is
 * given to reuse, and the subclass fills it with its item. The id of a row is its position.
 */
abstract class ListRowAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mRowLayoutResId;

    ListRowAdapter(Context context, int rowLayoutResId) {
        mInflater = LayoutInflater.from(context);
        mRowLayoutResId = rowLayoutResId;
    }

    /**
     * @return the items of the rows, in row order
     */
    protected abstract List<T> getRowItems();

    /**
     * Shows the item in the row view.
     */
    protected abstract void bindRow(View view, T item, int position);

    @Override
    public int getCount() {
        return getRowItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getRowItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mRowLayoutResId, parent, false);
        }
        bindRow(view, getRowItems().get(position), position);
        return view;
    }
}
