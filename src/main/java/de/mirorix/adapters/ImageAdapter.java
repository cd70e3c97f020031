package de.mirorix.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import de.mirorix.alpregio.Limes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of the chosen photos. Each cell has a delete button whose tag is the cell's
 * position (an Integer) and whose clicks go to the delete listener.
 */
public class ImageAdapter extends ListRowAdapter<BitmapDrawable> {

    private final View.OnClickListener mDeleteListener;
    private List<BitmapDrawable> mElements;

    public ImageAdapter(Context context, View.OnClickListener deleteListener, List<BitmapDrawable> elements) {
        super(context, R.layout.shortcomings_image_item);
        mDeleteListener = deleteListener;
        mElements = elements != null ? elements : new ArrayList<BitmapDrawable>();
    }

    public void setElements(List<BitmapDrawable> elements) {
        mElements = elements != null ? elements : new ArrayList<BitmapDrawable>();
    }

    @Override
    protected List<BitmapDrawable> getRowItems() {
        return mElements;
    }

    @Override
    protected void bindRow(View view, BitmapDrawable item, int position) {
        final ImageView image = (ImageView) view.findViewById(R.id.shortcomings_item_image);
        image.setImageDrawable(item);

        final View deleteButton = view.findViewById(R.id.shortcomings_item_delete_button);
        deleteButton.setTag(Integer.valueOf(position));
        deleteButton.setOnClickListener(mDeleteListener);
        // The button must not swallow the grid's item clicks on the rest of the cell.
        deleteButton.setFocusable(false);
    }
}
