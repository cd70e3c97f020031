package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.geocoding.ForwardGeocoderTask;
import de.mirorix.geocoding.ReverseGeocoder;
import de.mirorix.images.MarkerIconFactory;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.MapGeocodingInput;
import de.mirorix.maps.MapGeocodingResult;
import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.routing.RoutingResult;
import de.mirorix.utils.Convert;
import de.mirorix.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-UI fragment that provides the AtoB functionality.
 * 
 */
public class AToBBackendFragment extends Fragment {

    /**
     * Index 0 is waypoint A and index 1 is B. Both arrays have length 2 and use the same indexing.
     */
    private RoutingAddress[] mWaypoints;
    private MapGeocodingResult[] mGeocodedWaypoints;
    private MapRoutingResult mRoutingResult;

    private AToBRoutingListener mListener;

    private GeocodingTask mGeocodingTask;
    private StringGeocodingTask mStringGeocodingTask;
    private RoutingTask mRoutingTask;

    /**
     * Set by any waypoint change. Once it is true, the current position no longer overwrites A on
     * reload.
     */
    private boolean mIsModified;

    /**
     * Receives the result of a routing task.
     * 
     */
    private interface IRoutingListener {
        void onRoutingResultReceived(MapRoutingResult geocodingResult);
    }

    public interface AToBRoutingListener {

        /**
         * Hints the container to show or hide a progress bar.
         * 
         * @param isShown
         *            Toggle state.
         */
        void showProgress(boolean isShown);

        /**
         * Hints the container to apply a new routing result. If
         * <code>null</code> is passed, there is no valid result at the moment.
         * 
         * @param route
         */
        void applyRoute(MapRoutingResult route);

        /**
         * Hints the container to apply the current geocoded waypoints.
         * 
         * @param waypoints
         *            Array of geocoded waypoints.
         */
        void applyGeocodedWaypoints(MapGeocodingResult[] waypoints);

        /**
         * Called when the fragment requests a new waypoint.
         * 
         * @param address
         *            The address that the new waypoint should be based upon.
         */
        void onNewWaypointRequested(RoutingAddress address);

        /**
         * Called when the fragment requests a change of an existing waypoint.
         * 
         * @param address
         *            The new address of the waypoint.
         * @param identifier
         *            The identifier (e.g. "A" or "B") of the waypoint.
         */
        void onWaypointChangeRequested(RoutingAddress address, String identifier);

        /**
         * Called when a waypoint deletion is requested.
         * 
         * @param identifier
         *            The identifier (e.g. "A" or "B") of the waypoint that
         *            should be deleted.
         */
        void onWaypointDeletionRequested(String identifier);

        /**
         * To be called when the map needs to be refreshed (e.g. when a new
         * route has been received).
         */
        void onMapRefreshRequested();
    }

    /**
     * Kept across configuration changes, so waypoints, results and running tasks survive. Only the
     * listener is swapped through onAttach and onDetach.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We do not need recreation.
        setRetainInstance(true);

        mWaypoints = new RoutingAddress[2];
        mGeocodedWaypoints = new MapGeocodingResult[2];

        mIsModified = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement AToBRoutingListener, otherwise attaching fails.
            mListener = (AToBRoutingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AToBRoutingListener");
        }
    }

    @Override
    public void onDetach() {
        // While detached, finishing tasks still update the fields but nothing is shown;
        // loadWaypointsAndRoute pushes the state again.
        mListener = null;

        super.onDetach();
    }

    public MapRoutingResult getRoutingResult() {
        return mRoutingResult;
    }

    public boolean isInProgress() {
        // Tasks dropped by detachTasks are no longer referenced, so they do not count even if they
        // are still running.
        return (mStringGeocodingTask != null && mStringGeocodingTask.getStatus() == AsyncTask.Status.RUNNING)
                || (mGeocodingTask != null && mGeocodingTask.getStatus() == AsyncTask.Status.RUNNING)
                || (mRoutingTask != null && mRoutingTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * Reloads the waypoints and updates the route.
     */
    public void loadWaypointsAndRoute() {
        // Without an attached listener nothing happens, including the current-position default for
        // A.
        if (mListener != null) {
            initWithCurrentPosition();
            mListener.applyGeocodedWaypoints(mGeocodedWaypoints);
            mListener.applyRoute(mRoutingResult);
        }
    }

