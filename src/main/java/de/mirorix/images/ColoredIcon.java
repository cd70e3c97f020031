/*
 * A Drawable that wraps a mutated icon and tints it through an SRC_IN colour filter. The colour is
 * taken from the menu theme's text colour list and picked again on each state change. A filter
 * passed to setColorFilter replaces the tint until it is reset with null. The alpha is kept and
 * applied again on every recolour. Drawing, bounds and intrinsic size are passed on to the wrapped
 * icon.
 */
package de.mirorix.images;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

/**
 * Drawable that shows an icon (a drawable or a drawable resource) in the text colour of the menu
 * theme; with the theme's colour state list it follows the view state (e.g. pressed, selected).
 */
public class ColoredIcon extends Drawable {

    private final Drawable mIcon;
    private final ColorStateList mColors;
    /**
     * Stored, range 0..255, because applyColor sets it on the icon again after each colour change.
     */
    private int mAlpha = 255;
    private ColorFilter mExtraColorFilter;
    /**
     * The colour applied last; onStateChange compares against it to skip work when a state change
     * keeps the same colour.
     */
    private int mCurrentColor;

    public ColoredIcon(int iconResId) {
        this(MyApplication.getAppResources().getDrawable(iconResId));
    }

    public ColoredIcon(Drawable icon) {
        // mutate gives the icon its own state, so the filter and alpha set here do not show up on
        // other drawables loaded from the same resource.
        mIcon = icon.mutate();
        mColors = loadColors();
        mCurrentColor = mColors.getDefaultColor();
        applyColor();
    }

    /**
     * Falls back in three steps: the theme's text colour state list; else the single colour of the
     * theme's text colour resource; else opaque white. An exception in either lookup falls through
     * to the next step.
     */
    private static ColorStateList loadColors() {
        try {
            ColorStateList list = AppProperties.getMenuColors().getTextColorStateList();
            if (list != null) {
                return list;
            }
        } catch (RuntimeException e) {
            Log.d(ColoredIcon.class, "no text colour state list: " + e);
        }
        int color;
        try {
            color = MyApplication.getAppResources().getColor(AppProperties.getMenuColors().getTextColorResId());
        } catch (RuntimeException e) {
            color = 0xFFFFFFFF;
        }
        // A list from valueOf has no states, so isStateful is false and the colour never changes
        // with the view state.
        return ColorStateList.valueOf(color);
    }

    private void applyColor() {
        if (mExtraColorFilter != null) {
            mIcon.setColorFilter(mExtraColorFilter);
        } else {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the current
            // colour, so an icon of any colours becomes a silhouette in the theme colour.
            mIcon.setColorFilter(new PorterDuffColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN));
        }
        mIcon.setAlpha(mAlpha);
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Keeps the wrapped icon drawn in exactly this drawable's rectangle.
        mIcon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIcon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon.getIntrinsicHeight();
    }

    @Override
    public boolean isStateful() {
        // The view hands state changes to this drawable only when it reports being stateful, which
        // needs a list with real states.
        return mColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // States with no entry in the list use the default colour. For example, a list with a
        // pressed colour gives that colour while pressed and the default otherwise. Returning true
        // asks for a redraw.
        int color = mColors.getColorForState(state, mColors.getDefaultColor());
        if (color != mCurrentColor) {
            mCurrentColor = color;
            applyColor();
            return true;
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mIcon.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * A filter set from outside replaces the theme colour until it is reset with null.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mExtraColorFilter = colorFilter;
        applyColor();
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the tint and the alpha can both leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
