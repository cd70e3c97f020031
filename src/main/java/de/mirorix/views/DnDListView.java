package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.mirorix.alpregio.Limes.R;

/**
 * List whose rows can be dragged by their drag indicator (view id dndItem_dragIndicator). While a
 * row is dragged, a copy of it follows the finger and the listener gets the finger's screen
 * position; on release the listener gets the start and end positions.
 */
public class DnDListView extends ListView {

    /**
     * Drag events of a DnDListView; positions are adapter positions, x and y are screen pixels.
     */
    public interface DragPixelListener {
        public void onDragStarted(int position);

        public void onDrag(int rawX, int rawY);

        public void onDrop(int startPosition, int endPosition, int rawX, int rawY);
    }

    private DragPixelListener mListener;

    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    private View mDraggedRow;
    private int mStartPosition = INVALID_POSITION;
    private int mDragY;
    private int mTouchOffsetY;

    public DnDListView(Context context) {
        super(context);
    }

    public DnDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DnDListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragPixelListener(DragPixelListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mStartPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mDragY = (int) ev.getY();
                autoScroll();
                invalidate();
                if (mListener != null)
                    mListener.onDrag((int) ev.getRawX(), (int) ev.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                int start = mStartPosition;
                int end = positionAt((int) ev.getY());
                stopDrag();
                if (mListener != null)
                    mListener.onDrop(start, end, (int) ev.getRawX(), (int) ev.getRawY());
                break;
            case MotionEvent.ACTION_CANCEL:
                int startPosition = mStartPosition;
                stopDrag();
                if (mListener != null)
                    mListener.onDrop(startPosition, startPosition, Integer.MIN_VALUE, Integer.MIN_VALUE);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mStartPosition != INVALID_POSITION) {
            // rows get recycled while scrolling: keep only the row now showing the dragged item hidden
            View row = getChildAt(mStartPosition - getFirstVisiblePosition());
            if (row != mDraggedRow) {
                if (mDraggedRow != null)
                    mDraggedRow.setVisibility(VISIBLE);
                mDraggedRow = row;
                if (mDraggedRow != null)
                    mDraggedRow.setVisibility(INVISIBLE);
            }
        }
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mTouchOffsetY, mDragPaint);
        }
    }

    /**
     * Starts dragging the row under (x, y) if the touch hits its drag indicator.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;

        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null)
            return false;

        View indicator = row.findViewById(R.id.dndItem_dragIndicator);
        if (indicator == null || indicator.getVisibility() != VISIBLE)
            return false;

        Rect hit = new Rect();
        indicator.getHitRect(hit);
        // the indicator may sit inside nested layouts of the row
        View parent = (View) indicator.getParent();
        while (parent != null && parent != row) {
            hit.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        hit.offset(row.getLeft(), row.getTop());
        if (!hit.contains(x, y))
            return false;

        if (row.getWidth() <= 0 || row.getHeight() <= 0)
            return false;

        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragPaint.setAlpha(200);

        mDraggedRow = row;
        mDraggedRow.setVisibility(INVISIBLE);
        mStartPosition = position;
        mTouchOffsetY = y - row.getTop();
        mDragY = y;
        invalidate();

        if (mListener != null)
            mListener.onDragStarted(position);
        return true;
    }

    private void stopDrag() {
        if (mDraggedRow != null)
            mDraggedRow.setVisibility(VISIBLE);
        mDraggedRow = null;
        if (mDragBitmap != null)
            mDragBitmap.recycle();
        mDragBitmap = null;
        mStartPosition = INVALID_POSITION;
        invalidate();
    }

    /**
     * The position a row dropped at y lands on: the row under y, or the first or last row above or
     * below the list.
     */
    private int positionAt(int y) {
        int count = getCount();
        if (count == 0)
            return INVALID_POSITION;
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION)
            return position;
        return y < 0 ? getFirstVisiblePosition() : Math.min(count - 1, getLastVisiblePosition());
    }

    private void autoScroll() {
        int band = getHeight() / 6;
        if (mDragY < band) {
            smoothScrollBy(-band / 4, 0);
        } else if (mDragY > getHeight() - band) {
            smoothScrollBy(band / 4, 0);
        }
    }
}
