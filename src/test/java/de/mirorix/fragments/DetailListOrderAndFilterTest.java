/*
 * Checks the detail list's sort orders and the loader's filters on objects read from JSON with
 * Gson, with no server involved. sorted() sorts a copy of the given objects with a tab's
 * comparator and returns their titles, so each assertion reads as an expected title order. The
 * distance test first feeds a position to the shadowed location service. The filter test runs
 * ElementLoaderTask.filterElements in place on mutable lists, and the last test calls DateParser
 * from four threads at once.
 */
package de.mirorix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;

import de.mirorix.api.ElementLoaderTask;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.fragments.IDetailListFragment.DetailListTabType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DateParser;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The list's tabs sort by their keys; the loader's filters keep what the list asks for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class DetailListOrderAndFilterTest {

    /** An object read as the API gives it (the JSON of a list entry). */
    private static DetailedTourOrPoi object(String json) {
        // Gson reads these unquoted keys and single-quoted strings because it parses leniently,
        // and it fills the fields whose names match.
        return new Gson().fromJson(json, DetailedTourOrPoi.class);
    }

    private static List<String> sorted(DetailListTabType tab, TourOrPoi... objects) {
        // Sorts a copy, so the array passed in keeps its order.
        List<TourOrPoi> list = new ArrayList<TourOrPoi>(Arrays.asList(objects));
        Collections.sort(list, tab.getComparator());
        List<String> titles = new ArrayList<String>();
        for (TourOrPoi object : list) {
            titles.add(object.getTitle());
        }
        return titles;
    }

    @Test
    public void eachTabSortsByItsKeyBeforeTheTitle() {
        // A and B differ in every key, while A sorts first by title. Whenever B comes first, that
        // order must therefore come from the tab's own key.
        TourOrPoi a = object("{title:'A',time:300,ranking:2,length:9000,difficulty:3,dayOfInspection:'2024-05-01T10:00:00',priceText:'149 €',"
                + "skiresort:{snow:{snowfallTotalTop:40,lastSnowfall:'2024-01-01'}}}");
        TourOrPoi b = object("{title:'B',time:60,ranking:5,length:1200,difficulty:1,dayOfInspection:'03.06.2024',priceText:'ab 49,90 EUR',"
                + "skiresort:{snow:{snowfallTotalBase:120,lastSnowfall:'2024-01-03'}}}");
        // Alphabet is the only tab given B first, and it must put A first.
        assertEquals(Arrays.asList("A", "B"), sorted(DetailListTabType.ALPHABET, b, a));
        // Every other key must put B first: shorter time (60 against 300), higher ranking (5
        // against 2), shorter length, lower difficulty, later inspection day across two date
        // formats, lower price (49,90 EUR against 149 €), deeper snow (120 against 40, read from
        // different snow fields) and later last snowfall.
        for (String key : new String[] { "duration", "ranking", "length", "difficulty", "date", "price", "depthofsnow", "lastsnowfall" }) {
            assertEquals(key, Arrays.asList("B", "A"), sorted(DetailListTabType.fromAlpBuilderKey(key), a, b));
        }
    }

    @Test
    public void objectsWithoutTheKeyComeLastAndEqualKeysGoByTitle() {
        // Has no time or difficulty, and its price and date texts give no value. It is passed
        // first, yet it must end last on every tab.
        TourOrPoi none = object("{title:'A',priceText:'auf Anfrage',dayOfInspection:'gestern'}");
        TourOrPoi c = object("{title:'C',time:60,difficulty:2,priceText:'20 €',dayOfInspection:'2024-05-01'}");
        // B and C have the same time, difficulty and date, and prices written as 20 € and 20,00 €.
        // So they tie, and the title puts B before C.
        TourOrPoi b = object("{title:'B',time:60,difficulty:2,priceText:'20,00 €',dayOfInspection:'2024-05-01'}");
        for (DetailListTabType tab : new DetailListTabType[] { DetailListTabType.DURATION, DetailListTabType.DIFFICULTY, DetailListTabType.PRICE, DetailListTabType.DATE }) {
            assertEquals(tab.name(), Arrays.asList("B", "C", "A"), sorted(tab, none, c, b));
        }
    }

    @Test
    public void distanceTabSortsNearestFirstAndObjectsWithoutPositionLast() {
        // Sets the position the DISTANCE comparator measures from, through the shadow of the
        // system location service with the GPS provider enabled.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.49);
        here.setLongitude(11.09);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).simulateLocation(here);

        TourOrPoi far = object("{title:'A',latitude:47.56,longitude:10.22}");
        TourOrPoi near = object("{title:'B',latitude:47.48,longitude:11.08}");
        TourOrPoi nowhere = object("{title:'C'}");
        // B lies about 1.3 km from that position and A about 66 km away. C has no coordinates, so
        // it comes after both.
        assertEquals(Arrays.asList("B", "A", "C"), sorted(DetailListTabType.DISTANCE, nowhere, far, near));
    }

    @Test
    public void filtersKeepTheAskedIdsSourcesRegionsAndRecentConditions() {
        List<TourOrPoi> objects = new ArrayList<TourOrPoi>(Arrays.asList(
                object("{id:'1',sourceId:'7',regions:{region:[{id:'3101'},{id:'1022089'}]}}"),
                object("{id:'2',sourceId:'7',regions:{region:[{id:'3102'}]}}"),
                object("{id:'3',sourceId:'8',regions:{region:[{id:'3101'}]}}"),
                object("{id:'4',sourceId:'7'}"),
                object("{id:'5',sourceId:'7',regions:{region:[{id:'3101'}]}}")));
        // Filters in place. The ids drop object 5, source 7 drops object 3, and the regions keep
        // only objects listing 1022089 or 3102. That drops object 4, which has no regions, and
        // leaves 1 and 2 in their order.
        ElementLoaderTask.filterElements(objects, new LoadBundle().setObjectIds(new String[] { "1", "2", "3", "4" })
                .setSourceIds(new String[] { "7" }).setRegions(new String[] { "1022089", "3102" }));
        assertEquals(2, objects.size());
        assertEquals("1", objects.get(0).getId());

        // An inspection three days ago lies inside the two-week window. The 2020 date lies outside
        // it, and the object without a date is dropped as well, so only id 6 remains.
        String recent = DateParser.fromMillis(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        List<TourOrPoi> conditions = new ArrayList<TourOrPoi>(Arrays.asList(object("{id:'6',dayOfInspection:'" + recent + "'}"),
                object("{id:'7',dayOfInspection:'2020-01-01T00:00:00'}"), object("{id:'8'}")));
        ElementLoaderTask.filterElements(conditions, new LoadBundle().setTreeType(TreeType.CONDITION).setConditionFilterValue(ConditionFilterView.TimeFilterValue.TWO_WEEKS));
        assertEquals(1, conditions.size());
        assertEquals("6", conditions.get(0).getId());
    }

    @Test
    public void listDatesReadOnSeveralThreadsAtOnceStayRight() throws Exception {
        // the list reads its dates on the main thread while the loader's condition filter and the templates read theirs
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        // Four tasks each parse their own day 2000 times. A single result carrying another task's
        // day, or any other wrong value, makes that task return false.
        for (int t = 1; t <= 4; t++) {
            final int day = t;
            results.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    // Task t expects day t. For example, task 3 must turn 2024-05-03T10:00:00 into
                    // 03.05.2024.
                    if (!("0" + day + ".05.2024").equals(DateParser.getReadableDateString("2024-05-0" + day + "T10:00:00"))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            // get() waits for each task. An exception thrown inside a task comes back as an
            // ExecutionException and fails the test.
            assertTrue(result.get());
        }
        threads.shutdown();
    }
}