    /**
     * Changes the internal set of waypoints to apply this new waypoint. If A is
     * not set, that this will be the new waypoint. If A is set, this will be
     * the new B.
     * 
     * @param waypoint
     *            The new address
     */
    public void setNewWaypoint(RoutingAddress waypoint) {
        // Fills A first; once A is set, every further call replaces B.
        if (mWaypoints[0] == null) {
            setA(waypoint);
        } else {
            setB(waypoint);
        }
    }

    /**
     * Changes the start waypoint A based on the address passed. After a call to
     * this method, a routing will be performed toward B (if B is set).
     * Furthermore, updated are propagated to the map.
     * 
     * @param waypoint
     *            The new A waypoint.
     */
    public void setA(RoutingAddress waypoint) {
        setWaypoint(0, waypoint, "A");
    }

    /**
     * Changes the final waypoint B based on the address passed. After a call to
     * this method, a routing will be performed from A (if A is set).
     * Furthermore, updated are propagated to the map.
     * 
     * @param waypoint
     *            The new B waypoint.
     */
    public void setB(RoutingAddress waypoint) {
        setWaypoint(1, waypoint, "B");
    }

    /**
     * Converts a string address to a geocoding result.
     * 
     * @param tag
     *            The tag (i.e. A or B) of the address.
     * @param address
     *            The string search value.
     */
    public void resolveAddress(final String tag, String address) {
        if (mListener != null) {
            mListener.showProgress(false);
        }

        IStringGeocodingListener listener = new IStringGeocodingListener() {

            @Override
            public void onGeocodingResultReceived(RoutingAddress result) {
                // Any tag other than "A" updates B.
                if (tag.equals("A")) {
                    setA(result);
                } else
                    setB(result);
            }
        };

        mStringGeocodingTask = new StringGeocodingTask(getActivity(), listener);
        mStringGeocodingTask.runOnThreadPool(new String[] {
                address
        });
    }

    /**
     * Propagates a geocoding result to the internal list.
     * 
     * @param index
     *            The index where to put the geocoding task.
     * @param result
     *            The geocding result.
     */
    public void setGeocodedResult(int index, MapGeocodingResult result) {
        // Index must be 0 or 1. A null result clears the marker for that slot.
        mGeocodedWaypoints[index] = result;

        if (mListener != null) {
            mListener.applyGeocodedWaypoints(mGeocodedWaypoints);
        }

        // Routing starts once both raw waypoints are set, whether or not the other one has
        // finished geocoding.
        if (mWaypoints[0] != null && mWaypoints[1] != null) {
            if (mListener != null) {
                mListener.showProgress(true);
            }

            IRoutingListener listener = new IRoutingListener() {

                @Override
                public void onRoutingResultReceived(MapRoutingResult result) {
                    mRoutingResult = result;

                    if (mListener != null) {
                        mListener.showProgress(false);
                        mListener.applyRoute(result);
                    }
                }
            };

            mRoutingTask = new RoutingTask(listener);
            // The task reads A and B from positions 0 and 1 of this array.
            mRoutingTask.runOnThreadPool(mWaypoints);
        }
    }

    /**
     * Initializes the first segment with the current position.
     */
    private void initWithCurrentPosition() {
        // Runs only before the user changed any waypoint and only when a location fix exists.
        // Because setA sets mIsModified, this applies at most once.
        if (!mIsModified && LocationManagement.instance().hasLastKnownLocation()) {
            RoutingAddress a = Convert
                    .toRoutingAddress(LocationManagement.instance().getLastKnownLocation());
            a.setFeatureName(getString(R.string.Aktuelle_Position));
            setA(a);
        }
    }

    /**
     * Tasks are detached before the slot changes, so a late geocoding or routing result for the
     * old address cannot overwrite the new state.
     */
    private void setWaypoint(final int index, RoutingAddress address, final String letter) {
        mIsModified = true;

        // Delete current routing.
        detachTasks();

        mRoutingResult = null;
        mWaypoints[index] = address;

        if (address != null) {
            IGeocodingListener listener = new IGeocodingListener() {

                @Override
                public void onGeocodingResultReceived(MapGeocodingResult result) {
                    if (mListener != null) {
                        mListener.showProgress(false);
                    }

                    // A null result from a failed or cancelled lookup keeps the previous marker
                    // for this slot and starts no routing.
                    if (result != null) {
                        setGeocodedResult(index, result);
                    }
                }
            };

            mGeocodingTask = new GeocodingTask(this.getActivity(), listener);
            mGeocodingTask.runOnThreadPool(new MapGeocodingInput[] {
                    new MapGeocodingInput(mWaypoints[index], letter)
            });

            if (mListener != null) {
                mListener.showProgress(true);
            }
        } else {
            // Clearing a waypoint removes its marker and the route.
            setGeocodedResult(index, null);

            if (mListener != null) {
                mListener.applyRoute(null);
            }
        }
    }

