/*
 * Checks RouteCourse on routes given as space-separated longitude,latitude pairs, each set on a
 * DetailedTourOrPoi and read back through a GuidanceInput bundle. withPosition gives a course
 * matched to a position. The tests then read the next crossings and their distances, the passed
 * distance, the distance to the route and whether it was left. Chaining two withPosition calls
 * shows that the earlier match steers where the next position is placed.
 */
package de.mirorix.routeguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import de.mirorix.objects.DetailedTourOrPoi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The guidance rules: turns found in a route's line, the position matched onto the route, the
 * next crossing and leaving the route.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteCourseTest {

    /** About 1 km north, a sharp zigzag of two turns 10 m apart, then 1 km east. */
    private static final String L_ROUTE = "11.0,47.0 11.0,47.009 11.00013,47.00905 11.0,47.0091 11.0132,47.0091";

    private static RouteCourse course(String geometry) {
        DetailedTourOrPoi tour = new DetailedTourOrPoi();
        tour.setGeometry(geometry);
        // Builds the guidance input from the tour by writing it into a bundle and loading it back.
        return new RouteCourse(GuidanceInput.loadFromBundle(GuidanceInput.createBundle(tour)));
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void turnsCloseTogetherAreOneCrossingAndTheEndIsTheTarget() {
        // The route runs 0.009° north, about 1.0 km, before the zigzag. Its two turns, 10 m apart,
        // count as one right turn at that distance, and the line's end is the target.
        RouteCourse start = course(L_ROUTE).withPosition(at(47.0, 11.0));
        assertEquals(Direction.RIGHT, start.getDirectionAtNextCrossing());
        assertEquals(Direction.TARGET, start.getDirectionAtCrossingAfterNext());
        assertEquals("1.0 km", start.getDistanceToNextCrossing().getValueWithUnit());
    }

    @Test
    public void aCrossingJustAheadCountsAsPassed() {
        RouteCourse course = course("11.0,47.0 11.0,47.009 11.0132,47.009");
        // At 47.0089 the corner is about 11 m ahead and still comes next. At 47.00897, about 3 m
        // before it, the corner counts as passed, leaving only the target with no crossing after
        // it.
        assertEquals(Direction.RIGHT, course.withPosition(at(47.0089, 11.0)).getDirectionAtNextCrossing());
        RouteCourse passed = course.withPosition(at(47.00897, 11.0));
        assertEquals(Direction.TARGET, passed.getDirectionAtNextCrossing());
        assertNull(passed.getDistanceCrossingAfterNext());
    }

    @Test
    public void aPositionUpTo40mAwayIsOnTheRouteAndFartherLeavesIt() {
        RouteCourse course = course("11.0,47.0 11.0,47.009 11.0132,47.009");
        // At 47° a longitude step of 0.0005° is about 38 m, so this position is within the 40 m
        // limit. It is matched 0.004° north of the start, about 445 m along the route.
        RouteCourse near = course.withPosition(at(47.004, 11.0005));
        assertFalse(near.userLeavedRoute());
        assertEquals(445, near.getPassedDistance(), 5);
        // Twice as far east, about 76 m, is beyond the limit, so the course reports that the route
        // was left and gives that distance.
        RouteCourse off = course.withPosition(at(47.004, 11.001));
        assertTrue(off.userLeavedRoute());
        assertEquals("76 m", off.getDistanceToRoute().getValueWithUnit());
    }

    @Test
    public void aRouteCrossingItselfKeepsThePositionOnTheWayAlreadyTaken() {
        // out east, back west on the same way
        RouteCourse course = course("11.0,47.0 11.01,47.0 11.0,47.0001");
        // The first position lies about 680 m out. The second is about 10 m from the outward leg
        // and about 1 m from the way back, and it is placed on the way back, about 760 m plus 610
        // m along, so more than 1000 m.
        RouteCourse late = course.withPosition(at(47.0, 11.009)).withPosition(at(47.00009, 11.002));
        assertTrue(late.getPassedDistance() > 1000);
    }
}
