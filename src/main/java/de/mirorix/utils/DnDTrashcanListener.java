/*
 * The list view calls onDragStarted, then onDrag repeatedly, then onDrop; the visibility saved at
 * the start is put back at the drop. At the drop the screen point is tested against the trashcan
 * bounds, and the result decides whether each registered listener hears of a removal or a move.
 */
package de.mirorix.utils;

import android.graphics.Rect;
import android.view.View;

import de.mirorix.views.DnDListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag listener for a DnDListView with a trashcan: while a row is dragged the trashcan is shown,
 * and highlighted while the finger is over it. Dropping on the trashcan removes the row; dropping
 * elsewhere moves it.
 */
public class DnDTrashcanListener implements DnDListView.DragPixelListener {

    public interface DnDListItemMoveListener {
        public void onItemRemoved(int pos);

        public void onItemMoved(int start, int end);
    }

    private static final float ALPHA_IDLE = 0.5f;
    private static final float ALPHA_HOVER = 1.0f;

    private final View mTrashcan;
    private final List<DnDListItemMoveListener> mListeners = new ArrayList<DnDListItemMoveListener>();
    /**
     * The trashcan's visibility before the drag, restored in onDrop so a hidden trashcan is hidden
     * again.
     */
    private int mTrashcanVisibility;

    public DnDTrashcanListener(View trashcan) {
        mTrashcan = trashcan;
    }

    public void addDnDListItemMoveListener(DnDListItemMoveListener listener) {
        if (listener != null)
            mListeners.add(listener);
    }

    @Override
    public void onDragStarted(int position) {
        if (mTrashcan != null) {
            // Saved before forcing it visible; otherwise the original state would be lost.
            mTrashcanVisibility = mTrashcan.getVisibility();
            mTrashcan.setVisibility(View.VISIBLE);
            mTrashcan.setAlpha(ALPHA_IDLE);
            mTrashcan.setSelected(false);
        }
    }

    @Override
    public void onDrag(int rawX, int rawY) {
        if (mTrashcan != null) {
            boolean over = isOverTrashcan(rawX, rawY);
            mTrashcan.setSelected(over);
            mTrashcan.setAlpha(over ? ALPHA_HOVER : ALPHA_IDLE);
        }
    }

    @Override
    public void onDrop(int startPosition, int endPosition, int rawX, int rawY) {
        // Must be computed before the visibility is restored, because isOverTrashcan returns false
        // for a trashcan that is not VISIBLE.
        boolean removed = isOverTrashcan(rawX, rawY);

        if (mTrashcan != null) {
            mTrashcan.setSelected(false);
            mTrashcan.setAlpha(1.0f);
            mTrashcan.setVisibility(mTrashcanVisibility);
        }

        // A negative start means no row was dragged, so only the trashcan is reset.
        if (startPosition < 0)
            return;

        // Every listener gets the same event. A drop on the trashcan always removes the row;
        // otherwise a move is reported only for a valid, different end row, so start 2 and end 2
        // reports nothing.
        for (DnDListItemMoveListener listener : mListeners) {
            if (removed) {
                listener.onItemRemoved(startPosition);
            } else if (endPosition >= 0 && endPosition != startPosition) {
                listener.onItemMoved(startPosition, endPosition);
            }
        }
    }

    private boolean isOverTrashcan(int rawX, int rawY) {
        // A hidden trashcan, or one not laid out yet (width 0), never counts as hit.
        if (mTrashcan == null || mTrashcan.getVisibility() != View.VISIBLE || mTrashcan.getWidth() == 0)
            return false;
        int[] location = new int[2];
        mTrashcan.getLocationOnScreen(location);
        // Raw screen coordinates are compared with on-screen bounds; at (100, 800) with size
        // 64x64, x from 100 to 163 hits and 164 misses, since Rect excludes its right and bottom
        // edges.
        Rect bounds = new Rect(location[0], location[1], location[0] + mTrashcan.getWidth(), location[1] + mTrashcan.getHeight());
        return bounds.contains(rawX, rawY);
    }
}
