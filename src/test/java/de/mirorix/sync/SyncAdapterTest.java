/*
 * Robolectric test that logs in a community member, adds tour 1001 to the default basket, and
 * creates the list "Gipfel", then reads the baskets back from the server through CommunityApi. It
 * then changes baskets on the server directly, deletes the list in the app, and synchronises. Both
 * directions are checked: the deletion reaches the server, and the server's changes show up in the
 * app's lists and basket contents. The helper basket finds a basket by id or title.
 */
package de.mirorix.sync;

import static de.mirorix.api.ServerContentTest.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.community.CommunityApi;
import de.mirorix.objects.WebBasket;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The favourites lists of a logged-in community member, synchronised with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class SyncAdapterTest {

    /**
     * One stub server serves the whole class.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Test
    public void changesGoToTheServerAndTheServersComeBackWithTheNextSync() throws Exception {
        app.launch();
        app.perform("OK|Community|Einloggen|type:anna@tour-portal.example|Passwort|type:bergfreundin|Einloggen|back");
        app.perform("open:alpregiolimes://tour/1001|Abbrechen|menu:Mehr|Zum Merkzettel hinzufügen|back|Meine Listen|menu:Neue Liste|type:Gipfel|Erstellen");
        CommunityApi web = new CommunityApi(RuntimeEnvironment.getApplication());
        // "default" matches the basket's id, while "Gipfel" below matches a title.
        assertEquals("[1001]", basket(web.getBaskets(), "default").getContentIds().toString());
        assertEquals("[]", basket(web.getBaskets(), "Gipfel").getContentIds().toString());

        // changes made elsewhere, e.g. on another phone
        web.saveBasket("default", "", "1003", "1001");
        web.saveBasket(null, "Hütten", "2001", null);
        // Deletes the open list in the app and then synchronises before the lists are shown again.
        app.perform("menu:Bearbeiten|Löschen|Ja|menu:Fertig|menu:Synchronisieren|back|Meine Listen");
        // The list deleted in the app must be gone from the server after the sync.
        assertEquals(null, basket(web.getBaskets(), "Gipfel"));
        assertTrue(app.texts().contains("Möchte ich noch machen\n   Hütten\n   Meine Listen"));

        app.perform("Merkzettel");
        // After the sync the default basket shows 1003 but no longer 1001, as written on the
        // server above.
        assertTrue(app.texts().contains(object("1003").getString("title")));
        assertFalse(app.texts().contains(object("1001").getString("title")));
    }

    /** The basket of that id or title. */
    private static WebBasket basket(List<WebBasket> baskets, String name) {
        // The first basket whose id equals name or whose title equals name wins; null is returned
        // when none matches. getId() must not be null, while a null title just fails to match.
        for (WebBasket basket : baskets) {
            if (basket.getId().equals(name) || name.equals(basket.getTitle())) {
                return basket;
            }
        }
        return null;
    }
}
