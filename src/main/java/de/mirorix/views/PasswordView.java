/*
 * Keeps a strength indicator in step with two password fields. The view registers itself as text
 * watcher on both, and every edit reruns updateIndicator. That method rates the first field with
 * getStrength, then colors the bar and sets the caption from parallel arrays indexed by the
 * rating. It shows a mismatch hint when the repeat field is non-empty and differs, and the length
 * hint otherwise.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

/**
 * Password field with a repeat field and a strength indicator: a colored bar, a caption from
 * "Passwort unsicher" to "Passwort sehr gut", and a hint line (at least 8 characters, or that the
 * two passwords differ). Styleable attributes: Password (hint, repeatedHint).
 */
public class PasswordView extends FrameLayout implements TextWatcher {

    private static final int MIN_LENGTH = 8;

    /**
     * Indexed by getStrength's result of 0 to 5, so this array and the color array must keep six
     * entries in the same order.
     */
    private static final int[] STRENGTH_TEXTS = new int[]{
            R.string.Passwort_unsicher,
            R.string.Passwort_sehr_schwach,
            R.string.Passwort_schwach,
            R.string.Passwort_maessig,
            R.string.Passwort_gut,
            R.string.Passwort_sehr_gut};

    private static final int[] STRENGTH_COLORS = new int[]{
            Color.rgb(204, 0, 0),
            Color.rgb(230, 60, 0),
            Color.rgb(240, 130, 0),
            Color.rgb(230, 200, 0),
            Color.rgb(140, 190, 40),
            Color.rgb(60, 160, 40)};

    private EditText mPasswordEdit;
    private EditText mPasswordRepeatedEdit;
    private View mSafetyView;
    private TextView mCaption;
    private TextView mDescription;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.password_view, this, true);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordRepeatedEdit = (EditText) findViewById(R.id.password_repeated_edit);
        mSafetyView = findViewById(R.id.password_safety_view);
        mCaption = (TextView) findViewById(R.id.password_caption);
        mDescription = (TextView) findViewById(R.id.password_description);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Password, 0, 0);
        try {
            String hint = attributes.getString(R.styleable.Password_hint);
            String repeatedHint = attributes.getString(R.styleable.Password_repeatedHint);
            // A missing attribute yields null, which selects the default string resource.
            mPasswordEdit.setHint(hint != null ? hint : context.getString(R.string.Passwort));
            mPasswordRepeatedEdit.setHint(repeatedHint != null ? repeatedHint : context.getString(R.string.Passwort_wiederholen));
        } finally {
            attributes.recycle();
        }

        // The same watcher serves both fields, since the indicator depends on both texts.
        mPasswordEdit.addTextChangedListener(this);
        mPasswordRepeatedEdit.addTextChangedListener(this);
        // The initial call sets the empty state before any typing: a hidden bar, an empty caption
        // and the length hint.
        updateIndicator();
    }

    public String getPassword() {
        return mPasswordEdit.getText().toString();
    }

    public String getPasswordRepeated() {
        return mPasswordRepeatedEdit.getText().toString();
    }

    public void setPassword(String password) {
        mPasswordEdit.setText(password);
    }

    public void setPasswordRepeated(String password) {
        mPasswordRepeatedEdit.setText(password);
    }

    /**
     * 0 (unsafe: shorter than 8 characters) to 5 (very good), from length and the kinds of
     * characters used (lower case, upper case, digits, others).
     */
    static int getStrength(String password) {
        // Anything shorter than 8 characters is rated 0, whatever its mix of characters.
        if (password == null || password.length() < MIN_LENGTH)
            return 0;

        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Each character counts in one class only, the first test that matches. Letters that
            // are neither lower nor upper case land in other.
            if (Character.isLowerCase(c))
                lower = true;
            else if (Character.isUpperCase(c))
                upper = true;
            else if (Character.isDigit(c))
                digit = true;
            else
                other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        int strength = kinds + (password.length() >= 12 ? 1 : 0);
        // "abcdefgh" has one kind and 8 characters, giving 1. "Abcdefgh12!x" has four kinds and 12
        // characters, giving 5. The clamp pins the result to the 1 to 5 range.
        return Math.max(1, Math.min(5, strength));
    }

    private void updateIndicator() {
        String password = getPassword();
        String repeated = getPasswordRepeated();

        if (password.length() == 0) {
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not jump when
            // typing starts.
            mSafetyView.setVisibility(View.INVISIBLE);
            mCaption.setText("");
        } else {
            int strength = getStrength(password);
            mSafetyView.setVisibility(View.VISIBLE);
            mSafetyView.setBackgroundColor(STRENGTH_COLORS[strength]);
            mCaption.setText(STRENGTH_TEXTS[strength]);
        }

        // An empty repeat field never counts as a mismatch, so the length hint shows until
        // something is typed there.
        if (repeated.length() > 0 && !repeated.equals(password)) {
            mDescription.setText(R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_);
        } else {
            mDescription.setText(R.string.Mindestens_8_Zeichen);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires after either field changes, including through setPassword and setPasswordRepeated.
        updateIndicator();
    }
}
