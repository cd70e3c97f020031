/*
 * Inflates separator_view into itself and keeps its caption text view; a text attribute given in
 * XML becomes the caption at creation, and setText changes it later.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

/**
 * Caption line between groups of a list or menu. The caption may come from the Common "text"
 * attribute.
 */
public class Separator extends FrameLayout {

    private TextView mCaption;

    public Separator(Context context) {
        this(context, null);
    }

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With attachToRoot true the layout's views become children of this FrameLayout, which is
        // why findViewById finds the caption.
        LayoutInflater.from(context).inflate(R.layout.separator_view, this, true);
        mCaption = (TextView) findViewById(R.id.separator_caption);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
        try {
            String text = attributes.getString(R.styleable.Common_text);
            if (text != null)
                setText(text);
        } finally {
            // Recycled in finally, so the TypedArray is returned even when setText throws.
            attributes.recycle();
        }
    }

    public void setText(String text) {
        mCaption.setText(text);
    }
}
