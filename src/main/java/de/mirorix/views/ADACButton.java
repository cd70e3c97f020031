package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.mirorix.application.AppProperties;

/**
 * Square, clickable ADAC-style tile with the menu's grid selector as background. Subclasses add
 * text, icon and selection indicator.
 */
public class ADACButton extends FrameLayout {

    public ADACButton(Context context) {
        this(context, null);
    }

    public ADACButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundResource(AppProperties.getMenuColors().getGridWithBorderBackgroundSelector());
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Keeps the tile square: without an exact height, the height follows the width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
