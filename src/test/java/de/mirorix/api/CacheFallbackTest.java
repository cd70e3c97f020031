package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.mirorix.AppDriver;
import de.mirorix.activities.MainActivity;
import de.mirorix.objects.TreeType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Without the server the app starts all the same and reads its category trees from the bundled ApiCache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class CacheFallbackTest {

    @Test
    public void withoutTheServerTheTreesComeFromTheBundledCache() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        app.perform("OK");

        assertEquals(MainActivity.class, app.top().getClass());
        assertFalse(new File(app.top().getFilesDir(), "tourtree_de").exists());
        assertEquals("Wandern", OAApiV2.instance(app.top()).getCategoryTree(app.top(), TreeType.TOUR).getChildren().get(0).getName());
    }
}
