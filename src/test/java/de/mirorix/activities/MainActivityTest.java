/*
 * Checks the start screen and the navigation menus with no server rule. Before each test the app
 * is launched, the Willkommen intro is asserted and confirmed with OK. The main menu, the info
 * submenu with its Impressum page and the Wintersport submenu are then checked by the order of
 * their entries in app.texts(), one entry per line, each indented by three spaces.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * German locale and portrait orientation, which the German labels and the order of entries below
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class MainActivityTest {

    private final AppDriver app = new AppDriver();

    @Before
    public void startAndCloseTheIntro() throws Exception {
        app.launch();
        // Asserting the intro before pressing OK makes every test fail at once if the app does not
        // start at the intro.
        assertTrue(app.texts().contains("Willkommen!"));
        app.perform("OK");
    }

    @Test
    public void startShowsTheMainMenuFromNavigationItems() {
        assertEquals(MainActivity.class, app.top().getClass());
        assertTrue(app.texts().startsWith("   Touren\n   Sehenswürdigkeiten\n   Hütten\n"));
    }

    @Test
    public void infoButtonOpensTheInfoMenuWhoseLegalNoticeShowsItsPage() throws Exception {
        app.perform("Mehr");
        assertEquals(SubmenuNavigationActivity.class, app.top().getClass());
        assertTrue(app.texts().startsWith("   Impressum\n   Lizenzhinweise\n   Datenschutz\n"));

        app.perform("Impressum");
        assertEquals(WebViewActivity.class, app.top().getClass());
        // The web view's content appears in app.texts() marked with [web], followed by the page
        // title.
        assertTrue(app.texts().contains("[web] Impressum Limes Outdoor-Guide"));
    }

    @Test
    public void submenuEntryOpensItsSubmenu() throws Exception {
        app.perform("Wintersport");
        assertEquals(SubmenuNavigationActivity.class, app.top().getClass());
        assertTrue(app.texts().startsWith("   Skigebiete\n   Skigebiete von A bis Z\n   Schneebericht\n   Wintersport"));
    }
}
