/*
 * Drives the app under Robolectric through AppDriver and checks the details screens of tours,
 * huts, offers, conditions and ski resorts against the records that ServerContentTest.data and
 * object read from the server's data set. Each test launches the app and confirms the intro with
 * "OK". It then reaches a screen by its visible German labels or by an "open:" deep link. page()
 * reads the HTML last loaded into the shown web view, while app.texts() covers the native views.
 * choose() passes a pick from the "more" menu back to the details screen by hand before the test
 * goes on.
 */
package de.mirorix.activities;

import static de.mirorix.api.ServerContentTest.data;
import static de.mirorix.api.ServerContentTest.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;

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

/** Details pages of the server's objects, their gallery and their "more" menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class DetailsTabActivityTest {

    /**
     * Applied once around the whole class, so the server resource that StubServer.rule() returns
     * is set up before the first test and torn down after the last.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    /**
     * Each test gets a new AppDriver, because JUnit builds a new instance of the class for every
     * test method.
     */
    private final AppDriver app = new AppDriver();

    /** The HTML the web view of the screen shows. */
    private String page() {
        // Finds the shown web view under the top activity's decor view and asks its Robolectric
        // shadow for the data of the last loadDataWithBaseURL call. A page put into the view any
        // other way is not seen here. When no web view is shown, webView passes null on.
        return Shadows.shadowOf(webView(app.top().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Depth-first search for the first WebView that isShown(). Children are searched in index
     * order before the view itself is tested, so a hidden web view is passed over and a shown one
     * further on is found. Returns null when no shown web view exists in the tree.
     */
    public static WebView webView(View view) {
        // The loop only runs when the view is a ViewGroup; a leaf view goes straight to the check
        // below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        // A view reaches this check only after none of its children matched, so a nested web view
        // wins over an outer one.
        return view instanceof WebView && view.isShown() ? (WebView) view : null;
    }

    @Test
    public void tourFromItsListShowsItsDetailsAndImages() throws Exception {
        JSONObject tour = object("1001");
        app.launch();
        app.perform("OK");
        app.perform("Entdecken");
        app.perform("Alle Touren");
        app.perform(tour.getString("title"));
        app.perform("Abbrechen"); // the audio guide is not loaded

        String page = page();
        assertTrue(page.contains("<h1>" + tour.getString("title") + "</h1>"));
        assertTrue(page.contains(tour.getString("shortText")));
        // The page must show the lowest value found at index 2 of the geometry points, followed by
        // " m". For example, points whose third entries are 720, 690 and 1050 give "<td>690
        // m</td>".
        int lowest = Integer.MAX_VALUE;
        JSONArray geometry = tour.getJSONArray("geometry");
        for (int i = 0; i < geometry.length(); i++) {
            lowest = Math.min(lowest, geometry.getJSONArray(i).getInt(2));
        }
        assertTrue(page.contains("<td>" + lowest + " m</td>"));
        // The source stored under key "1" of the data set must be credited on the page by its
        // name.
        assertTrue(page.contains(data().getJSONObject("sources").getJSONObject("1").getString("name")));
        JSONArray rating = tour.getJSONArray("rating");
        // Indices 1 to 4 of the rating array are summed; index 0 is left out. For example, a
        // rating of [5, 2, 1, 0, 1] expects four grey rating images.
        int points = rating.getInt(1) + rating.getInt(2) + rating.getInt(3) + rating.getInt(4);
        // split with limit -1 keeps trailing empty strings, so an image name at the very end of
        // the page still counts. The number of pieces minus one is the number of occurrences.
        assertEquals(points, page.split("bewertung_grau.png", -1).length - 1);

        app.perform("Bilder");
        // img holds the tour's image ids, and images maps each id to an array whose first entry is
        // the label the gallery shows. This takes the label of the tour's second image.
        String second = data().getJSONObject("images").getJSONArray(tour.getJSONArray("img").getString(1)).getString(0);
        app.perform(second);
        assertEquals(GalleryPager.class, app.top().getClass());
        // Picking the second image opens the pager at that image, hence its caption on its own
        // line and the position "2 / 2".
        assertTrue(app.texts().contains(second + "\n") && app.texts().contains("2 / 2"));
    }

    @Test
    public void commentPhotoOpensTheGalleryAtThatPhoto() throws Exception {
        app.launch();
        // perform also takes a chain of steps separated by '|'. Here "link:" picks the page
        // element named image7009, the comment photo.
        app.perform("OK|open:alpregiolimes://tour/1001|Abbrechen|link:image7009");
        assertEquals(GalleryPager.class, app.top().getClass());
        // The comment photo is the second of two images, so the pager opened at it and not at the
        // start.
        assertTrue(app.texts().contains("2 / 2"));
    }

    @Test
    public void profileTabOfATourShowsItsElevationProfileAndNotItsDetails() throws Exception {
        app.launch();
        app.perform("OK|open:alpregiolimes://tour/1001|Abbrechen|Profil");
        // The profile tab holds an element whose id is "image" followed by the tour's profile
        // value, and it leaves the short text out.
        assertTrue(page().contains("id=\"image" + object("1001").getString("profile") + "\""));
        assertFalse(page().contains(object("1001").getString("shortText")));
        // Opening a second tour and its Profil tab checks that the tab follows the tour now open
        // rather than the first one.
        app.perform("open:alpregiolimes://tour/1002|Profil");
        assertTrue(page().contains("id=\"image" + object("1002").getString("profile") + "\""));
        assertFalse(page().contains(object("1002").getString("shortText")));
    }

    @Test
    public void poiHutOfferConditionAndSkiResortShowTheirOwnPages() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://poi/2006");
        // Each object type has its own layout; every check pairs a German label of that layout
        // with the data field it shows, separated by a space.
        assertTrue(app.texts().contains("Gebühren " + object("2006").getString("fee")));
        app.perform("open:alpregiolimes://poi/2001");
        assertTrue(app.texts().contains("Betten " + object("2001").getJSONObject("mountainHut").getInt("bedCountRooms")));
        app.perform("open:alpregiolimes://offer/3001");
        assertTrue(app.texts().contains("Preis ab " + object("3001").getString("priceText")));
        app.perform("open:alpregiolimes://condition/4001");
        assertTrue(app.texts().contains("Aktuelle Gefahren " + object("4001").getString("riskDescription")));
        app.perform("open:alpregiolimes://skiresort/5001");
        app.perform("Lifte / Pisten");
        // The resort's first lift must appear as its title, its name in brackets and its state
        // "Offen".
        JSONObject lift = object("5001").getJSONObject("skiresort").getJSONArray("lifts").getJSONObject(0);
        assertTrue(app.texts().contains(lift.getString("title") + " (" + lift.getString("name") + ") - Offen"));
    }

    /** Picks an entry of the open "more" menu and hands its result to the details screen, as Android would. */
    private void choose(String entry) throws Exception {
        // The menu activity is kept before the pick, because afterwards it is no longer on top but
        // its shadow still holds the result code and intent it set.
        Activity menu = app.top();
        // After the pick the details screen is on top again. Its onActivityResult is then called
        // by hand with request code 33 and the menu's result.
        app.perform(entry);
        ((DetailsTabActivity) app.top()).onActivityResult(33, Shadows.shadowOf(menu).getResultCode(), Shadows.shadowOf(menu).getResultIntent());
    }

    @Test
    public void moreMenuCallsTheHutAndPutsItOnTheMemoList() throws Exception {
        JSONObject hut = object("2001");
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://poi/2001");
        app.perform("menu:Mehr");
        assertEquals(GroupedMenuActivity.class, app.top().getClass());
        // The Kontakt group lists its entries below it, each indented by three spaces and on its
        // own line.
        assertTrue(app.texts().contains("Kontakt\n   Anrufen\n   E-Mail schreiben\n   Zum Adressbuch hinzufügen\n"));

        choose("Anrufen");
        Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dialled number is the hut's phone with "+" turned into "00" and all spaces removed;
        // for example, "+12 34 56" becomes "00123456". trim drops blanks around the
        // scheme-specific part of the dial URI.
        assertEquals(hut.getString("phone").replace("+", "00").replace(" ", ""), call.getData().getSchemeSpecificPart().trim());

        app.perform("menu:Mehr");
        // Adds the hut to the memo list. back then leaves the details screen, and the Merkzettel
        // entry is opened from the screen below to find the hut.
        choose("Zum Merkzettel hinzufügen");
        app.perform("back");
        app.perform("Merkzettel");
        assertTrue(app.texts().contains(hut.getString("title")));
    }
}
