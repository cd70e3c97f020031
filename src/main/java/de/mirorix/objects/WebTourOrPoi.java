package de.mirorix.objects;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Web JSON form of a tour or POI (list display of the API). id, title, length, longText,
 * dayOfInspection, riskDescription, weatherDescription, priceText, price, skiresort and regions
 * are read into the inherited TourOrPoi fields; transform() converts it into a DetailedTourOrPoi.
 */
public class WebTourOrPoi extends TourOrPoi {
	private String frontendtype;
	private Category category;
	private Images.Image primaryImage;
	private Labels labels;
	private Rating rating;
	private Point startingPoint;
	private Time time;
	private Elevation elevation;
	private int altitude;
	private String geometry;
	private Meta meta;
	private MountainHut mountainHut;

	public WebTourOrPoi() {
	}

	/**
	 * One of tour, poi, offer, condition, skiresort ...
	 */
	public String getFrontendtype() {
		return frontendtype;
	}

	@Override
	public String getType() {
		return frontendtype != null ? frontendtype : super.getType();
	}

	public Category getCategory() {
		return category;
	}

	public Images.Image getPrimaryImage() {
		return primaryImage;
	}

	public Labels getLabels() {
		return labels;
	}

	public Rating getRating() {
		return rating;
	}

	public Point getStartingPoint() {
		return startingPoint;
	}

	public Time getTime() {
		return time;
	}

	public Elevation getElevation() {
		return elevation;
	}

	public int getAltitude() {
		return altitude;
	}

	/**
	 * "lon,lat" for POIs, "lon,lat[,alt] lon,lat[,alt] ..." for tours; may be null.
	 */
	public String getGeometry() {
		return geometry;
	}

	public Meta getMeta() {
		return meta;
	}

	public MountainHut getMountainHut() {
		return mountainHut;
	}

	/**
	 * The regions block; may be null.
	 */
	public Regions getRegions() {
		return getRegionsBlock();
	}

	/**
	 * The icon name of a category icon url, i.e. the name of its last path segment without
	 * extension: ".../icons/markers/12/12.geocontent.png" gives "12". Null for null.
	 */
	public String extractIconName(String iconUrl) {
		if (iconUrl == null || iconUrl.length() == 0) {
			return null;
		}
		String name = iconUrl;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.indexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name.length() > 0 ? name : null;
	}

	/**
	 * The list-level conversion: id, title, type, texts, position, category, image, rating and
	 * tour facts.
	 */
	public DetailedTourOrPoi transform() {
		DetailedTourOrPoi dtop = new DetailedTourOrPoi();
		dtop.setType(getFrontendtype());
		dtop.setId(getId());
		dtop.setTitle(getTitle());
		dtop.setLongText(getLongText());
		if (getPrimaryImage() != null) {
			dtop.setImageid(getPrimaryImage().getId());
		}
		dtop.setRegions(getRegions());
		dtop.setRegionIds(getRegionIds());
		dtop.setDayOfInspection(getDayOfInspection());
		dtop.setRiskDescription(getRiskDescription());
		dtop.setWeatherDescription(getWeatherDescription());
		dtop.setPriceText(getPriceText());
		if (hasPrice()) {
			dtop.setPrice(getPrice());
		}
		dtop.setAltitude(getAltitude());
		dtop.setGeometry(getGeometry());
		dtop.setSkiresort(getSkiresort());
		dtop.setMountainHut(getMountainHut());
		dtop.setLength(getLength());
		if (getTime() != null) {
			dtop.setTime(getTime().getMin());
		}
		if (getElevation() != null) {
			dtop.setAscent(getElevation().getAscent());
			dtop.setDescent(getElevation().getDescent());
			dtop.setMinAltitude(getElevation().getMinAltitude());
			dtop.setMaxAltitude(getElevation().getMaxAltitude());
		}
		if (getRating() != null) {
			dtop.setDifficulty(getRating().getDifficulty());
			dtop.setCondition(getRating().getCondition());
			dtop.setQualityOfExperience(getRating().getQualityOfExperience());
			dtop.setTechnique(getRating().getTechnique());
			dtop.setLandscape(getRating().getLandscape());
			dtop.setCommunityRating(getRating().getCommunityRating());
			dtop.setCommunityRatingCount(getRating().getCommunityRatingCount());
		}
		if (DetailedTourOrPoiType.tour.matches(getFrontendtype())) {
			if (getStartingPoint() != null) {
				dtop.setLatitude(getStartingPoint().getLat());
				dtop.setLongitude(getStartingPoint().getLon());
			}
		} else {
			double[] position = parsePosition(getGeometry());
			if (position != null) {
				dtop.setLongitude(position[0]);
				dtop.setLatitude(position[1]);
			}
		}
		if (getMeta() != null) {
			dtop.setMeta(getMeta());
			dtop.setWorkflowState(getMeta().getWorkflowState());
			Source source = getMeta().getSource();
			if (source != null) {
				if (source.getFavicon() != null && source.getFavicon().getId() != null) {
					dtop.setFavicon(source.getFavicon().getId());
				}
				if (source.getId() != null) {
					dtop.setSourceId(source.getId());
				}
			}
		}
		if (getLabels() != null) {
			dtop.setTop(getLabels().isTop());
		}
		if (getCategory() != null) {
			dtop.setCategoryid(getCategory().getId());
			dtop.setIconName(extractIconName(getCategory().getIconMapUrl()));
			dtop.setMapOverlays(getCategory().getMapOverlays());
		}
		dtop.setExtractionTime(System.currentTimeMillis());
		return dtop;
	}

