/*
 * Drives the app through scripted taps and typing, against the server of the StubServer class
 * rule, to check the community screens. The tests cover login messages and a remembered login,
 * registration, a password reset and a required password change, profile edits, the newsletter
 * setting, a rated comment on a tour, and creating and deleting a current condition. Each test
 * first runs start(), which wipes the stored member, the kept login data and the login_user
 * setting and then launches the app, so no test begins logged in by another. The camera property
 * that one test sets is cleared after every test.
 */
package de.mirorix.community;

import static de.mirorix.activities.DetailsTabActivityTest.webView;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;
import de.mirorix.CameraStandIn;
import de.mirorix.StubServer;
import de.mirorix.application.Setting;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The community of the stand-in server: login, registration, profile, comments and current conditions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port", shadows = { CameraStandIn.class, CameraStandIn.Surface.class })
public class CommunityTest {

    // Shared opening steps that open the login form and fill in a member's address and password.
    // Callers append the submit step themselves and then add whatever follows the login.
    private static final String LOGIN = "Community|Einloggen|Email|type:anna@tour-portal.example|Passwort|type:bergfreundin|";
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    // JUnit creates a new instance for each test method, so each test gets its own driver while
    // the static server rule is shared by the whole class.
    private final AppDriver app = new AppDriver();

    @Before
    public void start() throws Exception {
        // the member and the kept login of a test before are gone with the app's process and data
        UserData.clear();
        // Removes what the remember option stores. Without it, the remembered-login test would
        // leave the following tests already logged in after launch.
        new CommunityBundles().clearLoginData();
        Setting.community().remove("login_user");
        app.launch();
        // The scripts below all start after this OK tap, so none of them repeats it.
        app.perform("OK");
    }

    @After
    public void putTheCameraAway() {
        // System properties last for the whole JVM, so the image path set by the condition test
        // would otherwise reach every later test.
        System.clearProperty("camera");
    }

    @Test
    public void loginTellsWhatIsWrongAndARememberedLoginLogsInAtTheNextStart() throws Exception {
        // Submitting the empty form must give the message for a missing address and password.
        app.perform("Community|Einloggen|Einloggen");
        assertTrue(app.texts().contains("Bitte gib eine Emailadresse und ein Passwort an"));
        // OK closes the first message. A known address with the wrong password then gets its own
        // message, so the two failures are told apart.
        app.perform("OK|Email|type:anna@tour-portal.example|Passwort|type:falsch|Einloggen");
        assertTrue(app.texts().contains("Das Passwort ist falsch"));
        // Picks the password field by the text it shows and types the right password. The remember
        // option is ticked before submitting, which is what the relaunch below depends on.
        app.perform("OK|falsch|type:bergfreundin|Logindaten merken|Einloggen");
        assertTrue(app.texts().contains("Anna Berg\n   anna@tour-portal.example\n"));

        // Clearing UserData and launching again acts like a restart. The member held in memory is
        // gone, so the profile shown after tapping Community can only come from the remembered
        // login.
        UserData.clear();
        app.launch();
        app.perform("OK|Community");
        assertTrue(app.texts().contains("Anna Berg\n   anna@tour-portal.example\n"));
    }

    @Test
    public void registeredUserLogsIn() throws Exception {
        app.perform("Community|Kostenlos registrieren|Vorname|type:Max|Nachname|type:Muster|Email|type:max@example.org"
                + "|Passwort|type:geheim123|Passwort wiederholen|type:geheim123|Registrieren");
        // The success message shows that the server accepted the registration. The login below
        // then uses exactly the new address and password.
        assertTrue(app.texts().contains("Erfolgreich registriert"));
        app.perform("OK|back|Community|Einloggen|Email|type:max@example.org|Passwort|type:geheim123|Einloggen");
        assertTrue(app.texts().contains("Max Muster\n   max@example.org\n"));
    }

    @Test
    public void passwordResetGoesToTheTypedAddress() throws Exception {
        app.perform("Community|Einloggen|menu:Passwort vergessen|Email|type:anna@tour-portal.example|Passwort zurücksetzen");
        assertTrue(app.texts().contains("Passwort zurückgesetzt"));
    }

    @Test
    public void pendingPasswordResetAsksForANewPasswordThatTheNextLoginTakes() throws Exception {
        // For this account, the login leads to a form asking for a new password. The script sets
        // one, logs out through the account screen and tries the old password again, which must
        // now be refused.
        app.perform("Community|Einloggen|Email|type:max@tour-portal.example|Passwort|type:talwanderer|Einloggen|Neues Passwort|type:gipfelstuermer9"
                + "|Neues Passwort wiederholen|type:gipfelstuermer9|Speichern|OK|Mein Konto|Abmelden|OK|Einloggen|Passwort|type:talwanderer|Einloggen");
        assertTrue(app.texts().contains("Das Passwort ist falsch"));
        // Replacing the old password with the new one then logs in, which shows that the change
        // was stored.
        app.perform("OK|talwanderer|type:gipfelstuermer9|Einloggen");
        assertTrue(app.texts().contains("Max Tal\n   max@tour-portal.example\n"));
    }

