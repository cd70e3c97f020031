/*
 * Button view that stacks an icon over the inherited text label, taking the icon and a show-text
 * flag from XML attributes. The label is moved to the bottom and made non-bold, while the image
 * fills the frame, centered. setDisplayTextEnabled switches between two layouts: with text, a
 * larger bottom padding keeps the icon clear of the label; without text, the label is gone and
 * uniform 35dp padding shrinks the icon.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ColoredIcon;
import de.mirorix.utils.DimensionUtils;

public class ADACIconButton extends ADACTextButton {
    protected ImageView mImageView;
    private boolean mDisplayText;

    public ADACIconButton(Context context) {
        this(context, null);
    }

    public ADACIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ((FrameLayout.LayoutParams) mTextView.getLayoutParams()).gravity = Gravity.BOTTOM;
        mTextView.setTypeface(null, Typeface.NORMAL);

        mImageView = new ImageView(context);

        // Both TypedArrays are recycled in the finally block, even if reading throws.
        final TypedArray aCommon = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
        final TypedArray aAdacBtn = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdacIconButton, 0, 0);

        try {
            // Common attribute 6: image
            Drawable image = aCommon.getDrawable(6);
            if (image != null) {
                mImageView.setImageDrawable(new ColoredIcon(image));
            }

            // AdacIconButton attribute 0: display button text
            boolean displayButtonText = aAdacBtn.getBoolean(0, false);

            // Runs before the image view is attached, which works because it only changes
            // visibility and padding.
            setDisplayTextEnabled(displayButtonText);
        } finally {
            // release the TypedArray so that it can be reused.
            aCommon.recycle();
            aAdacBtn.recycle();
        }

        // Added after the label, so the FrameLayout draws the image above it.
        addView(mImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
    }

    protected void setDefaultImageViewPadding() {
        final int paddingSide = DimensionUtils.dpToPx(getContext(), 10);
        // 12dp top and 26dp bottom push the icon upward, away from the bottom-aligned label.
        mImageView.setPadding(paddingSide, DimensionUtils.dpToPx(getContext(), 12), paddingSide, DimensionUtils.dpToPx(getContext(), 26));
    }

    public void setImageDrawable(Drawable drawable) {
        // Wrapped in ColoredIcon, as the image from XML is.
        mImageView.setImageDrawable(new ColoredIcon(drawable));
    }

    public ImageView getIconImageView() {
        return mImageView;
    }

    public void setDisplayTextEnabled(boolean enabled) {
        mDisplayText = enabled;

        if (mDisplayText) {
            mTextView.setVisibility(View.VISIBLE);
            setDefaultImageViewPadding();
        } else {
            mTextView.setVisibility(View.GONE);
            final int padding = DimensionUtils.dpToPx(getContext(), 35);
            mImageView.setPadding(padding, padding, padding, padding);
        }
    }
}
