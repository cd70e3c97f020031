package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.TourOrPoi;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Category chooser, object lists, search, top tips and ski resorts with the stand-in server's data set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class DetailListTabActivityTest {

    /**
     * Shared by every test of the class: the server is started before the first test (unless one
     * already answers on port 80) and stopped after the last.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void startAndCloseTheIntro() throws Exception {
        app.launch();
        // Taps the OK button the launch shows, so every test starts from the screen behind it.
        app.perform("OK");
    }

    /** The titles of the shown list's entries, in its order, scrolled into view or not. */
    private List<String> titles() {
        // The list is looked up in whichever activity is on top, so this works for any list screen
        // that uses the platform's list id.
        ListView list = (ListView) app.top().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        // Walks the adapter rather than the visible rows, so entries outside the viewport count
        // too; items that are not TourOrPoi are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TourOrPoi) {
                titles.add(((TourOrPoi) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void subCategoryOfTheChooserListsItsObjects() throws Exception {
        app.perform("Aktuelle Bedingungen", "Schneelage", "Alle Regionen");

        assertEquals(Arrays.asList("Altschnee am Kramerspitz"), titles());
    }

    @Test
    public void topTipListsItsObjects() throws Exception {
        app.perform("Top-Tipps", "Familientipps", "Alle Regionen");

        assertEquals(Arrays.asList("Partnachklamm", "Partnachklamm und Eckbauer", "Rodelbahn am Hausberg"), titles());
    }

    @Test
    public void distanceTabSortsByTheDistanceFromThePosition() throws Exception {
        // The position is set before the list opens; the expected order runs from nearest to
        // farthest, and the first entry is 1.1 km away.
        app.perform("gps:47.49,11.09", "Entdecken", "Alle Touren", "Entfernung");

        assertEquals(Arrays.asList("Rundweg zum Kramerspitz", "Skitour zum Osterfelderkopf", "Partnachklamm und Eckbauer", "Alpspitz-Ferrata", "Alpsee-Radrunde"), titles());
        assertTrue(app.texts().contains("Entfernung: 1.1 km"));
    }

    @Test
    public void searchListsTheTourWithTheWordAndSaysWhenNoneHasIt() throws Exception {
        app.perform("Entdecken", "Alle Touren", "menu:Suche", "search:Alpsee");
        assertEquals(Arrays.asList("Alpsee-Radrunde"), titles());

        // A word that no tour contains shows the failure message instead of an empty list.
        app.perform("search:Gletscherspalte");
        assertTrue(app.texts().contains("Die Suche war leider erfolglos"));
        app.perform("OK");
        // After OK, the full list of five returns and no search header remains.
        assertEquals(Arrays.asList("Alpsee-Radrunde", "Alpspitz-Ferrata", "Partnachklamm und Eckbauer", "Rundweg zum Kramerspitz", "Skitour zum Osterfelderkopf"), titles());
        // Uses the screen's texts as the failure message, so a failing run prints what was shown.
        assertFalse(app.texts(), app.texts().contains("Suche nach"));
    }

    @Test
    public void pullFetchesTheListAgain() throws Exception {
        app.perform("Entdecken", "Alle Touren");
        assertTrue(app.top().findViewById(R.id.detaillist_swiperefreshlayout).isEnabled());
        // Goes back twice to the start, then opens the conditions list before the server's data
        // changes.
        app.perform("back", "back", "Aktuelle Bedingungen", "Alles in", "Alle Regionen");
        // Logs in through the community API to get a session, which the condition post needs.
        String session = new JSONObject(post("login", "email=anna@tour-portal.example&password=bergfreundin")).getString("session");
        post("condition", "session=" + session + "&relatedObjectId=1001&title=Neuschnee+am+Kramer");
        // The new condition is not listed yet, because the list keeps what it fetched when it
        // opened.
        assertFalse(titles().contains("Neuschnee am Kramer"));

        app.perform("pull");
        assertTrue(titles().contains("Neuschnee am Kramer"));
    }

    private static String post(String action, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.tour-portal.example/api/community/" + action).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the form as its body; an error
        // status makes getInputStream throw, which fails the test.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void conditionTimeFilterHidesOlderConditions() throws Exception {
        app.perform("Aktuelle Bedingungen", "Alles in", "Alle Regionen");
        assertFalse(titles().contains("Radweg am Alpsee frei"));

        // Widening the time filter to one year brings in the older condition that the default
        // filter hides.
        app.perform("menu:Filtern", "ein Jahr", "Filter anwenden");
        assertTrue(titles().contains("Radweg am Alpsee frei"));
    }

    @Test
    public void elementsArrivingJustBeforeTheTabsHideLeaveTheListShown() throws Exception {
        app.perform("Entdecken", "Alle Touren");
        DetailListTabActivity list = (DetailListTabActivity) app.top();
        // as a load from the web does: elements arrive, then the tabs hide until the load ends
        list.getObjectContainer().addAll(Arrays.asList(list.getObjectContainer().first()));
        list.getActionBarManager().hideNavigation(list.getActionBar());
        // Runs the fragment changes from hiding the tabs at once, before settling, as they would
        // run during a load.
        list.getSupportFragmentManager().executePendingTransactions();
        app.settle();
        list.getActionBarManager().showNavigation(list.getActionBar());
        app.settle();

        assertEquals(5, titles().size());
    }

    @Test
    public void elementsArrivingWhileADetailIsOpenAreListedOnReturn() throws Exception {
        app.perform("Entdecken", "Alle Touren");
        DetailListTabActivity list = (DetailListTabActivity) app.top();
        TourOrPoi first = list.getObjectContainer().first();
        // Removes one tour so that adding it while the detail is open is a real change, not a
        // duplicate.
        list.getObjectContainer().remove(first);
        app.perform("Alpspitz-Ferrata");
        // as a load from the web does while the list is left: an element arrives, then one again
        list.getObjectContainer().addAll(Arrays.asList(first));
        app.perform("back", "Alpspitz-Ferrata");
        // The second add repeats an element already present, and the count of five expects no
        // second copy after returning.
        list.getObjectContainer().addAll(Arrays.asList(first));
        app.perform("back");

        assertEquals(5, titles().size());
        assertTrue(titles().contains(first.getTitle()));
    }

    @Test
    public void countryChoiceListsThatCountrysSkiResorts() throws Exception {
        app.perform("Wintersport", "Schneebericht", "menu:Land wählen", "Österreich");
        assertTrue(app.texts().contains("Kein Ergebnis"));

        // OK closes the no-result message, and the snow report is opened again before choosing the
        // other country.
        app.perform("OK", "Schneebericht", "menu:Land wählen", "Deutschland");
        assertEquals(Arrays.asList("Garmisch-Classic", "Zugspitze Gletscher"), titles());
    }

    @Test
    public void snowReportShowsNoValueForAMissingSnowDepth() throws Exception {
        app.perform("Wintersport", "Schneebericht");
        // The valley value is missing in the data, so "k. A." stands in its place.
        assertTrue(app.texts().contains("Berg: 320 cm\nTal: k. A."));
    }

    @Test
    public void linksFromOutsideOpenTheChooserTheListsAndTheDetails() throws Exception {
        app.perform("open:alpregiolimes://categories/tours");
        assertEquals(CategoryChooserActivity.class, app.top().getClass());
        assertTrue(app.texts().contains("Wandern"));

        app.perform("back", "open:alpregiolimes://category/tour/111");
        assertEquals(Arrays.asList("Rundweg zum Kramerspitz"), titles());

        // A comma-separated id list opens a list with just those tours.
        app.perform("back", "open:alpregiolimes://tours/1002,1004");
        assertEquals(Arrays.asList("Alpspitz-Ferrata", "Partnachklamm und Eckbauer"), titles());

        app.perform("back", "open:alpregiolimes://tour/1001");
        assertEquals(DetailsTabActivity.class, app.top().getClass());
    }

    @Test
    public void listEntryGoesToTheMemosAndIsRemovedFromThem() throws Exception {
        // The long press asks before adding to the memos; Ja confirms, and two backs return to the
        // start, where the memo list opens.
        app.perform("Entdecken", "Alle Touren", "long:Alpsee-Radrunde", "Ja", "back", "back", "Merkzettel");
        assertTrue(titles().contains("Alpsee-Radrunde"));

        app.perform("menu:Bearbeiten", "menu:Alle auswählen", "menu:Entfernen", "Ja");
        assertTrue(app.texts().contains("Diese Liste ist leer"));
    }
}
