/*
 * Checks that Preferences, built over the app's shared preferences file, turns a legacy
 * comma-separated regions_support string into a string set stored under regions. Duplicates and
 * the empty piece after the trailing comma are dropped, the old key is removed, and the set is
 * written back to the file, so "a,b,a," becomes {a, b}.
 */
package de.mirorix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.alpregio.Limes.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void legacyCommaSeparatedValueMigratesOnceToAStringSet() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences shared = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        // commit() writes synchronously, so the legacy value is in the file before Preferences is
        // built.
        shared.edit().putString("regions_support", "a,b,a,").commit();

        Preferences preferences = new Preferences(shared);

        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), preferences.getStringSet("regions", null));
        assertFalse(shared.contains("regions_support"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), shared.getStringSet("regions", null));
    }
}
