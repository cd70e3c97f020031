/*
 * Starts the server as a separate process instead of through a class rule, launches the app and
 * waits for the start's update task to write tourtree_de into the app's files. It then checks that
 * the stored tree contains the German name of the second category in the data set. The process is
 * stopped in finally, so a failing step does not leave it running.
 */
package de.mirorix.api;

import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start's update task stores the server's category trees in the app's files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class UpdateTaskTest {

    @Test
    public void updateTaskStoresTheServersCategoryTree() throws Exception {
        Process server = StubServer.start();
        try {
            AppDriver app = new AppDriver();
            app.launch();
            app.perform("OK");
            File tree = new File(app.top().getFilesDir(), "tourtree_de");
            // Settles up to 20 times until the file exists. If it never appears, reading it below
            // throws and fails the test.
            for (int i = 0; i < 20 && !tree.exists(); i++) {
                app.settle();
            }

            // Index 1 is the second category; its name is read in German, the locale the tree file
            // is named for.
            String categoryName = ServerContentTest.data().getJSONArray("categories").getJSONObject(1).getJSONObject("name").getString("de");
            assertTrue(new String(Files.readAllBytes(tree.toPath()), StandardCharsets.UTF_8).contains(categoryName));
        } finally {
            StubServer.stop(server);
        }
    }
}
