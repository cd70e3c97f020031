package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationUtils;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.FileUtils;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;

/**
 * A content object (tour, POI, hut, offer, condition, ski resort ...) at list level: id, title,
 * type, category, position, images, rating and region ids. Base of all content objects; stored as
 * Gson JSON in the caches and baskets (region ids under the key "regions").
 */
public class TourOrPoi implements Parcelable {
	private String id;
	private String title;
	private String type;
	private String categoryid;
	private String imageid;
	private String iconName;
	private String favicon;
	private String sourceId;
	private double latitude;
	private double longitude;
	private double length;
	private String longText;
	private String dayOfInspection;
	private String riskDescription;
	private String weatherDescription;
	private String priceText;
	private Double price;
	private float communityRating;
	private String communityRatingCount;
	private WebTourOrPoi.Regions regions;
	private boolean top;
	private Skiresort skiresort;
	private String workflowState;
	private boolean ownContent;
	private Integer ranking;

	private transient boolean collected;
	private transient boolean savedOffline;
	private transient boolean checkedInListView;

	public TourOrPoi() {
	}

	/*
	 * Identity
	 */

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean hasTitle() {
		return title != null && title.length() > 0;
	}

	/**
	 * The frontend type, one of the DetailedTourOrPoiType names (or "section" for list headers).
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isOfType(DetailedTourOrPoiType objectType) {
		return objectType != null && objectType.matches(getType());
	}

	/**
	 * Tours, recorded tracks and planned routes.
	 */
	public boolean isTour() {
		return DetailedTourOrPoiType.isTour(getType());
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	/*
	 * Images and icons
	 */

	/**
	 * Image id of the preview image, or a "file://" uri for local images; may be null.
	 */
	public String getImageid() {
		return imageid;
	}

	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	/**
	 * Name of the category icon (e.g. "12"); may be null.
	 */
	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	/**
	 * Image id of the source's favicon; may be null.
	 */
	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	/**
	 * The flag icon of the first region that is a known country, 0 when there is none.
	 */
	public int getCountryDrawableId() {
		for (String regionId : getRegionIds()) {
			RegionType regionType = RegionType.getById(regionId);
			if (regionType != null && regionType.getIconResId() != 0) {
				return regionType.getIconResId();
			}
		}
		return 0;
	}

	/*
	 * Position
	 */

	/**
	 * 0 means no position.
	 */
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * 0 means no position.
	 */
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public LatLng asLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}

	/*
	 * Texts
	 */

	/**
	 * Length in metres (tours).
	 */
	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public String getLongText() {
		return longText;
	}

	public void setLongText(String longText) {
		this.longText = longText;
	}

	/**
	 * Date of inspection (conditions) as yyyy-MM-dd'T'HH:mm:ss; may be null.
	 */
	public String getDayOfInspection() {
		return dayOfInspection;
	}

	public void setDayOfInspection(String dayOfInspection) {
		this.dayOfInspection = dayOfInspection;
	}

	public String getRiskDescription() {
		return riskDescription;
	}

	public void setRiskDescription(String riskDescription) {
		this.riskDescription = riskDescription;
	}

	public String getWeatherDescription() {
		return weatherDescription;
	}

