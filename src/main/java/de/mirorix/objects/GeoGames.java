/*
 * Holds a list of geo games and finds one by its own id or by its related tour id; in both lookups
 * the first match wins and no match gives null. A missing list acts as empty, and null entries are
 * skipped. getTourIds collects each game's non-null related tour id into an IdSet and returns them
 * as one string.
 */
package de.mirorix.objects;

import de.mirorix.framework.IdSet;

import java.util.ArrayList;

public class GeoGames {

    public String getTourIds() {
        IdSet tourIds = new IdSet();
        for (GeoGame geoGame : getGeoGames()) {
            String id = geoGame.getRelatedTourId();
            if (id != null) {
                tourIds.addIds(id);
            }
        }
        return tourIds.getAllAsString();
    }

    private ArrayList<GeoGame> geogames;

    public ArrayList<GeoGame> getGeoGames() {
        if (geogames != null) {
            return geogames;
        }
        return new ArrayList<GeoGame>();
    }

    public GeoGame getById(String id) {
        GeoGame game = null;
        for (GeoGame actualGame : getGeoGames()) {
            if (actualGame != null && actualGame.getId().equals(id)) {
                game = actualGame;
                break;
            }
        }
        return game;
    }

    public GeoGame getByTourId(String tourId) {
        GeoGame game = null;
        for (GeoGame actualGame : getGeoGames()) {
            if (actualGame != null && actualGame.getRelatedTourId() != null && actualGame.getRelatedTourId().equals(tourId)) {
                game = actualGame;
                break;
            }
        }
        return game;
    }
}
