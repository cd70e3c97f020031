/*
 * Turns a route geometry string into a chart of altitude over distance. newInstance stores the
 * geometry, the route length and the waypoints as arguments. onCreateView shows a loading message,
 * and onActivityCreated starts a background task that runs computeProfile. showProfile then
 * replaces the message with a ProfileView, or with a "no result" message. The task is cancelled
 * when the view is destroyed, and its result is shown only while the fragment is added.
 * computeProfile is static and touches no view, so it runs off the UI thread.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The elevation profile of a planned route: altitude over distance, computed from the route
 * geometry ("lng,lat,alt" points separated by blanks), with the waypoints marked by their letters.
 */
public class ElevationProfileFragment extends Fragment {

    /**
     * Argument keys, written by newInstance and read in onActivityCreated.
     */
    private static final String ARG_GEOMETRY = "geometry";
    private static final String ARG_DISTANCE = "distance";
    private static final String ARG_WAYPOINTS = "waypoints";

    private ViewGroup mPlotContainer;
    private TextView mMessageView;
    /**
     * Kept so onDestroyView can cancel it.
     */
    private ComputeProfileTask mTask;

    public static ElevationProfileFragment newInstance(String geometry, double distance, ArrayList<Location> waypoints) {
        ElevationProfileFragment fragment = new ElevationProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GEOMETRY, geometry);
        args.putDouble(ARG_DISTANCE, distance);
        args.putParcelableArrayList(ARG_WAYPOINTS, waypoints);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.elevation_profile_fragment, container, false);
        mPlotContainer = (ViewGroup) rootView.findViewById(R.id.elevation_profile_fragment_plot);
        // The loading text is added in code and stays the container's only child until showProfile
        // clears it.
        mMessageView = new TextView(getActivity());
        mMessageView.setText(R.string._Lade_Profildaten____);
        mMessageView.setTextColor(Color.DKGRAY);
        mPlotContainer.addView(mMessageView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments an empty bundle is used, giving a null geometry, distance 0 and no
        // waypoints, which ends in the no-result message.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ArrayList<Location> waypoints = args.getParcelableArrayList(ARG_WAYPOINTS);
        // Distance 0 means no route length was given, so computeProfile keeps the measured
        // distances unscaled.
        mTask = new ComputeProfileTask(args.getDouble(ARG_DISTANCE, 0), waypoints);
        mTask.execute(args.getString(ARG_GEOMETRY));
    }

    @Override
    public void onDestroyView() {
        if (mTask != null) {
            // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so showProfile is
            // not reached once the view is gone.
            mTask.cancel(true);
            mTask = null;
        }
        super.onDestroyView();
    }

    private void showProfile(Profile profile) {
        // Guards against a call before onCreateView has set the container.
        if (mPlotContainer == null) {
            return;
        }
        mPlotContainer.removeAllViews();
        // Fewer than two points cannot form a line; computeProfile already returns null in that
        // case, and this check covers both cases.
        if (profile == null || profile.distances.length < 2) {
            TextView message = new TextView(getActivity());
            message.setText(R.string.Kein_Ergebnis);
            message.setTextColor(Color.DKGRAY);
            mPlotContainer.addView(message);
        } else {
            mPlotContainer.addView(new ProfileView(getActivity(), profile), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Altitudes over the distance from the start, and the distances of the waypoints.
     */
    static class Profile {
        /**
         * Parallel arrays: distances[i] in metres from the start and altitudes[i] for the same
         * sample.
         */
        double[] distances;
        double[] altitudes;
        /**
         * One entry per non-null waypoint, in input order; the view letters them by this index.
         */
        double[] waypointDistances;
        double minAltitude;
        double maxAltitude;
        /**
         * The scaled length of the whole route, including points without altitude.
         */
        double totalDistance;
    }

    /**
     * Reads the geometry; points without altitude are left out. The distances are scaled to the
     * route length given, when there is one.
     */
    static Profile computeProfile(String geometry, double distance, List<Location> waypoints) {
        if (geometry == null) {
            return null;
        }
        List<double[]> points = new ArrayList<double[]>();
        // Example: the token "11.5,47.3,800" gives lng 11.5, lat 47.3, alt 800; "11.5,47.3" is
        // kept with a NaN altitude; a token with one value or an unparsable number is dropped.
        for (String token : geometry.trim().split("\\s+")) {
            String[] values = token.split(",");
            if (values.length >= 2) {
                try {
                    double lng = Double.parseDouble(values[0]);
                    double lat = Double.parseDouble(values[1]);
                    double alt = values.length >= 3 ? Double.parseDouble(values[2]) : Double.NaN;
                    // Stored as {lat, lng, alt}, the reverse of the geometry's lng,lat order, to
                    // match the argument order of distanceBetween.
                    points.add(new double[] { lat, lng, alt });
                } catch (NumberFormatException e) {
                    // skip the point
                }
            }
        }
        List<Double> distances = new ArrayList<Double>();
        List<Double> altitudes = new ArrayList<Double>();
        // Holds the running distance of every parsed point, including those without altitude, so a
        // waypoint can match any point.
        double[] cumulative = new double[points.size()];
        double sum = 0;
        float[] result = new float[1];
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                double[] a = points.get(i - 1);
                double[] b = points.get(i);
                Location.distanceBetween(a[0], a[1], b[0], b[1], result);
                // Lengths between neighbouring points are summed over all points, so a point
                // without altitude still adds its length to the route; it only gets no plotted
                // sample.
                sum += result[0];
            }
            cumulative[i] = sum;
            if (!Double.isNaN(points.get(i)[2])) {
                distances.add(sum);
                altitudes.add(points.get(i)[2]);
            }
        }
        // Fewer than two altitude samples returns null, which showProfile turns into the no-result
        // message.
        if (distances.size() < 2) {
            return null;
        }
        // Stretches the measured length to the given route length: a measured 9,500 m with
        // distance 10,000 gives a scale of about 1.0526, so a point at 4,750 m is drawn at 5,000
        // m. With no length given, or a measured sum of 0, the scale is 1.
        double scale = (distance > 0 && sum > 0) ? distance / sum : 1.0;
        Profile profile = new Profile();
        profile.distances = new double[distances.size()];
        profile.altitudes = new double[altitudes.size()];
        // Starting at the extremes lets the first altitude set both the minimum and the maximum.
        profile.minAltitude = Double.MAX_VALUE;
        profile.maxAltitude = -Double.MAX_VALUE;
        for (int i = 0; i < distances.size(); i++) {
            profile.distances[i] = distances.get(i) * scale;
            profile.altitudes[i] = altitudes.get(i);
            profile.minAltitude = Math.min(profile.minAltitude, profile.altitudes[i]);
            profile.maxAltitude = Math.max(profile.maxAltitude, profile.altitudes[i]);
        }
        // Uses the full sum, which can pass the last sample's distance when the trailing points
        // have no altitude.
        profile.totalDistance = sum * scale;

        // each waypoint sits at the nearest point of the route
        List<Double> waypointDistances = new ArrayList<Double>();
        if (waypoints != null) {
            for (Location waypoint : waypoints) {
                if (waypoint == null) {
                    continue;
                }
                // Each waypoint is compared with every parsed point. Only a strictly smaller
                // distance replaces the best, so on a tie the earlier point along the route wins.
                double best = Double.MAX_VALUE;
                double bestDistance = 0;
                for (int i = 0; i < points.size(); i++) {
                    Location.distanceBetween(waypoint.getLatitude(), waypoint.getLongitude(), points.get(i)[0],
                            points.get(i)[1], result);
                    if (result[0] < best) {
                        best = result[0];
                        bestDistance = cumulative[i] * scale;
                    }
                }
                // Null waypoints were skipped above, so a null in the input shifts the letters of
                // the waypoints after it.
                waypointDistances.add(bestDistance);
            }
        }
        profile.waypointDistances = new double[waypointDistances.size()];
        for (int i = 0; i < waypointDistances.size(); i++) {
            profile.waypointDistances[i] = waypointDistances.get(i);
        }
        return profile;
    }

    private class ComputeProfileTask extends AsyncTask<String, Void, Profile> {
        private final double mDistance;
        private final List<Location> mWaypoints;

        ComputeProfileTask(double distance, List<Location> waypoints) {
            mDistance = distance;
            mWaypoints = waypoints;
        }

        @Override
        protected Profile doInBackground(String... params) {
            // params[0] is the geometry passed to execute and may be null, which computeProfile
            // turns into null.
            return computeProfile(params[0], mDistance, mWaypoints);
        }

        @Override
        protected void onPostExecute(Profile profile) {
            // Skips the result if the fragment was detached while the task ran.
            if (isAdded()) {
                showProfile(profile);
            }
        }
    }

    /**
     * Draws the profile as a filled area with the lowest and highest altitude, the length and the
     * waypoint letters.
     */
    private static class ProfileView extends View {
        private final Profile mProfile;
        private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mWaypointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;

        ProfileView(Context context, Profile profile) {
            super(context);
            mProfile = profile;
            mDensity = context.getResources().getDisplayMetrics().density;
            // A translucent red fill (alpha 120 of 255) under a darker, opaque red line.
            mFillPaint.setColor(Color.argb(120, 255, 50, 50));
            mFillPaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(Color.rgb(200, 30, 30));
            mLinePaint.setStyle(Paint.Style.STROKE);
            // Widths and text sizes are multiplied by the density, so they are given in dp.
            mLinePaint.setStrokeWidth(2 * mDensity);
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextSize(12 * mDensity);
            mWaypointPaint.setColor(Color.GRAY);
            mWaypointPaint.setStrokeWidth(mDensity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Margins in dp: 48 on the left for the altitude labels, 16 at the top, 8 on the
            // right, and 20 at the bottom for the distance labels.
            float left = 48 * mDensity;
            float top = 16 * mDensity;
            float right = getWidth() - 8 * mDensity;
            float bottom = getHeight() - 20 * mDensity;
            // A view too small for the margins draws nothing.
            if (right <= left || bottom <= top) {
                return;
            }
            // Both ranges are at least 1, so a flat profile or a zero length divides by 1; a flat
            // profile is drawn along the bottom edge.
            double altitudeRange = Math.max(1.0, mProfile.maxAltitude - mProfile.minAltitude);
            double distanceRange = Math.max(1.0, mProfile.totalDistance);

            Path line = new Path();
            Path area = new Path();
            for (int i = 0; i < mProfile.distances.length; i++) {
                // Example: with left 48 and right 348 (a 300 px plot) and a range of 10,000 m, a
                // point at 2,500 m lands at x = 48 + 300 × 0.25 = 123.
                float x = (float) (left + (right - left) * mProfile.distances[i] / distanceRange);
                // Canvas y grows downward, so the minimum altitude maps to bottom and the maximum
                // to top.
                float y = (float) (bottom - (bottom - top) * (mProfile.altitudes[i] - mProfile.minAltitude) / altitudeRange);
                if (i == 0) {
                    line.moveTo(x, y);
                    // The area starts on the baseline under the first point, follows the line, and
                    // is closed back down to the baseline below the last point.
                    area.moveTo(x, bottom);
                }
                line.lineTo(x, y);
                area.lineTo(x, y);
            }
            area.lineTo((float) (left + (right - left) * mProfile.distances[mProfile.distances.length - 1]
                    / distanceRange), bottom);
            area.close();
            canvas.drawPath(area, mFillPaint);
            canvas.drawPath(line, mLinePaint);

            for (int i = 0; i < mProfile.waypointDistances.length; i++) {
                float x = (float) (left + (right - left) * mProfile.waypointDistances[i] / distanceRange);
                canvas.drawLine(x, top, x, bottom, mWaypointPaint);
                // Waypoints are lettered A to Z by index, and i % 26 makes the 27th start again at
                // A.
                canvas.drawText(String.valueOf((char) ('A' + (i % 26))), x + 2 * mDensity, top + 12 * mDensity,
                        mTextPaint);
            }

            // The highest altitude is drawn at the top left and the lowest at the bottom left,
            // each rounded to whole metres.
            canvas.drawText(String.format(Locale.getDefault(), "%d m", Math.round(mProfile.maxAltitude)), 2 * mDensity,
                    top + 12 * mDensity, mTextPaint);
            canvas.drawText(String.format(Locale.getDefault(), "%d m", Math.round(mProfile.minAltitude)), 2 * mDensity,
                    bottom, mTextPaint);
            canvas.drawText("0", left, getHeight() - 4 * mDensity, mTextPaint);
            String length = UnitUtils.getLengthValue(mProfile.totalDistance).getValueWithUnit();
            // The length text is right-aligned to the plot by subtracting its measured width.
            canvas.drawText(length, right - mTextPaint.measureText(length), getHeight() - 4 * mDensity, mTextPaint);
        }
    }
}
