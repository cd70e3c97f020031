package de.mirorix.routing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Access to the routing service and the planned tour.
 * <p>
 * Request (HTTP GET on the API host, through MyApplication.getHttpClient()):
 * <pre>
 * http://&lt;api host&gt;/api/project/&lt;project id&gt;/routing/&lt;network config name&gt;
 *     ?start=&lt;lat&gt;,&lt;lng&gt;&amp;target=&lt;lat&gt;,&lt;lng&gt;&amp;speed=&lt;km/h&gt;&amp;costf=&lt;0 network|1 short|2 fast|3 flat&gt;
 *     &amp;crossings=&lt;true|false&gt;&amp;key=&lt;api key&gt;&amp;lang=&lt;language&gt;
 * </pre>
 * Answer (JSON): <code>{"status":"ok","route":{"geometry":"lng,lat,alt lng,lat,alt ...",
 * "distance":&lt;m&gt;,"time":&lt;min&gt;,"ascent":&lt;m&gt;,"descent":&lt;m&gt;,"minAltitude":&lt;m&gt;,
 * "maxAltitude":&lt;m&gt;,"crossings":[{"lat":..,"lng":..,"direction":"left","distance":&lt;m from start&gt;}]}}</code>.
 * Any other status, a missing route or an HTTP error means no route.
 */
public class Routing {

	/**
	 * Way preferences (the container's cost function): the network's ways, short, fast or flat
	 * ways.
	 */
	public static final int COSTF_NETWORK = 0;
	public static final int COSTF_SHORT = 1;
	public static final int COSTF_FAST = 2;
	public static final int COSTF_FLAT = 3;

	private static final String PREFERENCES_NAME = "preferences_routing";
	private static final String KEY_SELECTED_NETWORK = "selected_routing_network";

	/**
	 * Id under which a planned tour without a title is stored for showing its details.
	 */
	public static final String TEMP_OBJECT_ID = "temp";

	private static RoutingNetwork sSelectedNetwork;

	private Routing() {
	}

	// -----------------------------------------------------------------------------------------
	// network
	// -----------------------------------------------------------------------------------------

	/**
	 * The network routes are computed on: the last one selected (kept across app starts), else
	 * the first one the app offers.
	 */
	public static synchronized RoutingNetwork getSelectedRoutingNetwork() {
		if (sSelectedNetwork == null) {
			String stored = getPreferences().getString(KEY_SELECTED_NETWORK, null);
			RoutingNetwork network = RoutingNetwork.getByConfigName(stored);
			if (network == null || !RoutingNetwork.getSelectedNetworks().contains(network)) {
				network = RoutingNetwork.getSelectedNetworks().get(0);
			}
			sSelectedNetwork = network;
		}
		return sSelectedNetwork;
	}

	/**
	 * Selects a network by its config name. Null or an unknown name keeps the current selection.
	 */
	public static synchronized void setSelectedRoutingNetwork(String configName) {
		RoutingNetwork network = RoutingNetwork.getByConfigName(configName);
		if (network != null) {
			sSelectedNetwork = network;
			getPreferences().edit().putString(KEY_SELECTED_NETWORK, network.getConfigName()).apply();
		}
	}

