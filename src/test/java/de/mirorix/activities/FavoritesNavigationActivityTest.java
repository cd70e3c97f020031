/*
 * Walks the memo list and the own lists through their menus. A tour added to the memo list from
 * its details page is copied into a new own list, which is then renamed, emptied and deleted, and
 * a tour opened by deep link shows under the recently viewed objects. start() launches the app and
 * confirms the intro before each test. Steps are chained with '|'; "menu:" names a menu item and
 * "type:" enters text.
 */
package de.mirorix.activities;

import static de.mirorix.api.ServerContentTest.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The memo list, own lists and recently viewed objects, from the details pages, the lists and the lists overview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class FavoritesNavigationActivityTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void start() throws Exception {
        app.launch();
        app.perform("OK");
    }

    @Test
    public void memoEntryIsCopiedToANewOwnListWhichIsRenamedEmptiedAndDeleted() throws Exception {
        String tour = object("1001").getString("title");
        // The memo list must hold the tour before it can be copied below.
        app.perform("open:alpregiolimes://tour/1001|Abbrechen|menu:Mehr|Zum Merkzettel hinzufügen|back|Merkzettel");
        assertTrue(app.texts().contains(tour));

        // Copying all memo entries to a new list named Gipfel creates that list. The edit mode of
        // Meine Listen then renames it to Gipfelziele.
        app.perform("menu:Bearbeiten|menu:Alle auswählen|menu:Kopieren|Neue Liste ...|type:Gipfel|Erstellen|back|Meine Listen|menu:Bearbeiten|Umbenennen|type:Gipfelziele|Umbenennen");
        assertEquals(FavoritesNavigationActivity.class, app.top().getClass());
        // In edit mode each own list sits under its group heading, followed by its Umbenennen and
        // Löschen entries.
        assertTrue(app.texts().contains("Möchte ich noch machen\n   Gipfelziele\n   Umbenennen\n   Löschen\n"));

        // Removing all entries empties only the copy, so the memo list still holds the tour for
        // the steps at the end.
        app.perform("menu:Fertig|Gipfelziele|menu:Bearbeiten|menu:Alle auswählen|menu:Entfernen|Ja");
        assertTrue(app.texts().contains("Diese Liste ist leer"));
        // OK closes the empty-list notice before the list is deleted from the overview in edit
        // mode.
        app.perform("OK|menu:Bearbeiten|Löschen|Ja");
        assertFalse(app.texts().contains("Gipfelziele"));

        // The memo list is emptied on its own, which shows its entry survived the removal from the
        // copied list.
        app.perform("back|Merkzettel|menu:Bearbeiten|menu:Alle auswählen|menu:Entfernen|Ja");
        assertTrue(app.texts().contains("Diese Liste ist leer"));
    }

    @Test
    public void viewedTourShowsUnderRecentlyViewed() throws Exception {
        // Opening the tour by deep link and going back is enough for it to show under Zuletzt
        // angesehen.
        app.perform("open:alpregiolimes://tour/1002|back|Meine Listen|Zuletzt angesehen");
        assertTrue(app.texts().contains(object("1002").getString("title")));
    }
}