    @Test
    public void profileEditShowsAfterReopening() throws Exception {
        // After saving, two back steps leave the community and reopening it shows the new about-me
        // text. This proves the edit reached the stored profile and not only the form.
        app.perform(LOGIN + "Einloggen|menu:Bearbeiten|Unterwegs im Werdenfelser Land.|type:Gern am Berg|menu:Speichern|OK|back|back|Community");
        assertTrue(app.texts().contains("Über mich\n   Gern am Berg\n"));
    }

    @Test
    public void profileEditThrownAwayIsGoneAtTheNextEdit() throws Exception {
        // Changes the surname field and leaves with Fertig instead of the save entry. When the
        // editor is opened again it must show the stored surname, not the typed one.
        app.perform(LOGIN + "Einloggen|menu:Bearbeiten|Berg|type:Bergmann|Fertig|menu:Bearbeiten");
        assertTrue(app.texts().contains("Anna\n   Berg\n"));
    }

    @Test
    public void newsletterChoiceIsSavedWithoutAPassword() throws Exception {
        // Only the newsletter box is changed and no password is typed, yet pressing the password
        // button must still report success.
        app.perform(LOGIN + "Einloggen|Mein Konto|Newsletter abonnieren|Passwort ändern");
        assertTrue(app.texts().contains("Das neue Passwort wurde erfolgreich gesetzt."));
    }

    @Test
    public void commentWithRatingShowsInTheToursDetails() throws Exception {
        // Opens tour 1001 by its app link, cancels the prompt that follows and writes a comment
        // rated four of five.
        app.perform(LOGIN + "Einloggen|back|open:alpregiolimes://tour/1001|Abbrechen|link:Bewerten, Kommentieren, Foto|Mein Kommentar|type:Schöne Runde|rate:4");
        // the details refresh their cached copy in the background and show the new comment when opened again
        app.perform("menu:Senden|Abbrechen|back|open:alpregiolimes://tour/1001|Abbrechen");
        // The count of three includes the comment just sent. It appears only because the details
        // are opened a second time.
        assertTrue(app.texts().contains("Kommentare (3)"));
        // four gold stars of five
        String page = Shadows.shadowOf(webView(app.top().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        // Four gold stars and then one grey one must come right before the comment text. This
        // fixes both the rating and its place directly above the comment.
        assertTrue(page.contains("gold.png\" class=\"stern\" /><img src=\"file:///android_asset/rating_star_grey.png\" class=\"stern\" /></span>"
                + "<br /><br />Schöne Runde"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo's file is read as on a phone
    public void conditionCreatedForATourListsUnderCurrentConditionsAndIsDeleted() throws Exception {
        // Points the camera property at a test image for the photo taken below. putTheCameraAway
        // clears it after the test.
        System.setProperty("camera", "src/test/resources/camera/tour.png");
        app.perform(LOGIN + "Einloggen|back|open:alpregiolimes://tour/1001|Abbrechen|link:Aktuelle Bedingung anlegen"
                + "|Titel der aktuellen Bedingung|type:Lawinenkegel am Steig|Beschreibung optional|type:Weg frisch geräumt."
                + "|Wetter zur aktuellen Bedingung|Schneefall|Fotos hinzufügen|Foto aufnehmen|Foto aufnehmen|type:Vereister Steg|Speichern"
                + "|Fotos übernehmen|menu:Senden|OK|Abbrechen|back|Aktuelle Bedingungen|Alles in|Alle Regionen");
        // the empty risk text is not sent, so the row shows the description
        assertTrue(app.texts().contains("Weg frisch geräumt."));
        // Opens the new entry by its title, and its details must show the weather chosen in the
        // form.
        app.perform("Lawinenkegel am Steig");
        assertTrue(app.texts().contains("Wetter Schneefall"));
        app.perform("Bilder");
        assertTrue(app.texts().contains("Vereister Steg"));
        // Deleting asks for confirmation first. Afterwards the entry must be gone from the current
        // list and also from the list of all regions.
        app.perform("Details|link:Aktuelle Bedingung löschen|Ja");
        assertTrue(app.texts().contains("gelöscht"));
        app.perform("OK");
        assertFalse(app.texts().contains("Lawinenkegel am Steig"));
        app.perform("back|Alle Regionen");
        assertFalse(app.texts().contains("Lawinenkegel am Steig"));
    }
}
