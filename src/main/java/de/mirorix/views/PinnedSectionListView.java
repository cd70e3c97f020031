/*
 * Keeps a floating copy of the current section's header drawn over the top of the list. It
 * installs its own scroll listener once, forwards every event to the caller's listener, and then
 * runs updatePinnedView. updatePinnedView also runs after each layout. It finds the nearest header
 * row at or above the first visible row, has createPinnedView build and measure a standalone view
 * for it through the adapter, and works out how far the next header pushes it up. dispatchDraw
 * paints that view after the rows, using the four pinned fields that these methods share.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose section headers (rows of a view type the adapter calls pinned) stay at the top while
 * their section scrolls underneath; the next header pushes the pinned one out.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter that tells which view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Receives a view type from getItemViewType, not a position; true marks every row of that
         * type as a section header.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The listener callers set; it is stored here and never installed, so mScrollListener stays
     * the list's only real listener.
     */
    private OnScrollListener mDelegateScrollListener;

    /**
     * Not a child of the list: it is measured and laid out in createPinnedView and drawn only in
     * dispatchDraw.
     */
    private View mPinnedView;
    private int mPinnedPosition = INVALID_POSITION;
    /**
     * Compared in createPinnedView so that the old view goes back to getView as convertView only
     * for the same view type.
     */
    private int mPinnedViewType = -1;
    /**
     * Zero, or negative while the next header pushes the pinned one up.
     */
    private int mTranslateY;

    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mDelegateScrollListener != null)
                mDelegateScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mDelegateScrollListener != null)
                mDelegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Calls ListView's setter directly; the overridden one would only store mScrollListener as
        // its own delegate.
        super.setOnScrollListener(mScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(mScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(mScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mDelegateScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The header copy belongs to the old adapter's rows, so it is dropped before the new
        // adapter is set.
        clearPinnedView();
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // the adapter may have changed, so the pinned header is built again
        if (mPinnedView != null) {
            clearPinnedView();
        }
        // getChildCount serves as the visible count, so a layout without any onScroll call, such
        // as the first one, still places the header.
        updatePinnedView(getFirstVisiblePosition(), getChildCount());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPinnedView != null) {
            canvas.save();
            // The pinned view was laid out at 0,0, so the canvas moves to the padding corner, and
            // up by the push offset. It is drawn after the rows so that it covers them.
            canvas.translate(getPaddingLeft(), getPaddingTop() + mTranslateY);
            drawChild(canvas, mPinnedView, getDrawingTime());
            canvas.restore();
        }
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof PinnedSectionListAdapter)
            return (PinnedSectionListAdapter) adapter;
        return null;
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        // Positions outside the adapter count as not pinned, so the look-ahead loop may run past
        // the last row without calling getItemViewType on it.
        return position >= 0 && position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionListAdapter adapter = getPinnedAdapter();
        if (adapter == null || adapter.getCount() == 0 || visibleItemCount == 0) {
            clearPinnedView();
            return;
        }

        // the header of the section the first visible row belongs to
        int sectionPosition = INVALID_POSITION;
        // Walks backwards to the nearest header. With headers at 0 and 5, a first visible row of 7
        // gives 5 and a first visible row of 3 gives 0; with no header at or above, the result
        // stays INVALID_POSITION.
        for (int position = firstVisibleItem; position >= 0; position--) {
            if (isPinned(adapter, position)) {
                sectionPosition = position;
                break;
            }
        }

        View firstChild = getChildAt(0);
        // The header is itself the first row and its top has not gone above the top padding, so
        // the list already shows it whole and the copy is dropped until it scrolls partly off.
        boolean headerFullyVisible = sectionPosition == firstVisibleItem && firstChild != null && firstChild.getTop() >= getPaddingTop();
        if (sectionPosition == INVALID_POSITION || headerFullyVisible) {
            clearPinnedView();
            return;
        }

        // The view is rebuilt only when the section changes; otherwise only the offset below is
        // worked out again.
        if (sectionPosition != mPinnedPosition || mPinnedView == null) {
            createPinnedView(adapter, sectionPosition);
        }
        if (mPinnedView == null)
            return;

        // the next header pushes the pinned one up
        mTranslateY = 0;
        int pinnedBottom = getPaddingTop() + mPinnedView.getHeight();
        // Starts at child 1, because child 0 lies under the pinned view; only the first header
        // after it counts.
        for (int i = 1; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            if (isPinned(adapter, position)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < pinnedBottom) {
                    // Example: pinned height 40, padding 0, next header top 25 gives -15, so the
                    // pinned bottom meets the next header's top.
                    mTranslateY = next.getTop() - pinnedBottom;
                }
                break;
            }
        }
        // dispatchDraw reads the new offset, so a redraw is requested.
        invalidate();
    }

    private void createPinnedView(PinnedSectionListAdapter adapter, int position) {
        int viewType = adapter.getItemViewType(position);
        View recycled = (viewType == mPinnedViewType) ? mPinnedView : null;
        View view = adapter.getView(position, recycled, this);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without params gets the list's default ones, so params.height below can be read.
        if (params == null) {
            params = generateDefaultLayoutParams();
            view.setLayoutParams(params);
        }

        // Width inside the horizontal padding, clamped at 0 while the list has no width yet.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int heightSpec;
        // A fixed height is used exactly; otherwise the view wraps its content up to the list's
        // height, or is unbounded before the list is laid out.
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (getHeight() > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        mPinnedView = view;
        mPinnedPosition = position;
        mPinnedViewType = viewType;
    }

    private void clearPinnedView() {
        // Invalidates only when there was a view to remove, so the many clears on layout cost no
        // redraw.
        if (mPinnedView != null) {
            mPinnedView = null;
            mPinnedPosition = INVALID_POSITION;
            mTranslateY = 0;
            invalidate();
        }
    }
}
