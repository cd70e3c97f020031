/*
 * Draws a filled equilateral triangle sized to the view, optionally with a smaller second-colour
 * triangle at its tip and a label line beside it. The constructor reads styled attributes into
 * fields. onMeasure picks a square or half-height box from the smaller measured side, and
 * onSizeChanged stores the size and builds the corner-rounding effect. onDraw derives side, text
 * size and positions from that stored size and the Mode. One Paint and one Path are shared by
 * every draw helper, so each helper resets the paint before styling it.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.Log;

public class AvalancheWarningTriangleView extends View {

    private String mMainText;
    private String mSecondaryText;
    /**
     * May stay null, unlike the other two texts; onDraw then skips both the label line and the
     * label.
     */
    private String mAdditionalText;

    private int mMainColor;
    private int mSecondaryColor;
    private int mTextColor;
    private int mAdditionalTextColor;

    /**
     * SINGLE draws one triangle; the other modes add the secondary triangle, and the two text
     * modes also reserve extra width for the label.
     */
    private Mode mMode;
    private boolean mRoundCorners;
    private boolean mUseHalfViewWidth;

    /**
     * Shared by all draw helpers, so no helper may rely on paint state left by an earlier one.
     */
    private Paint mPaint;
    private Path mPath;
    /**
     * Stays null unless onSizeChanged runs with round corners enabled; it is passed into each
     * triangle draw because Paint.reset clears it.
     */
    private PathEffect mPathEffect;
    /**
     * Height of an equilateral triangle per unit of side, about 0.866; a side of 150 gives a
     * height of about 129.9.
     */
    private float mHeightMultiplier;

    /**
     * -1 marks "not sized yet"; onDraw returns without drawing until onSizeChanged has set both.
     */
    private int mWidth;
    private int mHeight;

    public AvalancheWarningTriangleView(Context context) {
        this(context, null);
    }

    public AvalancheWarningTriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvalancheWarningTriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Values are read by position in this styleable, so each index below must match the order
        // of its entries.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AvalanceWarningTriangleView, 0, 0);
        try {
            // The stored integer is used as a Mode ordinal and must be 0 to 3.
            mMode = Mode.values()[attributes.getInteger(0, 0)];
            mRoundCorners = attributes.getBoolean(8, true);
            mUseHalfViewWidth = attributes.getBoolean(9, false);

            mMainColor = attributes.getColor(4, Color.RED);
            mSecondaryColor = attributes.getColor(5, Color.RED);
            mTextColor = attributes.getColor(6, Color.WHITE);
            mAdditionalTextColor = attributes.getColor(7, Color.LTGRAY);

            // Main and secondary texts default to empty so drawText and measureText always get a
            // string.
            mMainText = attributes.getString(1);
            if (mMainText == null) {
                mMainText = "";
            }

            mSecondaryText = attributes.getString(2);
            if (mSecondaryText == null) {
                mSecondaryText = "";
            }

            mAdditionalText = attributes.getString(3);
        } finally {
            // Recycled in finally so the array is returned even if a read throws.
            attributes.recycle();
        }

        mPaint = new Paint();
        mPath = new Path();
        mPathEffect = null;
        mHeightMultiplier = (float) Math.sqrt(3) / 2f;

        mWidth = -1;
        mHeight = -1;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        mWidth = xNew;
        mHeight = yNew;

        Log.e(getClass(), "onSizeChanged with: " + mWidth + ", " + mHeight);

        // When round corners are off, no effect is built and triangles keep sharp corners.
        if (mRoundCorners) {
            if (mMode.hasAdditionalText()) {
                // Matches onDraw, which gives the triangle only width/1.75; a 350x200 view gives
                // 200, so the radius is 30.
                xNew = (int) (xNew / 1.75f);
            }

            float sideRadius = (xNew > yNew ? yNew : xNew) * .15f;
            mPathEffect = new CornerPathEffect(sideRadius);
            mPaint.setPathEffect(mPathEffect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Fall back to the other dimension if one is zero, then take the smaller one
        if (width == 0 && height != 0) width = height;
        if (height == 0 && width != 0) height = width;

        width = width > height ? height : width;

        // Measured 400x300 becomes 300 wide; text modes then request 300x150, leaving room beside
        // the triangle for the label.
        if (mMode.hasAdditionalText()) {
            setMeasuredDimension(width, width / 2);
        } else {
            setMeasuredDimension(width, mUseHalfViewWidth ? width / 2 : width);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.e(getClass(), "Draw with: " + mWidth + ", " + mHeight);

        if (mWidth == -1 || mHeight == -1) return;

        // A zero dimension falls back to the other one, mirroring the fallback in onMeasure.
        int width = mWidth != 0 ? mWidth : mHeight;
        int height = (mHeight != 0 ? mHeight : mWidth);

        if (mMode.hasAdditionalText()) {
            width = (int) (width / 1.75f);
        }

        // Example: a 300x150 view in a text mode gives width 171 and side 150, so text size is
        // 37.5 and triangle height about 129.9.
        int side = width > height ? height : width;
        float textSize = side * 0.25f;
        float triangleHeight = mHeightMultiplier * side;

        float xMirror = width / 2f;
        // Shifts the triangle to the right edge so the label can run to its left; with width 171
        // in a 300 view, xMirror goes from 85.5 to 214.5.
        if (mMode == Mode.SPLIT_TEXT_LEFT) {
            xMirror += mWidth - width;
        }

        // Half the triangle height is the vertical position handed to the text helper for the
        // single-triangle label.
        float yMirror = triangleHeight / 2f;

        // -- Begin main triangle drawing --
        drawEquilateralTriangle(canvas, xMirror, 0, side, triangleHeight, mPath, mPaint, mPathEffect, mMainColor);

        switch (mMode) {
            case SINGLE:
                drawTriangleText(canvas, xMirror, yMirror, textSize, mMainText, mPaint, mTextColor);
                break;

            case SPLIT:
            case SPLIT_TEXT_LEFT:
            case SPLIT_TEXT_RIGHT:
                // The secondary triangle shares the main apex at 65% of the side; side 150 gives
                // 97 and a height of about 84.0.
                int newSide = (int) (side * 0.65f);
                float newTriangleHeight = mHeightMultiplier * newSide;
                drawSecondaryTriangle(canvas, xMirror, 0, newSide, newTriangleHeight, mPath, mPaint, mPathEffect, mSecondaryColor);
                // Main text sits a third of the secondary height lower than in SINGLE to clear the
                // tip; secondary text is placed inside the small triangle.
                drawTriangleText(canvas, xMirror, yMirror + newTriangleHeight / 3f, textSize, mMainText, mPaint, mTextColor);
                drawTriangleText(canvas, xMirror, newTriangleHeight / 2f, textSize, mSecondaryText, mPaint, mTextColor);

                if (mMode.hasAdditionalText() && mAdditionalText != null) {
                    // The label is 20% of the side; it is set on the paint before measuring so the
                    // measured width uses this size.
                    float additionalTextSize = side * .2f;
                    mPaint.setTextSize(additionalTextSize);

                    // Width of the additional text
                    float textLength = mPaint.measureText(mAdditionalText);

                    // Y-Coordinate Base of the text
                    float yBase = newTriangleHeight - additionalTextSize / 3.5f;

                    // The label baseline sits just above the line at the secondary base; size 30
                    // with height 84 gives a baseline near 75.4.
                    float xText;
                    float xLineStart;
                    float xLineLength;

                    // Line and text extend to the right, otherwise mirrored to the left
                    if (mMode == Mode.SPLIT_TEXT_RIGHT) {
                        // The line starts at the secondary triangle's left base corner and spans
                        // 95% of the distance to the view's right edge; the label ends where the
                        // line ends.
                        xLineStart = xMirror - newSide / 2f;
                        xLineLength = (mWidth - xLineStart) * 0.95f;
                        xText = xLineStart + xLineLength - textLength;
                    } else {
                        // Mirrored case: the line starts at the right base corner, and its
                        // negative length draws it leftwards to 5% of xLineStart (263 gives an end
                        // near 13.2), with the label starting at 5% of the view width.
                        xLineStart = xMirror + newSide / 2f;
                        xLineLength = xLineStart * -0.95f;
                        xText = mWidth * 0.05f;
                    }

                    // If side is less than 50 (50px), the Pen Width will be 1
                    float penWidth = Math.max(1f, newSide / 50f);
                    // Pen width scales with the secondary side, so newSide 97 gives 1.94.
                    drawAdditionalTextline(canvas, xLineStart, newTriangleHeight, xLineLength, penWidth, mPaint, mAdditionalTextColor);
                    drawAdditionalText(canvas, xText, yBase, additionalTextSize, mAdditionalText, mPaint, mAdditionalTextColor);
                }
                break;
        }
    }

    private void drawEquilateralTriangle(Canvas canvas, float xMirror, float yMirror, int side, float triangleHeight,
                                         Path path, Paint paint, PathEffect pathEffect, int objectColor) {
        // Reset clears everything the previous helper set, including text size and path effect.
        paint.reset();
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        // Mirror is top corner of triangle, calculating remaining points
        float bX = xMirror + side / 2f;
        // Base corners use triangleHeight as an absolute y, so this works only with the apex at y
        // 0, as both callers pass.
        float bY = triangleHeight;
        float aX = xMirror - side / 2f;
        float aY = triangleHeight;

        path.reset();
        path.moveTo(xMirror, yMirror);
        path.lineTo(bX, bY);
        path.lineTo(aX, aY);
        path.close();

        // Reapplied because reset removed it; without it, round corners would appear only on a
        // paint never reset.
        if (pathEffect != null) {
            paint.setPathEffect(pathEffect);
        }

        paint.setColor(objectColor);
        canvas.drawPath(path, paint);
    }

    private void drawSecondaryTriangle(Canvas canvas, float xMirror, float yMirror, int side, float triangleHeight,
                                       Path path, Paint paint, PathEffect pathEffect, int objectColor) {
        drawEquilateralTriangle(canvas, xMirror, yMirror, side, triangleHeight, path, paint, pathEffect, objectColor);

        // With rounding, the secondary triangle's base corners are cut away; a trapezoid drawn
        // from the base up to 65% of its height is filled without a path effect to square them
        // off.
        if (mRoundCorners) {
            // Helper triangle sides are 65% of the secondary triangle's sides
            paint.reset();
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setColor(objectColor);

            // Side 97 gives a helper side of about 63.1 and height about 54.6, so the trapezoid
            // spans y 54.6 to 84.
            float newSide = side * .65f;
            float newTriangleHeight = mHeightMultiplier * newSide;

            float bX = xMirror + side / 2f;
            float bY = triangleHeight;
            float bHelperX = xMirror + newSide / 2f;
            float bHelperY = yMirror + newTriangleHeight;
            float aX = xMirror - side / 2f;
            float aY = triangleHeight;
            float aHelperX = xMirror - newSide / 2f;
            float aHelperY = yMirror + newTriangleHeight;

            path.reset();
            path.moveTo(bX, bY);
            path.lineTo(aX, aY);
            path.lineTo(aHelperX, aHelperY);
            path.lineTo(bHelperX, bHelperY);
            path.close();

            canvas.drawPath(path, paint);
        }
    }

    private void drawTriangleText(Canvas canvas, float xMirror, float yMirror, float textSize,
                                  String text, Paint paint, int textColor) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setPathEffect(null);
        paint.setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(textSize);
        // Centres the text on xMirror using its measured width, and lowers the baseline by two
        // thirds of the text size so the glyphs sit around yMirror.
        canvas.drawText(text, (xMirror - paint.measureText(text) / 2f), yMirror + textSize / 1.5f, paint);
    }

    private void drawAdditionalTextline(Canvas canvas, float xLineStart, float yLine, float xLineLength,
                                        float penWidth, Paint paint, int color) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setStrokeWidth(penWidth);

        // xLineLength may be negative, which draws the line leftwards from xLineStart.
        canvas.drawLine(xLineStart, yLine, xLineStart + xLineLength, yLine, paint);
    }

    private void drawAdditionalText(Canvas canvas, float xText, float yBase, float textSize, String text,
                                    Paint paint, int textColor) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setPathEffect(null);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        canvas.drawText(text, xText, yBase, paint);
    }

    public enum Mode {
        SINGLE,
        SPLIT,
        SPLIT_TEXT_LEFT,
        SPLIT_TEXT_RIGHT;

        /**
         * The two text modes also change measuring and the width split in onSizeChanged and
         * onDraw.
         */
        public boolean hasAdditionalText() {
            return this == SPLIT_TEXT_LEFT || this == SPLIT_TEXT_RIGHT;
        }
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Setters only store values; mode and round corners affect sizing and the corner effect only
     * on the next measure or size change.
     */
    public void setMode(Mode mode) {
        mMode = mode;
    }

    public boolean hasRoundCorners() {
        return mRoundCorners;
    }

    public void setRoundCorners(boolean roundCorners) {
        mRoundCorners = roundCorners;
    }

    public boolean usesHalfViewWidth() {
        return mUseHalfViewWidth;
    }

    public void setUseHalfViewWidth(boolean useHalfViewWidth) {
        mUseHalfViewWidth = useHalfViewWidth;
    }

    public int getMainColor() {
        return mMainColor;
    }

    public void setMainColor(int mainColor) {
        mMainColor = mainColor;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getAdditionalTextColor() {
        return mAdditionalTextColor;
    }

    public void setAdditionalTextColor(int additionalTextColor) {
        mAdditionalTextColor = additionalTextColor;
    }

    public String getMainText() {
        return mMainText;
    }

    public void setMainText(String mainText) {
        mMainText = mainText;
    }

    public String getSecondaryText() {
        return mSecondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        mSecondaryText = secondaryText;
    }

    public String getAdditionalText() {
        return mAdditionalText;
    }

    public void setAdditionalText(String additionalText) {
        mAdditionalText = additionalText;
    }
}
