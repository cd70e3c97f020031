/*
 * Base button that centers a single-line, bold label in the frame, with its text taken from the
 * first attribute of the Common styleable. The label is a FontFitTextView that starts at the
 * maximum font dimension and ends in an ellipsis when it is cut off. Subclasses reach mTextView
 * directly to move, restyle or hide it.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.DimensionUtils;

public class ADACTextButton extends ADACButton {
    protected TextView mTextView;

    public ADACTextButton(Context context) {
        this(context, null);
    }

    public ADACTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADACTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mTextView = new FontFitTextView(context);

        int padding = DimensionUtils.dpToPx(context, 5);
        // No top padding and 5dp on the other sides.
        mTextView.setPadding(padding, 0, padding, padding);
        mTextView.setSingleLine(true);
        mTextView.setHorizontallyScrolling(true);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);

        // A color state list, so the text color follows view states such as pressed.
        ColorStateList colors = context.getResources().getColorStateList(R.color.list_text_selector);
        mTextView.setTextColor(colors);

        mTextView.setGravity(Gravity.CENTER);

        float max = context.getResources().getDimension(R.dimen.fontfittextview_max);
        // getDimension already returns pixels, so the unit is PX and the value is not scaled a
        // second time.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
        mTextView.setTypeface(null, Typeface.BOLD);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);

        try {
            String text = attributes.getString(0);
            if (text != null) {
                mTextView.setText(text);
            }
        } finally {
            // release the TypedArray so that it can be reused.
            attributes.recycle();
        }

        // Centered at wrap size; ADACIconButton later changes this gravity to the bottom.
        addView(mTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String text) {
        mTextView.setText(text);
    }
}
