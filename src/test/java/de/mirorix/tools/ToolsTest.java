/*
 * Robolectric tests of the tools menu that run with camera shadows and open the tools after
 * launching and closing the intro. The picture the camera delivers is chosen by the "camera"
 * system property, which is cleared after each test. Tools are fed sensor values and GPS
 * positions. drawn collects the text that custom views paint onto a canvas, and left takes the
 * next intent that left the app.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import de.mirorix.AppDriver;
import de.mirorix.CameraStandIn;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.qrcode.QRCodeHelpActivity;

import de.mirorix.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The tools of the "Werkzeuge" menu, tried as a user would from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port", shadows = { CameraStandIn.class, CameraStandIn.Surface.class })
public class ToolsTest {

    // One stub server serves the whole class.
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void openTheTools() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("Werkzeuge");
    }

    @After
    public void putTheCameraAway() {
        // Without this, a picture set by one test would feed the camera in the next.
        System.clearProperty("camera");
    }

    /** The texts the screen's views draw themselves. */
    private String drawn() {
        // Draws the window into a shadow canvas, whose shadow records each drawText call in order;
        // the texts are joined one per line. Text painted this way is not found by texts().
        Canvas canvas = new Canvas();
        app.top().getWindow().getDecorView().draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.append(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return texts.toString();
    }

    /** The newest intent that left the app. */
    private static Intent left() {
        // Robolectric takes the intent off its queue, so a second call returns the following
        // intent or null.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void compassTurnsToTheBearingOfTheOrientationSensor() throws Exception {
        app.perform("Kompass");
        app.perform("sensor:orientation:120,0,0");
        // A heading of 120 degrees is shown with the compass point SO.
        assertTrue(app.texts().startsWith("   120°\n   SO\n"));
    }

    @Test
    public void slopeAngleShowsTheTiltAndAsksForAnUprightDevice() throws Exception {
        app.perform("Hangneigungsmesser");
        // Gravity split as 4.9 and 8.5 gives atan(8.5 / 4.9), about 60 degrees.
        app.perform("sensor:accelerometer:4.9,8.5,0");
        assertTrue(drawn().contains("60°"));

        // With all gravity on z the device lies flat, which triggers the upright hint.
        app.perform("sensor:accelerometer:0,0,9.8");
        assertEquals("Hangneigungsmesser: Bitte halten Sie das Gerät aufrecht.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void altimeterShowsTheAltitudeOfThePosition() throws Exception {
        app.perform("Höhenmesser");
        app.perform("gps:47.49,11.09,1234");
        assertTrue(drawn(), drawn().contains("1234 m"));
    }

    @Test
    public void emergencyCallShowsThePositionAndDialsTheEmergencyNumber() throws Exception {
        app.perform("gps:47.49,11.09,1234");
        app.perform("Notruf");
        // 47.49 becomes 47° 29.4', that is 29' 24", and 11.09 becomes 11° 5' 24".
        assertTrue(app.texts(), app.texts().contains("Ihr aktueller Standort\n   47° 29' 24\" N, 11° 5' 24\" O (1234 m)\n"));
        // After the wait, 47.4999 gives 29.994', whose 59.64 seconds round to 60, so the display
        // must carry over to 30' 0".
        app.perform("wait:1", "gps:47.4999,11.09,1234");
        assertTrue(app.texts(), app.texts().contains("Ihr aktueller Standort\n   47° 30' 0\" N, 11° 5' 24\" O (1234 m)\n"));

        app.perform("Notruf wählen");
        Intent call = left();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The emergency number is only put into the dialer, not called.
        assertEquals(Uri.parse("tel:112"), call.getData());
    }

    @Test
    public void peakFinderShowsThePeaksInViewWithTheirDistance() throws Exception {
        app.perform("gps:47.49,11.09,1234");
        app.perform("Gipfelfinder");
        app.perform("sensor:orientation:220,0,0");
        String drawn = drawn();
        // At heading 220 these two peaks are in view with their distances, and Kramerspitz is not.
        assertTrue(drawn, drawn.contains("Alpspitze Gipfel · 6.4 km") && drawn.contains("Zugspitze Gipfel · 11.0 km"));
        assertFalse(drawn.contains("Kramerspitz"));
    }

    @Test
    public void qrCodeOfATourOpensItAndAnyOtherCodeIsUnknown() throws Exception {
        app.perform("QR-Code-Scanner");
        System.setProperty("camera", "src/test/resources/camera/unknown.png");
        app.perform("link:Scanner starten");
        // An unknown code keeps the help screen open and shows a toast.
        assertEquals(QRCodeHelpActivity.class, app.top().getClass());
        assertEquals("Unbekannter Qr Code", ShadowToast.getTextOfLatestToast());

        System.setProperty("camera", "src/test/resources/camera/tour.png");
        app.perform("link:Scanner starten");
        // The tour's code opens the details of object 1001.
        assertEquals(DetailsTabActivity.class, app.top().getClass());
        assertEquals("1001", app.top().getIntent().getStringExtra("objectId"));
    }

    @Test
    public void defectReportIsMailedWithItsTextPhotoAndPositionButNotWithoutText() throws Exception {
        app.perform("gps:47.49,11.09,1234");
        app.perform("Mängelmelder");
        app.perform("Los geht's!");
        app.perform("Senden");
        // Sending without text is refused with a toast.
        assertEquals("Bitte gib die noch fehlenden Daten an.", ShadowToast.getTextOfLatestToast());

        System.setProperty("camera", "src/test/resources/camera/tour.png");
        app.perform("Foto aufnehmen");
        app.perform("Foto aufnehmen");
        app.perform("type:Wegweiser umgefallen");
        app.perform("Senden");
        Intent mail = left().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("wegemanagement@tour-portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Wegweiser umgefallen") && text.contains("Standort: 47° 29' 24\" N, 11° 5' 24\" O (1234 m)"));
        Uri photo = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo travels as a file URI of an existing .jpg file.
        assertTrue(photo.toString(), photo.getScheme().equals("file") && photo.getPath().endsWith(".jpg") && new File(photo.getPath()).isFile());
    }
}
