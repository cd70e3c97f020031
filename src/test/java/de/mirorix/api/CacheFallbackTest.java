/*
 * Checks where the category trees come from when no server answers. The first test starts the app
 * with no server and finds the tour tree's first category read from the bundled ApiCache assets,
 * while no tourtree_de is stored in the app's files. The second writes a zip expansion file
 * holding a changed tourtree_de and builds OAApiV2 on a context whose resources turn on
 * use_apkx_apicache. Only that zip carries the changed name, so finding it shows where the tree
 * was read from.
 */
package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.android.vending.expansion.downloader.Helpers;

import de.mirorix.AppDriver;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.TreeType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Without the server the app starts all the same and reads its category trees from the bundled ApiCache, or from the APK-expansion file where it ships it there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class CacheFallbackTest {

    @Test
    public void withoutTheServerTheTreesComeFromTheBundledCache() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        app.perform("OK");

        assertEquals(MainActivity.class, app.top().getClass());
        // No tree file has been stored, so the tree can only have come from the bundled assets.
        assertFalse(new File(app.top().getFilesDir(), "tourtree_de").exists());
        assertEquals("Wandern", OAApiV2.instance(app.top()).getCategoryTree(app.top(), TreeType.TOUR).getChildren().get(0).getName());
    }

    @Test
    public void withTheExpansionCacheTheTreesComeFromTheExpansionFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Path of the main expansion file with version 1, at the place the downloader helpers
        // compute. Its folders may not exist yet, hence the mkdirs.
        File main = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
        main.getParentFile().mkdirs();
        // The bundled tree is read from the source assets, relative to the working directory the
        // tests run in.
        String tree = new String(Files.readAllBytes(Paths.get("src/main/assets/ApiCache/tourtree_de")), StandardCharsets.UTF_8);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(main))) {
            zip.putNextEntry(new ZipEntry("ApiCache/tourtree_de"));
            // Renaming Wandern marks the copy, so a tree read from the assets would fail the
            // check.
            zip.write(tree.replace("\"Wandern\"", "\"Wandern (Erweiterung)\"").getBytes(StandardCharsets.UTF_8));
        }
        final Resources res = app.getResources();
        // Wraps the app context so that its resources answer true for use_apkx_apicache and pass
        // every other boolean to the real resources. A new Resources object is built on each call.
        Context apkx = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.use_apkx_apicache || super.getBoolean(id);
                    }
                };
            }
        };

        // Calls the constructor through ReflectionHelpers so the test gets its own OAApiV2 built
        // on the wrapped context, instead of going through instance().
        OAApiV2 api = ReflectionHelpers.callConstructor(OAApiV2.class, ReflectionHelpers.ClassParameter.from(Context.class, apkx));
        assertEquals("Wandern (Erweiterung)", api.getCategoryTree(apkx, TreeType.TOUR, true).getChildren().get(0).getName());
    }
}
