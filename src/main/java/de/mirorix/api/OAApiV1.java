/*
 * Gives the app one access point to the remote tour and POI web API and to the JSON files it
 * caches in app-private storage, with a read-only API cache consulted as a fallback. Most data
 * kinds take the same path. setLanguageInRequest adds the current language to a request,
 * loadStreamFromWebRequest fetches it, Gson parses it, and the result is written to a file named
 * by kind, language and id; readers try that file first and fall back to the web or the API cache.
 * Category lists ("oids" files) are streamed with JsonReader, so filterOids picks object positions
 * without building objects and getOidsElements decodes only those positions. The region tree lives
 * in a volatile field that a background preloader fills and that readers wait on with bounded
 * joins.
 */
package de.mirorix.api;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.apkexpansion.ApiCacheAccess;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.AppVersionInfo;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.comparators.AlphabetComparator;
import de.mirorix.geocoding.ReverseGeocoder;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.ProjectConfiguration;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.RegionType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.Weather;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;
import de.mirorix.views.ConditionFilterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through instance. It holds the application context and the
 * ApiSettings captured when it was created, so later changes to AppProperties' settings object are
 * seen only if that same object is mutated.
 */
public class OAApiV1 {

	/**
	 * Public constants shared with other classes; the two header names are reused by
	 * loadStreamFromWebRequest and recieveJSONObjectFromWeb for every request they send.
	 */
	public static final String APICACHE_FILE_EXTENSION = ".gz.ogg";
	public static final String USER_AGENT_HEADER_TYPE = "User-Agent";
	public static final String REFERER_HEADER_TYPE = "Referer";

	/**
	 * Every API request sends "Accept: application/json" built from this value and headerType.
	 */
	private static final String header = "application/json";
	private static final String headerType = "Accept";
	private static final String versionRequest = "/version";
	/**
	 * The API key is appended directly after "key=", so this path must stay last-parameter-free
	 * apart from the key.
	 */
	private static final String treeTopTippsRequest = "/toptipps?display=verbose&key=";
	/**
	 * Formatted with a RegionType id for the territory, then the API key is concatenated to
	 * complete the "key=" parameter.
	 */
	private static final String regionTreeRequestUnformatted = "region/tree?territory=%s&key=";
	private static final String geoGameRequest = "/geogaming";

	/**
	 * Written by the preloader thread and read by callers on other threads; volatile makes a tree
	 * assigned in preLoadRegionTree visible to getRegionTree once it has joined or checked the
	 * thread.
	 */
	private volatile ArrayList<Region> regionTree;
	/**
	 * Guards updateCategoryOids so that only one asynchronous category update runs at a time.
	 */
	private Thread updateCategoryOidsThread;
	/**
	 * Started by preLoadRegionTree; getRegionTree waits on it for up to 5 s and
	 * updateAndSaveRegionTree for up to 15 s before touching regionTree.
	 */
	private Thread regionTreePreLoaderThread;
	private ApiSettings mApiSettings;
	private Context context;
	/**
	 * Built lazily on first use from AppVersionInfo and then reused for all requests.
	 */
	private String userAgentHeaderValue;

	private static OAApiV1 unique = null;

	private OAApiV1(Context context) {
		this.context = context;
		this.mApiSettings = AppProperties.getApiSettings();
	}

	/**
	 * The first call creates the instance from ctx's application context; later calls return that
	 * same instance and ignore their ctx argument.
	 */
	public static OAApiV1 instance(Context ctx) {
		if (unique == null) {
			unique = new OAApiV1(ctx.getApplicationContext());
		}
		return unique;
	}

	public String getLinkForTourOrPoi(TourOrPoi tourorpoi) {
		return getLinkForTourOrPoi(tourorpoi.getId());
	}

	public String getLinkForTourOrPoi(String _id) {
		String base_host = context.getString(R.string.base_host_for_sharing);
		if (base_host == null || base_host.equals("")) {
			base_host = "www.vendor.example";
		}
		return String.format("http://%s/%s/r/%s/", base_host, mApiSettings.getLanguage(), _id);
	}

	/********************************************************************
	 * global methods for updating oids
	 *******************************************************************/

