/*
 * Checks that the category list, the conditions, a dynamic menu, the news feed and the update
 * check show what the server's data set holds. It also provides data() and object(), which the
 * other tests use to look up their expected values. data() reads stubs/server/data.json from the
 * working directory on every call, and object() finds an entry of its objects array by id. The
 * expected values come from that file, so a change to the data set changes them along with it.
 */
package de.mirorix.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The content the app loads from the stand-in server comes from the server's data set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class ServerContentTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    /** The stand-in server's data set. */
    public static JSONObject data() throws Exception {
        // Parsed anew on every call; nothing is cached, so each lookup reads and parses the whole
        // file again.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
    }

    /**
     * Linear search for the first object with a matching id. An unknown id fails the test with an
     * AssertionError instead of returning null.
     */
    public static JSONObject object(String id) throws Exception {
        JSONArray objects = data().getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            if (objects.getJSONObject(i).getString("id").equals(id)) {
                return objects.getJSONObject(i);
            }
        }
        throw new AssertionError("no object " + id);
    }

    @Test
    public void categoryListShowsTheServersObjects() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("Entdecken");
        app.perform("Alle Touren");

        assertTrue(app.texts().contains(object("1001").getString("title")));
    }

    @Test
    public void conditionListKeepsOnlyTheLastTwoWeeks() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("Aktuelle Bedingungen");
        app.perform("Alles in");
        app.perform("Alle Regionen");

        String texts = app.texts();
        // Each check also holds the data set to its own dates: 4002 must be at most 14 days old
        // and listed. 4003 must be older than 14 days and not listed, so moving either object
        // across the limit in the data fails here.
        assertTrue(object("4002").getInt("inspectedDaysAgo") <= 14 && texts.contains(object("4002").getString("title")));
        assertFalse(object("4003").getInt("inspectedDaysAgo") <= 14 || texts.contains(object("4003").getString("title")));
    }

    @Test
    public void dynamicMenuShowsTheServersEntries() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("Entdecken");
        app.perform("Regionale Tipps");

        String entry = data().getJSONObject("menus").getJSONObject("tipps").getJSONArray("items").getString(0);
        // A menu item is a string whose part before the first '|' is the shown label. An item
        // without '|' gives indexOf -1, and substring then throws.
        assertTrue(app.texts().contains(entry.substring(0, entry.indexOf('|'))));
    }

    @Test
    public void feedShowsTheServersNewestObject() throws Exception {
        JSONArray objects = data().getJSONArray("objects");
        JSONObject newest = null;
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            // Conditions are left out. The newest of the other objects is found by comparing
            // modified as strings, in lexicographic order, with "2024" for an object that lacks
            // the field. On a tie the earlier object is kept.
            if (!o.getString("type").equals("condition")
                    && (newest == null || o.optString("modified", "2024").compareTo(newest.optString("modified", "2024")) > 0)) {
                newest = o;
            }
        }
        app.launch();
        app.perform("OK");
        app.perform("Info & Service");
        app.perform("Neuigkeiten");

        assertTrue(app.texts().contains(newest.getString("title")));
    }

    @Test
    public void updateCheckOffersTheServersNewerVersion() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = Shadows.shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Sets the installed versionCode one below the server's before launch, so the update check
        // finds a newer version.
        installed.versionCode = data().getJSONObject("project").getInt("versionCode") - 1;
        app.launch();
        // settle lets the check started at launch finish before the screen is read.
        app.settle();

        assertTrue(app.texts().contains("Neue Version verfügbar"));
    }
}
