/*
 * Checks the region chooser shown before a list of a top tip, through its tabs Regionen,
 * Geografisch and Suche, and checks the what/where filter of the tours. perform here takes its
 * steps as separate arguments instead of a chain. The region choices are judged by
 * assertOnlyTheAmmergebirgesSummits, which reads the choice from which summits the resulting list
 * shows.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.alpregio.Limes.R;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The region chooser before a list (its tabs Regionen, Geografisch and Suche) and the what/where filter of
 * the tours. The top tip "Gipfelziele" holds the Kramerspitz in the Ammergebirge and the Werdenfelser Land,
 * and the Alpspitze only in the Werdenfelser Land.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class RegionChooserActivityTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    /**
     * Only launches the app and confirms the intro. Each test reaches the region chooser itself
     * with its first steps.
     */
    @Before
    public void openTheRegionChooserOfATopTip() throws Exception {
        app.launch();
        app.perform("OK");
    }

    /**
     * Requires the detail list on top. The Kramerspitz being listed and the Alpspitze missing
     * marks the Ammergebirge as the region applied; the Werdenfelser Land or all regions would
     * also list the Alpspitze.
     */
    private void assertOnlyTheAmmergebirgesSummits() {
        assertEquals(DetailListTabActivity.class, app.top().getClass());
        assertTrue(app.texts().contains("Kramerspitz Gipfel"));
        assertFalse(app.texts().contains("Alpspitze Gipfel"));
    }

    @Test
    public void aRegionOfTheListListsOnlyItsObjects() throws Exception {
        app.perform("Top-Tipps", "Gipfelziele", "Naturschutzgebiet Ammergebirge");
        assertOnlyTheAmmergebirgesSummits();
    }

    @Test
    public void theCurrentPositionPicksTheRegionAroundIt() throws Exception {
        // Aktuelle Position waits for a fix, which gps: then supplies. The chooser maps that point
        // to the Ammergebirge.
        app.perform("Top-Tipps", "Gipfelziele", "Aktuelle Position", "gps:47.60,10.90");
        assertOnlyTheAmmergebirgesSummits();
    }

    @Test
    public void theSpinnersNarrowCountryToProvinceToRegion() throws Exception {
        app.perform("Top-Tipps", "Gipfelziele", "Geografisch", "Alles in Deutschland", "Bayern", "Alles in Bayern");
        // Choosing the country and then the province fills the region list with an "Alles in"
        // entry followed by the province's regions.
        assertTrue(app.texts().contains("   Alles in Bayern\n   Werdenfelser Land\n   Allgäu\n   Naturschutzgebiet Ammergebirge\n"));

        app.perform("Naturschutzgebiet Ammergebirge", "Region auswählen");
        assertOnlyTheAmmergebirgesSummits();
    }

    @Test
    public void aSearchFindsTheRegionsOfAPlaceOrSaysItFoundNone() throws Exception {
        app.perform("Top-Tipps", "Gipfelziele", "Suche", "type:Atlantis", "enter");
        // A place that gives no result shows a Kein Ergebnis notice, which the OK in the next step
        // closes.
        assertTrue(app.texts().contains("Kein Ergebnis"));

        // A search result names the region with the place and country in brackets, and picking it
        // opens the list for that region.
        app.perform("OK", "type:Grainau", "enter", "Werdenfelser Land (Grainau, Deutschland)");
        assertEquals(DetailListTabActivity.class, app.top().getClass());
        assertTrue(app.texts().contains("Alpspitze Gipfel"));
    }

    @Test
    public void searchResultsKeepTheirNewSearchButtonInTheFieldsPlaceOnTheTabs() throws Exception {
        app.perform("Top-Tipps", "Gipfelziele", "Suche", "type:Grainau", "enter");
        // Keeps the height of the new-search button before the tab switch. Switching tabs must
        // keep the results as well as the button's size.
        int height = app.top().findViewById(R.id.region_search_fragment_button).getHeight();
        app.perform("Regionen", "Suche");
        assertTrue(app.texts().contains("Suchergebnisse für „Grainau”\n   Bayern"));
        assertEquals(height, app.top().findViewById(R.id.region_search_fragment_button).getHeight());
    }

    @Test
    public void onlyRegionsWithContentHidesTheOthersOnceTheCategoryIsKnown() throws Exception {
        // The list is opened for all regions and left twice before the menu entry is chosen on
        // Gipfelziele again, so the chooser is reached after the category has been loaded once.
        app.perform("Top-Tipps", "Gipfelziele", "Alle Regionen", "back", "back", "Gipfelziele", "menu:Nur Regionen mit Inhalt");
        assertTrue(app.texts().contains("Werdenfelser Land"));
        assertFalse(app.texts().contains("Allgäu"));
    }

    @Test
    public void theWhatWhereFilterFindsTheToursOfAPlaceAndKeepsThemUntilReset() throws Exception {
        // Was? picks the activity and its category, Wo? a place found by search, and Finden
        // applies both, so only tours around Immenstadt remain.
        app.perform("Touren", "Was?", "Radfahren", "Alles in Radfahren", "type:Immenstadt", "enter", "Finden");
        assertTrue(app.texts().contains("Alpsee-Radrunde"));
        assertFalse(app.texts().contains("Partnachklamm"));

        app.perform("back", "back", "Touren");
        // The filter survives leaving and reopening the tours, showing the chosen category and
        // place again.
        assertTrue(app.texts().contains("   Alles in Radfahren\n   Wo?\n   Immenstadt im Allgäu\n"));

        app.perform("menu:Zurücksetzen");
        // After a reset both selectors fall back to their prompts, each shown twice.
        assertTrue(app.texts().startsWith("   Was?\n   Was?\n   Wo?\n   Wo?\n"));
    }
}
