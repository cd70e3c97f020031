package de.mirorix.routing;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the leg results of a planned tour, in the order of its waypoints and with the closing
 * leg of a round tour (key -1) last, into one geometry and overall figures.
 */
public class RoutingResultExtractor {

	private final List<RoutingResult> mLegs;

	public RoutingResultExtractor(RoutingContainer container) {
		mLegs = new ArrayList<RoutingResult>();
		for (int i = 0; i + 1 < container.getItemsSize(); i++) {
			RoutingResult leg = container.getResult(i + i + 1);
			if (leg != null) {
				mLegs.add(leg);
			}
		}
		if (container.isRoundTour()) {
			RoutingResult closingLeg = container.getResult(-1);
			if (closingLeg != null) {
				mLegs.add(closingLeg);
			}
		}
	}

	/**
	 * The geometry of all legs ("lng,lat[,alt]" points separated by blanks); a point shared by
	 * two legs appears once. Empty when there are no legs.
	 */
	public String getTourGeometryString() {
		StringBuilder sb = new StringBuilder();
		String lastPoint = null;
		for (RoutingResult leg : mLegs) {
			if (!leg.hasGeometry()) {
				continue;
			}
			String[] points = leg.getGeometry().trim().split("\\s+");
			for (int i = 0; i < points.length; i++) {
				if (i == 0 && lastPoint != null && samePosition(lastPoint, points[0])) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(points[i]);
			}
			lastPoint = points[points.length - 1];
		}
		return sb.toString();
	}

	private static boolean samePosition(String a, String b) {
		String[] pa = a.split(",");
		String[] pb = b.split(",");
		return pa.length >= 2 && pb.length >= 2 && pa[0].equals(pb[0]) && pa[1].equals(pb[1]);
	}

	/**
	 * Length in metres.
	 */
	public double getTourDistance() {
		double distance = 0;
		for (RoutingResult leg : mLegs) {
			distance += leg.getDistance();
		}
		return distance;
	}

	/**
	 * Duration in minutes.
	 */
	public double getTourDuration() {
		double time = 0;
		for (RoutingResult leg : mLegs) {
			time += leg.getTime();
		}
		return time;
	}

	public int getTourAscent() {
		int ascent = 0;
		for (RoutingResult leg : mLegs) {
			ascent += leg.getAscent();
		}
		return ascent;
	}

	public int getTourDescent() {
		int descent = 0;
		for (RoutingResult leg : mLegs) {
			descent += leg.getDescent();
		}
		return descent;
	}

	public int getTourMinAltitude() {
		int min = Integer.MAX_VALUE;
		for (RoutingResult leg : mLegs) {
			min = Math.min(min, leg.getMinAltitude());
		}
		return mLegs.isEmpty() ? 0 : min;
	}

	public int getTourMaxAltitude() {
		int max = Integer.MIN_VALUE;
		for (RoutingResult leg : mLegs) {
			max = Math.max(max, leg.getMaxAltitude());
		}
		return mLegs.isEmpty() ? 0 : max;
	}

	/**
	 * E.g. "12.3 km, 3 Stunden 20 Minuten".
	 */
	public String getDistanceDurationString() {
		return UnitUtils.getLengthValue(getTourDistance()).getValueWithUnit() + ", "
				+ TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, Math.round(getTourDuration()));
	}

	/**
	 * E.g. "Aufstieg: 230 m, Abstieg: 120 m".
	 */
	public String getAscentDescentString() {
		return MyApplication.getStringValue(R.string.Aufstieg) + ": " + getTourAscent() + " m, "
				+ MyApplication.getStringValue(R.string.Abstieg) + ": " + getTourDescent() + " m";
	}
}
