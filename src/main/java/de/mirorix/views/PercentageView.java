/*
 * Draws a two-part bar through one static drawBar routine, shared by onDraw and the off-screen
 * base64 export. The negative drawable fills the whole area, the positive drawable covers its left
 * share, and a centered caption goes on top. The view keeps its percent, caption and drawables as
 * state. getPercentageViewAsBase64 instead takes them all as arguments and draws into a fresh
 * bitmap.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Horizontal bar showing a percentage (e.g. slopes or lifts open): the filled part on the left,
 * the empty ("negative") part on the right and a caption in the middle. It can also be rendered
 * off-screen into a base64 PNG for HTML templates.
 */
public class PercentageView extends View {

    private Drawable mPositiveBackground;
    private Drawable mNegativeBackground;
    private int mPercent;
    private String mText;
    /**
     * One paint per view, reused on each draw; drawBar resets its text size to fit the current
     * height.
     */
    private final Paint mTextPaint;

    public PercentageView(Context context) {
        this(context, null);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPositiveBackground = getGradientDrawable(Color.rgb(139, 198, 63), Color.rgb(94, 160, 35));
        mNegativeBackground = getGradientDrawable(Color.rgb(230, 230, 230), Color.rgb(210, 210, 210));
        mTextPaint = createTextPaint();
        mPercent = 0;
    }

    /**
     * A vertical gradient from startColor (top) to endColor (bottom).
     */
    public static Drawable getGradientDrawable(int startColor, int endColor) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
    }

    /**
     * Renders a bar of widthPx x heightPx and returns it as base64 PNG (without "data:" prefix).
     * An empty or null text draws no caption.
     */
    public static String getPercentageViewAsBase64(Context context, int widthPx, int heightPx, Drawable positive, Drawable negative,
                                                   int cornerRadiusPx, int percent, String text) {
        // Sizes below 1 are raised to 1, since a bitmap needs positive dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (cornerRadiusPx > 0) {
            // This changes the passed drawables themselves, so a caller that reuses them elsewhere
            // also gets the rounded corners.
            setCornerRadius(positive, cornerRadiusPx);
            setCornerRadius(negative, cornerRadiusPx);
        }
        drawBar(canvas, bitmap.getWidth(), bitmap.getHeight(), positive, negative, percent, text, createTextPaint());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        // NO_WRAP keeps the result on one line, so it can follow a data URI prefix directly.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public void setNegativeBackground(Drawable drawable) {
        mNegativeBackground = drawable;
        invalidate();
    }

    /**
     * @param percent 0 to 100
     * @param text    caption; null shows the percentage ("42 %")
     */
    public void setPercent(int percent, String text) {
        mPercent = Math.max(0, Math.min(100, percent));
        // The default caption uses the clamped value: 150 gives 100 and "100 %".
        mText = text != null ? text : mPercent + " %";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas, getWidth(), getHeight(), mPositiveBackground, mNegativeBackground, mPercent, mText, mTextPaint);
    }

    private static void drawBar(Canvas canvas, int width, int height, Drawable positive, Drawable negative, int percent,
                                String text, Paint textPaint) {
        // Width 200 at 42 % gives 8400 / 100f, rounded to 84 pixels of positive part. 0 % gives 0,
        // which skips the positive drawable.
        int split = Math.round(width * Math.max(0, Math.min(100, percent)) / 100f);
        if (negative != null) {
            negative.setBounds(0, 0, width, height);
            negative.draw(canvas);
        }
        if (positive != null && split > 0) {
            positive.setBounds(0, 0, split, height);
            positive.draw(canvas);
        }
        if (text != null && text.length() > 0) {
            // Text is 60 % of the bar height but at least 8 px: a 20 px bar gets 12 px text.
            textPaint.setTextSize(Math.max(8f, height * 0.6f));
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            float x = width / 2f;
            // exactCenterY of the bounds is negative for text above the baseline. Subtracting it
            // lowers the baseline by half the text height, which centers the text vertically.
            float y = height / 2f - bounds.exactCenterY();
            canvas.drawText(text, x, y, textPaint);
        }
    }

    private static void setCornerRadius(Drawable drawable, float radius) {
        // Other drawable types are drawn without rounding.
        if (drawable instanceof GradientDrawable)
            ((GradientDrawable) drawable).setCornerRadius(radius);
    }

    private static Paint createTextPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }
}
