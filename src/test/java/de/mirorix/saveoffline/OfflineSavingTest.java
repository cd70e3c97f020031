/*
 * Robolectric tests that drive the app through an AppDriver against a stub server, which is
 * started before each test and stopped after it. They save a tour and a map area offline and check
 * that tiles land in the tile database and that the offline settings list and delete them. They
 * also check the message shown when no storage is mounted, the reload hint after an older
 * tile-database version, and a paused media download resumed from its notification. The helper
 * tiles counts rows of the tile table, and mediaRequests counts the media requests in the stub
 * server's log.
 */
package de.mirorix.saveoffline;

import static de.mirorix.api.ServerContentTest.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.tileproviders.LayerTileProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/** Objects and map areas saved for offline use, their tiles in the tile database, and the offline settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class OfflineSavingTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh driver.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void startServer() throws Exception {
        // The server runs before launch, so the app's first requests at start already find it.
        app.server = StubServer.start();
        // a phone with its shared storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Launch comes after the storage state is set, so the app sees mounted storage from its
        // start.
        app.launch();
    }

    @After
    public void stopServer() {
        StubServer.stop(app.server);
    }

    /**
     * Attaches to the shared tile connection under the key "test", counts the rows of the tiles
     * table, and detaches in the finally block so the connection is released even when the count
     * throws.
     */
    private static long tiles() {
        TileDatabaseConnection.instance().attach("test");
        try {
            return DatabaseUtils.queryNumEntries(TileDatabaseConnection.instance().getDatabase(), TileSQLite.TABLE_TILES);
        } finally {
            TileDatabaseConnection.instance().detach("test");
        }
    }

    @Test
    public void savedTourAndItsMapLoadWithoutTheServer() throws Exception {
        JSONObject tour = object("1005");
        // The first coordinate pair of the tour's geometry is read as longitude then latitude:
        // index 0 goes to lonToTileX and index 1 to latToTileY.
        JSONArray start = tour.getJSONArray("geometry").getJSONArray(0);
        for (String step : new String[] { "OK", "Entdecken", "Alle Touren", tour.getString("title"), "menu:Mehr", "Offline speichern", "Offline speichern" }) {
            app.perform(step);
        }
        assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());

        // With the server off, the tour page and its tiles can only come from what was saved.
        app.perform("server:off");
        app.perform("open:alpregiolimes://tour/1005");
        assertTrue(app.texts().contains(tour.getString("title")));
        // For each layer the app saves maps for, the zoom-14 tile under the tour's start must be a
        // real tile rather than NO_TILE.
        for (MapLayer layer : MapLayerContainer.instance().getLayersForMapSaving()) {
            int x = MapSaver.lonToTileX(start.getDouble(0), 14), y = MapSaver.latToTileY(start.getDouble(1), 14);
            assertNotSame(TileProvider.NO_TILE, new LayerTileProvider(layer.getLayerType()).getTile(x, y, 14));
        }
    }

    @Test
    public void savedMapAreaIsShownInTheSettingsAndDeleted() throws Exception {
        for (String step : new String[] { "OK", "Karte", "zoom:15", "menu:Herunterladen", "menu:Offline speichern", "back", "Info & Service", "Offline-Einstellungen" }) {
            app.perform(step);
        }
        // Saving the area at zoom 15 must have written rows to the tile table.
        assertTrue(tiles() > 0);
        // The settings list the tile database file with its size in parentheses; the screen texts
        // are the failure message.
        assertTrue(app.texts(), app.texts().contains("tiles.sqlite ("));

        app.perform("Alle Offline-Inhalte löschen");
        app.perform("Ja");
        // Deleting must empty the table itself, not only the listing.
        assertEquals(0, tiles());
        assertTrue(app.texts(), !app.texts().contains("tiles.sqlite"));
    }

    @Test
    public void mapAreaSavedWithoutStorageSaysThatNoCardWasFound() throws Exception {
        // The state is set to unmounted before saving, so the save runs into the no-card case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.perform("OK|Karte|zoom:15|menu:Herunterladen|menu:Offline speichern");
        // The failure message joins the screen texts and the latest dialog's message, so a failing
        // run shows where the text was expected.
        assertTrue(app.texts() + Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage(), app.texts().contains("Es konnte keine SD-Karte gefunden werden"));
    }

    @Test
    public void tilesOfTheDatabaseVersionBeforeAreRecommendedForReloadAtTheNextStart() throws Exception {
        app.perform("OK");
        // The tile database is opened directly and marked as user version 1, then closed so that
        // the relaunch can open it.
        SQLiteDatabase tiles = SQLiteDatabase.openOrCreateDatabase(new File(MyApplication.getAppFilesDirectory(), "tiles.sqlite"), null);
        tiles.setVersion(1);
        tiles.close();
        // the settings of the version before, which had no such hint yet
        Setting.dialogs().setShowReloadMapTilesRecommendation(true);
        // The relaunch finds the version-1 database together with the hint flag set.
        app.launch();
        assertTrue(app.texts(), ShadowAlertDialog.getShownDialogs().stream().anyMatch(dialog -> Shadows.shadowOf((AlertDialog) dialog)
                .getMessage().toString().startsWith("Um Verbesserungen beim Laden gespeicherter Karteninhalte")));
    }

    @Test
    public void deletingAllOfflineContentForgetsTheObjectsSavedOffline() throws Exception {
        app.perform("OK|Entdecken|Alle Touren|Alpsee-Radrunde|menu:Mehr|Offline speichern|Offline speichern");
        // The saved tour's id is kept in the offline set, which the delete-all step must empty.
        assertTrue(OAApiV1.instance(app.top()).getSaveOfflineSet().contains("1005"));
        app.perform("back|back|back|Info & Service|Offline-Einstellungen|Alle Offline-Inhalte löschen|Ja");
        assertTrue(OAApiV1.instance(app.top()).getSaveOfflineSet().isEmpty());
    }

    @Test
    public void mediaDownloadPausedGoesOnFromItsNotification() throws Exception {
        // "Ja" starts the download, and "Pause" is tapped while the first file loads
        app.perform("OK|notification:Zum Herunterladen berühren|now:Ja|Pause");
        // The file position is read at the pause; the resume must request only the files from
        // there on.
        int position = Setting.dialogs().getDownloadFilePosition();
        assertEquals("Download pausiert.", ShadowToast.getTextOfLatestToast());
        long requests = mediaRequests();

        app.perform("notification:Download unterbrochen – jetzt fortsetzen?");
        String[] media = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.additionalMedia);
        // New media requests after the resume equal the files still left: for example, with 5
        // files and a pause at position 1, exactly 4 more requests are expected.
        assertEquals(media.length - position, mediaRequests() - requests);
        for (String url : media) {
            assertTrue(url, new File(MyApplication.getAlpRegioCacheDirectory(), url.substring(url.lastIndexOf('/') + 1)).length() > 0);
        }
        // all loaded: the download is done and not offered again
        assertEquals(0, Setting.dialogs().getDownloadFilePosition());
        assertFalse(Setting.dialogs().showDownloadAdditionalMediaDialog());
    }

    private static long mediaRequests() throws Exception {
        // The log path is relative, so the working directory must be the project root; each line
        // holding "GET /media/" counts as one request.
        return Files.readAllLines(Paths.get("target/stub-server.log")).stream().filter(line -> line.contains("GET /media/")).count();
    }
}
