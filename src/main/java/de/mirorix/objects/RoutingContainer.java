package de.mirorix.objects;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.routing.RoutingResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The planned tour: its way points, the computed legs, title, object id, speed, cost function and
 * round-tour flag. One instance is the current plan (instance()/initInstance()). The leg from way
 * point i to i + 1 is stored under the index 2i + 1 (way points at the even positions in between),
 * the closing leg of a round tour under -1. Stored with a planned tour as JSON (way points, settings
 * and legs, which the elevation profile of its map tab reads).
 */
@JsonAdapter(RoutingContainer.JsonAdapterFactory.class)
public class RoutingContainer {
	private static RoutingContainer sInstance;

	private final Vector<RoutingAddress> mItems = new Vector<RoutingAddress>();
	private final Map<Integer, RoutingResult> mResults = new HashMap<Integer, RoutingResult>();
	private String mTitle;
	private String mObjectId;
	private int mSpeed;
	private int mCostf;
	private boolean mRoundTour;

	public RoutingContainer() {
	}

	/**
	 * The current plan; created empty on first use.
	 */
	public static synchronized RoutingContainer instance() {
		if (sInstance == null) {
			sInstance = new RoutingContainer();
		}
		return sInstance;
	}

	/**
	 * Makes the given container the current plan (null starts an empty one).
	 */
	public static synchronized void initInstance(RoutingContainer container) {
		sInstance = container != null ? container : new RoutingContainer();
	}

