/*
 * Wraps a SharedPreferences instance for typed reads and hands out chainable editors that collect
 * changes until commit writes them. String sets are read through a migration: a value stored as
 * one comma separated string under the key plus a _support suffix is split into a set and written
 * under the plain key, and the old entry is removed in the same commit.
 */
package de.mirorix.framework;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The <code>Preferences</code> class provides a wrapper to {@link SharedPreferences} and offers a
 * chained interface to edit preferences like {@link Preferences.PreferencesEditor}.
 * 
 */
public class Preferences {

    private SharedPreferences mPreferences;

    public Preferences(final SharedPreferences sharedPreferences) {
        mPreferences = sharedPreferences;
    }

    /**
     * This method should be called to gain access to mutating methods of {@link SharedPreferences}.
     * 
     * @return Instance of {@link Preferences.PreferencesEditor}
     */
    public PreferencesEditor edit() {
        // Each call starts a fresh editor with its own pending changes.
        return new PreferencesEditor(mPreferences);
    }

    public boolean contains(final String key) {
        return mPreferences.contains(key);
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public int getInt(final String key, final int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(final String key, final long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getString(final String key, final String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public Set<String> getStringSet(final String key, final Set<String> defValue) {
        Set<String> set = defValue;

        // The plain key wins whenever it exists, so a leftover _support entry is then ignored.
        if (mPreferences.contains(key)) {
            set = mPreferences.getStringSet(key, defValue);
        } else if (mPreferences.contains(key + "_support")) {
            // migrate the comma separated legacy value to a real string set
            set = getSupportStringSet(key, defValue);
            // Writing null for the legacy key removes it in SharedPreferences, and both changes
            // land in one synchronous commit, so the next read takes the plain-key branch.
            edit().putString(key + "_support", null).putStringSet(key, set).commit();
        }
        // Returns a copy, so callers can change the set without touching the one SharedPreferences
        // holds; a null set falls back to defValue.
        return (set != null) ? new HashSet<String>(set) : defValue;
    }

    private Set<String> getSupportStringSet(final String key, final Set<String> defValue) {
        String strings = getString(key + "_support", null);
        Set<String> set = defValue;

        if (strings != null) {
            set = new HashSet<String>();
            // String.split drops trailing empty pieces but keeps inner ones, so "a,,b," gives
            // {"a", "", "b"}, and duplicate pieces collapse in the set.
            String[] splitStrings = strings.split(",");

            for (String split : splitStrings) {
                set.add(split);
            }
        }
        return set;
    }

    /**
     * Wrapper class for {@link SharedPreferences.Editor}. This class allows to edit
     * {@link SharedPreferences} by a chained interface.
     * 
     */
    public class PreferencesEditor {

        /**
         * Pending changes, applied only when commit is called.
         */
        private SharedPreferences.Editor mEditor;

        public PreferencesEditor(final SharedPreferences sharedPreferences) {
            mEditor = sharedPreferences.edit();
        }

        public PreferencesEditor clearAll() {
            mEditor.clear();
            return this;
        }

        public PreferencesEditor remove(final String key) {
            mEditor.remove(key);
            return this;
        }

        public PreferencesEditor putString(final String key, final String value) {
            mEditor.putString(key, value);
            return this;
        }

        public PreferencesEditor putStringSet(final String key, final Set<String> value) {
            mEditor.putStringSet(key, value);
            return this;
        }

        public PreferencesEditor putBoolean(final String key, final boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        public PreferencesEditor putInt(final String key, final int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public PreferencesEditor putLong(final String key, final long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public void commit() {
            // commit writes synchronously, blocking the calling thread until the changes are
            // stored.
            mEditor.commit();
        }
    }
}
