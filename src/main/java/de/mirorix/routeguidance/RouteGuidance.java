/*
 * Guidance starts by opening RouteGuidanceActivity with an intent that carries the tour's guidance
 * input bundle and, only when the tour has a title, that title as header text.
 */
package de.mirorix.routeguidance;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import de.mirorix.objects.DetailedTourOrPoi;

/**
 * Starts route guidance along a tour.
 */
public class RouteGuidance {

	private RouteGuidance() {
	}

	public static void start(FragmentActivity activity, DetailedTourOrPoi tour) {
		Intent intent = new Intent(activity, RouteGuidanceActivity.class);
		intent.putExtra("guidanceinput", GuidanceInput.createBundle(tour));
		if (tour.getTitle() != null) {
			intent.putExtra("headerText", tour.getTitle());
		}
		activity.startActivity(intent);
	}
}
