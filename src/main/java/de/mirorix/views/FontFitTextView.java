package de.mirorix.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

/**
 * A Textview that replaces {@link android.widget.TextView} to make the
 * text fit the exact width of the view.
 */
public class FontFitTextView extends TextView {
    private Paint mTestPaint;
    private float mMinTextSize;
    private float mMaxTextSize;

    private IMultilineListener mListener;

    public FontFitTextView(Context context) {
        super(context);
        this.initialise(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialise(context);
    }

    public void setMultilineListener(IMultilineListener listener) {
        mListener = listener;
    }

    private void initialise(Context context) {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        mMinTextSize = context.getResources().getDimension(R.dimen.fontfittextview_min);
        mMaxTextSize = context.getResources().getDimension(R.dimen.fontfittextview_max);
    }

    /*
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth) {
        // Nothing happens before the view has a width or when the text is null.
        if (textWidth > 0 && text != null) {
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            float trySize = mMaxTextSize;

            mTestPaint.setTextSize(trySize);
            // If the text fits at the maximum size, the maximum size is applied.
            if (mTestPaint.measureText(text) > availableWidth) {
                // Line is too long (exceeds max width), respect possible newlines
                String[] textParts = text.split("\\n");
                // Explicit line breaks take priority. Words are used only when the text is a
                // single line.
                if (textParts.length < 2) {
                    // No new lines found, split text into words
                    textParts = text.split("\\s+");
                }

                // Loop over all text parts and parts length, take highest
                String highestText = "";
                float highestTextLength = 0;
                for (int i = 0; i < textParts.length; i++) {
                    float partLength = mTestPaint.measureText(textParts[i]);
                    if (partLength > highestTextLength) {
                        highestText = textParts[i];
                        highestTextLength = partLength;
                    }
                }

                // Calculate correct size for find matching the highest text part in available width
                float maxTextSize = 100;
                float minTextSize = 2;
                while (maxTextSize - minTextSize > 0.5f) {
                    trySize = (minTextSize + maxTextSize) / 2;
                    mTestPaint.setTextSize(trySize);
                    if (mTestPaint.measureText(highestText) >= availableWidth) {
                        maxTextSize = trySize;
                    } else {
                        minTextSize = trySize;
                    }
                }

                // The result is clamped to the range set by the fontfittextview_min and
                // fontfittextview_max dimensions.
                trySize = Math.min(Math.max(minTextSize, mMinTextSize), mMaxTextSize);
            }
            // Resize font
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);

            if (mListener != null) {
                // Check multiline - apply new Textsize first
                mTestPaint.setTextSize(trySize);
                if (text.contains("\n") || mTestPaint.measureText(text) > availableWidth) {
                    mListener.onMultilineDetected();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size from the width spec is used as the width, regardless of the spec mode.
        int computedWidthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
        int computedHeightMeasureSpec = this.getMeasuredHeight();
        refitText(this.getText().toString(), computedWidthMeasureSpec);
        this.setMeasuredDimension(computedWidthMeasureSpec, computedHeightMeasureSpec);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // getWidth() is 0 before layout, so refitting then waits for onMeasure or onSizeChanged.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width changes matter, because the fit depends on width alone.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

    public interface IMultilineListener {
        void onMultilineDetected();
    }

}