	/*
	 * Settings
	 */

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}

	/**
	 * Speed setting of the routing (0 = not set).
	 */
	public int getSpeed() {
		return mSpeed;
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
	}

	/**
	 * Cost function setting of the routing.
	 */
	public int getCostf() {
		return mCostf;
	}

	public void setCostf(int costf) {
		mCostf = costf;
	}

	public boolean isRoundTour() {
		return mRoundTour;
	}

	/**
	 * Changing the flag drops the closing leg.
	 */
	public void setRoundTour(boolean roundTour) {
		if (mRoundTour != roundTour) {
			mResults.remove(-1);
		}
		mRoundTour = roundTour;
	}

	/*
	 * Way points
	 */

	public Vector<RoutingAddress> getItems() {
		return mItems;
	}

	public int getItemsSize() {
		return mItems.size();
	}

	public RoutingAddress getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Appends a way point; the closing leg is dropped.
	 */
	public void addItem(RoutingAddress item) {
		mItems.add(item);
		mResults.remove(-1);
	}

	/**
	 * Replaces a way point; the legs to and from it are dropped.
	 */
	public void setItem(int position, RoutingAddress item) {
		mItems.set(position, item);
		mResults.remove(2 * position - 1);
		mResults.remove(2 * position + 1);
		if (position == 0 || position == mItems.size() - 1) {
			mResults.remove(-1);
		}
	}

	/**
	 * Removes a way point; the legs to and from it are dropped, the later legs move down.
	 */
	public void removeItem(int position) {
		int oldSize = mItems.size();
		mItems.remove(position);
		Map<Integer, RoutingResult> kept = new HashMap<Integer, RoutingResult>();
		for (int i = 0; i + 1 < oldSize; i++) {
			RoutingResult leg = mResults.get(2 * i + 1);
			if (leg == null || i == position || i + 1 == position) {
				continue;
			}
			int newIndex = i < position ? i : i - 1;
			kept.put(2 * newIndex + 1, leg);
		}
		RoutingResult closing = mResults.get(-1);
		mResults.clear();
		mResults.putAll(kept);
		if (closing != null && position != 0 && position != oldSize - 1) {
			mResults.put(-1, closing);
		}
	}

	/**
	 * Removes a way point that was taken off the map (same as removeItem).
	 */
	public void removeItemFromMap(int position) {
		removeItem(position);
	}

	/*
	 * Legs
	 */

	public RoutingResult getResult(int index) {
		return mResults.get(index);
	}

	public void putResult(int index, RoutingResult result) {
		if (result == null) {
			mResults.remove(index);
		} else {
			mResults.put(index, result);
		}
	}

	/**
	 * Number of computed legs.
	 */
	public int getResultSize() {
		return mResults.size();
	}

	/**
	 * Indexes of the legs that are still missing (empty when the route is complete).
	 */
	public ArrayList<Integer> checkResults() {
		ArrayList<Integer> missing = new ArrayList<Integer>();
		for (int i = 0; i + 1 < mItems.size(); i++) {
			if (!mResults.containsKey(2 * i + 1)) {
				missing.add(2 * i + 1);
			}
		}
		if (mRoundTour && mItems.size() > 1 && !mResults.containsKey(-1)) {
			missing.add(-1);
		}
		return missing;
	}

	public void clearResults() {
		mResults.clear();
	}

	/**
	 * Drops way points, legs, title and object id; speed, cost function and round-tour flag stay.
	 */
	public void clear() {
		mItems.clear();
		mResults.clear();
		mTitle = null;
		mObjectId = null;
	}

	/**
	 * JSON form: {"title", "objectId", "speed", "costf", "roundTour", "items": [{"lat", "lon",
	 * "featureName", "thoroughfare", "subThoroughfare", "postalCode", "locality", "adminArea",
	 * "countryCode", "countryName", "locale", "needsUpdate"}], "results": {index: leg}}.
	 */
	public static class JsonAdapterFactory implements TypeAdapterFactory {
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!RoutingContainer.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			final TypeAdapter<Map<Integer, RoutingResult>> results = gson.getAdapter(new TypeToken<Map<Integer, RoutingResult>>() {
			});
			return (TypeAdapter<T>) new TypeAdapter<RoutingContainer>() {
				@Override
				public void write(JsonWriter out, RoutingContainer value) throws IOException {
					if (value == null) {
						out.nullValue();
						return;
					}
					out.beginObject();
					out.name("title").value(value.mTitle);
					out.name("objectId").value(value.mObjectId);
					out.name("speed").value(value.mSpeed);
					out.name("costf").value(value.mCostf);
					out.name("roundTour").value(value.mRoundTour);
					out.name("items").beginArray();
					for (RoutingAddress item : value.mItems) {
						out.beginObject();
						if (item.hasLatitude()) {
							out.name("lat").value(item.getLatitude());
						}
						if (item.hasLongitude()) {
							out.name("lon").value(item.getLongitude());
						}
						out.name("featureName").value(item.getFeatureName());
						out.name("thoroughfare").value(item.getThoroughfare());
						out.name("subThoroughfare").value(item.getSubThoroughfare());
						out.name("postalCode").value(item.getPostalCode());
						out.name("locality").value(item.getLocality());
						out.name("adminArea").value(item.getAdminArea());
						out.name("countryCode").value(item.getCountryCode());
						out.name("countryName").value(item.getCountryName());
						out.name("locale").value(item.getLocale() != null ? item.getLocale().toLanguageTag() : null);
						out.name("needsUpdate").value(item.needsUpdate());
						out.endObject();
					}
					out.endArray();
					out.name("results");
					results.write(out, value.mResults);
					out.endObject();
				}

				@Override
				public RoutingContainer read(JsonReader in) throws IOException {
					if (in.peek() == JsonToken.NULL) {
						in.nextNull();
						return null;
					}
					RoutingContainer result = new RoutingContainer();
					in.beginObject();
					while (in.hasNext()) {
						String name = in.nextName();
						if (in.peek() == JsonToken.NULL) {
							in.nextNull();
							continue;
						}
						if (name.equals("title")) {
							result.mTitle = in.nextString();
						} else if (name.equals("objectId")) {
							result.mObjectId = in.nextString();
						} else if (name.equals("speed")) {
							result.mSpeed = in.nextInt();
						} else if (name.equals("costf")) {
							result.mCostf = in.nextInt();
						} else if (name.equals("roundTour")) {
							result.mRoundTour = in.nextBoolean();
						} else if (name.equals("items")) {
							in.beginArray();
							while (in.hasNext()) {
								result.mItems.add(readItem(in));
							}
							in.endArray();
						} else if (name.equals("results")) {
							result.mResults.putAll(results.read(in));
						} else {
							in.skipValue();
						}
					}
					in.endObject();
					return result;
				}

				private RoutingAddress readItem(JsonReader in) throws IOException {
					Map<String, Object> values = new HashMap<String, Object>();
					in.beginObject();
					while (in.hasNext()) {
						String name = in.nextName();
						JsonToken token = in.peek();
						if (token == JsonToken.NULL) {
							in.nextNull();
						} else if (token == JsonToken.NUMBER) {
							values.put(name, in.nextDouble());
						} else if (token == JsonToken.BOOLEAN) {
							values.put(name, in.nextBoolean());
						} else if (token == JsonToken.STRING) {
							values.put(name, in.nextString());
						} else {
							in.skipValue();
						}
					}
					in.endObject();
					String localeTag = (String) values.get("locale");
					RoutingAddress item = new RoutingAddress(localeTag != null ? Locale.forLanguageTag(localeTag) : null);
					if (values.get("lat") instanceof Double) {
						item.setLatitude((Double) values.get("lat"));
					}
					if (values.get("lon") instanceof Double) {
						item.setLongitude((Double) values.get("lon"));
					}
					item.setFeatureName((String) values.get("featureName"));
					item.setThoroughfare((String) values.get("thoroughfare"));
					item.setSubThoroughfare((String) values.get("subThoroughfare"));
					item.setPostalCode((String) values.get("postalCode"));
					item.setLocality((String) values.get("locality"));
					item.setAdminArea((String) values.get("adminArea"));
					item.setCountryCode((String) values.get("countryCode"));
					item.setCountryName((String) values.get("countryName"));
					item.setNeedsUpdate(Boolean.TRUE.equals(values.get("needsUpdate")));
					return item;
				}
			};
		}
	}
}