	public void setWeatherDescription(String weatherDescription) {
		this.weatherDescription = weatherDescription;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	/**
	 * Price (offers) as a number; 0 when there is none.
	 */
	public double getPrice() {
		return price != null ? price : 0;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public boolean hasPrice() {
		return price != null && price > 0;
	}

	/*
	 * Rating and ranking
	 */

	/**
	 * The community rating rounded to whole stars (0 to 5); 0 means none.
	 */
	public int getCommunityRating() {
		return Math.round(communityRating);
	}

	public void setCommunityRating(float communityRating) {
		this.communityRating = communityRating;
	}

	public String getCommunityRatingCount() {
		return communityRatingCount != null ? communityRatingCount : "0";
	}

	public void setCommunityRatingCount(String communityRatingCount) {
		this.communityRatingCount = communityRatingCount;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	/**
	 * The stored ranking, or one computed from the top flag and the community rating while none is
	 * stored. Higher is better.
	 */
	public int getRanking() {
		if (ranking != null) {
			return ranking;
		}
		return (top ? 1000 : 0) + Math.round(communityRating * 100);
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	/*
	 * Regions
	 */

	/**
	 * Ids of the regions the object lies in. Never null; a new list on each call.
	 */
	public ArrayList<String> getRegionIds() {
		ArrayList<String> ids = new ArrayList<String>();
		if (regions != null && regions.getRegion() != null) {
			for (Region region : regions.getRegion()) {
				if (region != null && region.getId() != null) {
					ids.add(region.getId());
				}
			}
		}
		return ids;
	}

	public void setRegionIds(ArrayList<String> regionIds) {
		this.regions = regionIds != null ? WebTourOrPoi.Regions.fromIds(regionIds) : null;
	}

	public boolean hasRegionIds() {
		return getRegionIds().size() > 0;
	}

	/**
	 * The regions block as read from JSON (full regions from the web, id-only regions from the
	 * caches).
	 */
	protected WebTourOrPoi.Regions getRegionsBlock() {
		return regions;
	}

	protected void setRegionsBlock(WebTourOrPoi.Regions regions) {
		this.regions = regions;
	}

	/*
	 * Related objects of subclasses
	 */

	public Skiresort getSkiresort() {
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort) {
		this.skiresort = skiresort;
	}

	/**
	 * The comment this list entry stands for; null except for comments.
	 */
	public Comment getComment() {
		return null;
	}

	/**
	 * The geo game this list entry stands for or belongs to; null by default.
	 */
	public GeoGame getGeoGame() {
		return null;
	}

	/*
	 * State
	 */

	/**
	 * Workflow state of the web object (e.g. "published", "draft"); null for published objects.
	 */
	public String getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(String workflowState) {
		this.workflowState = workflowState;
	}

	public boolean isPublished() {
		return workflowState == null || workflowState.equalsIgnoreCase("published");
	}

	/**
	 * Content made on this device (recorded tracks, planned tours) or flagged as own content.
	 */
	public boolean isOwnContent() {
		return ownContent || isOfType(DetailedTourOrPoiType.gpxtrack) || isOfType(DetailedTourOrPoiType.routingTour);
	}

	public void setOwnContent(boolean ownContent) {
		this.ownContent = ownContent;
	}

	public boolean isCollected() {
		return collected;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}

	public boolean isSavedOffline() {
		return savedOffline;
	}

	public void setSavedOffline(boolean savedOffline) {
		this.savedOffline = savedOffline;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}

	/**
	 * True when the date of inspection lies within the range of the filter; a null filter accepts
	 * everything, an object without date is never in time.
	 */
	public boolean isInTime(ConditionFilterView.TimeFilterValue filterValue) {
		if (filterValue == null) {
			return true;
		}
		if (getDayOfInspection() == null) {
			return false;
		}
		return DateParser.getDateFromString(getDayOfInspection()) >= filterValue.getDate();
	}

	/*
	 * Texts built from the object
	 */

	/**
	 * File name (without extension) for exports of this object, made from the title (or the id).
	 */
	public String generateFilename() {
		String name = hasTitle() ? getTitle() : getId();
		return FileUtils.generateFilename(name != null ? name : "");
	}

	/**
	 * Facts of a tour joined by the delimiter, e.g. "Strecke: 12.3 km". "" when there are none.
	 */
	public String createStatisticsSnippet(String delimiter) {
		StringBuilder sb = new StringBuilder();
		if (getLength() > 0) {
			sb.append(MyApplication.getStringValue(R.string.Strecke__)).append(' ')
					.append(LocationUtils.asReadableDistance(getLength()));
		}
		return sb.toString();
	}

	/**
	 * Second line of list rows: the distance from the current position, for tours followed by the
	 * statistics.
	 */
	public String getSnippetString() {
		String snippet = MyApplication.getStringValue(R.string.Entfernung__) + " "
				+ LocationUtils.getReadableDistanceFromCurrentLocation(this);
		if (isTour()) {
			String statistics = createStatisticsSnippet(", ");
			if (statistics.length() > 0) {
				snippet += ", " + statistics;
			}
		}
		return snippet;
	}

	/*
	 * Equality: objects with the same id are the same object (comments are never equal to the
	 * object they belong to). Objects without id are only equal to themselves.
	 */

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TourOrPoi)) {
			return false;
		}
		TourOrPoi other = (TourOrPoi) o;
		if (getId() == null || other.getId() == null) {
			return false;
		}
		boolean isComment = isOfType(DetailedTourOrPoiType.comment);
		boolean otherIsComment = other.isOfType(DetailedTourOrPoiType.comment);
		return isComment == otherIsComment && getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		return getId() != null ? getId().hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getType() + " " + getId() + " " + getTitle() + "]";
	}

	/*
	 * Parcelable
	 */

	protected TourOrPoi(Parcel in) {
		id = in.readString();
		title = in.readString();
		type = in.readString();
		categoryid = in.readString();
		imageid = in.readString();
		iconName = in.readString();
		favicon = in.readString();
		sourceId = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		length = in.readDouble();
		longText = in.readString();
		dayOfInspection = in.readString();
		riskDescription = in.readString();
		weatherDescription = in.readString();
		priceText = in.readString();
		price = in.readInt() == 1 ? Double.valueOf(in.readDouble()) : null;
		communityRating = in.readFloat();
		communityRatingCount = in.readString();
		ArrayList<String> regionIds = new ArrayList<String>();
		in.readStringList(regionIds);
		boolean hasRegions = in.readInt() == 1;
		regions = hasRegions ? WebTourOrPoi.Regions.fromIds(regionIds) : null;
		top = in.readInt() == 1;
		String skiresortJson = in.readString();
		skiresort = skiresortJson != null ? new Gson().fromJson(skiresortJson, Skiresort.class) : null;
		workflowState = in.readString();
		ownContent = in.readInt() == 1;
		ranking = in.readInt() == 1 ? Integer.valueOf(in.readInt()) : null;
		collected = in.readInt() == 1;
		savedOffline = in.readInt() == 1;
		checkedInListView = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(type);
		dest.writeString(categoryid);
		dest.writeString(imageid);
		dest.writeString(iconName);
		dest.writeString(favicon);
		dest.writeString(sourceId);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(length);
		dest.writeString(longText);
		dest.writeString(dayOfInspection);
		dest.writeString(riskDescription);
		dest.writeString(weatherDescription);
		dest.writeString(priceText);
		dest.writeInt(price != null ? 1 : 0);
		if (price != null) {
			dest.writeDouble(price);
		}
		dest.writeFloat(communityRating);
		dest.writeString(communityRatingCount);
		dest.writeStringList(getRegionIds());
		dest.writeInt(regions != null ? 1 : 0);
		dest.writeInt(top ? 1 : 0);
		dest.writeString(skiresort != null ? new Gson().toJson(skiresort) : null);
		dest.writeString(workflowState);
		dest.writeInt(ownContent ? 1 : 0);
		dest.writeInt(ranking != null ? 1 : 0);
		if (ranking != null) {
			dest.writeInt(ranking);
		}
		dest.writeInt(collected ? 1 : 0);
		dest.writeInt(savedOffline ? 1 : 0);
		dest.writeInt(checkedInListView ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TourOrPoi> CREATOR = new Parcelable.Creator<TourOrPoi>() {
		@Override
		public TourOrPoi createFromParcel(Parcel in) {
			return new TourOrPoi(in);
		}

		@Override
		public TourOrPoi[] newArray(int size) {
			return new TourOrPoi[size];
		}
	};
}