    /**
     * Detaches all running tasks from listeners.
     */
    private void detachTasks() {
        // Detaching only drops the listener; the background work keeps running and its result is
        // discarded.
        if (mStringGeocodingTask != null) {
            mStringGeocodingTask.detach();
            mStringGeocodingTask = null;
        }

        if (mGeocodingTask != null) {
            mGeocodingTask.detach();
            mGeocodingTask = null;
        }

        if (mRoutingTask != null) {
            mRoutingTask.detach();
            mRoutingTask = null;
        }

        if (mListener != null) {
            mListener.showProgress(false);
        }
    }

    /**
     * Routes between exactly two waypoints. A null A or B gives a null result without cancelling.
     */
    private class RoutingTask extends
            AsynchronousTask<RoutingAddress, Void, MapRoutingResult> {

        private IRoutingListener mListener;

        public RoutingTask(IRoutingListener listener) {
            mListener = listener;
        }

        public void detach() {
            mListener = null;
        }

        @Override
        protected MapRoutingResult doInBackground(
                RoutingAddress... params) {
            MapRoutingResult result = null;

            RoutingAddress a = params[0];
            RoutingAddress b = params[1];

            if (a != null && b != null) {

                RoutingResult routingResult = Routing.getRoutingGeometryWithCrossings(a, b);

                if (routingResult == null) {
                    // A missing routing geometry counts as a failure: the run is cancelled and
                    // reported through onCancelled.
                    this.cancel(false);
                } else {
                    result = new MapRoutingResult(new RoutingAddress[] {
                            a, b
                    }, routingResult);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(MapRoutingResult result) {
            // Cancelled runs go through onCancelled, which hands the listener null and shows a
            // message.
            if (this.isCancelled()) {
                onCancelled();
            } else {
                if (mListener != null) {
                    mListener.onRoutingResultReceived(result);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (mListener != null) {
                // The listener always receives null here, which hides the progress indicator and
                // clears the route.
                mListener.onRoutingResultReceived(null);
            }

            int messageId;

            // The message is chosen in this order: missing network first, then the lifts-and-pists
            // routing network, otherwise a generic no-result message.
            if (!NetworkUtils.isNetworkAvailable()) {
                messageId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
            } else if (Routing.getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists) {
                messageId = R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
            } else {
                messageId = R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
            }

            Toast.makeText(AToBBackendFragment.this.getActivity(),
                    messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the result of a reverse geocoding task.
     * 
     */
    private interface IGeocodingListener {
        void onGeocodingResultReceived(MapGeocodingResult geocodingResult);
    }

    /**
     * Turns one waypoint into a map marker plus an address; only params[0] is used.
     */
    private class GeocodingTask extends
            AsynchronousTask<MapGeocodingInput, Void, MapGeocodingResult> {

        private IGeocodingListener mListener;
        private ReverseGeocoder mGeocoder;

        private MapGeocodingResult mResult;

        public GeocodingTask(Context context, IGeocodingListener listener) {
            mGeocoder = new ReverseGeocoder(context);
            mListener = listener;
        }

        public void detach() {
            mListener = null;
        }

        @Override
        protected MapGeocodingResult doInBackground(
                MapGeocodingInput... params) {
            MapGeocodingResult result = null;

            MapGeocodingInput input = params[0];
            RoutingAddress waypoint = null;

            if (input != null) {
                waypoint = input.getAddress();
            }

            if (waypoint != null) {

                MarkerOptions options = new MarkerOptions();
                // The marker is titled with the waypoint letter, its icon is built from the same
                // letter, and it can be dragged.
                options.title(input.getLetter());
                options.draggable(true);

                options.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory
                        .newRoutingMarkerIcon(input.getLetter())));

                // An address that does not need an update is shown as it is. Otherwise it is first
                // reverse geocoded from its coordinates.
                if (!waypoint.needsUpdate()) {
                    // Add existing address into map item.
                    options.snippet(DnDListAdapter.convertAddressToString(waypoint));
                    options.position(Convert.toLatLng(waypoint));

                    result = new MapGeocodingResult(waypoint, options);
                } else {
                    // Perform geocoding operation.
                    waypoint = performGeocodeUpdate(waypoint);

                    // Try to convert address into a map item if not null.
                    if (waypoint != null) {
                        options.snippet(DnDListAdapter.convertAddressToString(waypoint));
                        options.position(Convert.toLatLng(waypoint));

                        result = new MapGeocodingResult(waypoint, options);
                    }
                }
            }

            return result;
        }

        /**
         * On any failure, including a null address from the geocoder, the task is cancelled and
         * the original waypoint is returned. doInBackground still builds a result, and
         * onPostExecute then discards it.
         */
        private RoutingAddress performGeocodeUpdate(RoutingAddress waypoint) {
            Location l = Convert.toLocation(waypoint);
            Address address;

            try {
                address = mGeocoder.resolve(l);
                if (address == null) {
                    throw new Exception("Empty result from geocoder");
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.cancel(false);
                return waypoint;
            }

            return RoutingAddress.convertAddress(address);
        }

        @Override
        protected void onPostExecute(MapGeocodingResult result) {
            if (this.isCancelled()) {
                onCancelled();
            } else {
                mResult = result;

                if (mListener != null) {
                    mListener.onGeocodingResultReceived(mResult);
                }
            }
        }

        @Override
        protected void onCancelled() {
            int messageId;

            if (!NetworkUtils.isNetworkAvailable()) {
                messageId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
            } else if (Routing.getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists) {
                messageId = R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
            } else {
                messageId = R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
            }

            Toast.makeText(AToBBackendFragment.this.getActivity(),
                    messageId, Toast.LENGTH_LONG).show();

            // The listener receives null after the message, so a failed lookup keeps the previous
            // marker.
            if (mListener != null) {
                mListener.onGeocodingResultReceived(null);
            }
        }
    }

    private interface IStringGeocodingListener {
        void onGeocodingResultReceived(RoutingAddress result);
    }

    private class StringGeocodingTask extends ForwardGeocoderTask {

        private IStringGeocodingListener mListener;
        private Context mContext;

        public StringGeocodingTask(Activity activity, IStringGeocodingListener listener) {
            super(activity);

            mContext = activity;
            mListener = listener;
        }

        public void detach() {
            mListener = null;
        }

        @Override
        protected boolean useRegionGeocoder() {
            return false;
        }

        @Override
        protected void onPostExecute(final List<Address> addresses) {
            super.onPostExecute(addresses);

            // A null list means the lookup failed. An empty list means there was no match.
            if (addresses == null) {
                int errorId;

                if (NetworkUtils.isNetworkAvailable()) {
                    errorId = R.string.Der_Google_Geocoding_Service_ist_gerade_nicht_verfuegbar;
                } else {
                    errorId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
                }
                Toast.makeText(mContext, errorId, Toast.LENGTH_LONG)
                        .show();
            } else {
                // Entries without a feature name are dropped only when there are several matches;
                // a single match is applied even without one.
                if (addresses.size() > 1) {
                    // add all
                    ArrayList<CharSequence> listResults = new ArrayList<>();
                    for (int i = 0; i < addresses.size(); i++) {
                        Address result = addresses.get(i);
                        if (result.getFeatureName() != null
                                && !result.getFeatureName().equals("")) {
                            listResults.add(DnDListAdapter.convertAddressToString(result));
                        } else {
                            // Removing the entry from addresses as well keeps dialog positions
                            // equal to list indices, which onClick relies on.
                            addresses.remove(result);
                            // The next element has moved to index i.
                            i--;
                        }
                    }

                    CharSequence[] results = new CharSequence[listResults.size()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = listResults.get(i);
                    }

                    // Let the user choose the
                    // destinationAdress/waypoint
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.Wegpunkt_auswaehlen);
                    builder.setItems(results, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // item is the dialog position and is a valid index into the filtered
                            // addresses list.
                            applyAddress(addresses.get(item));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (addresses.size() == 1) {
                    applyAddress(addresses.remove(0));
                } else {
                    Toast.makeText(mContext, R.string.Die_Suche_war_leider_erfolglos, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        private void applyAddress(Address address) {
            // If the listener has been detached, the chosen address is dropped.
            RoutingAddress routingAddress = RoutingAddress.convertAddress(address);

            if (mListener != null) {
                mListener.onGeocodingResultReceived(routingAddress);
            }
        }
    }
}
