package de.mirorix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.NamedItem;

import java.util.List;

/**
 * Dialog listing the children of a NamedItem. Picking an item that has children of its own lists
 * those next; picking a leaf tells the listener.
 */
public class SelectNamedItemDialog {

    public interface OnItemSelectedListener {
        public void onItemSelected(NamedItem item);
    }

    private final Context mContext;
    private final int mTitleResId;
    private OnItemSelectedListener mListener;

    public SelectNamedItemDialog(Context context, int titleResId) {
        mContext = context;
        mTitleResId = titleResId;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the dialog with the children of root (rows of layout named_items_view_item, text view
     * items_view).
     */
    public void selectItem(NamedItem root) {
        final List<NamedItem> items = root.getChildren();
        ArrayAdapter<NamedItem> adapter = new ArrayAdapter<NamedItem>(mContext, R.layout.named_items_view_item, R.id.items_view, items);

        new AlertDialog.Builder(mContext)
                .setTitle(mTitleResId)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NamedItem item = items.get(which);
                        if (item.hasChildren()) {
                            selectItem(item);
                        } else if (mListener != null) {
                            mListener.onItemSelected(item);
                        }
                    }
                })
                .setNegativeButton(R.string.Abbrechen, null)
                .show();
    }
}