	/**
	 * Reads "lon,lat" (the first point of a geometry); null when it cannot be read.
	 */
	private static double[] parsePosition(String geometry) {
		if (geometry == null) {
			return null;
		}
		String first = geometry.trim().split("\\s+")[0];
		String[] parts = first.split(",");
		if (parts.length < 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Labels of an object: {"top": true}.
	 */
	public static class Labels {
		private boolean top;

		public Labels() {
		}

		public boolean isTop() {
			return top;
		}
	}

	/**
	 * A position: {"lat": 47.5, "lon": 11.2}.
	 */
	public static class Point {
		private double lat;
		private double lon;

		public Point() {
		}

		public Point(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}

		public double getLat() {
			return lat;
		}

		public double getLon() {
			return lon;
		}
	}

	/**
	 * The regions of an object. Read from {"region": [{"id", "name", "protectedArea", ...}]}, from a
	 * plain array of regions or from an array of region ids; always written as an array of region
	 * ids (the form the id caches filter on).
	 */
	@JsonAdapter(Regions.Adapter.class)
	public static class Regions {
		private ArrayList<Region> region;

		public Regions() {
			region = new ArrayList<Region>();
		}

		public Regions(List<Region> regions) {
			region = regions != null ? new ArrayList<Region>(regions) : new ArrayList<Region>();
		}

		/**
		 * Regions holding only their id.
		 */
		public static Regions fromIds(List<String> ids) {
			Regions result = new Regions();
			for (String id : ids) {
				if (id != null) {
					result.region.add(Region.withId(id));
				}
			}
			return result;
		}

		/**
		 * Never null.
		 */
		public ArrayList<Region> getRegion() {
			return region;
		}

		/**
		 * Gson adapter for the forms described at the class.
		 */
		public static class Adapter implements TypeAdapterFactory {
			@Override
			@SuppressWarnings("unchecked")
			public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
				if (!Regions.class.isAssignableFrom(type.getRawType())) {
					return null;
				}
				final TypeAdapter<Region> regionAdapter = gson.getAdapter(Region.class);
				return (TypeAdapter<T>) new TypeAdapter<Regions>() {
					@Override
					public void write(JsonWriter out, Regions value) throws IOException {
						if (value == null) {
							out.nullValue();
							return;
						}
						out.beginArray();
						for (Region r : value.getRegion()) {
							if (r != null && r.getId() != null) {
								out.value(r.getId());
							}
						}
						out.endArray();
					}

					@Override
					public Regions read(JsonReader in) throws IOException {
						JsonToken token = in.peek();
						if (token == JsonToken.NULL) {
							in.nextNull();
							return null;
						}
						Regions result = new Regions();
						if (token == JsonToken.BEGIN_ARRAY) {
							readList(in, result.region);
						} else if (token == JsonToken.BEGIN_OBJECT) {
							in.beginObject();
							while (in.hasNext()) {
								String name = in.nextName();
								if (name.equals("region") && in.peek() == JsonToken.BEGIN_ARRAY) {
									readList(in, result.region);
								} else {
									in.skipValue();
								}
							}
							in.endObject();
						} else {
							in.skipValue();
						}
						return result;
					}

					private void readList(JsonReader in, List<Region> out) throws IOException {
						in.beginArray();
						while (in.hasNext()) {
							JsonToken token = in.peek();
							if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
								out.add(Region.withId(in.nextString()));
							} else if (token == JsonToken.BEGIN_OBJECT) {
								Region r = regionAdapter.read(in);
								if (r != null) {
									out.add(r);
								}
							} else {
								in.skipValue();
							}
						}
						in.endArray();
					}
				};
			}
		}
	}
}
