/*
 * Collects usage events in a queue held by a singleton and mirrors them into a JSON array kept in
 * the app settings, so that pending events survive a restart. trackAspect queues an event and
 * starts a background sender, but only when none is running, the network is available, and either
 * at least 15 events are waiting or more than 5 minutes have passed since the last send. The
 * sender drains the queue, clears the cache, groups events by aspect and sends one GET per built
 * URL. It puts each failed request's events back into both the queue and the cache. mAspectEvents
 * is the lock that guards the queue and the cache together.
 */
package de.mirorix.tracing;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.application.UserApplicationSetting;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UsageTracing {

	/**
	 * The placeholders are filled in order with the aspect's backend name, the project id and the
	 * id list.
	 */
	private static final String TRACING_URL_TEMPLATE = "https://tracing-cms.example/tracing?aspect=%s&proj=%s&ids=%s";

	private static UsageTracing unique = null;

	private String mProjectId;
	private String mUserAgent;

	private boolean mEnabled;

	private final Queue<AspectEvent> mAspectEvents;
	private UsageSender mUsageSender;

	/**
	 * Starting at 0 makes the time condition true for the first tracked event, so the first event
	 * can trigger a send.
	 */
	private long mLastSentTimeStamp;

	private TracingCache mTracingCache;

	public static UsageTracing instance() {
		if (unique == null) {
			unique = new UsageTracing();
		}

		return unique;
	}

	private UsageTracing() {
		mProjectId = AppProperties.getApiSettings().getProjectId();
		mUserAgent = OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue();
		mEnabled = AppProperties.enableTracing();

		mAspectEvents = new LinkedList<UsageTracing.AspectEvent>();
		mLastSentTimeStamp = 0;

		mTracingCache = new TracingCache();

		// Events cached by earlier runs are loaded back into the queue. getAll returns null when
		// the stored JSON cannot be parsed.
		synchronized (mAspectEvents) {
			AspectEvent[] cachedEvents = mTracingCache.getAll();
			if (cachedEvents != null && cachedEvents.length > 0) {
				mAspectEvents.addAll(Arrays.asList(cachedEvents));
			}
		}
	}

	public void trackAspect(AspectX aspectX) {
		if (aspectX != null && aspectX.requiresIds) {
			Log.e(this.getClass(), "trackAspect() called without objectId though aspect requires id ...");
		}

		// For an aspect that requires ids, the call below drops the event, because the id is null.
		this.trackAspect(aspectX, null);
	}

	public void trackAspect(AspectX aspectX, String objectId) {
		if (!mEnabled || aspectX == null)
			return;

		// Id-requiring events without an id are dropped without being queued or cached.
		if (aspectX.requiresIds && (objectId == null || objectId.isEmpty())) {
			return;
		}

		synchronized (mAspectEvents) {
			AspectEvent aspectEvent = new AspectEvent(aspectX, objectId);
			mAspectEvents.add(aspectEvent);
			// The queue and the cache are updated under the same lock, which keeps them in step
			// with the sender's drain and clear.
			mTracingCache.add(aspectEvent);

			Log.e(this.getClass(),
					"added aspect event[" + mAspectEvents.size() + "]: aspect=" + aspectX.name() + ", id=" + objectId);

			boolean noRunningUsageSender = (mUsageSender == null || mUsageSender.getStatus() != AsyncTask.Status.RUNNING);
			boolean hasNetwork = NetworkUtils.isNetworkAvailable();
			boolean hasEnoughAspects = (mAspectEvents.size() >= 15);
			// 300000 ms is 5 minutes.
			boolean aFireTimeHasPassed = (System.currentTimeMillis() - mLastSentTimeStamp) > 300000L;

			// Example: 3 queued events and a last send 6 minutes ago starts a sender; 14 events
			// and a last send 2 minutes ago do not.
			boolean sizeOrTimeLimit = hasEnoughAspects || aFireTimeHasPassed;

			if (noRunningUsageSender && hasNetwork && sizeOrTimeLimit) {
				Log.e(this.getClass(), "starting usageSenderTask ...");

				mUsageSender = new UsageSender();
				mUsageSender.runOnThreadPool(new Void[0]);
			} else {
				Log.e(this.getClass(), "not starting usageSenderTask: noRunningTask=" + noRunningUsageSender
						+ ", hasNetwork=" + hasNetwork + ", sizeOrTimeLimit=" + sizeOrTimeLimit);
			}
		}

	}

	private String createTracingRequest(AspectX aspect, String ids) {
		return String.format(TRACING_URL_TEMPLATE, aspect.backendName, mProjectId, ids);
	}

	/**
	 * Removes the ids parameter, so the URL carries only the aspect and the project.
	 */
	private String createTracingRequest(AspectX aspect) {
		return String.format(TRACING_URL_TEMPLATE.replace("&ids=%s", ""), aspect.backendName, mProjectId);
	}

	private class UsageSender extends AsynchronousTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Groups the drained events by aspect, so each aspect's ids can be sent together.
			Map<AspectX, List<AspectEvent>> aspectEventsToSentOut = new HashMap<AspectX, List<AspectEvent>>();

			synchronized (mAspectEvents) {
				Log.e(this.getClass(), mAspectEvents.size() + " aspects events to send in queue ...");

				while (!mAspectEvents.isEmpty()) {
					AspectEvent aspectEvent = mAspectEvents.poll();

					if (aspectEventsToSentOut.containsKey(aspectEvent.aspectX)) {
						aspectEventsToSentOut.get(aspectEvent.aspectX).add(aspectEvent);
					} else {
						List<AspectEvent> aspectEventCollection = new ArrayList<UsageTracing.AspectEvent>();
						aspectEventCollection.add(aspectEvent);

						aspectEventsToSentOut.put(aspectEvent.aspectX, aspectEventCollection);
					}
				}

				// The cache is cleared in the same lock as the drain. From here on, only failed
				// requests put events back.
				mTracingCache.clear();
			}

			for (Map.Entry<AspectX, List<AspectEvent>> writer : aspectEventsToSentOut.entrySet()) {
				AspectX aspect = writer.getKey();

				String[] requests;
				if (aspect.requiresIds) {
					List<AspectEvent> events = writer.getValue();
					List<String> ids = new ArrayList<String>();

					for (AspectEvent event : events) {
						ids.add(event.objectId);
					}

					// Each string returned here becomes the ids value of one request URL.
					requests = WebUtils.requestifyIdCollection(ids);

					for (int i = 0; i < requests.length; i++) {
						requests[i] = createTracingRequest(aspect, requests[i]);
					}
				} else {
					// Id-less aspects send one identical URL per event, so 3 MAP events give 3
					// equal requests.
					requests = new String[writer.getValue().size()];
					Arrays.fill(requests, createTracingRequest(aspect));
				}

				for (int i = 0; i < requests.length; i++) {
					Log.e(this.getClass(), "sending out request " + i + " for aspect " + aspect.name());
					Log.e(this.getClass(), "request: " + requests[i]);
					boolean requestSuccess = sendTracingRequest(requests[i]);

					// re-add on unsuccessful sending attempt.
					if (!requestSuccess) {
						synchronized (mAspectEvents) {
							List<AspectEvent> events = new ArrayList<UsageTracing.AspectEvent>();

							if (aspect.requiresIds) {
								// only the id list after "&ids=" holds the object ids
								String idList = requests[i].substring(requests[i].indexOf("&ids=") + "&ids=".length());
								// Each comma-separated piece of the id list is put back as its own
								// event.
								String[] ids = idList.split(",");

								for (String id : ids) {
									AspectEvent aspectEvent = new AspectEvent(aspect, id);
									mAspectEvents.add(aspectEvent);
									events.add(aspectEvent);
								}
							} else {
								// A failed id-less request puts back a single event, matching the
								// one event per request built above.
								AspectEvent event = new AspectEvent(aspect, null);
								mAspectEvents.add(event);
								events.add(event);
							}

							mTracingCache.add(events.toArray(new AspectEvent[events.size()]));
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The timestamp is set after every run, even one that had failures, so the time
			// condition restarts from here.
			mLastSentTimeStamp = System.currentTimeMillis();
		}

		/**
		 * Returns true only when the response has an entity and status 200. The body is read
		 * before the status is checked so it can be logged either way. ClientProtocolException and
		 * IOException count as failure, and the finally block shuts down this call's client.
		 */
		private boolean sendTracingRequest(String tracingRequest) {
			boolean result;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet(tracingRequest);
				request.addHeader("User-Agent", mUserAgent);
				HttpResponse httpResponse = httpClient.execute(request);
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String httpResponseContent = EntityUtils.toString(entity, "UTF-8");

					if (httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() == 200) {
						result = true;
						Log.d(this.getClass(), "Aspects sent out: response: " + httpResponseContent);
					} else {
						result = false;
						Log.e(this.getClass(), "Error sending aspects: response: " + httpResponseContent);
					}
				} else {
					result = false;
					Log.e(this.getClass(), "Error sending aspects: entity was null");
				}
			} catch (ClientProtocolException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				// this includes catching network exceptions like:
				// NoHttpResponseException
				// UnknownHostException

				result = false;
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}
	}

	/**
	 * Stores pending events as one JSON array string in the app settings.
	 */
	private class TracingCache {

		private final Gson mGson;
		private final UserApplicationSetting mAppSetting;

		public TracingCache() {
			mGson = new Gson();
			mAppSetting = Setting.app();
		}

		public AspectEvent[] getAll() {
			try {
				// On malformed JSON the stored cache is reset to an empty array and null is
				// returned.
				return mGson.fromJson(mAppSetting.getTracingJsonCache(), AspectEvent[].class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				Log.e(this.getClass(), "fatal error: tracing cache invalid");

				clear();
			}

			return null;
		}

		private void add(AspectEvent... event) {
			if ((event != null && event.length > 0)) {
				String jsonCache = mAppSetting.getTracingJsonCache();

				Log.e(this.getClass(), "Adding " + event.length + " events to cache");
				Log.e(this.getClass(), "Cache before: " + jsonCache);

				// Appends by cutting the closing bracket and adding the new array without its
				// opening bracket. "[A]" plus "[B]" becomes "[A" + "," + "B]", which is "[A,B]".
				// The empty "[]" becomes "[" (length 1), so no comma is added. The stored string
				// must be at least one character long.
				StringBuilder resultJson = new StringBuilder(jsonCache.substring(0, jsonCache.length() - 1));

				String newElementsJson = mGson.toJson(event);

				Log.e(this.getClass(), "newElementsJson: " + newElementsJson);

				if (resultJson.length() > 1) {
					resultJson.append(",");
				}

				resultJson.append(newElementsJson.substring(1));

				mAppSetting.setTracingJsonCache(resultJson.toString());

				Log.e(this.getClass(), "Cache After: " + mAppSetting.getTracingJsonCache());
			}
		}

		private void clear() {
			mAppSetting.setTracingJsonCache("[]");
		}

	}

	/**
	 * Gson writes and reads these two fields to and from the cached JSON.
	 */
	@SuppressWarnings("unused")
	private class AspectEvent {
		public final AspectX aspectX;
		public final String objectId;

		private AspectEvent(AspectX aspectX, String objectId) {
			this.aspectX = aspectX;
			this.objectId = objectId;
		}
	};
}
