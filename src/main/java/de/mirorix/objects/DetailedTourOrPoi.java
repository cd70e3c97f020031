package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.Gson;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationUtils;
import de.mirorix.utils.TimeFormat;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The full content object (tour, POI, hut, offer, condition, ski resort, planned tour or recorded
 * track) as shown on the details screen and rendered by the templates. Built from the web form by
 * DetailedWebTourOrPoi.transform() and cached as Gson JSON. Weather, avalanche report, protected
 * areas and geo game are completed by the details screen each time and are not stored.
 */
public class DetailedTourOrPoi extends TourOrPoi {
	// texts
	private String shortText;
	private String directions;
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String tip;
	private String equipment;
	private String safetyGuidelines;
	private String additionalInformation;
	private String startingPoint;
	private String destination;

	// contact
	private String phone;
	private String cellPhone;
	private String fax;
	private String email;
	private String homepage;
	private String businessHours;
	private String fees;
	private Address address;
	private String bookingUrl;
	private String bookingTitle;

	// facts
	private int altitude;
	private int ascent;
	private int descent;
	private int minAltitude;
	private int maxAltitude;
	private int time;
	private Integer difficulty;
	private int condition;
	private int qualityOfExperience;
	private int technique;
	private int landscape;
	private String geometry;
	private String strokeColor;
	private ArrayList<String> mapOverlays;
	private boolean winterActivity;
	private Boolean opened;
	private Season season;
	private Mountaineering mountaineering;
	private String avalancheRegions;

	// blocks
	private Meta meta;
	private Images images;
	private ElevationProfile elevationProfile;
	private Pois pois;
	private ArrayList<Property> properties;
	private ArrayList<Difficulty> difficulties;
	private ArrayList<Comment> comments;
	private ArrayList<Region> regionDetails;
	private MountainHut mountainHut;
	private Offer offer;
	private String audio;
	private String video;

	// related objects (usually only with their id until completed)
	private ArrayList<TourOrPoi> relatedObjects;
	private ArrayList<TourOrPoi> conditions;
	private ArrayList<TourOrPoi> tourRecommendations;

	// planned tours
	private RoutingContainer routingContainer;
	private String routingNetwork;

	private String geoGameId;
	private long extractionTime;

	// completed at runtime
	private transient GeoGame geoGame;
	private transient Weather weather;
	private transient List<AvalancheReport.Region> avalancheReport;
	private transient ArrayList<RegionDescription> protectedAreas;

