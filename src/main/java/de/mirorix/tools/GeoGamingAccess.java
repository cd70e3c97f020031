/*
 * Static helpers that move a user through a geo game, choosing which screen opens next from the
 * per-game state stored behind Setting.geoGame(gameId). openGeoGame is the entry point: it either
 * resumes a game already in progress through startGeoGame or shows the details of the game's
 * related tour. startGeoGame checks GeoGamingService.IsRunning and asks before stopping another
 * game's service, then startGame sends the user to the contest, the current station or the quiz
 * map. The answer handlers first update the stored state (station answered, game finished) and
 * only then show a dialog whose button leads on to the map, the finish dialog or the finished game
 * view.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.application.UserGeoGamingSetting;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;

import java.util.Locale;

public class GeoGamingAccess {

    /**
     * Intent extra keys shared with GeoGamingService, which reads GAME_ID_KEY from its start
     * intents and puts GAME_ID_KEY and START_GAME_KEY on the activity intents it starts; senders
     * and readers must use these same strings.
     */
    public static final String GAME_ID_KEY             = "game_id";
    public static final String SAVE_OFFLINE_KEY        = "save_offline";
    public static final String START_GAME_KEY          = "start_game";
    public static final String SHOW_CONTEST_DIALOG_KEY = "show_contest";

    // Entry point
    public static void openGeoGame(Activity activity, GeoGame game) {

        UserGeoGamingSetting settings = Setting.geoGame(game.getId());
        // A game in progress skips the tour details and goes straight to the start logic, which
        // may open the map, the station or the contest.
        if (settings.gameInProgress()) {

            startGeoGame(activity, game.getId());

        } else {

            // getRelatedOoi is only set after GeoGamingActivity.showElements matched the game to
            // its loaded tour, so the game must come from that list.
            TourOrPoi relatedTour = game.getRelatedOoi();

            Intent intent = new Intent(activity, DetailsTabActivity.class);
            intent.putExtra("headerText", relatedTour.getTitle());
            intent.putExtra("objectId", relatedTour.getId());
            intent.putExtra("objectType", relatedTour.getType());
            intent.putExtra(GAME_ID_KEY, game.getId());
            // Offline saving is requested only while the game is not finished: for an unfinished
            // game the extra is true, for a finished one it is false.
            intent.putExtra(SAVE_OFFLINE_KEY, !Setting.geoGame(game.getId()).gameFinished());

            activity.startActivity(intent);

        }

    }

    public static void startGeoGame(Activity activity, String gameId) {

        // Both values are true only when some geo game service is running but this game's stored
        // state says its own service is not, meaning a different game is active. If this game's
        // service is the one running, or no service runs, the game starts with no prompt.
        if (GeoGamingService.IsRunning && !Setting.geoGame(gameId).serviceIsRunning()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.Anderes_Quiz_aktiv).setCancelable(false)
                    .setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The other game's service is stopped and every game is paused before
                            // this game is started, so startGame reads this game's state after the
                            // pause.
                            stopCurrentGame(activity);
                            startGame(activity, gameId);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {

            startGame(activity, gameId);

        }

    }

    public static void openQuizStation(Activity activity, String gameId) {

        Intent intent = new Intent(activity, DetailsTabActivity.class);
        // The station comes from the stored current station id, not from the caller, so it must
        // have been set by the service before this is called.
        intent.putExtra("objectId", Setting.geoGame(gameId).currentStationId());
        intent.putExtra("objectType", DetailedTourOrPoiType.poi.name());
        intent.putExtra(GAME_ID_KEY, gameId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closes activities on top of an existing instance
        activity.startActivity(intent);

    }

    public static void applyNoAnswer(final Activity activity, final String gameId, boolean isLastStation,
                                     final String solution) {

        // The station is marked answered before branching, so both the finish path and the map
        // path see it as answered.
        Setting.geoGame(gameId).answerCurrentStation();
        if (isLastStation) {

            // The game is finished and its solution stored before the dialog appears, so choosing
            // the negative button still leaves the game finished; a later startGame then goes to
            // the contest.
            Setting.geoGame(gameId).finishGame(solution);
            showFinishDialog(activity, gameId);

        } else {

            openQuizMap(activity, gameId);

        }

    }

    /**
     * A wrong answer changes no stored state; the dialog only informs the user, and the station
     * stays unanswered.
     */
    public static void applyWrongAnswer(Activity activity) {

        String message = activity.getString(R.string.Leider_ist_die_Antwort_falsch_)
                + "\n"
                + activity.getString(R.string.Bitte_nochmal_versuchen_);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public static void applyCorrectAnswer(final Activity activity, final String gameId, String answerText,
                                          String solution) {

        // The station counts as answered as soon as the dialog is built; the dialog's OK button
        // only moves on to the quiz map.
        Setting.geoGame(gameId).answerCurrentStation();

        String message = "";
        // Null or empty parts are left out. With answerText "A" and solution "XY" the message is
        // "A", a blank line, the solution label, ": XY", a blank line, then the unlock text; with
        // both empty only the unlock text remains.
        if (answerText != null && answerText.length() > 0) {

            message += answerText + "\n\n";

        }
        if (solution != null && solution.length() > 0) {

            message += activity.getString(R.string.Die_Loesung_bis_hierher);
            message += ": " + solution + "\n\n";

        }
        message += activity.getString(R.string.Die_naechste_Station_wurde_freigeschaltet_);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Richtig_).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        openQuizMap(activity, gameId);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public static void applyCorrectLastAnswer(final Activity activity, final String gameId, String answerText,
                                              String solution) {

        // Answered and finished are both stored before the dialog shows, and the dialog cannot be
        // cancelled, so OK is the only way on to the finished game view.
        Setting.geoGame(gameId).answerCurrentStation();
        Setting.geoGame(gameId).finishGame(solution);

        String message = "";
        if (answerText != null && answerText.length() > 0) {

            message += answerText;

        }
        if (solution != null && solution.length() > 0) {

            // The blank-line separator is added only when answer text came first: with answerText
            // "A" and solution "XY" the result is "A", a blank line, the label and ": XY"; with no
            // answer text it starts directly with the label.
            if (!message.equals("")) {

                message += "\n\n";

            }
            message += activity.getString(R.string.Die_vollstaendige_Loesung_lautet);
            message += ": " + solution;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Richtig_).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        openFinishedGame(activity, gameId);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public static void showFinishDialog(final Activity activity, final String gameId) {

        // The two resource strings are joined with a single newline between them.
        String message =
                String.format(Locale.GERMAN, "%s\n%s", activity.getString(R.string.Das_Quiz_ist_beendet_),
                        activity.getString(R.string.Am_Gewinnspiel_teilnehmen_));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Geschafft_).setMessage(message).setCancelable(false)
                .setNegativeButton(R.string.Spaeter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.Zum_Gewinnspiel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        openContest(activity, gameId);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Stops the service through the same component intent used to reach it, then pauses every game
     * returned by loadGeoGames, not only the one that was running.
     */
    private static void stopCurrentGame(Activity activity) {

        Intent intent = new Intent(activity, GeoGamingService.class);
        activity.stopService(intent);

        // Pause all games as safety
        GeoGames games = OAApiV1.instance(activity).loadGeoGames();
        for (GeoGame g : games.getGeoGames()) {

            Setting.geoGame(g.getId()).pauseGame();

        }

    }

    private static void startGame(Activity activity, String gameId) {

        UserGeoGamingSetting settings = Setting.geoGame(gameId);

        // Finished is checked first, so a finished game always goes to the contest even if its
        // station-reached state is also set; otherwise a reached station wins over the map.
        if (settings.gameFinished()) {
            openContest(activity, gameId);
        } else if (settings.stationReached()) {
            openQuizStation(activity, gameId);
        } else {
            openQuizMap(activity, gameId);
        }

    }

    /**
     * Loads the game list on the calling thread to find the related tour id, then opens that tour
     * on its "map" tab with START_GAME_KEY set. CLEAR_TOP brings an existing instance of the
     * details activity back to the front.
     */
    private static void openQuizMap(Activity activity, String gameId) {

        GeoGames games = OAApiV1.instance(activity).loadGeoGames();
        GeoGame game = games.getById(gameId);

        Intent intent = new Intent(activity, DetailsTabActivity.class);
        intent.putExtra("objectId", game.getRelatedTourId());
        intent.putExtra("objectType", DetailedTourOrPoiType.tour.name());
        intent.putExtra("startTabKey", "map");
        intent.putExtra(GAME_ID_KEY, gameId);
        intent.putExtra(START_GAME_KEY, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closes activities on top of an existing instance
        activity.startActivity(intent);

    }

    /**
     * Same tour target as openQuizMap, but it opens the default tab and sets
     * SHOW_CONTEST_DIALOG_KEY instead of START_GAME_KEY.
     */
    private static void openFinishedGame(Activity activity, String gameId) {

        GeoGames games = OAApiV1.instance(activity).loadGeoGames();
        GeoGame game = games.getById(gameId);

        Intent intent = new Intent(activity, DetailsTabActivity.class);
        intent.putExtra("objectId", game.getRelatedTourId());
        intent.putExtra("objectType", DetailedTourOrPoiType.tour.name());
        intent.putExtra(GAME_ID_KEY, gameId);
        intent.putExtra(SHOW_CONTEST_DIALOG_KEY, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

    }

    private static void openContest(final Activity activity, final String gameId) {

        String assetPath = AssetUtils.getUrl(activity, "geogame_sendmail.html");
        // When the asset URL cannot be resolved, nothing opens and the user gets no message; the
        // log line is written only on the success path.
        if (assetPath != null) {

            Log.d(GeoGamingAccess.class, "opening success screen for geo game");
            Intent intent = new Intent(activity, SendMailActivity.class);
            intent.putExtra("headerText", activity.getString(R.string.Gewinnspiel));
            intent.putExtra("assetPath", assetPath);
            intent.putExtra("recipient", R.string.geogame_email_address);
            intent.putExtra("subject", AppProperties.getGeoGameSubject(gameId));
            // The subject and the mail body template are both built from the game id.
            intent.putExtra("text_template", ContestEmailCreator.createGeoGameMailTemplate(gameId));

            activity.startActivity(intent);

        }

    }
}
