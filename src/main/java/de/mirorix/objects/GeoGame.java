/*
 * A geo game is a related object whose stations are played in list order. The first of its oois
 * ids names the related tour. Lookups by station id walk the stations list and compare each
 * station's id, and a missing list is treated as empty.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class GeoGame extends RelatedTourOrPoi {
	private ArrayList<String> oois;
	private ArrayList<Station> stations;

	@Override
	public GeoGame getGeoGame (){
		return this;
	}

	@Override
	public String getType (){
		return DetailedTourOrPoiType.geogame.name();
	}

	public String getRelatedTourId (){
		if (oois != null && oois.size() > 0){
			return oois.get(0);
		}
		return null;
	}

	/**
	 * A null id returns the first station's id; otherwise the id of the station right after the
	 * match is returned. With stations A, B and C, "B" gives "C", while "C" or an unknown id gives
	 * null.
	 */
	public String getNextStationId (String actualStationId){
		String nextStationId = null;
		boolean foundActualStation = false;
		if (actualStationId == null){
			foundActualStation = true;
		}
		for (Station station:getStations()){
			if (foundActualStation){
				nextStationId = station.getRelatedStationId();
				break;
			}
			if (station.getRelatedStationId().equals(actualStationId)){
				foundActualStation = true;
			}
		}
		return nextStationId;
	}

	public ArrayList<Station> getStations (){
		if (stations != null){
			return stations;
		}
		return new ArrayList<Station>();
	}

	/**
	 * An unknown station id gives an empty string, the same as a station without a question.
	 */
	public String getQuestion (String actualStationId){
		Station actualStation = getStationById(actualStationId);
		if (actualStation != null){
			return actualStation.getQuestion();
		}
		return "";
	}

	/**
	 * Joins the hints of all stations from the first up to and including the matching one,
	 * skipping null hints. With hints "x", "y" and "z", the second station's id gives "xy"; an
	 * unknown id joins every hint.
	 */
	public String getSolution (String stationId){
		String solution = "";
		for (Station station:getStations()){
			if (station.getHint() != null){
				solution += station.getHint();
			}
			if (station.getRelatedStationId().equals(stationId)){
				break;
			}
		}
		return solution;
	}

	public Station getStationById (String actualStationId){
		Station foundStation = null;
		for (Station station:getStations()){
			if (station.getRelatedStationId().equals(actualStationId)){
				foundStation = station;
				break;
			}
		}
		return foundStation;
	}

	public class Station {
		private String id;
		private String question;
		private String hint;
		private ArrayList<Choice> choices;

		public String getRelatedStationId (){
			return id;
		}

		public String getQuestion (){
			if (question != null){
				return question;
			}
			return "";
		}

		public String getHint (){
			return hint;
		}

		public boolean hasChoices (){
			if (choices != null && choices.size() > 0){
				return true;
			}
			return false;
		}

		public ArrayList<Choice> getChoices (){
			if (choices != null){
				return choices;
			}
			return new ArrayList<Choice>();
		}
	}

	public class Choice {
		private Boolean isAnswer;
		private String choice;

		public String getChoice (){
			if (choice != null){
				return choice;
			}
			return "";
		}

		/**
		 * A null isAnswer counts as false.
		 */
		public boolean isAnswer (){
			if (isAnswer != null && isAnswer){
				return true;
			}
			return false;
		}
	}
}
