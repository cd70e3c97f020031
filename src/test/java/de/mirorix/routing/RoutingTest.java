/*
 * Drives tour planning, A-to-B routing and route guidance through the app, with routes coming from
 * the StubServer. Distances and durations are checked in the screen texts, and markers and line
 * point counts in app.mapTexts(). start() installs a new RoutingContainer before each launch, so
 * places planned in one test never show in the next. addPlace searches a place and confirms it
 * with enter. Places get letters A, B, C in the order they were added, and the guidance test feeds
 * GPS positions to check the arrow, the distances and leaving the route.
 */
package de.mirorix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.activities.AToBActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.RouteGuidanceActivity;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Tour planning, A-to-B routing, route guidance and the hand-over to a navigation app, with routes
 * computed by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class RoutingTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void start() throws Exception {
        // the plan of the test before
        RoutingContainer.initInstance(new RoutingContainer());
        app.launch();
        app.perform("OK");
    }

    private void addPlace(String query) throws Exception {
        // Each call adds one place. The first becomes the start point and the last one added the
        // target, with any places between as waypoints.
        app.perform("Hinzufügen|Ort, Adresse suchen|type:" + query + "|enter");
    }

    @Test
    public void plannedTourThroughThreePlacesIsCalculatedSavedListedAndEditedAgain() throws Exception {
        app.perform("Tourenplaner");
        addPlace("Grainau");
        addPlace("Farchant");
        addPlace("Garmisch-Partenkirchen");
        assertTrue(app.texts(), app.texts().contains("Farchant, Deutschland\n   Wegpunkte\n   C\n   Garmisch-Partenkirchen, Deutschland\n   Zielpunkt"));

        app.perform("Route berechnen");
        // The route through the three places is 18.0 km and 5 hours 24 minutes. The map shows one
        // marker per place and a line of 179 points.
        assertTrue(app.texts(), app.texts().contains("18.0 km, 5 Stunden 24 Minuten"));
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: A, B, C; lines (points): 179;"));

        // Saves the plan under a name and finds it in the list of own content. There the distance
        // reads k. A. and the length is the route's 18.0 km.
        app.perform("back|Route speichern|type:Drei Orte|Speichern|back|Meine Listen|Eigene Inhalte");
        assertTrue(app.texts(), app.texts().contains("Drei Orte\n   Entfernung: k. A., Strecke: 18.0 km"));
        // Editing the saved tour reopens the planner with its places in their original order and
        // roles.
        app.perform("Drei Orte|Mehr|Tour bearbeiten");
        assertEquals(TourPlanningActivity.class, app.top().getClass());
        assertTrue(app.texts(), app.texts().contains("A\n   Grainau, Deutschland\n   Startpunkt\n   B\n   Farchant, Deutschland"));
    }

    @Test
    public void shortWaysAskForTheStraightRoute() throws Exception {
        app.perform("Tourenplaner");
        addPlace("Grainau");
        addPlace("Farchant");
        // The short-ways option alone changes the route between the same two places, to 8.9 km and
        // 2 hours 21 minutes.
        app.perform("menu:Wegeoptionen|Kurze Wege|back|Route berechnen");
        assertTrue(app.texts(), app.texts().contains("8.9 km, 2 Stunden 21 Minuten"));
    }

    @Test
    public void aToBLeftAtOnceLeavesTheMainScreenRunning() throws Exception {
        // Leaving A-to-B right away and waiting must come back to MainActivity.
        app.perform("A B Route Guide|back|wait:2");
        assertEquals(MainActivity.class, app.top().getClass());
    }

    @Test
    public void anObjectOnThePlanningMapShowsItsDetailsOrBecomesAWaypoint() throws Exception {
        app.perform("Tourenplaner|menu:Karte|Weitere Karteninhalte|Winterziele|marker:Rodelbahn am Hausberg|Details anzeigen");
        // The marker's details open object 2007. Using the same marker as a waypoint then adds it
        // to the map after start point A.
        assertEquals("2007", app.top().getIntent().getStringExtra("objectId"));
        app.perform("back|marker:Rodelbahn am Hausberg|Als Wegpunkt verwenden");
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: A, Rodelbahn am Hausberg;"));
    }

    @Test
    public void aToBRouteAndPlannedMarkersStayWhenThePhoneTurns() throws Exception {
        // After turning the phone, A-to-B still shows both markers and the route's 125 points. The
        // planning map likewise keeps the marker set by a long press.
        app.perform("A B Route Guide|Startpunkt|type:Grainau|enter|Zielpunkt|type:Farchant|enter|rotate|wait:1");
        assertEquals(AToBActivity.class, app.top().getClass());
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: A, B; lines (points): 125;"));
        app.perform("back|Tourenplaner|menu:Karte|maplong:47.49,11.09|rotate|wait:1");
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: A;"));
    }

    @Test
    public void aToBShowsTheRouteBetweenTwoAddressesAndGuidanceFollowsThePosition() throws Exception {
        app.perform("A B Route Guide|Startpunkt|type:Grainau|enter|Zielpunkt|type:Farchant|enter");
        assertTrue(app.texts(), app.texts().contains("Navigation starten\n   Strecke: 12.5 km\n   Dauer: 3 Stunden 46 Minuten"));
        assertTrue(app.mapTexts(), app.mapTexts().contains("markers: A, B; lines (points): 125;"));

        // north to the crossing at Farchant's latitude, then right to Farchant
        app.perform("Navigation starten|gps:47.5,11.0244");
        assertEquals(RouteGuidanceActivity.class, app.top().getClass());
        // At this position the next crossing is 3.3 km ahead, and the arrow shows the right-turn
        // drawable.
        assertTrue(app.texts(), app.texts().contains("   3.3\n   km\n   6.6 km\n"));
        ImageView arrow = (ImageView) app.top().findViewById(R.id.directionImage);
        assertEquals(R.drawable.routeguidance_right, Shadows.shadowOf(arrow.getDrawable()).getCreatedFromResId());

        app.perform("wait:2|gps:47.5297,11.05");
        // Past the crossing the remaining way is 4.7 km, and the arrow switches to the target
        // drawable.
        assertTrue(app.texts(), app.texts().contains("   4.7\n   km\n"));
        assertEquals(R.drawable.routeguidance_target, Shadows.shadowOf(arrow.getDrawable()).getCreatedFromResId());

        app.perform("wait:2|gps:47.50,11.08");
        // A position east of the route makes the screen report leaving it, with a distance of 3.3
        // km.
        assertTrue(app.texts(), app.texts().contains("nicht auf der Route\n   3.3 km"));
    }
}
