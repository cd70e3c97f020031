/*
 * Builds a clickable row by inflating a layout into itself, wiring its text, subtext, right image
 * and divider views, then applying the Common styleable attributes from XML. The right image slot
 * shows a check mark when checked, otherwise the rightImage drawable. When there is neither, the
 * slot hides itself along with its wrapper. Setters called after construction change the same
 * child views. The optional children are null-checked, so a layout without them does not fail.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

/**
 * Full-width list row used as a button: text, optional subtext, optional right image, divider
 * line and a checked state (shown as a check mark on the right). Styleable attributes: Common
 * (text, textSize, subtext, selector, dividerColor, rightImage).
 */
public class ListButton extends FrameLayout {

    private View mLayout;
    private TextView mTextView;
    private TextView mSubTextView;
    private ImageView mRightImage;
    private View mRightImageLayout;
    private View mDivider;
    /**
     * Drawable from the rightImage attribute, kept so that unchecking can restore it after the
     * check mark replaced it.
     */
    private Drawable mRightImageDrawable;
    private boolean mChecked;

    public ListButton(Context context) {
        this(context, null);
    }

    public ListButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching to this (true) makes the inflated row a child of the frame, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.list_button_view, this, true);
        mLayout = findViewById(R.id.list_button_layout);
        mTextView = (TextView) findViewById(R.id.list_button_item);
        mSubTextView = (TextView) findViewById(R.id.list_button_sub_item);
        mRightImage = (ImageView) findViewById(R.id.list_button_right_image);
        mRightImageLayout = findViewById(R.id.list_button_right_image_layout);
        mDivider = findViewById(R.id.list_button_divider);

        setClickable(true);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
        try {
            setText(attributes.getString(R.styleable.Common_text));
            setSubText(attributes.getString(R.styleable.Common_subtext));

            // A default of 0 means the attribute is absent. The dimension arrives in pixels, hence
            // COMPLEX_UNIT_PX, so it is not scaled a second time.
            float textSize = attributes.getDimension(R.styleable.Common_textSize, 0);
            if (textSize > 0)
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            Drawable selector = attributes.getDrawable(R.styleable.Common_selector);
            if (selector != null)
                setSelector(selector);

            Drawable divider = attributes.getDrawable(R.styleable.Common_dividerColor);
            if (divider != null)
                setDividerColor(divider);

            // Only stored here. updateRightImage after the finally block shows it, with mChecked
            // still false, so the attribute image appears.
            mRightImageDrawable = attributes.getDrawable(R.styleable.Common_rightImage);
        } finally {
            // Recycling in finally returns the TypedArray even when one of the setters throws.
            attributes.recycle();
        }
        updateRightImage();
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * A null or empty subtext hides the second line.
     */
    public void setSubText(String subText) {
        if (mSubTextView == null)
            return;
        mSubTextView.setText(subText);
        mSubTextView.setVisibility(subText != null && subText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setDividerColor(Drawable drawable) {
        if (mDivider != null)
            mDivider.setBackground(drawable);
    }

    /**
     * Background drawable of the row (usually a state list for the pressed state).
     */
    public void setSelector(Drawable drawable) {
        // Falls back to the frame itself when the inflated layout has no list_button_layout child.
        View target = mLayout != null ? mLayout : this;
        target.setBackground(drawable);
    }

    /**
     * A checked button shows a check mark instead of its right image.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        updateRightImage();
    }

    private void updateRightImage() {
        if (mRightImage == null)
            return;
        // The check mark takes precedence: checked true with a rightImage arrow shows the mark,
        // and false shows the arrow again.
        Drawable image = mChecked ? getResources().getDrawable(R.drawable.ic_action_select) : mRightImageDrawable;
        mRightImage.setImageDrawable(image);
        int visibility = image != null ? View.VISIBLE : View.GONE;
        mRightImage.setVisibility(visibility);
        if (mRightImageLayout != null)
            mRightImageLayout.setVisibility(visibility);
    }
}
