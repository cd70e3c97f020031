/*
 * Plays the audio and video guides of objects opened by app links, after their files are loaded
 * from the StubServer. The tests check the shown times, the playing state held by the details
 * screen's player connection, and the file handed to the video screen. Each test marks external
 * storage as mounted, then launches the app and taps OK itself.
 */
package de.mirorix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.VideoViewActivity;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The audio and video guides of POIs, their files loaded from the server first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class MediaGuideTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void audioGuidePlaysItsLoadedFileAndItsNotificationPausesIt() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://poi/2003");
        app.perform("Herunterladen");
        // the server's guide lasts 6 s
        assertTrue(app.texts(), app.texts().contains("   00:00\n   00:05\n"));
        app.perform("Abspielen");
        app.perform("wait:3");
        // After about three seconds of playing, the elapsed time reads 00:02 while the total stays
        // the same.
        assertTrue(app.texts().contains("   00:02\n   00:05\n"));

        DetailsTabActivity details = (DetailsTabActivity) app.top();
        // Reads the activity's private player connection by reflection, to ask whether playback is
        // running, which the screen texts do not show.
        MediaPlayerServiceConnection player = ReflectionHelpers.getField(details, "mMediaPlayerServiceConnection");
        assertTrue(player.isPlaying());
        // Leaves with home, then the Pause action of the guide's notification must stop playback
        // in that same connection.
        app.perform("home|notification:Kramerspitz Gipfel:Pause");
        assertFalse(player.isPlaying());
    }

    @Test
    public void secondObjectsAudioGuidePlaysItsOwnFile() throws Exception {
        app.launch();
        app.perform("OK");
        // Starts the tour's own guide first. The POI reached from the tour's link must then play
        // its own file, not keep playing the tour's.
        app.perform("open:alpregiolimes://tour/1001|Herunterladen|wait:2|Abspielen|wait:1");
        app.perform("link:Kramerspitz Gipfel|Kramerspitz Gipfel|Herunterladen|Abspielen|wait:3");
        // the POI's own 5 s file, not the tour's 3 s one
        assertTrue(app.texts(), app.texts().contains("   00:02\n   00:05\n"));
    }

    @Test
    public void videoGuideOpensItsLoadedFile() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://poi/2004");
        // Play is tapped once before the download and once after it, and only the state after the
        // second tap is checked.
        app.perform("Abspielen");
        app.perform("Herunterladen");
        app.perform("Abspielen");

        assertEquals(app.texts(), VideoViewActivity.class, app.top().getClass());
        // The VIDEO_URI extra holds a file path here, so the check reads the loaded mp4 directly
        // from disk, and a length above zero means it exists with content.
        File video = new File(app.top().getIntent().getStringExtra(VideoViewActivity.VIDEO_URI));
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
    }
}
