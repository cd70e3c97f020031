/*
 * Checks the map screens against the server's objects: clusters of content markers at several zoom
 * levels, the tile layer chosen in the layer dialog, location mode with the compass, the map tabs
 * of a list, a tour and a planned tour, and a location picked on a map for a new condition.
 * AppDriver carries out steps such as "zoom:", "marker:", "maplong:", "gps:" and "sensor:".
 * mapTexts() renders the map state as text with markers, tiles and lines; the assertions search
 * that text and also pass it as their failure message. field() reads private fields of the map
 * objects by reflection.
 */
package de.mirorix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.community.ConditionActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The maps: the map screen with its layers, clusters and location mode, the map tabs of a list and
 * of a tour, and a location picked on a map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class GMapActivityTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void start() throws Exception {
        app.launch();
        app.perform("OK");
    }

    @Test
    public void mapShowsTheContentObjectsInClustersThatSplitWhenZoomedIn() throws Exception {
        // Splits the chain on '|' and performs each step in turn. The regex escapes the pipe,
        // which split would otherwise read as an alternation of two empty patterns.
        for (String step : "Karte|Kartentyp wählen|Sommerkarte|Fertig|Weitere Karteninhalte|Gipfel|zoom:8".split("\\|")) {
            app.perform(step);
        }
        assertEquals(GMapActivity.class, app.top().getClass());
        // At zoom 8 three summits share one cluster, shown by its count 3, beside the Grünten on
        // its own.
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: Grünten Gipfel, 3;"));
        app.perform("zoom:11");
        // At zoom 11 that cluster has split into its three summits.
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: Kramerspitz Gipfel, Zugspitze Gipfel, Alpspitze Gipfel;"));
    }

    @Test
    public void layerDialogSwitchesTheLayerWhoseTilesComeFromItsServer() throws Exception {
        app.perform("Karte");
        app.perform("Kartentyp wählen");
        app.perform("OpenStreetMap Sommer");
        app.perform("Fertig");
        // mapTexts names the active tile layer by its key.
        assertTrue(app.mapTexts(), app.mapTexts().contains("tiles: OSM_SUMMER"));

        // Reaches the tile provider through the private fields mTileOverlays and mTileProvider. A
        // rename of those fields in the map library breaks this test, not the app.
        TileOverlay overlay = (TileOverlay) ((List<?>) field(app.maps().get(0), "mTileOverlays")).get(0);
        TileProvider tiles = (TileProvider) field(overlay, "mTileProvider");
        // The tile at x 8696, y 5729 and zoom 14 must come back as data and not as NO_TILE, which
        // shows the chosen layer delivers tiles.
        assertNotSame(TileProvider.NO_TILE, tiles.getTile(8696, 5729, 14));
    }

    @Test
    public void locationModeCentresOnTheOwnPositionAndTheFullScreenMapShowsTheCompass() throws Exception {
        app.perform("Karte");
        // gps: sets the device position before location mode is turned on, so the camera has a fix
        // to centre on. The checks below allow a tolerance of 1e-6 degrees.
        app.perform("gps:47.49,11.09");
        app.perform("Standort");
        LatLng centre = app.maps().get(0).getCameraPosition().target;
        assertEquals(47.49, centre.latitude, 1e-6);
        assertEquals(11.09, centre.longitude, 1e-6);

        app.perform("Ganzseitiger Kartenausschnitt");
        // The full-screen map hides the action bar.
        assertFalse(app.top().getActionBar().isShowing());
        app.perform("Kompass");
        // An orientation reading with 90 as its first value must show as 90° and the direction
        // letter O.
        app.perform("sensor:orientation:90,0,0");
        assertTrue(app.texts(), app.texts().contains("   90°\n   O\n"));
    }

    @Test
    public void listMapTabClustersItsToursAndAnInfoWindowOpensTheDetails() throws Exception {
        for (String step : "Entdecken|Alle Touren|Karte|zoom:9".split("\\|")) {
            app.perform(step);
        }
        // At zoom 9 three tours stand alone and two more share a cluster whose marker shows the
        // count 2.
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: Alpsee-Radrunde, Skitour zum Osterfelderkopf, Alpspitz-Ferrata, 2;"));
        // Picking the cluster marker by its label "2" must bring up the title of a tour it holds.
        app.perform("marker:2");
        assertTrue(app.mapTexts(), app.mapTexts().contains("Rundweg zum Kramerspitz, Partnachklamm und Eckbauer;"));

        // Picking a single tour's marker opens its details screen with the object id in the
        // objectId extra.
        app.perform("marker:Alpspitz-Ferrata");
        assertEquals(DetailsTabActivity.class, app.top().getClass());
        assertEquals("1004", app.top().getIntent().getStringExtra("objectId"));
    }

    @Test
    public void mapContentMarkersInfoWindowOpensTheDetails() throws Exception {
        // Winterziele is one of the extra map contents; its marker opens the details of object
        // 2007.
        app.perform("Karte|Weitere Karteninhalte|Winterziele|marker:Rodelbahn am Hausberg");
        assertEquals(DetailsTabActivity.class, app.top().getClass());
        assertEquals("2007", app.top().getIntent().getStringExtra("objectId"));
        // back returns to the map. The layer dialog is used again before the summits are shown at
        // zoom 11, where the Zugspitze has its own marker.
        app.perform("back|Kartentyp wählen|Sommerkarte|Fertig|Weitere Karteninhalte|Gipfel|zoom:11|marker:Zugspitze Gipfel");
        assertEquals("2005", app.top().getIntent().getStringExtra("objectId"));
    }

    @Test
    public void tourMapTabDrawsTheTourLine() throws Exception {
        for (String step : "Entdecken|Alle Touren|Rundweg zum Kramerspitz|Abbrechen|Karte".split("\\|")) {
            app.perform(step);
        }
        // The tour's own marker and the summit on it are shown, together with one line of 12
        // points.
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: Rundweg zum Kramerspitz, Kramerspitz Gipfel; lines (points): 12;"));
    }

    @Test
    public void plannedTourMapTabShowsItsElevationProfile() throws Exception {
        // Two points set on the map become the route's markers A and B.
        for (String step : "Tourenplaner|menu:Karte|maplong:47.49,11.09|maplong:47.47,11.12|home|zoom:12".split("\\|")) {
            app.perform(step);
        }
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: A, B;"));
        // The route is saved under a name, then found again under Eigene Inhalte, where its map
        // tab and elevation profile are opened.
        String steps = "menu:Route speichern|type:Zur Partnachklamm|Speichern"
                + "|back|back|Meine Listen|Eigene Inhalte|Zur Partnachklamm|Karte|Höhenprofil";
        for (String step : steps.split("\\|")) {
            app.perform(step);
        }
        // The saved route is drawn as one line of 45 points under its name.
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: Zur Partnachklamm; lines (points): 45;"));
        ViewGroup plot = (ViewGroup) app.top().findViewById(R.id.elevation_profile_fragment_plot);
        // The profile view is matched by its simple class name.
        assertEquals("ProfileView", plot.getChildAt(0).getClass().getSimpleName());
    }

    @Test
    public void locationPickedOnTheMapGoesBackToTheNewCondition() throws Exception {
        // Adding a condition leads to the login form. Its fields are then filled directly before
        // the form is sent with Einloggen.
        for (String step : "Aktuelle Bedingungen|Wegezustand|Alle Regionen|menu:Hinzufügen|Einloggen".split("\\|")) {
            app.perform(step);
        }
        ((EditText) app.top().findViewById(R.id.community_login_email_edit)).setText("anna@tour-portal.example");
        ((EditText) app.top().findViewById(R.id.community_login_password_edit)).setText("bergfreundin");
        app.perform("Einloggen");
        assertEquals(ConditionActivity.class, app.top().getClass());
        app.perform("Standort der aktuellen Bedingung");
        app.perform("Standort in Karte setzen");
        assertEquals(GMapActivity.class, app.top().getClass());
        // A point set on the map appears as the marker Standort. Fertig returns it to the
        // condition, which then shows the place for that point.
        app.perform("maplong:47.5,11.1");
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: Standort;"));
        app.perform("menu:Fertig");
        assertEquals(ConditionActivity.class, app.top().getClass());
        assertTrue(app.texts(), app.texts().contains("   Garmisch-Partenkirchen, Deutschland\n"));
    }

    /**
     * Reads a field declared on the object's own class. getDeclaredField does not search
     * superclasses, so a field inherited from a parent class throws NoSuchFieldException.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
