/*
 * Robolectric tests of the games menu that launch the app and close its intro before each test,
 * then play by feeding GPS positions, waits and notification actions to the driver. notification
 * finds the newest notification with a given title. sendForm fills in and submits the raffle form,
 * then unwraps the outgoing mail into "recipient, newline, body", or null when nothing left the
 * app. The collector, quiz and altitude collector are each checked up to the mail they send.
 */
package de.mirorix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;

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

/** The "Gewinnspiele" menu: the content collector, the geo game and the altitude collector, tried from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class GamesTest {

    /**
     * One stub server serves the whole class.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Before
    public void start() throws Exception {
        app.launch();
        app.perform("OK");
    }

    /** The app's notification with that title, the newest one. */
    private static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        // Every notification is scanned and a later match overwrites an earlier one, so the last
        // one with that title is returned, or null if none. String.valueOf turns a missing title
        // into "null", which never matches here.
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                found = notification;
            }
        }
        return found;
    }

    /** Sends the raffle form with that name. Returns the text of the mail that leaves the app, or null. */
    private String sendForm(String firstname, String lastname) throws Exception {
        return sendForm(firstname, lastname, true);
    }

    private String sendForm(String firstname, String lastname, boolean termsAccepted) throws Exception {
        // The count before sending: if nothing new left the app, the form was refused and the
        // result is null.
        int left = app.left.size();
        app.perform("form:firstname=" + firstname + ",lastname=" + lastname + ",email=anna@example.org,teilnahmebedingungen=" + termsAccepted,
                "link:Teilnahmeformular abschicken");
        // The first new intent wraps the mail in EXTRA_INTENT, which is unwrapped here.
        Intent mail = app.left.size() == left ? null : (Intent) app.left.get(left).getParcelableExtra(Intent.EXTRA_INTENT);
        // For example, a mail to one recipient with body "B" gives that address, a newline, then
        // "B".
        return mail == null ? null : mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + "\n" + mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void collectorCollectsThePlacesComeNearAndOpensTheRaffleAtItsGoal() throws Exception {
        // The first position is near one place; the wait gives the game time to count it.
        app.perform("gps:47.4647,11.065", "wait:5");
        assertEquals("Bisher gesammelt: 1", notification("Sammler").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The second place reaches the goal and opens the raffle mail screen.
        app.perform("gps:47.418,11.155");
        assertEquals(SendMailActivity.class, app.top().getClass());
        String mail = sendForm("Anna", "Berger");
        assertTrue(mail, mail.startsWith("sammler@tour-portal.example\n") && mail.contains("2 Orte gesammelt:\n")
                && mail.contains("Kreuzeckhaus") && mail.contains("Meilerhütte") && mail.contains("Anna Berger"));
        // The place just reached is listed first, at a distance of 0 m.
        assertTrue(app.texts(), app.texts().startsWith("   Bisher gesammelt\n   Meilerhütte\n   Entfernung: 0 m\n   Kreuzeckhaus\n"));
    }

    @Test
    public void collectorStoppedFromItsNotificationOpensAgain() throws Exception {
        // Stops the collector through its notification action, then opens it again from the menu.
        app.perform("notification:Sammler:Beenden", "wait:1", "Gewinnspiele", "Sammler", "back");
        assertEquals(ContentCollectorActivity.class, app.top().getClass());
    }

    @Test
    public void quizAsksAtEachStationAndMailsTheSolutionAtTheEnd() throws Exception {
        app.perform("Gewinnspiele", "Quiz", "Gipfelquiz Kramerspitz", "Später", "Abbrechen", "link:Jetzt am Quiz teilnehmen", "Los geht's!", "Abbrechen");
        assertEquals("Nächste Station: Kramerspitz Gipfel", notification("Gipfelquiz Kramerspitz").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        app.perform("gps:47.5047,11.0416", "wait:1", "Abbrechen");
        // Reaching the first station opens its object, 2003.
        assertEquals("2003", app.top().getIntent().getStringExtra("objectId"));
        assertTrue(app.texts(), app.texts().contains("Wie hoch ist Kramerspitz Gipfel? A: 1815 m B: 1985 m C: 2115 m"));
        // A wrong answer is rejected; the correct one then gives the first part of the solution.
        app.perform("link:A: 1815 m");
        assertTrue(app.texts(), app.texts().contains("Leider ist die Antwort falsch."));
        app.perform("OK", "link:B: 1985 m");
        assertTrue(app.texts(), app.texts().contains("Die Lösung bis hierher: KRA"));

        // The second station's answer completes the solution word.
        app.perform("OK", "gps:47.4408,11.0468", "wait:1", "link:A: 2628 m");
        assertTrue(app.texts(), app.texts().contains("Die vollständige Lösung lautet: KRAMER"));
        app.perform("OK", "Abbrechen", "Zum Gewinnspiel");
        String mail = sendForm("Anna", "Berger");
        assertTrue(mail, mail.startsWith("quiz@tour-portal.example\n") && mail.contains("Lösung des Quiz lautet: KRAMER"));
    }

    @Test
    public void quizStoppedFromItsNotificationWatchesNoStation() throws Exception {
        app.perform("Gewinnspiele", "Quiz", "Gipfelquiz Kramerspitz", "Später", "Abbrechen", "link:Jetzt am Quiz teilnehmen", "Los geht's!", "Abbrechen");
        app.perform("notification:Gipfelquiz Kramerspitz:Beenden");
        // Even at the first station's position, no station page opens after the stop and the
        // service is no longer running.
        app.perform("wait:1", "gps:47.5047,11.0416", "wait:1");
        assertEquals("1001", app.top().getIntent().getStringExtra("objectId"));
        assertEquals(false, GeoGamingService.IsRunning);
    }

    @Test
    public void altitudeCollectorSumsTheAscentAndMailsItButNotWithoutANameOrTheTermsAccepted() throws Exception {
        // Heights of 1000 m and then 1150 m collect 150 m.
        app.perform("Gewinnspiele", "Höhenmeter-Sammler", "link:Los geht's!", "gps:47.49,11.09,1000", "wait:5", "gps:47.491,11.09,1150");
        assertTrue(app.texts(), app.texts().startsWith("   Bisher gesammelt\n   150 m\n"));

        // The climb to 1300 m brings the total to 300 m, the amount the mail must carry.
        app.perform("wait:5", "gps:47.492,11.09,1300");
        // A blank last name stops the form, so no mail leaves and a toast asks for the data.
        assertEquals(null, sendForm("Anna", " "));
        assertEquals("Bitte gib die noch fehlenden Daten an.", ShadowToast.getTextOfLatestToast());
        // Unaccepted terms also stop the form.
        assertEquals(null, sendForm("Anna", "Berger", false));
        String mail = sendForm("Anna", "Berger");
        assertTrue(mail, mail.startsWith("hoehenmeter@tour-portal.example\n") && mail.contains("300 Höhenmeter gesammelt"));
    }
}
