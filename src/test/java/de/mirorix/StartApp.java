package de.mirorix;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: starts the stand-in server, then runs the app as the launcher would, performs the steps given in
 * -Dsteps, separated by '|' (taps by visible text and the other steps of {@link AppDriver#perform}), and after
 * each step prints the visible texts of the screen and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rDE-port", shadows = { CameraStandIn.class, CameraStandIn.Surface.class, CameraStandIn.Video.class })
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.server = StubServer.start();
        try {
            File[] old = new File("target/screens").listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
            // a phone with its shared storage mounted
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            app.launch();
            app.show("start");
            String steps = System.getProperty("steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
                app.perform(step);
                app.show(step);
            }
        } finally {
            StubServer.stop(app.server);
        }
    }
}
