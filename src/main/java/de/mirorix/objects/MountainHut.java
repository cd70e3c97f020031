package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Details of a mountain hut: beds, winter room, keys, landlord, open months ("O" = open, one
 * entry per month), properties and the tours leading to it (access) or on to other huts (transit).
 */
public class MountainHut {
	private String landlordName;
	private String classificationLabel;
	private boolean officialAvMountainHut;
	private boolean seminarSuitable;
	private int bedCountRooms;
	private int bedCountCommunalBunks;
	private int bedCountWinterroom;
	private boolean winterRoom;
	private boolean winterRoomHeated;
	private boolean winterRoomNeedsKey;
	private boolean hutNeedsKey;
	private ArrayList<String> openMonths;
	private Properties properties;
	private ArrayList<TourOrPoi> accessTours;
	private ArrayList<TourOrPoi> transitTours;

	public MountainHut() {
	}

	public String getLandlordName() {
		return landlordName;
	}

	public String getClassificationLabel() {
		return classificationLabel;
	}

	public boolean isOfficialAvMountainHut() {
		return officialAvMountainHut;
	}

	public boolean isSeminarSuitable() {
		return seminarSuitable;
	}

	public int getBedCountRooms() {
		return bedCountRooms;
	}

	public int getBedCountCommunalBunks() {
		return bedCountCommunalBunks;
	}

	public int getBedCountWinterroom() {
		return bedCountWinterroom;
	}

	/**
	 * A hut with winter room beds has a winter room even when the flag is missing.
	 */
	public boolean hasWinterRoom() {
		return winterRoom || bedCountWinterroom > 0;
	}

	public boolean isWinterRoomHeated() {
		return winterRoomHeated;
	}

	public boolean winterRoomNeedsKey() {
		return winterRoomNeedsKey;
	}

	public boolean hutNeedsKey() {
		return hutNeedsKey;
	}

	public boolean hasOpenMonths() {
		return openMonths != null && openMonths.size() > 0;
	}

	/**
	 * One entry per month, January first; "O" marks an open month. May be null.
	 */
	public ArrayList<String> getOpenMonths() {
		return openMonths;
	}

	public Properties getProperties() {
		return properties;
	}

	public ArrayList<TourOrPoi> getAccessTours() {
		return accessTours;
	}

	public void setAccessTours(ArrayList<TourOrPoi> accessTours) {
		this.accessTours = accessTours;
	}

	public ArrayList<TourOrPoi> getTransitTours() {
		return transitTours;
	}

	public void setTransitTours(ArrayList<TourOrPoi> transitTours) {
		this.transitTours = transitTours;
	}
}