	private static SharedPreferences getPreferences() {
		return MyApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	// -----------------------------------------------------------------------------------------
	// routing requests (call them off the main thread)
	// -----------------------------------------------------------------------------------------

	/**
	 * The route from a to b on the selected network, or null when there is none.
	 */
	public static RoutingResult getRoutingGeometry(Address a, Address b) {
		return requestRoute(a, b, false);
	}

	/**
	 * The route from a to b with its crossings, for route guidance; null when there is none.
	 */
	public static RoutingResult getRoutingGeometryWithCrossings(Address a, Address b) {
		return requestRoute(a, b, true);
	}

	private static RoutingResult requestRoute(Address a, Address b, boolean withCrossings) {
		if (a == null || b == null) {
			return null;
		}
		String url = buildRequestUrl(a, b, withCrossings);
		Log.d(Routing.class, "routing request: " + url);

		DefaultHttpClient client = MyApplication.getHttpClient();
		HttpGet request = new HttpGet(url);
		request.addHeader("Accept", "application/json");
		request.addHeader(OAApiV1.USER_AGENT_HEADER_TYPE, OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
		Reader reader = null;
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : -1;
			HttpEntity entity = response.getEntity();
			if (status != 200 || entity == null) {
				Log.e(Routing.class, "routing request failed with status " + status);
				if (entity != null) {
					entity.consumeContent();
				}
				return null;
			}
			reader = new InputStreamReader(entity.getContent(), "UTF-8");
			RoutingAnswer answer = new Gson().fromJson(reader, RoutingAnswer.class);
			if (answer == null || !"ok".equalsIgnoreCase(answer.status) || answer.route == null || !answer.route.hasGeometry()) {
				Log.d(Routing.class, "no route: " + (answer != null ? answer.status : "empty answer"));
				return null;
			}
			return answer.route;
		} catch (IOException e) {
			Log.e(Routing.class, "routing request failed: " + e);
			return null;
		} catch (JsonParseException e) {
			Log.e(Routing.class, "routing answer unreadable: " + e.getMessage());
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
			client.getConnectionManager().shutdown();
		}
	}

	private static String buildRequestUrl(Address a, Address b, boolean withCrossings) {
		RoutingContainer container = RoutingContainer.instance();
		RoutingNetwork network = getSelectedRoutingNetwork();
		int speed = container.getSpeed() > 0 ? container.getSpeed() : network.getSpeed();

		StringBuilder url = new StringBuilder(MyApplication.getProjectHostUrl());
		url.append(AppProperties.getApiSettings().getProjectId());
		url.append("/routing/").append(network.getConfigName());
		url.append("?start=").append(formatPosition(a));
		url.append("&target=").append(formatPosition(b));
		url.append("&speed=").append(speed);
		url.append("&costf=").append(container.getCostf());
		url.append("&crossings=").append(withCrossings);
		url.append("&key=").append(AppProperties.getApiSettings().getApiKey());
		url.append("&lang=").append(AppProperties.getApiSettings().getLanguage());
		return url.toString();
	}

	private static String formatPosition(Address address) {
		return String.format(Locale.US, "%.6f,%.6f", address.getLatitude(), address.getLongitude());
	}

	/**
	 * The JSON answer of the routing service.
	 */
	private static class RoutingAnswer {
		String status;
		RoutingResult route;
	}

	/**
	 * Computes the legs of the container that have no result yet: leg i (from item i to i+1) is
	 * stored under key 2i+1, the closing leg of a round tour under -1.
	 *
	 * @return false when a leg could not be computed
	 */
	public static boolean calculateMissingResults(RoutingContainer container) {
		boolean complete = true;
		for (int i = 0; i + 1 < container.getItemsSize(); i++) {
			if (container.getResult(i + i + 1) == null) {
				RoutingResult result = getRoutingGeometry(container.getItem(i), container.getItem(i + 1));
				if (result != null) {
					container.putResult(i + i + 1, result);
				} else {
					complete = false;
				}
			}
		}
		if (container.isRoundTour() && container.getItemsSize() > 1 && container.getResult(-1) == null) {
			RoutingResult result = getRoutingGeometry(container.getItem(container.getItemsSize() - 1),
					container.getItem(0));
			if (result != null) {
				container.putResult(-1, result);
			} else {
				complete = false;
			}
		}
		return complete;
	}

	// -----------------------------------------------------------------------------------------
	// planned tour
	// -----------------------------------------------------------------------------------------

	/**
	 * Computes the route of the planned tour and shows it on the map.
	 */
	public static void calculateRouting(final FragmentActivity activity, final RoutingContainer container) {
		if (container.getItemsSize() < 2) {
			Toast.makeText(activity, R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_, Toast.LENGTH_LONG).show();
			return;
		}
		new RoutingTask(activity, container, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, GMapActivity.class);
				intent.putExtra("ROUTING_MODE", true);
				intent.putExtra("headerText", AppProperties.getTourPlanningTitle());
				activity.startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
			}
		}, false).runOnThreadPool();
	}

	public static void storeAsRoutingTour(FragmentActivity activity, RoutingContainer container) {
		storeAsRoutingTour(activity, container, null);
	}

	/**
	 * Computes missing legs and stores the planned tour as a routing tour: with a title among the
	 * user's own content (under the container's object id), without one under the id "temp" only
	 * for showing it. Then runs onStored on the main thread.
	 */
	public static void storeAsRoutingTour(FragmentActivity activity, RoutingContainer container, Runnable onStored) {
		if (container.getObjectId() == null) {
			container.setObjectId(Long.toString(System.currentTimeMillis()));
		}
		new RoutingTask(activity, container, onStored, true).runOnThreadPool();
	}

	/**
	 * The planned tour as a DetailedTourOrPoi of type routingTour.
	 */
	public static DetailedTourOrPoi createRoutingTour(RoutingContainer container) {
		RoutingResultExtractor extractor = new RoutingResultExtractor(container);
		DetailedTourOrPoi tour = new DetailedTourOrPoi();
		boolean hasTitle = container.getTitle() != null;
		tour.setId(hasTitle ? container.getObjectId() : TEMP_OBJECT_ID);
		tour.setTitle(hasTitle ? container.getTitle() : AppProperties.getTourPlanningTitle());
		tour.setType(DetailedTourOrPoiType.routingTour.name());
		tour.setGeometry(extractor.getTourGeometryString());
		tour.setLength(extractor.getTourDistance());
		tour.setTime((int) Math.round(extractor.getTourDuration()));
		tour.setAscent(extractor.getTourAscent());
		tour.setDescent(extractor.getTourDescent());
		tour.setMinAltitude(extractor.getTourMinAltitude());
		tour.setMaxAltitude(extractor.getTourMaxAltitude());
		if (container.getItemsSize() > 0) {
			tour.setLatitude(container.getItem(0).getLatitude());
			tour.setLongitude(container.getItem(0).getLongitude());
		}
		tour.setRoutingNetwork(getSelectedRoutingNetwork().getConfigName());
		tour.setRoutingContainer(container);
		tour.setExtractionTime(System.currentTimeMillis());
		return tour;
	}

	/**
	 * Computes the missing legs with a progress dialog, then stores the tour or runs the action.
	 */
	private static class RoutingTask extends AsynchronousTask<Void, Void, Boolean> {
		private final FragmentActivity mActivity;
		private final RoutingContainer mContainer;
		private final Runnable mOnSuccess;
		private final boolean mStore;
		private ProgressDialog mProgressDialog;

		RoutingTask(FragmentActivity activity, RoutingContainer container, Runnable onSuccess, boolean store) {
			mActivity = activity;
			mContainer = container;
			mOnSuccess = onSuccess;
			mStore = store;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getString(mStore ? R.string._Wird_gespeichert____ : R.string._Ihre_Route_wir_berechnet___));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					RoutingTask.this.cancel(false);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean complete = calculateMissingResults(mContainer);
			if (!complete && !mStore) {
				return false;
			}
			if (mStore && !isCancelled()) {
				DetailedTourOrPoi tour = createRoutingTour(mContainer);
				if (mContainer.getTitle() != null) {
					FavoritesAccess.addPlannedRoute(mActivity, tour);
				} else {
					OAApiV1.instance(mActivity).cacheDetailedGsonToInternalStorage(TEMP_OBJECT_ID, tour);
				}
			}
			return complete;
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			dismiss();
			if (!complete) {
				Toast.makeText(mActivity, getFailureMessage(), Toast.LENGTH_LONG).show();
			}
			if (mStore && mContainer.getTitle() != null && mOnSuccess == null) {
				Toast.makeText(mActivity, R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_,
						Toast.LENGTH_LONG).show();
			}
			if ((complete || mStore) && mOnSuccess != null) {
				mOnSuccess.run();
			}
		}

		@Override
		protected void onCancelled() {
			dismiss();
		}

		private void dismiss() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// the activity is already gone
				}
			}
		}
	}

	/**
	 * Why a route could not be computed, as AToBBackendFragment explains it.
	 */
	public static int getFailureMessage() {
		if (!NetworkUtils.isNetworkAvailable()) {
			return R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
		} else if (getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists) {
			return R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
		}
		return R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
	}
}
