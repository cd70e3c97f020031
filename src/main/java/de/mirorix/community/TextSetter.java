package de.mirorix.community;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches a text field of a form and hands its text on after every change.
 */
abstract class TextSetter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        set(s.toString());
    }

    /**
     * Takes the field's text after a change.
     */
    public abstract void set(String text);
}