	public DetailedTourOrPoi() {
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/*
	 * Texts
	 */

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public String getDirections() {
		return directions;
	}

	public void setDirections(String directions) {
		this.directions = directions;
	}

	public String getGettingThere() {
		return gettingThere;
	}

	public void setGettingThere(String gettingThere) {
		this.gettingThere = gettingThere;
	}

	public String getParking() {
		return parking;
	}

	public void setParking(String parking) {
		this.parking = parking;
	}

	public String getPublicTransit() {
		return publicTransit;
	}

	public void setPublicTransit(String publicTransit) {
		this.publicTransit = publicTransit;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getEquipment() {
		return equipment;
	}

	public void setEquipment(String equipment) {
		this.equipment = equipment;
	}

	public String getSafetyGuidelines() {
		return safetyGuidelines;
	}

	public void setSafetyGuidelines(String safetyGuidelines) {
		this.safetyGuidelines = safetyGuidelines;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}

	/**
	 * Description of the starting point of a tour; may be null.
	 */
	public String getStartingPoint() {
		return startingPoint;
	}

	public void setStartingPoint(String startingPoint) {
		this.startingPoint = startingPoint;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Text for sharing by e-mail: title and short (or long) text as plain text, followed by an empty
	 * line. Never null.
	 */
	public String getShareableDescription() {
		StringBuilder sb = new StringBuilder();
		if (hasTitle()) {
			sb.append(getTitle()).append("\n\n");
		}
		String text = !isBlank(shortText) ? shortText : getLongText();
		if (!isBlank(text)) {
			sb.append(Html.fromHtml(text).toString().trim()).append("\n\n");
		}
		return sb.toString();
	}

	/*
	 * Contact
	 */

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * "tel:" link of the phone number ('+' kept, other non-digits dropped); null without phone.
	 */
	public String getPhoneHref() {
		return createPhoneHref(phone);
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getCellPhoneHref() {
		return createPhoneHref(cellPhone);
	}

	private static String createPhoneHref(String number) {
		if (number == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("tel:");
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (Character.isDigit(c) || (c == '+' && sb.length() == 4)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	/**
	 * The homepage, "" when there is none.
	 */
	public String getHomepageString() {
		return homepage != null ? homepage.trim() : "";
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}

	public String getFees() {
		return fees;
	}

	public void setFees(String fees) {
		this.fees = fees;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * Street, house number, zip code and town; "" for missing parts.
	 */
	public String[] getAddressStringArray() {
		String[] result = new String[] { "", "", "", "" };
		if (address != null) {
			result[0] = address.getStreet() != null ? address.getStreet() : "";
			result[1] = address.getHousenumber() != null ? address.getHousenumber() : "";
			result[2] = address.getZipcode() != null ? address.getZipcode() : "";
			result[3] = address.getTown() != null ? address.getTown() : "";
		}
		return result;
	}

	public String getBookingUrl() {
		return bookingUrl;
	}

	public void setBookingUrl(String bookingUrl) {
		this.bookingUrl = bookingUrl;
	}

	public String getBookingTitle() {
		return bookingTitle;
	}

	public void setBookingTitle(String bookingTitle) {
		this.bookingTitle = bookingTitle;
	}

	/**
	 * Offers follow the booking rules of the offer; others need a booking address.
	 */
	public boolean showBookingLink() {
		if (offer != null && offer.getBookingUrl() != null) {
			return offer.showBookingLink();
		}
		return !isBlank(bookingUrl);
	}

	/*
	 * Facts
	 */

	/**
	 * Metres above sea level (POIs, huts); 0 when unknown.
	 */
	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getAscent() {
		return ascent;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public int getDescent() {
		return descent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public int getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(int minAltitude) {
		this.minAltitude = minAltitude;
	}

	public int getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(int maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	/**
	 * Duration in minutes; 0 when unknown.
	 */
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * Difficulty rating of the author; -1 when there is none.
	 */
	public int getDifficulty() {
		return difficulty != null ? difficulty : -1;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * Never null; NONE without a difficulty.
	 */
	public TourDifficulty getTourDifficulty() {
		return difficulty == null ? TourDifficulty.NONE : TourDifficulty.getByValue(difficulty);
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}

	public int getTechnique() {
		return technique;
	}

	public void setTechnique(int technique) {
		this.technique = technique;
	}

	public int getLandscape() {
		return landscape;
	}

	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}

	/**
	 * "lon,lat" for POIs, "lon,lat[,alt] lon,lat[,alt] ..." for tours; may be null.
	 */
	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public boolean hasGeometry() {
		return !isBlank(geometry);
	}

	public boolean hasGeolocation() {
		return getLatitude() != 0 || getLongitude() != 0;
	}

	/**
	 * "lat,lon" of the object (the starting point of a tour) for navigation apps.
	 */
	public String getLocationForNavigation() {
		return String.format(Locale.US, "%.6f,%.6f", getLatitude(), getLongitude());
	}

	/**
	 * The distance from the current position, readable ("k. A." without position).
	 */
	public String getDistanceString() {
		return LocationUtils.getReadableDistanceFromCurrentLocation(this);
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	/**
	 * The line colour of the tour: the stroke colour of the object, else the customer colour.
	 */
	public int getPolylineColor() {
		if (!isBlank(strokeColor)) {
			try {
				return android.graphics.Color.parseColor(strokeColor.trim());
			} catch (IllegalArgumentException e) {
				// fall back to the customer colour
			}
		}
		try {
			return MyApplication.getAppResources().getColor(R.color.customer_color);
		} catch (RuntimeException e) {
			return 0xFFFF0000;
		}
	}

	/**
	 * Names of the map layers suited to this object; may be null.
	 */
	public ArrayList<String> getMapOverlays() {
		return mapOverlays;
	}

	public void setMapOverlays(ArrayList<String> mapOverlays) {
		this.mapOverlays = mapOverlays;
	}

	public boolean isWinterActivity() {
		return winterActivity;
	}

	public void setWinterActivity(boolean winterActivity) {
		this.winterActivity = winterActivity;
	}

	public boolean hasOpenedState() {
		return opened != null;
	}

	public boolean isOpened() {
		return opened != null && opened;
	}

	public void setOpened(Boolean opened) {
		this.opened = opened;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public Mountaineering getMountaineering() {
		return mountaineering;
	}

	public void setMountaineering(Mountaineering mountaineering) {
		this.mountaineering = mountaineering;
	}

	/**
	 * Comma-separated ids of the avalanche regions; may be null.
	 */
	public String getAvalancheRegions() {
		return isBlank(avalancheRegions) ? null : avalancheRegions;
	}

	public void setAvalancheRegions(String avalancheRegions) {
		this.avalancheRegions = avalancheRegions;
	}

	/**
	 * Facts of a tour joined by the delimiter: length, duration and ascent.
	 */
	@Override
	public String createStatisticsSnippet(String delimiter) {
		StringBuilder sb = new StringBuilder(super.createStatisticsSnippet(delimiter));
		if (time > 0) {
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(MyApplication.getStringValue(R.string.Dauer__)).append(' ')
					.append(TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, time));
		}
		if (ascent > 0) {
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(MyApplication.getStringValue(R.string.Aufstieg)).append(": ").append(ascent).append(" m");
		}
		return sb.toString();
	}

	/*
	 * Blocks
	 */

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public boolean hasAuthorData() {
		return meta != null && (meta.getAuthor() != null || meta.getSource() != null || meta.getAuthorFull() != null);
	}

	/**
	 * Community id of the author; -1 when unknown.
	 */
	public int getAuthorId() {
		return meta != null && meta.getAuthorFull() != null && meta.getAuthorFull().getId() != 0 ? meta
				.getAuthorFull().getId() : -1;
	}

	public Images getImages() {
		return images;
	}

	public void setImages(Images images) {
		this.images = images;
	}

	public ElevationProfile getElevationProfile() {
		return elevationProfile;
	}

	public void setElevationProfile(ElevationProfile elevationProfile) {
		this.elevationProfile = elevationProfile;
	}

	public Pois getPois() {
		return pois;
	}

	public void setPois(Pois pois) {
		this.pois = pois;
	}

	public boolean hasProperties() {
		return properties != null && properties.size() > 0;
	}

	public ArrayList<Property> getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties != null ? properties.getProperty() : null;
	}

	public boolean hasDifficulties() {
		return difficulties != null && difficulties.size() > 0;
	}

	public ArrayList<Difficulty> getDifficulties() {
		return difficulties;
	}

	public void setDifficulties(Difficulties difficulties) {
		this.difficulties = difficulties != null ? difficulties.getDifficulties() : null;
	}

	public boolean hasComments() {
		return comments != null && comments.size() > 0;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(Comments comments) {
		this.comments = comments != null ? comments.getComments() : null;
	}

	/**
	 * The regions of the object (with their protected-area flags when delivered by the web).
	 * Never null.
	 */
	public List<Region> getRegions() {
		if (regionDetails != null) {
			return regionDetails;
		}
		WebTourOrPoi.Regions block = getRegionsBlock();
		return block != null ? block.getRegion() : new ArrayList<Region>();
	}

	public void setRegions(WebTourOrPoi.Regions regions) {
		this.regionDetails = regions != null ? new ArrayList<Region>(regions.getRegion()) : null;
		setRegionsBlock(regions);
	}

	public boolean hasRegions() {
		return getRegions().size() > 0;
	}

	public MountainHut getMountainHut() {
		return mountainHut;
	}

	public void setMountainHut(MountainHut mountainHut) {
		this.mountainHut = mountainHut;
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}

	/**
	 * Address of the audio guide; may be null.
	 */
	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	/**
	 * Address of the video guide; may be null.
	 */
	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	/*
	 * Related objects
	 */

	public ArrayList<TourOrPoi> getRelatedObjects() {
		return relatedObjects;
	}

	public void setRelatedObjects(ArrayList<TourOrPoi> relatedObjects) {
		this.relatedObjects = relatedObjects;
	}

	public ArrayList<TourOrPoi> getTourRecommendations() {
		return tourRecommendations;
	}

	public void setTourRecommendations(ArrayList<TourOrPoi> tourRecommendations) {
		this.tourRecommendations = tourRecommendations;
	}

	/**
	 * The current conditions of the object: only with their ids until completed.
	 */
	public List<TourOrPoi> getConditionIds() {
		return conditions;
	}

	public boolean hasConditionIds() {
		return conditions != null && conditions.size() > 0;
	}

	public void setConditions(ArrayList<TourOrPoi> conditions) {
		this.conditions = conditions;
	}

	/**
	 * The loaded, published conditions inspected within the last year. Never null.
	 */
	public ArrayList<TourOrPoi> getValidConditions() {
		ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();
		if (conditions != null) {
			for (TourOrPoi condition : conditions) {
				if (condition != null && condition.hasTitle() && condition.isPublished()
						&& condition.isInTime(ConditionFilterView.TimeFilterValue.ONE_YEAR)) {
					result.add(condition);
				}
			}
		}
		return result;
	}

	public boolean hasValidConditions() {
		return getValidConditions().size() > 0;
	}

	/**
	 * Comments need an object of the web that is not a comment, condition or own content.
	 */
	public boolean supportsComments() {
		return getId() != null && !isOwnContent()
				&& (isOfType(DetailedTourOrPoiType.tour) || isOfType(DetailedTourOrPoiType.poi)
						|| isOfType(DetailedTourOrPoiType.hut) || isOfType(DetailedTourOrPoiType.skiresort) || isOfType(DetailedTourOrPoiType.offer));
	}

	/**
	 * Conditions can be reported for tours, POIs, huts and ski resorts of the web.
	 */
	public boolean supportsConditions() {
		return getId() != null && !isOwnContent()
				&& (isOfType(DetailedTourOrPoiType.tour) || isOfType(DetailedTourOrPoiType.poi)
						|| isOfType(DetailedTourOrPoiType.hut) || isOfType(DetailedTourOrPoiType.skiresort));
	}

	/*
	 * Planned tours
	 */

	public RoutingContainer getRoutingContainer() {
		return routingContainer;
	}

	public void setRoutingContainer(RoutingContainer routingContainer) {
		this.routingContainer = routingContainer;
	}

	/**
	 * Config name of the routing network the tour was planned with; may be null.
	 */
	public String getRoutingNetwork() {
		return routingNetwork;
	}

	public void setRoutingNetwork(String routingNetwork) {
		this.routingNetwork = routingNetwork;
	}

	/*
	 * Completed at runtime
	 */

	public String getGeoGameId() {
		return geoGameId;
	}

	public void setGeoGameId(String geoGameId) {
		this.geoGameId = geoGameId;
	}

	@Override
	public GeoGame getGeoGame() {
		return geoGame;
	}

	public void setGeoGame(GeoGame geoGame) {
		this.geoGame = geoGame;
	}

	public Weather getWeather() {
		return weather;
	}

	public void setWeather(Weather weather) {
		this.weather = weather;
	}

	public List<AvalancheReport.Region> getAvalancheReport() {
		return avalancheReport;
	}

	public void setAvalancheReport(List<AvalancheReport.Region> avalancheReport) {
		this.avalancheReport = avalancheReport;
	}

	public boolean hasProtectedAreas() {
		return protectedAreas != null && protectedAreas.size() > 0;
	}

	public ArrayList<RegionDescription> getProtectedAreas() {
		return protectedAreas;
	}

	public void setProtectedAreas(ArrayList<RegionDescription> protectedAreas) {
		this.protectedAreas = protectedAreas;
	}

	/**
	 * Wall-clock time of the conversion from the web form (ms); 0 when unknown.
	 */
	public long getExtractionTime() {
		return extractionTime;
	}

	public void setExtractionTime(long extractionTime) {
		this.extractionTime = extractionTime;
	}

	/*
	 * Parcelable: the object travels as its class name and its JSON form (with the list
	 * flags); the runtime completions are not kept.
	 */

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getClass().getName());
		dest.writeString(new Gson().toJson(this, getClass()));
		dest.writeInt(isCollected() ? 1 : 0);
		dest.writeInt(isSavedOffline() ? 1 : 0);
		dest.writeInt(isCheckedInListView() ? 1 : 0);
	}

	public static final Parcelable.Creator<DetailedTourOrPoi> CREATOR = new Parcelable.Creator<DetailedTourOrPoi>() {
		@Override
		public DetailedTourOrPoi createFromParcel(Parcel in) {
			String className = in.readString();
			String json = in.readString();
			Class<? extends DetailedTourOrPoi> type = DetailedTourOrPoi.class;
			try {
				type = Class.forName(className).asSubclass(DetailedTourOrPoi.class);
			} catch (ClassNotFoundException e) {
				// read as a plain DetailedTourOrPoi
			} catch (ClassCastException e) {
				// read as a plain DetailedTourOrPoi
			}
			DetailedTourOrPoi result = new Gson().fromJson(json, type);
			result.setCollected(in.readInt() == 1);
			result.setSavedOffline(in.readInt() == 1);
			result.setCheckedInListView(in.readInt() == 1);
			return result;
		}

		@Override
		public DetailedTourOrPoi[] newArray(int size) {
			return new DetailedTourOrPoi[size];
		}
	};
}
