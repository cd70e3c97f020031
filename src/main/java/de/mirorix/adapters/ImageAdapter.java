package de.mirorix.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.mirorix.alpregio.Limes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of the chosen photos. Each cell has a delete button whose tag is the cell's
 * position (an Integer) and whose clicks go to the delete listener.
 */
public class ImageAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final View.OnClickListener mDeleteListener;
    private List<BitmapDrawable> mElements;

    public ImageAdapter(Context context, View.OnClickListener deleteListener, List<BitmapDrawable> elements) {
        mInflater = LayoutInflater.from(context);
        mDeleteListener = deleteListener;
        mElements = elements != null ? elements : new ArrayList<BitmapDrawable>();
    }

    public void setElements(List<BitmapDrawable> elements) {
        mElements = elements != null ? elements : new ArrayList<BitmapDrawable>();
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public Object getItem(int position) {
        return mElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.shortcomings_image_item, parent, false);
        }
        final ImageView image = (ImageView) view.findViewById(R.id.shortcomings_item_image);
        image.setImageDrawable(mElements.get(position));

        final View deleteButton = view.findViewById(R.id.shortcomings_item_delete_button);
        deleteButton.setTag(Integer.valueOf(position));
        deleteButton.setOnClickListener(mDeleteListener);
        // The button must not swallow the grid's item clicks on the rest of the cell.
        deleteButton.setFocusable(false);
        return view;
    }
}
