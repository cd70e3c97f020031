/*
 * Robolectric tests that share one stub server for the whole class, mount storage before each
 * test, and use the menu of tour 1004's details page. One test checks the mail intent that leaves
 * the app. The other checks the PDF written to the public Downloads folder and the notification
 * that opens it.
 */
package de.mirorix.share;

import static de.mirorix.api.ServerContentTest.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** A tour shared by e-mail and downloaded as PDF from its details page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class SharingTest {

    /**
     * As a class rule, one server serves every test of the class instead of being restarted for
     * each.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void tourSharedByMailCarriesItsTitleAndLink() throws Exception {
        String title = object("1004").getString("title");
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://tour/1004");
        app.perform("menu:Mehr");
        app.perform("Per E-Mail verschicken");

        // The last intent that left the app is the mail.
        Intent mail = app.left.get(app.left.size() - 1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("GPX-Track für die Tour \u201E" + title + "\u201C", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The newlines on both sides require the link to stand on a line of its own in the mail
        // text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nhttp://www.tour-portal.example/de/r/1004/\n"));
    }

    @Test
    public void tourPdfOfTheChosenLayoutIsStoredAndItsNotificationOpensIt() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://tour/1004");
        app.perform("menu:Mehr");
        app.perform("PDF herunterladen");
        app.perform("Faltkarte");
        app.perform("AGB gelesen und akzeptiert");

        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Alpspitz-Ferrata-folded-de.pdf");
        // ISO-8859-1 maps each byte to exactly one character, so the raw PDF bytes can be searched
        // as text without decoding failures.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // A complete PDF begins with the %PDF- header and ends with the %%EOF marker plus a
        // newline.
        assertTrue(text.startsWith("%PDF-") && text.endsWith("%%EOF\n"));
        // The title must appear as a string operand of the PDF text-show operator Tj.
        assertTrue(text.contains("(" + object("1004").getString("title") + ") Tj"));
        assertTrue(text.contains(" - folded - "));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished download is posted under notification id 999.
        Notification done = Shadows.shadowOf(manager).getNotification(999);
        assertEquals("Tour-PDF heruntergeladen", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent open = Shadows.shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }
}
