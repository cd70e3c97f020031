package de.mirorix.framework;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the user settings groups: one SharedPreferences file per name, read and written through
 * {@link Preferences} with typed getters and setters. Every setter writes at once.
 */
public abstract class UserSetting {

    private final Preferences mPreferences;

    /**
     * Opens the private preferences file of the given name.
     */
    protected UserSetting(final Context context, final String preferencesName) {
        mPreferences = new Preferences(context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE));
    }

    protected Preferences getPreferences() {
        return mPreferences;
    }

    public boolean contains(final String key) {
        return mPreferences.contains(key);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(final String key, final boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public int getInteger(final String key, final int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setInteger(final String key, final int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public long getLong(final String key, final long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(final String key, final long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public String getString(final String key, final String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so a later read returns the default again.
     */
    public void setString(final String key, final String value) {
        if (value == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, value).commit();
        }
    }

    /**
     * Returns a copy that the caller may change; the default (which may be null) when nothing is
     * stored.
     */
    public Set<String> getStringSet(final String key, final Set<? extends Object> defaultValue) {
        Set<String> defaults = null;
        if (defaultValue != null) {
            defaults = new HashSet<String>();
            for (Object value : defaultValue) {
                defaults.add(String.valueOf(value));
            }
        }
        return mPreferences.getStringSet(key, defaults);
    }

    /**
     * A copy of the set is stored; a null set removes the key.
     */
    public void setStringSet(final String key, final Set<String> value) {
        if (value == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putStringSet(key, new HashSet<String>(value)).commit();
        }
    }

    public void remove(final String key) {
        mPreferences.edit().remove(key).commit();
    }

    /**
     * Removes every key of this preferences file.
     */
    public void clearAll() {
        mPreferences.edit().clearAll().commit();
    }
}
