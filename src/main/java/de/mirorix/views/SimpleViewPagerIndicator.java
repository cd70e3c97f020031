/*
 * Draws one circle per page of the attached pager's adapter, with the current page dark gray and
 * the others light gray, centred in the view. setViewPager registers the indicator as the pager's
 * page change listener and reads the count and current page through notifyDataSetChanged. Callers
 * call notifyDataSetChanged again when the page count changes, while onPageSelected alone moves
 * the highlight. With zero or one page nothing is drawn, though the view keeps its measured
 * height.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager, one per page, with the current page's dot highlighted.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private int mPageCount;
    private int mCurrentPage;
    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 4 dp and 8 dp in pixels; at density 2 that is an 8 px radius and a 16 px gap.
        mRadius = 4 * density;
        mGap = 8 * density;
        mActivePaint.setColor(Color.DKGRAY);
        mInactivePaint.setColor(Color.LTGRAY);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // This setter replaces any listener the pager already had.
        mViewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Reads the page count and current page again.
     */
    public void notifyDataSetChanged() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        mPageCount = adapter != null ? adapter.getCount() : 0;
        mCurrentPage = mViewPager != null ? mViewPager.getCurrentItem() : 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One dot diameter plus one gap plus vertical padding; at density 1 that is 8 + 8 = 16 px
        // plus padding.
        int desiredHeight = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + mGap);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Example at density 1 with 3 pages: 3 × 8 + 2 × 8 = 40 px plus horizontal padding.
            // AT_MOST caps this at the parent's size, and UNSPECIFIED takes it as is.
            int desiredWidth = (int) (mPageCount * 2 * mRadius + Math.max(0, mPageCount - 1) * mGap) + getPaddingLeft() + getPaddingRight();
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(width, desiredWidth) : desiredWidth;
        }
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount <= 1)
            return;

        float totalWidth = mPageCount * 2 * mRadius + (mPageCount - 1) * mGap;
        // The centre of the first dot: half the spare width, then one radius further in.
        float x = (getWidth() - totalWidth) / 2f + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mPageCount; i++) {
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mActivePaint : mInactivePaint);
            // The step from one centre to the next is a diameter plus a gap.
            x += 2 * mRadius + mGap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
