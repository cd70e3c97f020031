/*
 * Wraps an EditText inflated from a layout with a clear button and an optional inline label,
 * adding a listener list on top. The constructor reads hint, leading drawable and imeOptions from
 * attributes before inflating and wiring the children. Text edits, focus changes and clear clicks
 * toggle the clear button. The search IME action, text changes and clearing are forwarded to every
 * registered listener, with the window token and the view's tag.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ClearableEditText extends FrameLayout implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher {

    private TextView mInlineLabel;
    private EditText mEditText;
    private ImageView mClearButton;

    private List<ClearableEditTextListener> mListeners;

    public ClearableEditText(Context context) {
        this(context, null, 0);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.e(getClass(), "Constructor called");

        // Hint and drawable are read by position in the Common styleable; imeOptions needs its own
        // array because it is a platform attribute.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Common);
        String mHint = array.getString(3);
        Drawable drawable = array.getDrawable(6);
        array.recycle();

        array = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.imeOptions});
        // -1 means the attribute was absent, in which case the EditText keeps its own IME options.
        int mIme = array.getInteger(0, -1);
        array.recycle();

        mListeners = new ArrayList<ClearableEditTextListener>();
        // Attached to this FrameLayout, so the findViewById calls below find the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.clearable_edittext, this, true);

        mInlineLabel = (TextView) findViewById(R.id.clearable_edittext_inlinelabel);
        mEditText = (EditText) findViewById(R.id.clearable_edittext_input);
        mEditText.setOnFocusChangeListener(this);
        mEditText.addTextChangedListener(this);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchRequested(v);
                    handled = true;
                }
                return handled;
            }
        });

        if (mHint != null) {
            mEditText.setHint(mHint);
        }

        if (drawable != null) {
            // setCompoundDrawables uses the drawable's existing bounds, so they are set first.
            DimensionUtils.setImageBounds(getContext(), drawable, 35);
            mEditText.setCompoundDrawables(drawable, null, null, null);
        }

        if (mIme != -1) {
            mEditText.setImeOptions(mIme);
        }

        mClearButton = (ImageView) findViewById(R.id.clearable_edittext_clear);
        mClearButton.setOnClickListener(this);
    }

    public void addClearListener(ClearableEditTextListener listener) {
        // Duplicate registrations are ignored, so each listener gets one call per event.
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeClearListener(ClearableEditTextListener listener) {
        mListeners.remove(listener);
    }

    public void setInlineText(int stringResourceId) {
        mInlineLabel.setVisibility(View.VISIBLE);
        mInlineLabel.setText(stringResourceId);

        // Padding leaves room for the label on the left and the clear button on the right.
        mEditText.setPadding(DimensionUtils.dpToPx(getContext(), 40), 0, DimensionUtils.dpToPx(getContext(), 50), 0);
    }

    public void setHint(String text) {
        mEditText.setHint(text);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void setSelection(int length) {
        mEditText.setSelection(length);
    }

    public void clearText() {
        // Goes through onClick so listeners receive onCleared, not only a text change.
        this.onClick(mClearButton);
    }

    public String getText() {
        return (mEditText.getText() != null && mEditText.getText().length() > 0 ? mEditText.getText().toString() : "");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The button shows only while focused and non-empty; afterTextChanged checks only the
        // text.
        mClearButton.setVisibility(hasFocus && mEditText.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // setText triggers afterTextChanged first, hiding the button and firing onTextChanged
        // before onCleared is sent.
        mEditText.setText("");
        onTextCleared();
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged();
        mClearButton.setVisibility(s.toString().length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(java.lang.CharSequence s, int start, int count, int after) {
        // Interface method
    }

    @Override
    public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {
        // Interface method
    }

    private void onSearchRequested(TextView v) {
        for (ClearableEditTextListener listener : mListeners) {
            if (listener != null) {
                // The tag is cast to String, so it must be a String or null.
                listener.onSearchRequested(ClearableEditText.this.getWindowToken(), (String) ClearableEditText.this.getTag(), getText());
            }
        }
    }

    private void onTextChanged() {
        for (ClearableEditTextListener listener : mListeners) {
            if (listener != null) {
                listener.onTextChanged();
            }
        }
    }

    private void onTextCleared() {
        for (ClearableEditTextListener listener : mListeners) {
            if (listener != null) {
                listener.onCleared(ClearableEditText.this.getWindowToken(), (String) ClearableEditText.this.getTag());
            }
        }
    }

    public interface ClearableEditTextListener {
        void onCleared(IBinder mWindowToken, String mTag);
        void onSearchRequested(IBinder mWindowToken, String mTag, String mQuery);
        void onTextChanged();
    }
}