	/**
	 * receive objectIDList of given category
	 * 
	 * @param catId
	 *            category id
	 * @param treeType
	 *            TreeType = treetype (poi or tour)
	 * @return
	 */
	protected java.util.Set<String> getObjectIdListOfCategory(String catId, TreeType treeType) {
		// Returns every object id currently in the category (no lastModified filter), or null when
		// the request fails or the response lacks a "data" array or an "id" in any entry.
		// updateCategoryOids uses this full list to find objects deleted on the server.
		java.util.Set<String> objectIdList = new HashSet<String>();
		JSONObject objectIDs = getObjectsIDDataListFromWeb(catId, treeType, null, null);
		if (objectIDs == null) {
			return null;
		} else {
			try {
				JSONArray objectsidData = objectIDs.getJSONArray("data");
				for (int i = 0; i < objectsidData.length(); i++) {
					JSONObject objectData = objectsidData.getJSONObject(i);
					objectIdList.add(objectData.getString("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				objectIdList = null;
			}
			return objectIdList;
		}
	}

	/**
	 * receives an id-datalist from Web and creates one String for every group
	 * of 20 id's
	 * 
	 * @param catId
	 *            category id
	 * @param treeType
	 *            TreeType = treetype (poi or tour)
	 * @param lastModified
	 * @param dayofInspectionFilter
	 * @return
	 */
	public String[] createObjectsRequestString(String catId, TreeType treeType,
			String lastModified, String dayofInspectionFilter) {
		// Splits the ids of changed objects into comma-separated groups of at most
		// WebUtils.MAX_IDS_PER_REQUEST ids, each group being one batch for
		// receiveListTourOrPoisFromWeb. Returns null when the request fails, the JSON is malformed
		// or no "data" array is present.
		JSONObject objectIDs = getObjectsIDDataListFromWeb(catId, treeType, lastModified,
				dayofInspectionFilter);
		JSONArray objectsidData;
		String[] recievedIDStringsOfCategory = null;
		if (objectIDs == null) {
			return null;
		}
		try {
			objectsidData = objectIDs.optJSONArray("data");
			if (objectsidData != null) {

				// The count always adds one group. With a limit of 20, 45 ids give 45/20+1 = 3
				// groups (ids 0-19, 20-39, 40-44), while exactly 40 ids also give 3 groups, the
				// last being an empty string, and an empty list gives one empty string.
				int groupCount = (objectsidData.length() / WebUtils.MAX_IDS_PER_REQUEST) + 1;

				recievedIDStringsOfCategory = new String[groupCount];
				StringBuilder groupIds = new StringBuilder();

				for (int j = 0; j < groupCount; j++) {
					for (int i = WebUtils.MAX_IDS_PER_REQUEST * j; i < objectsidData.length() && i < WebUtils.MAX_IDS_PER_REQUEST * (j + 1); i++) {
						JSONObject objectData = objectsidData.getJSONObject(i);
						groupIds.append(objectData.getString("id"));
						// A comma goes after an id unless it is the last id overall or the last
						// slot of the current group, so with a limit of 20 index 19 gets no
						// trailing comma.
						if (i < objectsidData.length() - 1 && i < WebUtils.MAX_IDS_PER_REQUEST * (j + 1) - 1) {
							groupIds.append(",");
						}
					}
					recievedIDStringsOfCategory[j] = groupIds.toString();
					groupIds = new StringBuilder();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return recievedIDStringsOfCategory;
	}

	/**
	 * Chooses one of two sources. For TOPTIP it fetches the whole top-tips list and returns the
	 * "tag" entry whose id equals catId, ignoring lastModified and dayofInspectionFilter. For
	 * every other tree type it requests the category's object list. It returns null when the
	 * category isn't found or the request fails.
	 */
	private JSONObject getObjectsIDDataListFromWeb(String catId, TreeType treeType,
			String lastModified, String dayofInspectionFilter) {
		String requestString = null;
		if (treeType == TreeType.TOPTIP) {
			JSONObject advancedToptipps = recieveJSONObjectFromWeb(treeTopTippsRequest
					+ mApiSettings.getApiKey());
			if (advancedToptipps != null) {
				try {
					JSONArray tagList = advancedToptipps.getJSONArray("tag");
					for (int i = 0; i < tagList.length(); i++) {
						JSONObject currentObject = tagList.getJSONObject(i);
						// The returned tag object itself must carry the "data" array that the
						// callers read.
						if (currentObject.getString("id").equals(catId)) {
							return currentObject;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// HUT is fetched as "pois"; other tree types use their lowercase enum name plus "s",
			// for example a type named TOUR becomes "/category/<id>/tours?key=...&fallback=true".
			// The German locale keeps the lowercasing independent of the device locale.
			requestString = "/category/" + catId
					+ "/"
					+ ((treeType == TreeType.HUT) ? "poi"
							: treeType.name().toLowerCase(Locale.GERMANY)) + "s?" + "key="
					+ mApiSettings.getApiKey() + "&fallback=true";
			if (dayofInspectionFilter != null) {
				requestString = requestString.concat("&dayOfInspection=" + dayofInspectionFilter);
			}
			if (lastModified != null) {
				// lastModified is expected in milliseconds as returned by getLastModified, so only
				// objects changed after the last saved update are listed.
				requestString = requestString.concat("&lastModifiedAfter=" + lastModified);
			}
		}
		if (requestString != null) {
			return recieveJSONObjectFromWeb(requestString);
		}
		return null;
	}

	/********************************************************************
	 * methods for requesting a JSONObject (internal storage, and from web)
	 *******************************************************************/
	private JSONObject recieveJSONObjectFromWeb(String requestString) {
		// Fetches and parses one JSON object from the project API. The language is added first, so
		// every response matches mApiSettings' current language. Returns null on unknown host,
		// I/O, protocol or JSON errors.
		requestString = setLanguageInRequest(requestString);
		DefaultHttpClient client = MyApplication.getHttpClient();
		HttpGet request = new HttpGet(MyApplication.getProjectHostUrl()
				+ mApiSettings.getProjectId() + requestString);
		// The full URL is project host + project id + request path, so requestString must begin
		// with "/" or with whatever separator the project id needs.
		Log.d(this.getClass(), "receiveJSONObjectFromWeb: RequestString: "
				+ MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + requestString);
		request.addHeader(headerType, header);
		request.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());
		try {
			HttpResponse response = client.execute(request);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			InputStream inputstream = entity.getContent();

			InputStreamReader ipsr = new InputStreamReader(inputstream);
			BufferedReader reader = new BufferedReader(ipsr);

			String line = "";
			StringBuilder sb = new StringBuilder();
			// readLine drops line breaks; that is harmless for JSON because newlines only separate
			// tokens.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject objectlistObject = new JSONObject(sb.toString());
			Log.e(this.getClass(), objectlistObject.toString());
			inputstream.close();
			ipsr.close();
			reader.close();
			request.abort();
			entity.consumeContent();
			// After a successful read the shared client's cookies are cleared and its connection
			// manager is shut down, so the next MyApplication.getHttpClient call has to supply a
			// usable client.
			client.getCookieStore().clear();
			client.getConnectionManager().shutdown();
			Log.d(this.getClass(), "recieveJSONObjectFromWeb: Request erfolgreich");
			return objectlistObject;
		} catch (UnknownHostException e) {
			Log.d(this.getClass(), "recieveJSONObjectFromWeb: UnknownHostException catched");
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(this.getClass(), "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		} finally {
			// Aborting in finally also releases the connection when an exception skipped the
			// cleanup above.
			request.abort();
		}
		return null;
	}

	/**
	 * Reads a JSON object from the bundled API cache instead of internal storage; returns null
	 * when the entry can't be opened or parsed. getLastModified uses it as a fallback.
	 */
	private JSONObject receiveJSONObjectFromFile(String filename) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ApiCacheAccess.getCacheStream(context, filename)));

			String line = "";
			StringBuilder sb = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject tmp = new JSONObject(sb.toString());
			reader.close();
			return tmp;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the web and cache readers, this one passes every failure to the caller, so the caller
	 * can tell a missing file (IOException) apart from broken content (JSONException).
	 */
	private JSONObject recieveJSONObjectFromInternalStorage(String filename)
			throws FileNotFoundException, IOException, JSONException {

		FileInputStream listInputStream = context.openFileInput(filename);
		InputStreamReader listInputStreamReader = new InputStreamReader(listInputStream);
		BufferedReader reader = new BufferedReader(listInputStreamReader);
		String line = "";
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		JSONObject tmp = new JSONObject(sb.toString());
		reader.close();
		listInputStreamReader.close();
		listInputStream.close();
		return tmp;
	}

	/**
	 * Replaces the whole private file with the given bytes; failures are only logged, so callers
	 * can't tell whether the write happened.
	 */
	private void writeJSONToInternalStorage(String filename, byte[] serializedList) {
		try {
			FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
			output.write(serializedList);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/********************************************************************
	 * lastModified handler for categories
	 *******************************************************************/

	/**
	 * returns the "lastModfied"-value (as a String) of the given Category
	 * 
	 * @param catID
	 *            category id
	 * @return "lastModfied"-value of given category
	 */
	public String getLastModified(String catID) {
		// The value is stored in seconds by writeLastModifiedToInternalStorage and returned in
		// milliseconds as a string, for example a stored 1234 becomes "1234000". The internal file
		// is tried first, then the API cache. Returns null when neither has the file, when the
		// JSON is broken or when the "lastmodified" key is missing.
		String lastModifiedString = null;
		String filename = "lastmodified-" + mApiSettings.getLanguage() + "-" + catID;
		JSONObject lastModifiedObject = null;
		try {
			lastModifiedObject = recieveJSONObjectFromInternalStorage(filename);
		} catch (IOException e1) {
			lastModifiedObject = receiveJSONObjectFromFile(filename);
			if (lastModifiedObject == null) {
				return lastModifiedString;
			}
		} catch (JSONException e) {
			Log.e(this.getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
			return lastModifiedString;
		}
		try {
			double d = 0.0;
			d = lastModifiedObject.getDouble("lastmodified");
			lastModifiedString = Long.toString((long) (d * 1000.0));

		} catch (JSONException e) {
			Log.e(this.getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
		}
		return lastModifiedString;
	}

	/**
	 * saves the lastModified timestamp of a category to the internal storage
	 * 
	 * @param categoryId
	 *            String categoryId is the id of the updated category
	 */
	protected void writeLastModifiedToInternalStorage(String categoryId) {
		// Stored in whole seconds, the unit getLastModified multiplies back by 1000.
		long currentTimeStamp = System.currentTimeMillis() / 1000;
		try {
			JSONObject currentTimeStampObject = new JSONObject();
			currentTimeStampObject.put("lastmodified", currentTimeStamp);
			// The key must match the one getLastModified builds ("lastmodified-" + language + "-"
			// + id); cacheGsonsToInternalStorage passes its category string here, so each list
			// file gets its own timestamp.
			writeJSONToInternalStorage(("lastmodified-" + mApiSettings.getLanguage() + "-" + categoryId),
					currentTimeStampObject.toString().getBytes());
		} catch (JSONException e) {
			Log.e(this.getClass(), "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Removes a condition everywhere it is cached for the current language: first its detail file,
	 * then its entry in every per-category, per-time-range list of the condition tree. Each list
	 * file is handled on its own, so an error in one is logged and the loop goes on.
	 */
	public void removeCondition(String conditionOID) {
		removeDetailedGsonFromInternalStorage(conditionOID);
		Log.i(this.getClass(), "delete condition " + conditionOID + " from internal storage");
		CategoryItem condCat = OAApiV2.instance(context).getCategoryTree(context, TreeType.CONDITION);
		// The lists are cached per top category of the tree (the root's id "0" names none).
		for (String catId : condCat.getIdOrChildIds().split(","))
		for (ConditionFilterView.TimeFilterValue timeFilterValue : ConditionFilterView.TimeFilterValue.values()) {
			// The list file name has the form "oids-<lang>-<catId>-<range>". Writing back with
			// catId + "-" + range through cacheGsonsToInternalStorage, which adds the same
			// "oids-<lang>-" prefix, overwrites this very file and also refreshes its lastmodified
			// entry.
			String filename = ("oids-" + mApiSettings.getLanguage() + "-" + catId + "-" + timeFilterValue.getRange());
			try {
				// A missing file gives an empty list here, so nothing is removed or rewritten for
				// that combination.
				ArrayList<TourOrPoi> cachedGsons = receiveGsonsFromInternalStorage(filename);
				TourOrPoi conditionToBeDeleted = null;
				for (TourOrPoi t : cachedGsons) {
					if (t.getId().equals(conditionOID)) {
						conditionToBeDeleted = t;
						break;
					}
				}
				// The file is rewritten only when the condition was actually found and removed, so
				// untouched lists keep their lastmodified time.
				if (conditionToBeDeleted != null && cachedGsons.remove(conditionToBeDeleted)) {
					Log.i(this.getClass(), "condition " + conditionOID + " deleted successfully from " + filename);
					cacheGsonsToInternalStorage(catId + "-" + timeFilterValue.getRange(), cachedGsons);
				}
			} catch (Exception e) {
				Log.e(this.getClass(), "error occured while deleting condition " + conditionOID);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Inserts "/Offline" before the first " (" of the normal user agent, for example "A (B)"
	 * becomes "A/Offline (B)". A value without " (" is returned unchanged.
	 */
	public String getUserAgentOfflineHeaderValue() {

		return getUserAgentHeaderValue().replace(" (", "/Offline (");
	}

	public String getUserAgentHeaderValue() {
		if (userAgentHeaderValue == null) {
			AppVersionInfo versionInfo = new AppVersionInfo(context);
			userAgentHeaderValue = versionInfo.getUserAgentHeaderValue();
		}
		return userAgentHeaderValue;
	}

	public String getRefererHeaderValue(boolean useOfflineHeader) {
		// The referer is the API key followed by "://offline" or "://online".
		return mApiSettings.getApiKey().concat((useOfflineHeader) ? "://offline" : "://online");
	}

	/**
	 * Adds the selected items' ids to the persisted set and flags each item as saved offline. The
	 * item objects are flagged even if writing the file fails. The whole set is rewritten as a
	 * JSON array of strings in the private file "saveOfflineSet".
	 */
	public void addToSaveOfflineSet(ArrayList<TourOrPoi> mSelectedItems) {
		HashSet<String> serializedOfflineSet = getSaveOfflineSet();
		for (TourOrPoi top : mSelectedItems) {
			serializedOfflineSet.add(top.getId());
			top.setSavedOffline(true);
		}
		try {
			FileOutputStream fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String string : serializedOfflineSet) {
				gson.toJson(string, String.class, writer);
			}
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Rewrites the file only when the id was in the set; otherwise nothing is written.
	 */
	public void removeFromSaveOfflineSet(TourOrPoi top) {
		HashSet<String> oids = getSaveOfflineSet();
		if (oids.contains(top.getId())) {
			oids.remove(top.getId());
			try {
				FileOutputStream fos = context.openFileOutput("saveOfflineSet",
						Context.MODE_PRIVATE);
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
				Gson gson = new Gson();
				writer.beginArray();
				for (String string : oids) {
					gson.toJson(string, String.class, writer);
				}
				writer.endArray();
				writer.close();
				fos.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Reads the JSON string array written by addToSaveOfflineSet. A missing or unreadable file
	 * gives an empty set, and a partly read set is cleared, so callers never get a partial result
	 * from an I/O failure.
	 */
	public HashSet<String> getSaveOfflineSet() {
		HashSet<String> serializedOfflineSet = new HashSet<String>();
		try {
			JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput("saveOfflineSet")));
			Gson gson = new Gson();
			reader.beginArray();
			while (reader.hasNext()) {
				String oid = gson.fromJson(reader, String.class);
				serializedOfflineSet.add(oid);
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			Log.d(getClass(), "no offline-set found.");
			// Discards ids read before an IOException, so a file broken part-way counts as no set
			// at all.
			serializedOfflineSet.clear();
		}
		return serializedOfflineSet;
	}

	/**
	 * Returns File.delete's result: false when the file was absent or couldn't be removed.
	 */
	public boolean deleteSaveOfflineSet() {
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "saveOfflineSet");
		return file.delete();
	}

	/********************************************************************
	 * Region stuff
	 *******************************************************************/
	public ArrayList<Region> getRegionTree() {
		// If the preloader is still reading, its priority is raised and this call waits at most 5
		// s for it; after that the tree is read here if it is still null. Being interrupted clears
		// the field so that the read below runs.
		if (regionTreePreLoaderThread != null && regionTreePreLoaderThread.isAlive()) {
			try {
				regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				regionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e) {
				regionTree = null;
				e.printStackTrace();
			}
		}
		if (regionTree == null) {
			try {
				JsonReader reader;
				try {
					Log.e(getClass(), "lookin for " + getRegionTreeFilename());
					// Internal storage holds the tree written by updateAndSaveRegionTree; when it
					// is absent the bundled API cache copy is used.
					reader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
				} catch (FileNotFoundException e) {
					reader = new JsonReader(new InputStreamReader(
							ApiCacheAccess.getCacheStream(context, getRegionTreeFilename())));
				}
				ArrayList<Region> tree = new ArrayList<Region>();
				Gson gson = new Gson();
				reader.beginArray();
				while (reader.hasNext()) {
					Region regionGson = gson.fromJson(reader, Region.class);
					tree.add(regionGson);
				}
				reader.endArray();
				reader.close();
				// The field is only set after the whole array parsed, so other readers never see a
				// half-filled tree.
				regionTree = tree;
			} catch (Exception e) {
				e.printStackTrace();
				regionTree = null;
				// Any parse or read failure deletes the internal file, so the next call falls back
				// to the API cache copy instead of failing on the same broken file.
				context.deleteFile(getRegionTreeFilename());
			}
		}
		return regionTree;
	}

	/**
	 * removes invalid entries from a region-tree and replaces duplicate
	 * regions by a single shared instance
	 * 
	 * @param regionTree
	 *            complete regiontree which should be cleaned up
	 * @param listForSingleRegions
	 *            optional list that is filled with all single regions, sorted
	 *            alphabetically
	 */
	public void cleanUpRegionTree(List<Region> regionTree, List<Region> listForSingleRegions) {
		// delete double regions
		if (regionTree != null) {
			// Walks three levels (top regions, their child regions, and the leaf regions below
			// those). Top and middle entries that are null or have no child list are removed.
			// Leaves are deduplicated by id, so a leaf that appears under two parents is replaced
			// by the first instance seen, and every kept region gets its checked flag reset.
			Map<String, Region> singleRegions = new HashMap<String, Region>();
			for (Iterator<Region> it = regionTree.iterator(); it.hasNext();) {
				Region supercat = it.next();
				if (supercat == null || supercat.getRegion() == null) {
					it.remove();
				} else {
					supercat.setCheckedContent(false);
					for (Iterator<Region> it2 = supercat.getRegion().iterator(); it2.hasNext();) {
						Region cat = it2.next();
						if (cat == null || cat.getRegion() == null) {
							it2.remove();
						} else {
							cat.setCheckedContent(false);
							ArrayList<Region> lowerList = cat.getRegion();
							for (int i = 0; i < lowerList.size(); i++) {

								Region lowerRegion = lowerList.get(i);
								// Null leaves are left in place, not removed, and are not added to
								// the single-region list.
								if (lowerRegion != null) {

									if (singleRegions.containsKey(lowerRegion.getId())) {
										// Replacing the list slot with the shared instance means
										// that later checking one copy of a region changes it
										// under every parent.
										lowerList.set(i, singleRegions.get(lowerRegion.getId()));
									} else {
										lowerRegion.setCheckedContent(false);
										singleRegions.put(lowerRegion.getId(), lowerRegion);
									}
								}
							}
						}
					}
				}
			}
			// The optional output list receives each distinct leaf once, sorted by
			// AlphabetComparator; its earlier contents are dropped.
			if (listForSingleRegions != null) {
				listForSingleRegions.clear();
				listForSingleRegions.addAll(singleRegions.values());
				Collections.sort(listForSingleRegions, new AlphabetComparator());
			}
		}
	}

	/**
	 * Returns the preselected ids first, followed by the ids of all leaf regions whose bounding
	 * box contains the location. An id that is both preselected and matched appears twice. When no
	 * region tree can be loaded, preselectedRegions itself is returned unchanged, possibly null.
	 */
	public String[] getRegionsFromUserLocation(Location userLoc, String[] preselectedRegions) {
		String[] resultRegionIds = preselectedRegions;

		ArrayList<Region> tree = getRegionTree();
		if (tree != null) {

			List<Region> listRegions = new ArrayList<Region>();
			// cleanUpRegionTree changes the shared tree in place and fills listRegions with the
			// distinct leaves that are tested below.
			cleanUpRegionTree(tree, listRegions);

			double latitude = userLoc.getLatitude();
			double longitude = userLoc.getLongitude();
			Set<String> idResult = new HashSet<String>();
			for (Region region : listRegions) {
				if (region.isInBbox(latitude, longitude)) {
					idResult.add(region.getId());
				}

			}
			String[] regionsResult = new String[idResult.size()];
			idResult.toArray(regionsResult);
			if (preselectedRegions != null && preselectedRegions.length > 0) {
				resultRegionIds = new String[preselectedRegions.length + regionsResult.length];
				System.arraycopy(preselectedRegions, 0, resultRegionIds, 0,
						preselectedRegions.length);
				System.arraycopy(regionsResult, 0, resultRegionIds, preselectedRegions.length,
						regionsResult.length);
			} else {
				resultRegionIds = regionsResult;
			}
		}
		return resultRegionIds;
	}

	/**
	 * Downloads region trees from the web, drops blacklisted children, and replaces the cached
	 * tree file only after every download has succeeded. Returns false for an invalid
	 * regionTreeMode, a failed download, a failed rename, or when the new file is discarded
	 * because no tree could ever be loaded from the existing one.
	 */
	public boolean updateAndSaveRegionTree() {
		boolean couldUpdate = true;

		int regionTreeMode = AppProperties.getRegionTreeMode();
		if (regionTreeMode >= 0 && regionTreeMode < RegionType.values().length) {
			try {
				List<Integer> blacklist = loadRegionBlacklist();
				FileOutputStream fos;
				OutputStreamWriter fWriter;
				JsonWriter jWriter;
				// Output goes to a temporary file first, so a failed download leaves the current
				// tree file untouched.
				fos = context.openFileOutput("regiontree-temp", Context.MODE_PRIVATE);
				fWriter = new OutputStreamWriter(fos);
				jWriter = new JsonWriter(fWriter);
				Gson gson = new Gson();
				jWriter.beginArray();
				int from = regionTreeMode;
				int to = regionTreeMode + 1;
				// RegionAll fetches every RegionType from index 1 to the end, so with four types
				// the loop runs for 1, 2 and 3. Any other mode fetches just its own type.
				if (RegionType.values()[regionTreeMode] == RegionType.RegionAll) {
					from = 1;
					to = RegionType.values().length;
				}
				for (int i = from; i < to; i++) {
					Region tree = recieveRegionTreeFromWeb(String.format(regionTreeRequestUnformatted,
							RegionType.values()[i].getId()).concat(mApiSettings.getApiKey()));
					if (tree == null) {
						Log.e(getClass(), "Error while updating regiontree. Received nulltree from webapi");
						jWriter.endArray();
						jWriter.close();
						// On a null tree the temp file is closed with a valid partial array but
						// not renamed, so the old tree stays in use.
						return false;
					}
					
					// remove blacklisted child regions
					tree.filterBlacklist(blacklist);
					
					gson.toJson(tree, Region.class, jWriter);
				}
				jWriter.endArray();
				jWriter.close();

				if (regionTreePreLoaderThread != null && regionTreePreLoaderThread.isAlive()) {
					try {
						// Waits for a running preloader so that regionTree reflects the old file
						// before deciding whether to replace it.
						regionTreePreLoaderThread.join(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				File tempFile = new File(context.getFilesDir(), "regiontree-temp");
				String filename = getRegionTreeFilename();
				File oldFile = new File(context.getFilesDir(), filename);

				// If the existing file exists but could not be loaded into regionTree, the new
				// download is thrown away and the old file kept; otherwise the old file is deleted
				// and the temp file renamed into its place.
				if (regionTree == null && oldFile.exists()) {
					tempFile.delete();
					couldUpdate = false;
				} else {
					oldFile.delete();
					couldUpdate = tempFile.renameTo(oldFile);
				}

			} catch (Exception e) {
				e.printStackTrace();
				couldUpdate = false;
			}
		} else {
			Log.e(getClass(), "Error while updating regionTree...AlpBuilder set wrong regionTreeMode");
			couldUpdate = false;
		}
		return couldUpdate;
	}
	
	/**
	 * Fetches a comma-separated list of region ids from a fixed settings URL. An empty or
	 * unreachable response, or any entry that isn't a plain integer (spaces or a trailing comma
	 * included), makes the method return the built-in fallback list instead.
	 */
	private List<Integer> loadRegionBlacklist() {
		Log.i(getClass(), "loading region blacklist");
		String httpRequest = "http://mobileapps.vendor.example/settings/regionsblacklist.txt";
		
		InputStream inputStream = loadStreamFromWebRequest(httpRequest);
		
	    StringBuilder sb = new StringBuilder();
	    if (inputStream != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		    String line;
		    try {
				while ((line = br.readLine()) != null) {
				    sb.append(line);
				}
			} catch (IOException e) {
				Log.e(getClass(), "error while loading region blacklist");
				e.printStackTrace();
			} finally {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    }
	    // substring(0) never returns null, so only the length check below matters.
	    String s = sb.substring(0);
	    
	    if (s != null && s.length() > 0) {
	    	Log.i(getClass(), "region blacklist loaded: " + s);
	    	String[] content = s.split(",");
	    	
	    	List<Integer> list = new ArrayList<Integer>();
	    	try {
	    		for (String id : content) {
	    			// A single entry that fails to parse discards every id parsed so far and ends
	    			// in the fallback list.
	    			list.add(Integer.parseInt(id));
	    		}
	    		return list;
	    	} catch (NumberFormatException e) {
	    		Log.e(getClass(), "error while parsing region blacklist");
	    	}
	    }
	    
	    Log.i(getClass(), "region blacklist not valid");
	    // take fallback blacklist
	    Integer[] array = new Integer[] {  
	    		    3113,3115,3117,3118,3119,3120,3121,3122,
	    		    3123,3124,3125,3126,3127
	    		  };
    	// Arrays.asList gives a fixed-size list; filterBlacklist must only read it.
    	return Arrays.asList(array);
	}

	/********************************************************************
	 * Category Handling for updating datalists
	 *******************************************************************/
	public Map<String, Integer> getRegionIdsOfCategory(String categoryID, String[] sourceIds) {
		// Counts how many objects of the category list name each region, for example objects with
		// regions ["a","b"] and ["b"] give {a=1, b=2}. The TreeMap keeps the keys sorted by id.
		// When sourceIds are given, only objects at the positions filterOids matched are counted.
		// Returns null on I/O errors.
		Map<String, Integer> foundRegionsResult = new TreeMap<String, Integer>();
		String filename = "oids-" + mApiSettings.getLanguage() + "-" + categoryID;
		try {
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));
			} catch (FileNotFoundException e) {
				Log.e(getClass(), "FileNotFound - looking in ApiCache ... ");
				reader = new JsonReader(new InputStreamReader(ApiCacheAccess.getCacheStream(
						context, filename)));
			}

			Set<Integer> filterResultPositions = null;
			if (sourceIds != null && sourceIds.length > 0) {
				// filterOids reads the same file in its own pass and returns 0-based positions,
				// which posCount below must match entry for entry.
				filterResultPositions = filterOids(filename, null, sourceIds, null);
			}

			int posCount = 0;
			reader.beginArray();
			while (reader.hasNext()) {
				if (filterResultPositions == null || filterResultPositions.contains(posCount)) {
					boolean hasRegion = true;
					reader.beginObject();
					// Skips fields until "regions"; if the object ends before it, the object is
					// counted as having no regions.
					while (!reader.nextName().equals("regions")) {
						reader.skipValue();
						if (reader.peek() == JsonToken.END_OBJECT) {
							hasRegion = false;
							break;
						}
					}
					if (hasRegion) {
						reader.beginArray();
						while (reader.peek() != JsonToken.END_ARRAY) {
							String r = reader.nextString();
							foundRegionsResult.put(r, (foundRegionsResult.containsKey(r) ? foundRegionsResult.get(r) : 0) + 1);
						}
						reader.endArray();
						// Consumes the fields after "regions" so that endObject lines up with the
						// end of this object.
						while (reader.peek() != JsonToken.END_OBJECT) {
							reader.nextName();
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
				posCount++;
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			foundRegionsResult = null;
		}
		return foundRegionsResult;
	}

	/**
	 * Returns null when there is no file or no filter at all, meaning "take everything". Otherwise
	 * it returns the 0-based positions of list entries that pass every active filter: an entry
	 * passes a filter when any of its values equals any filter value. Filters given as empty
	 * arrays are inactive. The file is read once, front to back, without building objects. Returns
	 * null on I/O errors.
	 */
	private Set<Integer> filterOids(String oidFile, String[] filterRegions, String[] filterSourceIds, String[] filterObjectIds) throws IOException {
		Set<Integer> tourPositions;
		if (oidFile == null || (filterRegions == null && filterSourceIds == null && filterObjectIds == null)) {
			tourPositions = null;
		} else {
			try {
				boolean onRegions = (filterRegions != null && filterRegions.length > 0);
				boolean onSourceIds = (filterSourceIds != null && filterSourceIds.length > 0);
				boolean onOids = (filterObjectIds != null && filterObjectIds.length > 0);
				// JsonReader for filtering
				tourPositions = new HashSet<Integer>();
				JsonReader reader;
				try {
					reader = new JsonReader(new InputStreamReader(context.openFileInput(oidFile)));
				} catch (FileNotFoundException e) {
					reader = new JsonReader(new InputStreamReader(
							ApiCacheAccess.getCacheStream(context, oidFile)));
				}
				reader.beginArray();

				int posCount = 0;
				while (reader.hasNext()) {
					String owner = null;
					reader.beginObject();

					// Stops at whichever active field occurs first in this object. Because the
					// reader moves forward only, the remaining active filters are then looked for
					// among the later fields, which works for any field order since no active
					// field lies before this one.
					while (true) {
						owner = reader.nextName();
						if ((owner.equals("regions") && onRegions)
								|| (owner.equals("sourceId") && onSourceIds)
								|| (owner.equals("id") && onOids)) {
							break;
						} else {
							reader.skipValue();
							if (reader.peek() == JsonToken.END_OBJECT) {
								owner = null;
								break;
							}
						}
					}

					// owner stays null when the object has none of the active fields, so the entry
					// is not added.
					if (owner != null) {
						boolean positionAdded = false;
						if (owner.equals("sourceId")) {
							String currentSourceId = reader.nextString();
							for (int i = 0; i < filterSourceIds.length; i++) {
								if (filterSourceIds[i].equals(currentSourceId)) {
									positionAdded = true;
									break;
								}
							}
							// only if there is another filter
							if (positionAdded && (onRegions || onOids)) {
								positionAdded = false;
								while (true) {
									owner = reader.nextName();
									if ((owner.equals("regions") && onRegions)
											|| (owner.equals("id") && onOids)) {
										break;
									} else {
										reader.skipValue();
										if (reader.peek() == JsonToken.END_OBJECT) {
											owner = null;
											break;
										}
									}
								}
								if (owner != null) {
									if (owner.equals("regions")) {
										reader.beginArray();
										while (reader.peek() != JsonToken.END_ARRAY) {
											if (!positionAdded) {
												String currentRegionId = reader.nextString();
												for (int i = 0; i < filterRegions.length; i++) {
													if (currentRegionId.equals(filterRegions[i])) {
														// A region match adds the position at once; if a
														// further filter follows, it is removed again below
														// and the final add at the end of the object
														// decides.
														tourPositions.add(posCount);
														positionAdded = true;
														break;
													}
												}
											} else {
												reader.skipValue();
											}
										}
										reader.endArray();
										// only if there is another filter
										if (positionAdded && onOids) {
											positionAdded = false;
											tourPositions.remove(posCount);
											while (true) {
												owner = reader.nextName();
												if (owner.equals("id")) {
													break;
												} else {
													reader.skipValue();
													if (reader.peek() == JsonToken.END_OBJECT) {
														owner = null;
														break;
													}
												}
											}
											if (owner != null) {
												String currentObjectId = reader.nextString();
												for (int i = 0; i < filterObjectIds.length; i++) {
													if (filterObjectIds[i].equals(currentObjectId)) {
														positionAdded = true;
														break;
													}
												}
											}
										}
									} else if (owner.equals("id")) {
										String currentObjectId = reader.nextString();
										for (int i = 0; i < filterObjectIds.length; i++) {
											if (filterObjectIds[i].equals(currentObjectId)) {
												positionAdded = true;
												break;
											}
										}
										// The id matched; with a region filter too, the entry is
										// only kept if one of its later "regions" values matches.
										if (positionAdded && onRegions) {
											positionAdded = false;

											while (true) {
												owner = reader.nextName();
												if (owner.equals("regions")) {
													break;
												} else {
													reader.skipValue();
													if (reader.peek() == JsonToken.END_OBJECT) {
														owner = null;
														break;
													}
												}
											}
											if (owner != null) {
												reader.beginArray();
												while (reader.peek() != JsonToken.END_ARRAY) {
													if (!positionAdded) {
														String currentRegionId = reader.nextString();
														for (int i = 0; i < filterRegions.length; i++) {
															if (currentRegionId
																	.equals(filterRegions[i])) {
																tourPositions.add(posCount);
																positionAdded = true;
																break;
															}
														}
													} else {
														reader.skipValue();
													}
												}
												reader.endArray();
											}
										}
									}
								}
							}
						} else if (owner.equals("regions")) {
							reader.beginArray();
							while (reader.peek() != JsonToken.END_ARRAY) {
								if (!positionAdded) {
									String currentRegionId = reader.nextString();
									for (int i = 0; i < filterRegions.length; i++) {
										if (currentRegionId.equals(filterRegions[i])) {
											tourPositions.add(posCount);
											positionAdded = true;
											break;
										}
									}
								} else {
									reader.skipValue();
								}
							}
							reader.endArray();
							// only if there is another filter
							if (positionAdded && (onSourceIds || onOids)) {
								positionAdded = false;
								tourPositions.remove(posCount);
								while (true) {
									owner = reader.nextName();
									if ((owner.equals("sourceId") && onSourceIds)
											|| (owner.equals("id") && onOids)) {
										break;
									} else {
										reader.skipValue();
										if (reader.peek() == JsonToken.END_OBJECT) {
											owner = null;
											break;
										}
									}
								}
								if (owner != null) {
									if (owner.equals("sourceId")) {
										String currentSourceId = reader.nextString();
										for (int i = 0; i < filterSourceIds.length; i++) {
											if (filterSourceIds[i].equals(currentSourceId)) {
												positionAdded = true;
												break;
											}
										}
										if (positionAdded && onOids) {
											positionAdded = false;
											while (true) {
												owner = reader.nextName();
												if (owner.equals("id")) {
													break;
												} else {
													reader.skipValue();
													if (reader.peek() == JsonToken.END_OBJECT) {
														owner = null;
														break;
													}
												}
											}
											if (owner != null) {
												String currentObjectId = reader.nextString();
												for (int i = 0; i < filterObjectIds.length; i++) {
													if (filterObjectIds[i].equals(currentObjectId)) {
														positionAdded = true;
														break;
													}
												}
											}
										}
									} else if (owner.equals("id")) {
										String currentObjectId = reader.nextString();
										for (int i = 0; i < filterObjectIds.length; i++) {
											if (filterObjectIds[i].equals(currentObjectId)) {
												positionAdded = true;
												break;
											}
										}
										if (positionAdded && onSourceIds) {
											positionAdded = false;
											while (true) {
												owner = reader.nextName();
												if (owner.equals("sourceId")) {
													break;
												} else {
													reader.skipValue();
													if (reader.peek() == JsonToken.END_OBJECT) {
														owner = null;
														break;
													}
												}
											}
											if (owner != null) {
												String currentSourceId = reader.nextString();
												for (int i = 0; i < filterSourceIds.length; i++) {
													if (filterSourceIds[i].equals(currentSourceId)) {
														positionAdded = true;
														break;
													}
												}
											}
										}
									}
								}
							}
						} else if (owner.equals("id")) {
							String currentObjectId = reader.nextString();
							for (int i = 0; i < filterObjectIds.length; i++) {
								if (filterObjectIds[i].equals(currentObjectId)) {
									positionAdded = true;
									break;
								}
							}
							if (positionAdded && (onRegions || onSourceIds)) {
								positionAdded = false;
								while (true) {
									owner = reader.nextName();
									if ((owner.equals("regions") && onRegions)
											|| (owner.equals("sourceId") && onSourceIds)) {
										break;
									} else {
										reader.skipValue();
										if (reader.peek() == JsonToken.END_OBJECT) {
											owner = null;
											break;
										}
									}
								}
								if (owner != null) {
									if (owner.equals("regions")) {
										reader.beginArray();
										while (reader.peek() != JsonToken.END_ARRAY) {
											if (!positionAdded) {
												String currentRegionId = reader.nextString();
												for (int i = 0; i < filterRegions.length; i++) {
													if (currentRegionId.equals(filterRegions[i])) {
														tourPositions.add(posCount);
														positionAdded = true;
														break;
													}
												}
											} else {
												reader.skipValue();
											}
										}
										reader.endArray();
										if (positionAdded && onSourceIds) {
											positionAdded = false;
											tourPositions.remove(posCount);

											while (true) {
												owner = reader.nextName();
												if (owner.equals("sourceId")) {
													break;
												} else {
													reader.skipValue();
													if (reader.peek() == JsonToken.END_OBJECT) {
														owner = null;
														break;
													}
												}
											}
											if (owner != null) {
												String currentSourceId = reader.nextString();
												for (int i = 0; i < filterSourceIds.length; i++) {
													if (filterSourceIds[i].equals(currentSourceId)) {
														positionAdded = true;
														break;
													}
												}
											}
										}
									} else if (owner.equals("sourceId")) {
										String currentSourceId = reader.nextString();
										for (int i = 0; i < filterSourceIds.length; i++) {
											if (filterSourceIds[i].equals(currentSourceId)) {
												positionAdded = true;
												break;
											}
										}
										if (positionAdded && onRegions) {
											positionAdded = false;
											while (true) {
												owner = reader.nextName();
												if (owner.equals("regions")) {
													break;
												} else {
													reader.skipValue();
													if (reader.peek() == JsonToken.END_OBJECT) {
														owner = null;
														break;
													}
												}
											}
											if (owner != null) {
												reader.beginArray();
												while (reader.peek() != JsonToken.END_ARRAY) {
													if (!positionAdded) {
														String currentRegionId = reader.nextString();
														for (int i = 0; i < filterRegions.length; i++) {
															if (currentRegionId
																	.equals(filterRegions[i])) {
																tourPositions.add(posCount);
																positionAdded = true;
																break;
															}
														}
													} else {
														reader.skipValue();
													}
												}
												reader.endArray();
											}
										}
									}
								}
							}

						}
						// Final decision for this entry; adding an already present position leaves
						// the set unchanged.
						if (positionAdded) {
							tourPositions.add(posCount);
						}
					}

					// Skips whatever fields remain, so the reader is positioned at this object's
					// end before the next entry is counted.
					while (reader.peek() != JsonToken.END_OBJECT) {
						reader.nextName();
						reader.skipValue();
					}
					reader.endObject();
					posCount++;
				}
				reader.endArray();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				tourPositions = null;
			}
		}
		return tourPositions;
	}

	/********************************************************************
	 * methods for receiving Gsons (from web & local ApiCache/Storage)
	 *******************************************************************/
	private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(String categoryID)
			throws Exception {

		// Despite the parameter name, the argument is the full private file name, for example
		// "oids-merkzettel". A missing file gives an empty list. Entries without a title are
		// dropped when language fallback is off.
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		File file = context.getFileStreamPath(categoryID);
		if (file.exists()) {
			// Reading data
			JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(categoryID), "UTF-8"));
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(TourOrPoi.class,
					new TourOrPoiGsonAdapter());
			Gson gson = builder.create();

			// Parse the stream
			reader.beginArray();

			while (reader.hasNext()) {

				TourOrPoi tourPoi = gson.fromJson(reader, TourOrPoi.class);
				if (!mApiSettings.getLanguageFallback()
						&& (tourPoi.getTitle() == null || tourPoi.getTitle().equals(""))) {
					// if tries to load datas with language fallback = false,
					// will load only tours/pois with titles.
				} else {
					elements.add(tourPoi);
				}

			}
			reader.endArray();
			reader.close();
		}
		return elements;
	}

	/**
	 * Loads the favourites list ("oids-merkzettel") without the language prefix; any failure
	 * yields an empty list.
	 */
	public ArrayList<TourOrPoi> recieveMerkzettelListElements() {
		ArrayList<TourOrPoi> listElements;
		try {
			listElements = receiveGsonsFromInternalStorage("oids-merkzettel");
		} catch (Exception e) {
			listElements = new ArrayList<TourOrPoi>();
		}
		return listElements;
	}

	public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String detailedElementID)
			throws Exception {

		// Tries the detail file in the current language first, then every other allowed language
		// in list order, stopping at the first one that loads. Throws IOException when none does,
		// so callers must handle a missing detail as an exception rather than null.
		String currentLanguage = mApiSettings.getLanguage();
		DetailedTourOrPoi tour = receiveDetailedGsonFromInternalStorage(detailedElementID, currentLanguage);
		//Wenn Tour leer, dann fallback
		if (tour == null) {
			for (int i = 0; i < mApiSettings.getAllowedLanguages().size(); i++) {
				String lang = mApiSettings.getAllowedLanguages().get(i);
				if (!lang.equals(currentLanguage)) {
					tour = receiveDetailedGsonFromInternalStorage(detailedElementID, lang);
					if (tour != null) {
						break;
					}
				}
			}
		}
		if (tour == null) {
			String errorMessage = "Gson returned null. DetailData was found in InternalStorage, but its broken.";
			Log.e(this.getClass(), errorMessage);
			throw new IOException(errorMessage);
		} else{
			return tour;
		}
	}

	/**
	 * Returns null when the "details-<lang>-<id>" file does not exist or can't be read; Gson parse
	 * errors are not caught here.
	 */
	private DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String detailedElementID, String filterLanguage) {
		Log.i(getClass(), "Loading detailed data from cache. Language: " + filterLanguage);
		String fileName = "details-" + filterLanguage + "-" + detailedElementID;
		DetailedTourOrPoi tour = null;
		File file = new File(context.getFilesDir(), fileName);
		if (file.exists()) {
			// Reading data
			try {
				FileInputStream in = context.openFileInput(fileName);
				JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
				Gson gson = new Gson();

				tour = gson.fromJson(reader, DetailedTourOrPoi.class);
				reader.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tour;
	}

	/**
	 * Returns null when the parsed track is empty or has no id; I/O and Gson errors go to the
	 * caller.
	 */
	public GPXTrack receiveGPXGsonFromFile(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		JsonReader reader = new JsonReader(new
		InputStreamReader(in, "UTF-8"));
		Gson gson = new Gson();

		GPXTrack tour = gson.fromJson(reader, GPXTrack.class);
		reader.close();
		in.close();
		if (tour == null || tour.getId() == null) {
			String errorMessage="Gson returned null. GPXTrack was found, but its broken.";
			Log.e(this.getClass(), errorMessage);
			tour = null;
		}
		return tour;
	}

	public void cacheGPXTrackToFile(DetailedTourOrPoi tour, File filePathName)
			throws Exception {
		// Deletes any old file first so that a shorter track never leaves stale bytes behind.
		if (filePathName.exists()) {
			filePathName.delete();
		}
		FileOutputStream fos = new FileOutputStream(filePathName);
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
		GsonBuilder builder = new GsonBuilder();
		// Allows NaN and infinite coordinates or metrics to be written; Gson would otherwise throw
		// on them.
		builder.serializeSpecialFloatingPointValues();
		Gson gson = builder.create();
		// Gson writes the fields of the type passed here, so a GPXTrack must be serialized as
		// GPXTrack to keep its extra fields.
		if (tour instanceof GPXTrack) {
			gson.toJson(tour, GPXTrack.class, writer);
		} else {
			gson.toJson(tour, DetailedTourOrPoi.class, writer);
		}
		writer.close();
		fos.close();

	}

	/**
	 * True when any character is a letter; null or empty strings give false.
	 */
	private boolean stringContainsLetters(String s) {
		if (s != null && s.length() > 0) {
			for (int i = 0; i < s.length(); i++) {
				if (Character.isLetter(s.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The three public variants differ only in the API's "display" level ("list", "verbose",
	 * "full") of the same request.
	 */
	public Set<DetailedTourOrPoi> receiveListTourOrPoisFromWeb(String detailedElementIDs) {
		return receiveTourOrPoisFromWeb(detailedElementIDs, "list");
	}

	public Set<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String detailedElementIDs) {
		return receiveTourOrPoisFromWeb(detailedElementIDs, "verbose");
	}

	public Set<DetailedTourOrPoi> getFullDataGsonsFromWeb(String detailedElementIDs) {
		return receiveTourOrPoisFromWeb(detailedElementIDs, "full");
	}

	private Set<DetailedTourOrPoi> receiveTourOrPoisFromWeb(String detailedElementIDs, String display) {
		Set<DetailedTourOrPoi> fullDataGsons;
		// An id list containing any letter gets an empty set without a request, so only numeric
		// ids separated by commas (for example "12,34") reach the web.
		if (stringContainsLetters(detailedElementIDs)) {
			fullDataGsons = new HashSet<DetailedTourOrPoi>();
		} else {
			String requestString = "/oois/" + detailedElementIDs + "?display=" + display + "&categoryHandling=fallback&"
					+ "key=" + mApiSettings.getApiKey();
			fullDataGsons = recieveTourOrPoisFromWeb(requestString);
		}
		return fullDataGsons;
	}

	/**
	 * Expects a response object with one or more named arrays of objects, each parsed as
	 * DetailedWebTourOrPoi and converted with transform. Never returns null: failures log and
	 * return whatever was collected before the error.
	 */
	private Set<DetailedTourOrPoi> recieveTourOrPoisFromWeb(String requestString) {
		
		InputStream inputstream = getFromWeb(requestString);

		Set<DetailedTourOrPoi> tourPois = new HashSet<DetailedTourOrPoi>();
		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new
				InputStreamReader(inputstream, "UTF-8"));
				Gson gson = new Gson();
				reader.beginObject();
				while (reader.peek() == JsonToken.NAME) {
					reader.nextName();
					reader.beginArray();
					while (reader.hasNext()) {

						DetailedWebTourOrPoi tour = (DetailedWebTourOrPoi) gson.fromJson(reader, DetailedWebTourOrPoi.class);

						// Entries without a title are skipped when language fallback is off,
						// matching receiveGsonsFromInternalStorage.
						if (!mApiSettings.getLanguageFallback() && !tour.hasTitle()) {
							// if tries to load datas with language fallback =
							// false,
							// will load only tours/pois with titles.
						} else {
							// Collected in a HashSet, so duplicates are merged according to
							// DetailedTourOrPoi's equals and hashCode.
							tourPois.add(tour.transform());
						}

					}
					reader.endArray();
				}
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// tritt auf wenn json format nicht korrekt
				e.printStackTrace();
				Log.v(getClass(), "recieveTourOrPoisFromWeb: no json format");
				return tourPois;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(this.getClass(), "Error - Exception catched");
				return tourPois;
			}
		} else {
			Log.d(this.getClass(), "recieveTourOrPoisFromWeb: Request failed");
			return tourPois;
		}
		return tourPois;
	}

	/********************************************************************
	 * methods for saving objects/GSONs to the internal storage / hdd
	 *******************************************************************/
	public void cacheGsonsToInternalStorage(String category, ArrayList<TourOrPoi> arrayToSerialize) {
		// Writes the whole list as one JSON array and then records the current time as the list's
		// lastmodified. "merkzettel" is written to "oids-merkzettel" without language; any other
		// category goes to "oids-<lang>-<category>".
		FileOutputStream fos;
		try {

			String fileName = category.equals("merkzettel") ? "oids-merkzettel"
					: ("oids-" + mApiSettings.getLanguage()) + "-" + category;
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			JsonWriter writer = new JsonWriter(
					new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new GsonBuilder().registerTypeAdapter(TourOrPoi.class,
					new TourOrPoiGsonAdapter()).create();
			Type limitElementListType = new TypeToken<ArrayList<TourOrPoi>>() {
			}.getType();
			gson.toJson(arrayToSerialize, limitElementListType, writer);
			writer.close();
			fos.close();
			// Also runs for "merkzettel", which records a "lastmodified-<lang>-merkzettel" entry
			// even though its list file has no language in its name.
			writeLastModifiedToInternalStorage(category);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * fileName is the object id; the file becomes "details-<lang>-<id>", the first name
	 * receiveDetailedGsonFromInternalStorage tries.
	 */
	public void cacheDetailedGsonToInternalStorage(String fileName, DetailedTourOrPoi gsonToSerialize) {
		FileOutputStream fos;
		try {
			String filename = "details-" + mApiSettings.getLanguage() + "-" + fileName;
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(gsonToSerialize, DetailedTourOrPoi.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the current-language copy; detail files cached in other languages stay.
	 */
	public void removeDetailedGsonFromInternalStorage(String fileName) {
		File f = context.getFileStreamPath("details-" + mApiSettings.getLanguage() + "-" + fileName);
		if(f != null) {
			f.delete();
		}
	}

	/**
	 * Each object is written to its own detail file under its id, and a failure on one doesn't
	 * stop the others.
	 */
	public void cacheDetailedGsonsToInternalStorage(Set<DetailedTourOrPoi> gsonsToSerialize) {
		for (DetailedTourOrPoi tour : gsonsToSerialize) {
			cacheDetailedGsonToInternalStorage(tour.getId(), tour);
		}
	}

	/********************************************************************
	 * method for searching via webapi
	 *******************************************************************/

	public InputStream getFromWeb(String requestString) {
		// Adds the language and builds the URL as project host + project id + path. The returned
		// stream is open and the caller must close it.
		String searchRequest = setLanguageInRequest(requestString);
		String requestStringURL = MyApplication.getProjectHostUrl()
				+ mApiSettings.getProjectId() + searchRequest;
		Log.d(this.getClass(), "getFromWeb: RequestString: " + requestStringURL);
		return loadStreamFromWebRequest(requestStringURL);
	}

	/**
	 * Same as getFromWeb but based on the API host without the project id; the region tree
	 * download uses it.
	 */
	public InputStream getFromWebWithoutProjectId(String requestString) {
		String searchRequest = setLanguageInRequest(requestString);
		String requestStringURL = MyApplication.getApiHostUrl() + searchRequest;
		Log.d(this.getClass(), "getFromWeb: RequestString: " + requestStringURL);
		return loadStreamFromWebRequest(requestStringURL);
	}

	/**
	 * Returns the response body stream without reading it. The caller owns and must close it.
	 * Returns null when there is no body, on unknown host and on other I/O or protocol errors. The
	 * HTTP status is not checked, so an error page is also returned as a stream.
	 */
	private InputStream loadStreamFromWebRequest(String requestStringURL) {
		HttpGet request = new HttpGet(requestStringURL);
		request.addHeader(headerType, header);
		request.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());
		try {
			DefaultHttpClient client = MyApplication.getHttpClient();
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			return entity.getContent();

		} catch (UnknownHostException e) {
			Log.d(this.getClass(), "getStreamFromWebRequest: UnknownHostException catched");
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the ids of search hits. The query is URL-encoded, and a category adds "/<category>"
	 * to the path. The response's first field must be an array of objects, each with a single
	 * field holding the id. Any error is logged and the ids read so far are returned.
	 */
	public ArrayList<String> searchOnWeb(String _query, String category) {

		ArrayList<String> recievedIds = new ArrayList<String>();

		try {
			String ourSearchRequest = "/search";
			if (category != null) {
				ourSearchRequest = ourSearchRequest.concat("/" + category);
			}
			ourSearchRequest = ourSearchRequest.concat("?q=" + URLEncoder.encode(_query, "UTF-8"));

			InputStream is = getFromWeb(ourSearchRequest);
			if (is != null) {
				final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					reader.nextName();
					// Takes the value of the first field whatever its name; an object with more
					// fields makes endObject throw and ends the loop through the catch.
					recievedIds.add(reader.nextString());
					reader.endObject();
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recievedIds;
	}

	/********************************************************************
	 * method for receive/send RegionDescriptions
	 *******************************************************************/
	private RegionDescription getRegionDescriptionFromInternalStorage(String regionId) throws Exception {
		// Files are per language ("regionDesc-<lang>-<id>"); a missing file throws, which
		// getRegionDescription treats as "load from web".
		String fileName = "regionDesc-" + mApiSettings.getLanguage() + "-" + regionId;
		FileInputStream in = context.openFileInput(fileName);
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		Gson gson = new Gson();

		RegionDescription regionDesc = gson.fromJson(reader, RegionDescription.class);
		reader.close();
		in.close();
		return regionDesc;

	}

	/**
	 * The region description endpoint has its own host and needs no project id.
	 */
	private RegionDescription getRegionDescriptionFromWeb(String regionId) {
		String requestString = MyApplication.getRegionHostUrl() + regionId + "?fallback=true"
				+ "&key=" + mApiSettings.getApiKey();
		requestString = setLanguageInRequest(requestString);
		InputStream inputStream = loadStreamFromWebRequest(requestString);
		return readJsonFromStream(inputStream, RegionDescription.class);
	}

	private void cacheRegionDescriptionToInternalStorage(String regionId, RegionDescription regionDesc) {
		try {
			FileOutputStream fos = context.openFileOutput("regionDesc-" + mApiSettings.getLanguage() + "-" + regionId, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(regionDesc, RegionDescription.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the cached description while isUpToDate holds; otherwise it loads from the web, stamps
	 * the load time and caches it. Returns null when both fail, and a stale cached copy is dropped
	 * when the web load fails.
	 */
	public RegionDescription getRegionDescription(String regionId) {
		RegionDescription regionDesc = null;
		try {
			regionDesc = getRegionDescriptionFromInternalStorage(regionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (regionDesc == null || !regionDesc.isUpToDate()) {
			regionDesc = getRegionDescriptionFromWeb(regionId);
			if (regionDesc != null) {
				// The stamp must be set before caching, because isUpToDate on the next read
				// depends on it.
				regionDesc.setLastLoadedTime(System.currentTimeMillis());
				cacheRegionDescriptionToInternalStorage(regionId, regionDesc);
			}
		}
		return regionDesc;
	}

	/********************************************************************
	 * method for WEATHER
	 *******************************************************************/
	private Weather getWeatherFromInternalStorage(String objectId) throws Exception {
		String fileName = "weather-" + mApiSettings.getLanguage() + "-" + objectId;
		FileInputStream in = context.openFileInput(fileName);
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		Gson gson = new Gson();
		Weather weather = gson.fromJson(reader, Weather.class);
		reader.close();
		in.close();
		return weather;
	}

	private Weather getWeatherFromWeb(String objectId) {
		String requestString = MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() +
				"/weather/" + objectId + "?fallback=true" + "&key=" + mApiSettings.getApiKey();
		requestString = setLanguageInRequest(requestString);
		InputStream inputStream = loadStreamFromWebRequest(requestString);
		return readJsonFromStream(inputStream, Weather.class);
	}

	private void cacheWeatherToInternalStorage(String objectId, Weather weather) {

		try {
			FileOutputStream fos = context.openFileOutput("weather-" + mApiSettings.getLanguage() + "-" + objectId, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(weather, Weather.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The object's coordinates are used only to label the weather with a place name.
	 */
	public Weather getWeather(DetailedTourOrPoi object) {
		Location location = new Location("temp");
		location.setLatitude(object.getLatitude());
		location.setLongitude(object.getLongitude());
		return getWeather(object.getId(), location);
	}

	/**
	 * Serves cached weather while isValid holds. Otherwise it fetches from the web and, only if
	 * the result is valid, labels and caches it. An invalid web result is still returned to the
	 * caller.
	 */
	public Weather getWeather(String objectId, Location location) {
		Weather weather = null;
		try {
			weather = getWeatherFromInternalStorage(objectId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (weather == null || !weather.isValid()) {
			weather = getWeatherFromWeb(objectId);
			if(weather != null && weather.isValid()){
				if(location != null){
					ReverseGeocoder revGeo = new ReverseGeocoder(context);
					Address a = null;
					try {
						a = revGeo.resolve(location);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String string = "";
					if (a != null && a.getFeatureName() != null) {
						string += a.getFeatureName();
						// Drops the "Unnamed Road, " prefix from the geocoder's feature name,
						// keeping the rest of the place name.
						if (string.startsWith("Unnamed Road, ")) {
							string = string.replace("Unnamed Road, ", "");
						}
					}
					// Without a usable place name the label is the raw coordinates, for example
					// "47.5, 11.2".
					if (string.equals("")) {
						string += location.getLatitude() + ", " + location.getLongitude();
					}
					weather.setLocationString(string);
				}
				cacheWeatherToInternalStorage(objectId, weather);
			}
		}
		return weather;
	}
	
	/********************************************************************
	 * method for AVALANCHE
	 *******************************************************************/
	public List<AvalancheReport.Region> getAvalancheReport(boolean checkValid, String... avalancheRegionIds) {
		// Returns one report region per requested id, or null when any of them could not be
		// obtained or no ids were given. Ids are split between the cache and a single web request.
		// With checkValid set and a network, a file older than one hour, or a cached report that
		// isn't valid, goes to the web.
		if (avalancheRegionIds == null || avalancheRegionIds.length == 0) {
			return null;
		}
		Log.e(getClass(), "Loading avalancheReport for regions: " + Arrays.toString(avalancheRegionIds));
		List<AvalancheReport.Region> regionList = new ArrayList<AvalancheReport.Region>();
		long now = System.currentTimeMillis();
		List<String> readFromFile = new ArrayList<String>();
		List<String> readFromWeb = new ArrayList<String>();
		for (String id : avalancheRegionIds) {
			// File.lastModified is 0 for a missing file, so the age becomes the current time and
			// the id is fetched from the web when checking is on.
			long timeOldInMs = now - getTimestampOfAvalancheReport(id);
			if (checkValid && NetworkUtils.isNetworkAvailable() && timeOldInMs >= TimeUnit.HOURS.toMillis(1)) {
				readFromWeb.add(id);
			} else {
				readFromFile.add(id);
			}
		}
		for (Iterator<String> iterator = readFromFile.iterator(); iterator.hasNext();) {
			String id = iterator.next();
			AvalancheReport.Region region = null;
			try {
				region = getAvalancheRegionFromInternalStorage(id);
				Log.e(getClass(), "Loaded region from internal storage: " + id);
				// A stale cached report is thrown away only when the network is available;
				// offline, the old report is still returned.
				if (checkValid && !region.hasValidReport() && NetworkUtils.isNetworkAvailable()) {
					throw new Exception("report is not up to date");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(getClass(), "Region not found in internal storage: " + id);
				region = null;
			} finally {
				// Runs in finally so that every id ends up either in the result or in the web
				// batch.
				if (region != null) {
					regionList.add(region);
				} else {
					readFromWeb.add(id);
				}
			}
		}
		String[] avaRegionArray = (String[]) readFromWeb.toArray(new String[readFromWeb.size()]);
		Log.e(getClass(), "Loading report for " + avaRegionArray.length + " regions from web");
		// With an empty batch getAvalancheReportFromWeb returns null and only cached regions
		// count.
		AvalancheReport report = getAvalancheReportFromWeb(avaRegionArray);
		if (report != null && "ok".equalsIgnoreCase(report.getStatus())) {
			Log.e(getClass(), "Loaeded report for " + report.getRegions().size() + " regions from web");
			List<AvalancheReport.Region> regions = report.getRegions();
			for (AvalancheReport.Region region : regions) {
				regionList.add(region);
				cacheAvalancheRegionToInternalStorage(region);
			}
		}
		// Example: ids a and b requested, a from cache, b from web; if the web response omits b
		// the list has 1 entry instead of 2 and the whole result becomes null.
		if (regionList.size() != avalancheRegionIds.length) {
			regionList = null;
		}
		return regionList;
	}

	/**
	 * The cache file's modification time is the report's age stamp: 0 when no file exists.
	 */
	public long getTimestampOfAvalancheReport(String id) {
		return new File(context.getFilesDir(),
				getAvalancheReportFilename(id)).lastModified();
	}

	private AvalancheReport getAvalancheReportFromWeb(String... avalancheRegion) {
		if (avalancheRegion == null || avalancheRegion.length == 0) {
			return null;
		}
		// All ids go into one request, joined by commas in the path.
		String aRegions = TextUtils.join(",", avalancheRegion);
		String requestString = MyApplication.getProjectHostUrl() 
				+ mApiSettings.getProjectId()
				+ "/avalanche/regions/" + aRegions 
				+ "?fallback=true"
				+ "&key=" + mApiSettings.getApiKey();
		requestString = setLanguageInRequest(requestString);
		InputStream inputStream = loadStreamFromWebRequest(requestString);
		Gson gson = new GsonBuilder().serializeNulls().create();
		return readJsonFromStream(inputStream, AvalancheReport.class, gson);
	}

	private AvalancheReport.Region getAvalancheRegionFromInternalStorage(String regionId) throws Exception {
		String fileName = getAvalancheReportFilename(regionId);
		FileInputStream in = context.openFileInput(fileName);
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		Gson gson = new GsonBuilder().serializeNulls().create();
		AvalancheReport.Region avalancheRegion = gson.fromJson(reader, AvalancheReport.Region.class);
		reader.close();
		in.close();
		return avalancheRegion;
	}

	private void cacheAvalancheRegionToInternalStorage(AvalancheReport.Region avalancheRegion) {
		try {
			String fileName = getAvalancheReportFilename(avalancheRegion.getId());
			// The old file is deleted first, so the file's modification time always marks this
			// download, which the age check in getAvalancheReport relies on.
			new File(context.getFilesDir(), fileName).delete();
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(avalancheRegion, AvalancheReport.Region.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports are cached per language and region id.
	 */
	private String getAvalancheReportFilename(String regionId) {
		return "avalanchereport-" + mApiSettings.getLanguage() + "-" + regionId;
	}

	/********************************************************************
	 * method for DYNAMIC MENUS
	 *******************************************************************/
	public void updateAndSaveDynamicMenu(String dynamicMenuIdentifier) {
		Log.i(getClass(), "Updating dynamic menu " + dynamicMenuIdentifier + " ...");
		DynamicMenu menu = getDynamicMenuFromWeb(dynamicMenuIdentifier);
		cacheDynamicMenuToInternalStorage(dynamicMenuIdentifier, menu);
	}

	/**
	 * Cached copy first; the web is asked only when there is no readable cached menu, and a web
	 * result is then cached.
	 */
	public DynamicMenu loadDynamicMenu(String dynamicMenuIdentifier) {
		DynamicMenu result = getDynamicMenuFromInternalStorage(dynamicMenuIdentifier);
		if (result != null) {
			Log.i(getClass(), "took dynamic menu from internal storage");
		} else {
			result = getDynamicMenuFromWeb(dynamicMenuIdentifier);
			if (result != null) {
				Log.i(getClass(), "took dynamic menu loaded from web");
				cacheDynamicMenuToInternalStorage(dynamicMenuIdentifier, result);
			}
	}
		return result;
	}

	private DynamicMenu getDynamicMenuFromWeb(String dynamicMenuIdentifier) {
		// The path is built from a fixed base, the app's bundle id, the platform "android", the
		// menu identifier and the language.
		String httpRequest = "http://mobileapps.vendor.example/dynamic/menu/";
		// add alpbuilder folder
		httpRequest += context.getString(R.string.bundle_id) + "/";
		// add platform
		httpRequest += "android/";
		// add menu identifier
		httpRequest += dynamicMenuIdentifier + "/";
		// add language
		httpRequest += mApiSettings.getLanguage();

		InputStream inputStream = loadStreamFromWebRequest(httpRequest);
		return readJsonFromStream(inputStream, DynamicMenu.class);
	}

	/**
	 * File name "dynamicmenus-<identifier>-<lang>" must match cacheDynamicMenuToInternalStorage.
	 * Returns null when the file is missing, unreadable or parses to null.
	 */
	private DynamicMenu getDynamicMenuFromInternalStorage(String dynamicMenuIdentifier) {
		String fileName = "dynamicmenus-";
		// add menu identifier
		fileName += dynamicMenuIdentifier + "-";
		// add language
		fileName += mApiSettings.getLanguage();

		DynamicMenu dynMenu = null;
		try {
			FileInputStream in = context.openFileInput(fileName);
			JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			Gson gson = new Gson();

			dynMenu = gson.fromJson(reader, DynamicMenu.class);
			reader.close();
			in.close();

			// Content that parses to null, such as a stored JSON null, is reported like a read
			// error and yields null.
			if (dynMenu == null) {
				String errorMessage = "error while reading content of " + fileName;
				throw new IOException(errorMessage);
			}
		} catch (FileNotFoundException e) {
			Log.e(getClass(), fileName + " not found in internal storage");
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass(), "content of " + fileName + " could not be encoded");
		} catch (IOException e) {
			Log.e(getClass(), "error while reading content of " + fileName);
		}
		return dynMenu;
	}

	private void cacheDynamicMenuToInternalStorage(String dynamicMenuIdentifier, DynamicMenu menu) {
		Log.d(this.getClass(), "writing dynamic menu to internal storage");
		try {
			FileOutputStream fos = context.openFileOutput("dynamicmenus-" + dynamicMenuIdentifier + "-" + mApiSettings.getLanguage(),
															Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();

			gson.toJson(menu, DynamicMenu.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/********************************************************************
	 * Version / Update Management
	 *******************************************************************/
	public ProjectConfiguration.VersionInfo getVersionInfoFromWeb() {
		// Returns null when the request fails or the body can't be parsed as a
		// ProjectConfiguration.
		InputStream inputStream = getFromWeb(versionRequest);
		ProjectConfiguration projectConfig = readJsonFromStream(inputStream, ProjectConfiguration.class);
		return projectConfig != null ? projectConfig.getVersionInfo() : null;
	}
	
	/********************************************************************
	 * GEOGAMING
	 *******************************************************************/
	public String getActiveGeoGamingId(String tourid) {
		// Looks only at cached games; returns null when geogaming is disabled, nothing is cached
		// or no game belongs to the tour.
		String gameid = null;
		if (AppProperties.geogamingEnabled()) {
			GeoGames games = getGeoGamesFromInternalStorage();
			if(games != null){
				GeoGame game = games.getByTourId(tourid);
				if(game != null){
					gameid = game.getId();
				}
			}
		}
		return gameid;
	}

	/**
	 * Writes even a null result, so turning geogaming off and updating replaces the cache with
	 * JSON null.
	 */
	public void updateAndSaveGeoGames() {
		Log.i(getClass(), "Updating geo games ...");
		GeoGames geoGames = getGeoGamesFromWeb();
		cacheGeoGamesToInternalStorage(geoGames);
	}

	/**
	 * Same cache-first order as loadDynamicMenu, using the per-language file "geogames-<lang>".
	 */
	public GeoGames loadGeoGames() {
		GeoGames result = getGeoGamesFromInternalStorage();
		if (result != null) {
			Log.i(getClass(), "took geo games from internal storage");
		} else {
			result = getGeoGamesFromWeb();
			if (result != null) {
				Log.i(getClass(), "took geo games menu loaded from web");
				cacheGeoGamesToInternalStorage(result);
			}
	}
		return result;
	}

	/**
	 * Makes no request and returns null while geogaming is disabled.
	 */
	private GeoGames getGeoGamesFromWeb() {
		GeoGames geoGames = null;
		if (AppProperties.geogamingEnabled()) {
			InputStream inputStream = getFromWeb(geoGameRequest);
			geoGames = readJsonFromStream(inputStream, GeoGames.class);
		}
		return geoGames;
	}

	private GeoGames getGeoGamesFromInternalStorage() {
		String fileName = "geogames-";
		// add language
		fileName += mApiSettings.getLanguage();

		GeoGames dynMenu = null;
		try {
			FileInputStream in = context.openFileInput(fileName);
			JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			Gson gson = new Gson();

			dynMenu = gson.fromJson(reader, GeoGames.class);
			reader.close();
			in.close();

			if (dynMenu == null) {
				String errorMessage = "error while reading content of " + fileName;
				throw new IOException(errorMessage);
			}
		} catch (FileNotFoundException e) {
			Log.e(getClass(), fileName + " not found in internal storage");
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass(), "content of " + fileName + " could not be encoded");
		} catch (IOException e) {
			Log.e(getClass(), "error while reading content of " + fileName);
		}
		return dynMenu;
	}

	private void cacheGeoGamesToInternalStorage(GeoGames geoGames) {
		Log.d(this.getClass(), "writing geo games to internal storage");
		try {
			FileOutputStream fos = context.openFileOutput("geogames-" + mApiSettings.getLanguage(), Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();

			gson.toJson(geoGames, GeoGames.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/********************************************************************
	 * JSON PARSING
	 *******************************************************************/
	public <T> T readJsonFromStream(InputStream inputStream, Class<T> clazz) {
		// A null stream, as loadStreamFromWebRequest returns on failure, gives null without
		// parsing.
		if (inputStream == null) {
			return null;
		} else {
			return readJsonFromStream(inputStream, clazz, new Gson());
		}
	}

	/**
	 * Always closes the stream, even after a parse error. Encoding, I/O and syntax errors give
	 * null; a body of a different shape may also give a partly filled object.
	 */
	private <T> T readJsonFromStream(InputStream inputStream, Class<T> clazz, Gson gson) {
		T resultObject = null;
		if (inputStream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				resultObject = gson.fromJson(reader, clazz);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return resultObject;
	}

	/********************************************************************
	 * Api call helper methods
	 *******************************************************************/
	private Region recieveRegionTreeFromWeb(String requestString) {
		// Reads the response's first field as an array of regions. Every element is parsed, but
		// only the last one is kept and returned. Returns null on any failure or an empty array.
		InputStream inputstream = getFromWebWithoutProjectId(requestString);
		Region regionTree = null;
		if (inputstream != null) {
			try {
				Gson gson = new Gson();
				final JsonReader reader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					regionTree = gson.fromJson(reader, Region.class);
				}
				reader.close();
				inputstream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return regionTree;
	}

	/********************************************************************
	 * AQUIRING REGION TREE
	 *******************************************************************/
	private String getRegionTreeFilename() {
		// Uses the preferred language, not the current one, plus an app-specific resource number,
		// so switching the display language keeps the same tree file.
		return "regiontree-" + mApiSettings.getPreferredLanguage() + "-"
				+ Integer.toString(context.getResources().getInteger(R.integer.region_tree));
	}

	/**
	 * Starts a background read of the cached region tree, internal file first and API cache
	 * second. regionTree is set only after a complete parse. A file that fails to open or parse is
	 * deleted so later reads fall back to the API cache. Callers join this thread through
	 * getRegionTree and updateAndSaveRegionTree.
	 */
	public void preLoadRegionTree() {
		regionTreePreLoaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass(), "Preloading regiontree");
				JsonReader reader = null;
				try {
					reader = new JsonReader(new InputStreamReader(
							context.openFileInput(getRegionTreeFilename())));
				} catch (Exception e) {
					try {
						Log.e(getClass(), "Didnt find regiontree in internal storage-> lookin in apicache");
						reader = new JsonReader(new InputStreamReader(
								ApiCacheAccess.getCacheStream(context, getRegionTreeFilename())));
						Log.e(getClass(), "found regiontree in apicache");
					} catch (Exception e2) {
						// Reached when neither source could be opened; the internal file is
						// deleted just in case it exists but is unreadable.
						context.deleteFile(getRegionTreeFilename());
						e2.printStackTrace();
						return;
					}
				}
				try {
					ArrayList<Region> tree = new ArrayList<Region>();
					Gson gson = new Gson();
					reader.beginArray();
					while (reader.hasNext()) {
						Region regionGson = gson.fromJson(reader, Region.class);
						tree.add(regionGson);
					}
					reader.endArray();
					reader.close();
					regionTree = tree;
				} catch (Exception e) {
					context.deleteFile(getRegionTreeFilename());
					e.printStackTrace();
				}

			}
		});
		regionTreePreLoaderThread.start();
	}

	/********************************************************************
	 * global methods for updating oids
	 *******************************************************************/

	/**
	 * updating and saving datalist for given category
	 * 
	 * @param catID
	 *            category id
	 * @param treeType
	 *            TreeType = treetype (poi or tour)
	 * @param isAsynch
	 *            boolean isAsynch = if method should be done async
	 * @param updateListener
	 *            UpdateListener updateListener = UIListener
	 * @param savePrefix
	 *            String = identifier of saved categoryfile
	 * @return
	 */
	@Deprecated
	public boolean updateCategoryOids(final String catID, final TreeType treeType, boolean isAsynch,
			final UpdateListener updateListener, final String savePrefix) {

		// Merges a category list in steps. Optionally fetch the full id list to detect deletions;
		// fetch ids changed since the last update in batches; download their list data; write the
		// updated objects followed by the old ones that were neither updated nor deleted; swap the
		// files; record the time; notify the listener.
		Runnable toUpdate = new Runnable() {

			@Override
			public void run() {

				java.util.Set<String> objectIDList = null;
				// Deletion checking is done only when Setting says it is due; an empty id list is
				// treated like none, so an empty server answer never deletes the whole cached
				// list.
				if (Setting.app().checkForDeletedObjects(catID, treeType)) {
					objectIDList = getObjectIdListOfCategory(catID, treeType);
					Log.e(getClass(), "Checking for deleted objects");
					if (objectIDList != null) {
						Log.e(getClass(), "ObjectIdList size: " + objectIDList.size());
						if (objectIDList.size() == 0) {
							objectIDList = null;
						}
					} else {
						Log.e(getClass(), "ObjectIdList is null");
					}
				}
				String[] recievedIDStringsOfCategory;
				// The same key (catID + savePrefix) names the list file and its lastmodified
				// entry, so only objects changed since this list's last update are requested.
				String lastModified = getLastModified(catID + savePrefix);
				recievedIDStringsOfCategory = createObjectsRequestString(catID, treeType,
						lastModified, null);

				Set<TourOrPoi> updateElements = new HashSet<TourOrPoi>();
				if (recievedIDStringsOfCategory == null || recievedIDStringsOfCategory.length == 0) {
					Log.e(getClass(), "No category update necessary.");
				} else {
					for (int i = 0; i < recievedIDStringsOfCategory.length; i++) {
						Set<DetailedTourOrPoi> updateElement = receiveListTourOrPoisFromWeb(recievedIDStringsOfCategory[i]);
						if (updateElement != null) {
							updateElements.addAll(updateElement);
						}
						updateElement.clear();
					}
				}
				int debugUpdateSize = updateElements.size();
				
				// Nothing is written when there are no updates and no deletion check, which also
				// leaves the lastmodified time unchanged.
				if (objectIDList == null && updateElements.size() <= 0) {
					Log.d(this.getClass(), "updateCategory(): nothing saved: no update necessary");
				} else {
					Log.v(this.getClass(), "updateCategory(): objects update length =  " + updateElements.size());

					try {

						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(TourOrPoi.class,
								new TourOrPoiGsonAdapter());
						Gson gson = builder.create();
						FileOutputStream fos = context.openFileOutput("oids-temp",
								Context.MODE_PRIVATE);
						OutputStreamWriter fWriter = new OutputStreamWriter(fos);
						JsonWriter jWriter = new JsonWriter(fWriter);

						JsonReader catReader = null;
						// Reads the old list from internal storage, else from the API cache; if
						// neither opens, the new file holds only the updated objects.
						try {
							catReader = new JsonReader(new InputStreamReader(context.openFileInput("oids-" + mApiSettings.getLanguage() + "-"
									+ catID + savePrefix), "UTF-8"));
						} catch (Exception e) {
							try {
								catReader = new JsonReader(new InputStreamReader(ApiCacheAccess.getCacheStream(context, 
													"oids-" + mApiSettings.getLanguage() + "-"
													+ catID + savePrefix), "UTF-8"));
							} catch (Exception e2) {
								e2.printStackTrace();
							}

						}

						jWriter.beginArray();
						int debugCatSize = 0;
						int alreadyContained = 0;
						int deleted = 0;
						try {
						// Updated objects are written first, so they replace older copies that are
						// skipped below.
						for (TourOrPoi top : updateElements) {
							gson.toJson(top, TourOrPoi.class, jWriter);
							debugCatSize++;
						}

						if (catReader != null) {
							catReader.beginArray();
							while (catReader.hasNext()) {
								TourOrPoi tour = gson.fromJson(catReader, TourOrPoi.class);
								// Skipping relies on Set.contains, so an old entry is replaced
								// only when TourOrPoi's equals and hashCode consider it the same
								// as an updated object.
								if (updateElements.contains(tour)) {
									alreadyContained++;
									continue;
								} else if (objectIDList == null || objectIDList.contains(tour.getId())) {
									debugCatSize++;
									gson.toJson(tour, TourOrPoi.class, jWriter);
								} else {
									deleted++;
								}
							}
							catReader.endArray();
							catReader.close();
						}
						jWriter.endArray();
						} finally {
							if (catReader != null) {
								catReader.close();
							}
							jWriter.close();
						}
						Log.e(this.getClass(), "NewCatSize = " + debugCatSize + " updateElementsSize = "
								+ debugUpdateSize + " and alreadyContained = " + alreadyContained
								+ " deleted = " + deleted);

						// replace the old category file by the newly written one
						String filename = "oids-" + mApiSettings.getLanguage() + "-" + catID
								+ savePrefix;
						java.io.File oldFile = new java.io.File(context.getFilesDir(), filename);
						// Deletes the old file and renames the temp file into its place; rename
						// failure is not checked here.
						oldFile.delete();
						File newFile = new File(context.getFilesDir(), "oids-temp");
						newFile.renameTo(oldFile);

						Log.d(this.getClass(), "updateCategory(): all saved : update sucessful");

						writeLastModifiedToInternalStorage(catID + savePrefix);

						if (objectIDList != null) {
							Log.e(getClass(), "Checked for deleted objects: new whole size="
									+ objectIDList.size() + " and deleted" + deleted);
							Setting.app().setCheckedForDeletedObjects(catID, treeType);
						}

						// The listener is told only when AppProperties asks for callbacks after
						// updates and at least one object changed, not for deletions alone.
						if (AppProperties.callDelegateAfterAsynchronousUpdates()
								&& updateListener != null && updateElements.size() > 0) {
							updateListener.onCategoryUpdateDone(catID, updateElements);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Asynchronous calls return false, without doing anything, while an earlier update thread
		// is still alive; synchronous calls always run on the calling thread and return true.
		if (isAsynch) {
			if (updateCategoryOidsThread != null && updateCategoryOidsThread.isAlive()) {
				return false;
			} else {
				updateCategoryOidsThread = new Thread(toUpdate);
				updateCategoryOidsThread.setPriority(Thread.MIN_PRIORITY);
				updateCategoryOidsThread.start();
				return true;
			}
		} else {
			toUpdate.run();
			return true;
		}
	}

	public ApiSettings getApiSettings() {
		return mApiSettings;
	}

	/********************************************************************
	 * Private methods. Helper methods for all the things
	 *******************************************************************/

	private String setLanguageInRequest(String requestString) {
		// Example with language "en": "/version" becomes "/version?lang=en", and "/x?key=k"
		// becomes "/x?key=k&lang=en". When "lang=" is already present, exactly the two characters
		// after it are overwritten, so "/x?lang=fr&key=k" becomes "/x?lang=en&key=k".
		String language = mApiSettings.getLanguage();
		String requString;
		if (requestString.indexOf('?') == -1) {
			requString = requestString.concat("?lang=" + language);
		} else {
			if (!requestString.contains("lang=")) {
				requString = requestString.concat("&lang=" + language);
			} else {
				int startIndex = requestString.indexOf("lang=") + "lang=".length();
				StringBuffer stringBuffer = new StringBuffer(requestString);
				stringBuffer.replace(startIndex, startIndex + 2, language);
				requString = stringBuffer.toString();
			}
		}
		Log.d(this.getClass(), "setLanguageinRequest(): " + requString);
		return requString;
	}
	
	/**
	 * Deletes "<title>.gpx" and the folder "<title>.tour" in the tracks directory; errors are only
	 * logged.
	 */
	public void removeFromMyTracks(String trackTitle) {
		try {
			File tracksDirectory = MyApplication.getTracksDirectory();
			if (tracksDirectory.exists()) {
				File file = new File(tracksDirectory, trackTitle.concat(".gpx"));
				Log.e(getClass(), "Filename: " + file.getAbsolutePath());
				file.delete();
				File toDeleteFolder = new File(tracksDirectory, trackTitle.concat(".tour"));
				FileUtils.deleteFolder(toDeleteFolder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Favourites use the unprefixed file "oids-merkzettel" and no filters, so every entry is
	 * returned.
	 */
	public List<TourOrPoi> getFavorites() throws IOException {
		return getOidsElements("oids-merkzettel", null, null, null);
	}
	
	public List<TourOrPoi> getOids(String oid, String[] filterRegions, String[] filterSourceIds,
 String[] filterObjectIds) throws IOException {
		// The list file is per language: "oids-<lang>-<oid>". Empty or null filter arrays mean no
		// filtering on that field.
		return getOidsElements("oids-" + mApiSettings.getLanguage() + "-" + oid, filterRegions, filterSourceIds, filterObjectIds);
	}

	/**
	 * Filters first, then decodes only the matching positions. When filters are active and nothing
	 * matches, the file is not read at all and an empty list is returned. Each decoded entry whose
	 * id is in the offline set is flagged as saved offline. Failing to open the API cache fallback
	 * throws to the caller.
	 */
	private List<TourOrPoi> getOidsElements(String oidFile, String[] filterRegions,
			String[] filterSourceIds, String[] filterObjectIds) throws IOException {
		Log.d(getClass(), "getCategoryElements(): filename: " + oidFile);
		Set<Integer> tourPositions = filterOids(oidFile, filterRegions, filterSourceIds, filterObjectIds);
		List<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		// only when nothing filtered by user or filterResult has entries
		if (tourPositions == null || tourPositions.size() > 0) {
			//Merkzettel Stuff
			HashSet<String> merkzettelOids = getSaveOfflineSet();
			//Merkzettel Stuff end
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
			Gson gson = builder.create();
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(context.openFileInput(oidFile),
						"UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
				reader = new JsonReader((new InputStreamReader(ApiCacheAccess.getCacheStream(
						context, oidFile), "UTF-8")));
			}
			reader.beginArray();
			int posCount = 0;
			while (reader.hasNext()) {
				// Positions count every array entry, matching the numbering filterOids used for
				// the same file.
				if (tourPositions != null && !tourPositions.contains(posCount)) {
					reader.skipValue();
				} else {
					TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);
					//Merkzettel Stuff
					if(merkzettelOids.contains(tour.getId())){
						tour.setSavedOffline(true);
					}
					//Merkzettel Stuff end
					elements.add(tour);
				}
				posCount++;
			}
			reader.endArray();
			reader.close();
		}
		return elements;
	}

	/**
	 * Callback for category updates. Within this class only onCategoryUpdateDone is invoked, from
	 * updateCategoryOids, after a non-empty update has been saved.
	 */
	public interface UpdateListener {
		public void onUpdateStarted(String[] catIDArray);

		public void onUpdateFinished(String[] catIDArray);

		public void onNoCategoryUpdateNeeded(String catID);

		public void onCategoryUpdateDone(String catID, Set<TourOrPoi> updateElements);

		public void onCategoryUpdateFailed(String packageName);
	}
}
