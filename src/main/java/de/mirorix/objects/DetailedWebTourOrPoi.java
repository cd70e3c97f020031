/*
 * Converts a parsed web record into a DetailedTourOrPoi for display. Fields shared by all types
 * are copied first. The frontend type string then chooses a branch. A tour gets start coordinates,
 * length, time, elevation, rating, route texts and a Mountaineering block. Any other type gets
 * booking, contact data and coordinates parsed from the geometry string, plus an Offer block when
 * the type matches offer. Metadata, labels, category and an extraction timestamp are then set for
 * every type. Fields declared here are read directly inside transform, while inherited values come
 * through the getters of WebTourOrPoi.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class DetailedWebTourOrPoi extends WebTourOrPoi {

	@Override
    public DetailedTourOrPoi transform() {
        DetailedTourOrPoi dtop = new DetailedTourOrPoi();

        // The type string is read once and used twice: as the result's type, and to choose between
        // the tour branch and the non-tour branch below.
        String frontendtype = getFrontendtype();
        dtop.setType(frontendtype);
        dtop.setId(getId());
        dtop.setTitle(getTitle());
        dtop.setShortText(shortText);
        dtop.setLongText(getLongText());
        // Without a primary image, imageid stays unset, but setImages still receives the whole
        // images field, which may itself be null.
        if (getPrimaryImage() != null) {
            dtop.setImageid(getPrimaryImage().getId());
        }
        dtop.setImages(images);
        // Only the first element of each media list is used. A null list, an empty list or a null
        // first element leaves audio or video unset, and a record with two audio entries passes on
        // the URL of the first only.
        if (media != null) {
            if (media.getAudio() != null && !media.getAudio().isEmpty()) {
                Media.MediaElement audio = media.getAudio().get(0);
                if (audio != null) {
                    dtop.setAudio(audio.getUrl());
                }
            }
            if (media.getVideo() != null && !media.getVideo().isEmpty()) {
                Media.MediaElement video = media.getVideo().get(0);
                if (video != null) {
                    dtop.setVideo(media.getVideo().get(0).getUrl());
                }
            }
        }
        // The regions object is passed on whole and is also flattened into a list of ids. Regions
        // with a null id are dropped. A null region list still yields an empty id list, as long as
        // the regions object exists. When getRegions() is null, regionIds is not set at all.
        dtop.setRegions(getRegions());
        if (getRegions() != null) {
            ArrayList<Region> region = getRegions().getRegion();
            ArrayList<String> regionIds = new ArrayList<String>();
            if (region != null) {
                for (Region myRegion : region) {
                    String regionId = myRegion.getId();
                    if (regionId != null) {
                        regionIds.add(regionId);
                    }
                }
            }
            dtop.setRegionIds(regionIds);
        }
        dtop.setDayOfInspection(getDayOfInspection());
        dtop.setRiskDescription(getRiskDescription());
        dtop.setWeatherDescription(getWeatherDescription());
        dtop.setPriceText(getPriceText());
        dtop.setPrice(getPrice());
        dtop.setAltitude(getAltitude());
        dtop.setSeason(season);
        dtop.setWinterActivity(winterActivity);
        dtop.setOpened(opened);
        dtop.setComments(comments);

        // Related objects arrive as plain id strings. Each id becomes a TourOrPoi with only its id
        // set, in the same order, so three ids give three such objects.
        if (relatedOOI != null) {
            ArrayList<TourOrPoi> objectList = new ArrayList<TourOrPoi>();
            for (int i = 0; i < relatedOOI.size(); i++) {
                TourOrPoi top = new TourOrPoi();
                top.setId(relatedOOI.get(i));
                objectList.add(top);
            }
            dtop.setRelatedObjects(objectList);
        }

        if (currentConditions != null) {
            dtop.setConditions(currentConditions.getConditions());
        }

        // In the tour branch, a missing starting point, time or elevation writes 0 into the
        // dependent fields instead of leaving them unset, so the result cannot tell "no data" from
        // an actual zero.
        if (DetailedTourOrPoiType.tour.matches(frontendtype)) {
            if (getStartingPoint() == null) {
                dtop.setLatitude(0);
                dtop.setLongitude(0);
            } else {
                dtop.setLatitude(getStartingPoint().getLat());
                dtop.setLongitude(getStartingPoint().getLon());
            }
            dtop.setLength(getLength());
            Time time = getTime();
            if (time == null) {
                dtop.setTime(0);
            } else {
                // Only the minutes value of Time is carried over.
                dtop.setTime(time.getMin());
            }
            Elevation elevation = getElevation();
            if (elevation == null) {
                dtop.setAscent(0);
                dtop.setDescent(0);
                dtop.setMinAltitude(0);
                dtop.setMaxAltitude(0);
            } else {
                dtop.setAscent(elevation.getAscent());
                dtop.setDescent(elevation.getDescent());
                dtop.setMinAltitude(elevation.getMinAltitude());
                dtop.setMaxAltitude(elevation.getMaxAltitude());
            }

            dtop.setDifficulties(difficulties);

            // Without a rating, all seven rating fields of the result keep whatever defaults
            // DetailedTourOrPoi gives them.
            Rating rating = getRating();
            if (rating != null) {
                dtop.setDifficulty(rating.getDifficulty());
                dtop.setCondition(rating.getCondition());
                dtop.setQualityOfExperience(rating.getQualityOfExperience());
                dtop.setTechnique(rating.getTechnique());
                dtop.setLandscape(rating.getLandscape());
                dtop.setCommunityRating(rating.getCommunityRating());
                dtop.setCommunityRatingCount(rating.getCommunityRatingCount());
            }
            dtop.setStartingPoint(startingPointDescr);
            dtop.setDestination(destination);
            dtop.setDirections(directions);
            dtop.setGettingThere(gettingThere);
            dtop.setParking(parking);
            dtop.setPublicTransit(publicTransit);
            dtop.setTip(tip);
            dtop.setEquipment(equipment);
            dtop.setSafetyGuidelines(safetyGuidelines);
            dtop.setAdditionalInformation(additionalInformation);
            dtop.setGeometry(getGeometry());
            dtop.setProperties(properties);
            dtop.setPois(pois);
            dtop.setElevationProfile(elevationProfile);
            // The climbing block is built and attached for every tour, even when all its fields
            // are empty, false or zero. Day of inspection ends up both on the result and inside
            // this block.
            Mountaineering m = new Mountaineering();
            m.setWallHeight(wallHeight);
            m.setJoinPointMeter(joinPointMeter);
            m.setJoinPointDuration(joinPointDuration);
            m.setClimbingLengthMeter(climbingLengthMeter);
            m.setClimbingLengthDuration(climbingLengthDuration);
            m.setDescentMeter(descentMeter);
            m.setDescentDuration(descentDuration);
            m.setDayOfInspection(getDayOfInspection());
            m.setFirstAscent(firstAscent);
            m.setCreatorMaintainer(creatorMaintainer);
            m.setRopelength(ropelength);
            m.setLongExtender(longExtender);
            m.setBelayStationDrillingBolt(belayStationDrillingBolt);
            m.setBelayStationMobileSafetyAgent(belayStationMobileSaftyAgent);
            m.setBelayStationNormalBolt(belayStationNormalBolt);
            m.setBelayStationRedirectionRoping(belayStationRedirectionRoping);
            m.setIntermediateBelayDrillingBolt(intermediateBelayDrillingBolt);
            m.setIntermediateBelayMobileSafetyAgent(intermediateBelayMobileSaftyAgent);
            m.setIntermediateBelayNormalBolt(intermediateBelayNormalBolt);
            m.setIntermediateBelaySporadicBolt(intermediateBelaySporadicBolt);
            m.setExposition(exposition);
            m.setRiskPotential(riskPotential);
            dtop.setMountaineering(m);
            dtop.setAvalancheRegions(avalancheRegions);
            // Stroke color is only set when line options are present.
            if (lineOptions != null) {
                dtop.setStrokeColor(lineOptions.getStrokeColor());
            }
        } else {
            // The Offer block exists only for types matching offer. Its price text is the same
            // value already set on the result earlier.
            if (DetailedTourOrPoiType.offer.matches(frontendtype)) {
                Offer offer = new Offer();
                offer.setOfferBegin(offerBegin);
                offer.setOfferEnd(offerEnd);
                offer.setOnlineBegin(onlineBegin);
                offer.setOnlineEnd(onlineEnd);
                offer.setBookingUrl(bookingUrl);
                offer.setServices(services);
                offer.setTerms(terms);
                offer.setPriceText(getPriceText());
                offer.setDuration(duration);
                offer.setDurationText(durationText);
                offer.setOffererId(offererId);
                offer.setOffererName(offererName);
                dtop.setOffer(offer);
            }

            // Only the first booking entry is used. A null or empty array leaves booking URL and
            // title unset.
            if (booking != null && booking.length > 0) {
                dtop.setBookingUrl(booking[0].getBookingUrl());
                dtop.setBookingTitle(booking[0].getTitle());
            }

            dtop.setSkiresort(getSkiresort());
            dtop.setMountainHut(getMountainHut());
            dtop.setTourRecommendations(tourRecommendations);
            String geom = getGeometry();
            if (geom != null) {
            	// geometry is "longitude,latitude"
            	int a = 0;
            	// The empty loop stops with a at the index of the first comma; the text before it
            	// becomes longitude and the rest latitude. Example: "11.5,47.2" stops at a = 4,
            	// giving longitude 11.5 and latitude 47.2. A string with no comma runs the index
            	// past the end and throws StringIndexOutOfBoundsException, and a non-numeric part
            	// throws NumberFormatException.
            	for (; geom.charAt(a) != ','; a++);
                double longitude = Double.valueOf(geom.substring(0, a));
                double latitude = Double.valueOf(geom.substring(a+1, geom.length()));
                dtop.setLatitude(latitude);
                dtop.setLongitude(longitude);
            } else {
                // A non-tour without geometry gets coordinates 0,0.
                dtop.setLatitude(0);
                dtop.setLongitude(0);
            }
            dtop.setPhone(phone);
            dtop.setFax(fax);
            dtop.setEmail(email);
            dtop.setHomepage(homepage);
            dtop.setBusinessHours(businessHours);
            dtop.setFees(fee);
            dtop.setAddress(address);
        }

        // Workflow state, favicon id and source id are each copied only when every object on the
        // way to them is non-null. A missing source leaves both favicon and source id unset.
        if (getMeta() != null) {
            dtop.setMeta(getMeta());
            dtop.setWorkflowState(getMeta().getWorkflowState());

            Source source = getMeta().getSource();
            if (source != null) {
                Favicon faviv = source.getFavicon();
                if (faviv != null) {
                    if (faviv.getId() != null) {
                        dtop.setFavicon(faviv.getId());
                    }
                }
                if (source.getId() != null) {
                    dtop.setSourceId(source.getId());
                }
            }
        }

        // The top flag is only set when labels exist.
        if (getLabels() != null) {
            dtop.setTop(getLabels().isTop());
        }

        // The icon name is derived from the category's icon map URL by the inherited
        // extractIconName. Without a category, category id, icon name and map overlays all stay
        // unset.
        Category category = getCategory();
        if (category != null) {
            dtop.setCategoryid(category.getId());
            dtop.setIconName(extractIconName(category.getIconMapUrl()));
            dtop.setMapOverlays(category.getMapOverlays());
        }

        // Extraction time is the wall-clock time in milliseconds at the moment of conversion.
        dtop.setExtractionTime(System.currentTimeMillis());

        return dtop;
    }

	private String shortText;
	private String directions;
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String tip;
	private String equipment;
	private String safetyGuidelines;
	private String additionalInformation;
	private String phone;
	private String fax;
	private String email;
	private String homepage;
	private String businessHours;
	private String fee;
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Exposition exposition;
	private RiskPotential riskPotential;
	private Address address;
	private Media media;
	private LineOptions lineOptions;

	/**
	 * Within this class, these fields have no accessors and are read only by transform.
	 */
	private Season season;
	/**
	 * winterActivity is a primitive and defaults to false when never set. opened is a Boolean and
	 * can stay null, which is passed on as null.
	 */
	private boolean winterActivity;
	private Boolean opened;
	private Comments comments;
	/**
	 * Ids of related objects; transform turns each into a TourOrPoi that carries only that id.
	 */
	private ArrayList<String> relatedOOI;
	private Conditions currentConditions;
	private Difficulties difficulties;
	private String startingPointDescr;
	private String destination;

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String value) {
		this.shortText = value;
	}

	public String getDirections() {
		return directions;
	}

	public void setDirections(String value) {
		this.directions = value;
	}

	public String getGettingThere() {
		return gettingThere;
	}

	public void setGettingThere(String value) {
		this.gettingThere = value;
	}

	public String getParking() {
		return parking;
	}

	public void setParking(String value) {
		this.parking = value;
	}

	public String getPublicTransit() {
		return publicTransit;
	}

	public void setPublicTransit(String value) {
		this.publicTransit = value;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String value) {
		this.tip = value;
	}

	public String getEquipment() {
		return equipment;
	}

	public void setEquipment(String value) {
		this.equipment = value;
	}

	public String getSafetyGuidelines() {
		return safetyGuidelines;
	}

	public void setSafetyGuidelines(String value) {
		this.safetyGuidelines = value;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(String value) {
		this.additionalInformation = value;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String value) {
		this.phone = value;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String value) {
		this.fax = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String value) {
		this.homepage = value;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public void setBusinessHours(String value) {
		this.businessHours = value;
	}

	/**
	 * The Fees accessors read and write the field named fee.
	 */
	public String getFees() {
		return fee;
	}

	public void setFees(String value) {
		this.fee = value;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}

	public Pois getPois() {
		return pois;
	}

	public void setPois(Pois value) {
		this.pois = value;
	}

	public Images getImages() {
		return images;
	}

	public void setImages(Images value) {
		this.images = value;
	}

	public ElevationProfile getElevationProfile() {
		return elevationProfile;
	}

	public void setElevationProfile(ElevationProfile value) {
		this.elevationProfile = value;
	}

	public Exposition getExposition() {
		return exposition;
	}

	public void setExposition(Exposition value) {
		this.exposition = value;
	}

	public RiskPotential getRiskPotential() {
		return riskPotential;
	}

	public void setRiskPotential(RiskPotential value) {
		this.riskPotential = value;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address value) {
		this.address = value;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media value) {
		this.media = value;
	}

	public LineOptions getLineOptions() {
		return lineOptions;
	}

	public void setLineOptions(LineOptions value) {
		this.lineOptions = value;
	}

	/**
	 * Climbing values are used only for tours. The int durations default to 0 and the boolean bolt
	 * flags default to false when never set.
	 */
	private String wallHeight;
	private String joinPointMeter;
	private int joinPointDuration;
	private String climbingLengthMeter;
	private int climbingLengthDuration;
	private String descentMeter;
	private int descentDuration;
	private String firstAscent;
	private String creatorMaintainer;
	private String ropelength;
	private String longExtender;
	private boolean belayStationDrillingBolt;
	private boolean belayStationMobileSaftyAgent;
	private boolean belayStationNormalBolt;
	private boolean belayStationRedirectionRoping;
	private boolean intermediateBelayDrillingBolt;
	private boolean intermediateBelayMobileSaftyAgent;
	private boolean intermediateBelayNormalBolt;
	private boolean intermediateBelaySporadicBolt;
	private String avalancheRegions;

	/**
	 * Offer values are copied only when the type matches offer. duration and offererId default to
	 * 0, and Offer treats 0 as absent because hasDuration and hasOfferer require a value above 0.
	 */
	private String durationText;
	private int duration;
	private int offererId;
	private String offererName;
	private String services;
	private String terms;
	private String offerBegin;
	private String offerEnd;
	private String onlineBegin;
	private String onlineEnd;
	/**
	 * This URL goes into the Offer block. The result's own booking URL comes from the first entry
	 * of the booking array instead.
	 */
	private String bookingUrl;
	private Booking[] booking;
	/**
	 * Tour recommendations are passed on only for non-tour types.
	 */
	private ArrayList<TourOrPoi> tourRecommendations;

}
