/*
 * Robolectric tests of track recording, the track list, GPX import, download, mailing and export,
 * run with camera shadows and one stub server for the class. Before each test, storage is mounted,
 * the app is launched, and the intro and any media offer are closed. Recordings are driven by GPS
 * and wait steps, and files are read back through GPXUtils. The last two tests call GPXUtils
 * directly on tracks built from Location points made by point.
 */
package de.mirorix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import de.mirorix.AppDriver;
import de.mirorix.CameraStandIn;
import de.mirorix.StubServer;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Track recording, "Meine Tracks", GPX import and export from the start, and the GPX files and statistics they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port", shadows = { CameraStandIn.class, CameraStandIn.Surface.class })
public class TrackingTabActivityTest {

    // The import step for a GPX file whose two tracks the tests pick as "Aufstieg" and "Abstieg",
    // or merge as "Wank".
    private static final String TEST_GPX = "open:src/test/resources/gpx/wank.gpx";
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    // The camera property set in one test stays set for the rest of the class and is cleared once
    // after all of them.
    @AfterClass
    public static void forgetTheCamera() {
        System.clearProperty("camera");
    }

    @Before
    public void startAndCloseTheIntro() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.launch();
        app.perform("OK");
        // with the storage mounted, the app may offer its additional media files
        if (app.texts().contains("Später")) {
            app.perform("Nein");
        }
    }

    /** "Track aufzeichnen", a title, and the recording started. */
    private void startRecording(String title) throws Exception {
        app.perform("Track aufzeichnen", "Aufzeichnen", "type:" + title, "Speichern");
    }

    @Test
    public void templateOpenedOnTheImagesTabIsDrawnOnTheMap() throws Exception {
        // Opens the recording screen directly with tour 1001 as its template and the images tab
        // first.
        app.top().startActivity(new Intent(app.top(), TrackingTabActivity.class)
                .putExtra(TrackingTabActivity.EXTRA_KEY_GEOMETRYTEMPLATE_ID, "1001").putExtra("startTabKey", "images"));
        app.perform("wait:1|Karte");
        // The map must list these tile layers in this order.
        assertTrue(app.mapTexts(), app.mapTexts().contains("tiles: OA_SUMMER, OSM, HIKING_WAYS, LIMES_HISTORIC, LIMES_BUILDINGS"));
    }

    @Test
    public void recordedTrackShowsItsStatisticIsListedOpensAgainAndIsDeleted() throws Exception {
        startRecording("Mein Track");
        // Only the moves while recording count: 0.005° of latitude is about 556 m and 0.005° of
        // longitude at 47.5° is about 376 m, about 933 m in all. Heights go 700, 800, 750, giving
        // 100 m up and 50 m down, and the two 60 s waits give 2 minutes. The position given during
        // the pause adds nothing.
        app.perform("gps:47.49,11.09,700", "wait:60", "gps:47.495,11.09,800", "Wegpunkt setzen", "type:Hütte", "Speichern",
                "Pause", "gps:47.6,11.2,900", "Fortsetzen", "wait:60", "gps:47.495,11.095,750", "Statistik");
        String statistic = app.texts();
        assertTrue(statistic, statistic.contains("Zeit insgesamt 0 : 2 : 0") && statistic.contains("Strecke 933 m")
                && statistic.contains("Aufstieg 100 m Abstieg 50 m"));

        app.perform("Karte", "Stopp", "back", "Meine Tracks");
        assertTrue(app.texts(), app.texts().contains("Strecke: 933 m, Dauer: 2 Minuten, Aufstieg: 100 m"));
        app.perform("Mein Track", "Wegpunkte");
        assertTrue(app.texts(), app.texts().startsWith("   Hütte\n"));

        app.perform("back", "menu:Bearbeiten", "menu:Alle auswählen", "menu:Löschen", "Ja");
        assertTrue(app.texts().contains("Ihre Tourenliste ist leer"));
        // The track's file name uses an underscore for the space in its title.
        assertFalse(GPXUtils.getGPXFile("Mein_Track").exists());
    }

    @Test
    public void waypointsOfATrackOpenedNextReplaceTheShownOnes() throws Exception {
        startRecording("Mein Track");
        app.perform("gps:47.49,11.09,700", "wait:60", "gps:47.495,11.09,800", "Wegpunkt setzen", "type:Hütte", "Speichern", "Stopp", "Wegpunkte");
        assertTrue(app.texts(), app.texts().startsWith("   Hütte\n"));

        // Importing and opening another track replaces the shown waypoints with its own.
        app.perform(TEST_GPX, "Abstieg", "Wegpunkte");
        assertTrue(app.texts(), app.texts().startsWith("   Wankhaus\n"));
    }

    @Test
    public void photoFromTheCameraIsKeptAndANewTrackStartsEmpty() throws Exception {
        System.setProperty("camera", "src/test/resources/camera/tour.png");
        startRecording("Gipfeltour");
        app.perform("gps:47.49,11.09,700", "wait:60", "gps:47.495,11.09,800", "Foto aufnehmen", "Foto aufnehmen",
                "type:Gipfelkreuz", "Speichern", "Stopp");
        // The photo is stored under its title as a PNG in the track's .tour folder.
        assertTrue(new File(MyApplication.getTracksDirectory(), "Gipfeltour.tour/Gipfelkreuz.png").exists());

        app.perform("Aufzeichnen", "Fortsetzen", "wait:60", "gps:47.5,11.09,850", "Stopp");
        // Resuming appends to the same track: the two earlier points plus the new one make 3.
        assertEquals(3, GPXUtils.readGPX(GPXUtils.getGPXFile("Gipfeltour")).tracks.get(0).points.size());

        app.perform("Aufzeichnen", "Neu");
        // "Neu" starts an empty track and asks for a name again.
        assertTrue(app.texts(), app.texts().contains("Tourname"));
        app.perform("type:Zweite Tour", "Speichern", "Bilder");
        assertTrue(app.texts(), app.texts().contains("Noch keine"));
    }

    @Test
    public void tourGpxIsDownloadedAndTheTourGivesANewTrackItsCourseAsTemplate() throws Exception {
        app.perform("open:alpregiolimes://tour/1001", "Abbrechen", "menu:Mehr", "GPX herunterladen");
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // The downloaded file is taken to be the only one in Downloads.
        assertEquals(12, GPXUtils.readGPX(downloads[0]).tracks.get(0).points.size());
        NotificationManager notifications = (NotificationManager) app.top().getSystemService(Context.NOTIFICATION_SERVICE);
        // The download is posted under notification id 999.
        assertEquals("Tour-GPX heruntergeladen", Shadows.shadowOf(notifications).getNotification(999).extras.getString(Notification.EXTRA_TITLE));

        app.perform("menu:Mehr", "Als Vorlage bei der Track Aufzeichnung verwenden");
        // The template's geometry holds the same 12 points as the downloaded GPX.
        assertEquals(12, GPXUtils.parseGeometry(((TrackingTabActivity) app.top()).getCurrentObjectData().getGeometry()).size());
    }

    @Test
    public void recordedTrackShownAgainIsTheTemplateOfANewRecording() throws Exception {
        startRecording("Heimweg");
        app.perform("gps:47.49,11.09,700", "wait:60", "gps:47.495,11.09,800", "Stopp", "back", "Meine Tracks", "Heimweg", "Statistik",
                "menu:Mehr", "Als Vorlage bei der Track Aufzeichnung verwenden", "Aufzeichnen", "type:Nochmal", "Speichern");
        assertTrue(app.texts(), app.texts().contains("Stopp") && app.texts().contains("Nochmal"));
    }

    @Test
    public void gpxFileOfTwoTracksImportsTheChosenOneOrBothMerged() throws Exception {
        app.perform(TEST_GPX, "Aufstieg", "Statistik");
        // The "Aufstieg" track alone covers 667 m in 10 minutes, all of them in motion.
        assertTrue(app.texts(), app.texts().contains("Zeit insgesamt 0 : 10 : 0 Zeit in Bewegung 0 : 10 : 0 Strecke 667 m"));

        app.perform("back", TEST_GPX, "alle Tracks zusammenführen", "OK", "back", "Meine Tracks");
        assertTrue(app.texts(), app.texts().contains("Aufstieg\n") && app.texts().contains("Wank\n"));
        // The merged track holds all 5 points: 3 from the first track and 2 from the second.
        assertEquals(5, GPXUtils.readGPX(GPXUtils.getGPXFile("Wank")).tracks.get(0).points.size());
    }

    @Test
    public void gpxFileWithDotsInItsPathIsImported() throws Exception {
        // Dots both in the folder name and in the file name; an earlier copy is replaced.
        File copy = new File("target/a.b/wank.2024.gpx");
        copy.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/gpx/wank.gpx").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.perform("open:" + copy, "Aufstieg", "Statistik");
        assertTrue(app.texts(), app.texts().contains("Zeit insgesamt 0 : 10 : 0 Zeit in Bewegung 0 : 10 : 0 Strecke 667 m"));
    }

    @Test
    public void trackIsMailedWithItsGpxFileAttached() throws Exception {
        app.perform(TEST_GPX, "Abstieg", "menu:Mehr", "Per E-Mail verschicken");
        Intent mail = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The first attached stream is the track's GPX file, named after the track.
        Uri gpx = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("Abstieg.gpx", gpx.getLastPathSegment());
        assertEquals(2, GPXUtils.readGPX(new File(gpx.getPath())).tracks.get(0).points.size());
    }

    @Test
    public void gpxIsWrittenAndReadBackWithWaypointsImagesHeightsAndTimes() throws Exception {
        GPXTrack track = new GPXTrack();
        // The ampersand has to be escaped in the GPX XML and read back unchanged.
        track.setTitle("A & B");
        GPXWaypoint hut = new GPXWaypoint();
        hut.setTitle("Hütte");
        hut.setLatitude(47.5);
        hut.setLongitude(11.1);
        GPXImage photo = new GPXImage();
        photo.setId("file:///sdcard/x.png");
        photo.setTitle("Kreuz");
        track.setGpxWaypoints(new ArrayList<GPXWaypoint>(Arrays.asList(hut)));
        track.setGpxImages(new ArrayList<GPXImage>(Arrays.asList(photo)));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.gpx");
        // Times are in milliseconds, so the two points lie 60 s apart.
        GPXUtils.writeGPX(track, Arrays.asList(point(47.49, 11.09, 700, 1000000), point(47.495, 11.09, 800, 1060000)), file);

        GPXUtils.ParsedGPX gpx = GPXUtils.readGPX(file);
        assertEquals("A & B", gpx.name);
        assertEquals("Hütte", gpx.waypoints.get(0).getTitle());
        assertEquals("file:///sdcard/x.png", gpx.images.get(0).getId());
        Location second = gpx.tracks.get(0).points.get(1);
        assertEquals(800, second.getAltitude(), 0.01);
        assertEquals(1060000, second.getTime());

        // a file of several tracks offers them merged first; the points of a chosen one or of all
        gpx = GPXUtils.readGPX(new FileInputStream("src/test/resources/gpx/wank.gpx"));
        // With merging asked for, the list holds the merged track first and then the two single
        // ones: index 0 has 5 points, index 1 has 3, and index 2 has 2.
        List<GPXTrack> tracks = GPXUtils.toGPXTracks(gpx, true);
        assertEquals(Arrays.asList(3, 3, 2), Arrays.asList(tracks.size(), GPXUtils.getTrackPoints(gpx, 1).size(), GPXUtils.getTrackPoints(gpx, 2).size()));
        assertEquals(5, GPXUtils.getTrackPoints(gpx, 0).size());
        assertEquals("Wankhaus", tracks.get(2).getGpxWaypoints().get(0).getTitle());
        // Text that is not a time parses to 0.
        assertEquals(0, GPXUtils.parseTime("gestern"));
        // A +02:00 offset is the same instant as UTC two hours earlier.
        assertEquals(GPXUtils.parseTime("2026-06-01T08:00:00Z"), GPXUtils.parseTime("2026-06-01T10:00:00+02:00"));
    }

    @Test
    public void statisticCountsClimbsAboveTheNoiseAndOnlyTheTimeInMotion() {
        GPXTrack track = new GPXTrack();
        // Each step of 0.0009° in latitude is about 100 m. Heights 700, 703, 720, 700, 700 give 20
        // m up and 20 m down, so the first 3 m change does not add on its own.
        GPXUtils.applyTrackPoints(track, Arrays.asList(point(47.49, 11.09, 700, 1000000), point(47.49, 11.09, 703, 1600000),
                point(47.4909, 11.09, 720, 1700000), point(47.4909, 11.09, 700, 1800000), point(47.4918, 11.09, 700, 3000000)));
        assertEquals(Arrays.asList(20, 20, 700, 720), Arrays.asList(track.getAscent(), track.getDescent(), track.getMinAltitude(), track.getMaxAltitude()));
        // only the 100 m in 100 s move: the first 10 minutes stand still, the last 100 m take 20 minutes
        assertEquals(100, track.getMovementTime());
        // 3000000 - 1000000 ms is 2000 s from the first point to the last.
        assertEquals(2000, track.getRecordingTime());
        // The fastest step is 100 m in 100 s, 1 m/s, which is 3.6 km/h.
        assertEquals(3.6, track.getMaxSpeed(), 0.1);
        // 200 m over 2000 s is 0.1 m/s, which is 0.36 km/h.
        assertEquals(0.36, track.getTotalAverageSpeed(), 0.01);
    }

    private static Location point(double lat, double lon, double altitude, long time) {
        // A Location under the "gps" provider, carrying the given position, altitude and time in
        // milliseconds.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setTime(time);
        return location;
    }
}
