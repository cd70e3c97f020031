/*
 * Tracks one geo game's progress in its own preference store, named by the game id. The game and
 * each station hold a Status saved as its integer code, and an absent or unknown code reads as
 * NEW. activateStation makes a station current and adds it to the visible ids. visitCurrentStation
 * and answerCurrentStation then move the current station forward, and answering also pauses the
 * game. finishGame sets the finished state and stores the result token, after which startGame and
 * pauseGame no longer change the state.
 */
package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UserGeoGamingSetting extends UserSetting {
    private static final String GEOGAME_PREFERENCES = "GEOGAME_PREFERENCES_";

    private static final String KEY_HINT = "hint";
    private static final String KEY_GAME_STATE = "gamestate";
    private static final String KEY_STATION_STATE = "stationstate_";
    private static final String KEY_CURRENT_STATION_ID = "currentstationid";
    private static final String KEY_ACTIVATED_STATION_IDS = "activatedstationids";
    private static final String KEY_SERVICE_IS_RUNNING = "serviceisrunning";

    public UserGeoGamingSetting(Context context, String geoGameId) {
        super(context, GEOGAME_PREFERENCES + geoGameId);
    }

    public void resetGame() {
        clearAll();
    }

    public void setServiceIsRunning(boolean serviceIsRunning) { setBoolean(KEY_SERVICE_IS_RUNNING, serviceIsRunning); }

    public boolean serviceIsRunning() { return getBoolean(KEY_SERVICE_IS_RUNNING, false); }

    public void startGame() {
        // Does nothing once the game state is ANSWERED_QUIZ.
        if(!gameFinished()) setGameState(Status.STARTED);
    }

    public void pauseGame() {
        if(!gameFinished()) setGameState(Status.PAUSED);
    }

    public void finishGame(String resultToken) {
        // There is no finished guard here, and the hint key ends up holding the result token.
        setGameState(Status.ANSWERED_QUIZ);
        setString(KEY_HINT, resultToken);
    }

    public String getHint() {
        return getString(KEY_HINT, null);
    }

    public void activateStation(String stationId) {
        // The current station id must be stored first, because setCurrentStationState reads it to
        // build the station key. The id set is written back only when the id is new.
        setString(KEY_CURRENT_STATION_ID, stationId);
        setCurrentStationState(Status.STARTED);

        Set<String> ids = getActivatedStationIds();
        if(!ids.contains(stationId)) {
            ids.add(stationId);
            setStringSet(KEY_ACTIVATED_STATION_IDS, ids);
        }
    }

    public void visitCurrentStation() {
        setCurrentStationState(Status.REACHED_STATION);
        // The station and the game both move to REACHED_STATION.
        setGameState(Status.REACHED_STATION);
    }

    public void answerCurrentStation() {
        setCurrentStationState(Status.ANSWERED_QUIZ);
        // Pauses the game unless it is already finished. Finishing the game takes a separate
        // finishGame call.
        pauseGame();
    }

    public boolean gameStarted() {
        // True for STARTED, PAUSED and REACHED_STATION.
        return !getGameState().equals(Status.NEW) && !gameFinished();
    }

    public boolean gamePaused() {
        return getGameState().equals(Status.PAUSED);
    }

    public boolean gameInProgress() {
        // In effect, true only for STARTED or REACHED_STATION.
        return gameStarted() && !gamePaused() && !gameFinished();
    }

    public boolean gameFinished() {
        return getGameState().equals(Status.ANSWERED_QUIZ);
    }

    public boolean stationActivated() {
        return getCurrentStationState().equals(Status.STARTED);
    }

    public boolean stationReached() {
        return getCurrentStationState().equals(Status.REACHED_STATION);
    }

    /**
     * Counts answered stations as reached, unlike the no-argument overload, which checks only
     * REACHED_STATION on the current station.
     */
    public boolean stationReached(String stationId) {
        Status state = getStatus(stationKey(stationId));
        return state.equals(Status.REACHED_STATION) || state.equals(Status.ANSWERED_QUIZ);
    }

    public boolean stationAnswered(String stationId) {
        Status state = getStatus(stationKey(stationId));
        return state.equals(Status.ANSWERED_QUIZ);
    }

    public ArrayList<String> getVisibleStationIds() {
        return new ArrayList<>(getActivatedStationIds());
    }

    public String currentStationId() {
        return getString(KEY_CURRENT_STATION_ID, null);
    }

    private static String stationKey(String stationId) {
        // When no station is current, the id is null and string concatenation gives
        // "stationstate_null", so the current-station methods then use that key.
        return KEY_STATION_STATE + stationId;
    }

    private Set<String> getActivatedStationIds() {
        return getStringSet(KEY_ACTIVATED_STATION_IDS, new HashSet<>());
    }

    private void setCurrentStationState(Status status) {
        setStatus(stationKey(currentStationId()), status);
    }

    private Status getCurrentStationState() {
        return getStatus(stationKey(currentStationId()));
    }

    private void setGameState(Status status) {
        setStatus(KEY_GAME_STATE, status);
    }

    private Status getGameState() {
        return getStatus(KEY_GAME_STATE);
    }

    private Status getStatus(String key) {
        return Status.getByCode(getInteger(key, 0));
    }

    private void setStatus(String key, Status status) {
        setInteger(key, status.getStatusCode());
    }

    private enum Status {
        NEW(0),
        STARTED(1),
        PAUSED(2),
        REACHED_STATION(3),
        ANSWERED_QUIZ(4);

        private int mStatusCode;

        Status(int statusCode) {
            this.mStatusCode = statusCode;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        /**
         * A linear search over the constants; any code outside 0 to 4 maps to NEW, which matches
         * getStatus's default of 0.
         */
        public static Status getByCode(int statusCode) {
            for(Status status : values()) {
                if(status.getStatusCode() == statusCode) return status;
            }
            return NEW;
        }
    }
}
