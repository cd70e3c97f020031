/*
 * Opens objects by app link and follows links on their details pages, checking which activity
 * comes up and that it shows the object's data. Expected texts come from the data served by the
 * StubServer, read through ServerContentTest.data() and object(id), so the checks follow that data
 * instead of fixed strings. Covered are a ski tour's weather and avalanche bulletin, a tour's
 * protected region, elevation profile and summit, and an offer's booking page, which is only
 * reached after confirming.
 */
package de.mirorix.navigation;

import static de.mirorix.api.ServerContentTest.data;
import static de.mirorix.api.ServerContentTest.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.mirorix.AppDriver;
import de.mirorix.StubServer;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.activities.ObjectDetailsPagerActivity;
import de.mirorix.activities.RegionDetailsActivity;
import de.mirorix.activities.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The links of the details pages open the weather, the avalanche bulletin, the region, the profile and the booking page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class UriHandlerTest {

    @ClassRule
    public static final ExternalResource SERVER = StubServer.rule();
    private final AppDriver app = new AppDriver();

    @Test
    public void skiTourLinksOpenItsWeatherAndAvalancheBulletin() throws Exception {
        // The first avalanche entry of the data is the bulletin expected for ski tour 1003.
        JSONObject avalanche = data().getJSONArray("avalanche").getJSONObject(0);
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://tour/1003");
        app.perform("link:Wetter");
        assertEquals(ObjectDetailsPagerActivity.class, app.top().getClass());
        String weather = app.texts();
        // The forecast passes if any weather type name from the data starts a line followed by a
        // comma. Which type is shown is not fixed.
        boolean forecast = false;
        JSONArray types = data().getJSONObject("weather").getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            forecast |= weather.contains("\n   " + types.getJSONArray(i).getString(0) + ", ");
        }
        assertTrue(weather, forecast);

        app.perform("back");
        app.perform("link:Lawinenlage");
        assertEquals(FragmentDisplayActivity.class, app.top().getClass());
        String bulletin = app.texts();
        assertTrue(bulletin.contains("Lawinenlage " + avalanche.getString("name")));
        assertTrue(bulletin.contains(avalanche.getString("highlights")));
        assertTrue(bulletin.contains("Quelle: " + avalanche.getString("source")));
    }

    @Test
    public void tourLinksOpenItsRegionProfileAndSummit() throws Exception {
        JSONObject tour = object("1001");
        JSONObject region = null;
        // Takes the first region that has a protected entry. The loop has no other bound, so the
        // data must hold such a region, or getJSONObject throws once the index passes the array's
        // end.
        for (int i = 0; region == null; i++) {
            region = data().getJSONArray("regions").getJSONObject(i).has("protected") ? data().getJSONArray("regions").getJSONObject(i) : null;
        }
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://tour/1001");
        app.perform("Abbrechen"); // the audio guide is not loaded
        app.perform("link:Schutzgebiet");
        assertEquals(RegionDetailsActivity.class, app.top().getClass());
        // The region page joins the name, Naturschutzgebiet and the region text with spaces, and
        // lists the tour under the region's finest tours.
        assertTrue(app.texts().contains(region.getString("name") + " Naturschutzgebiet " + region.getString("text")));
        assertTrue(app.texts().contains("Die schönsten Touren der Region " + tour.getString("title")));

        app.perform("back");
        app.perform("link:Höhenprofil");
        assertEquals(WebViewActivity.class, app.top().getClass());
        assertTrue(app.texts().contains(tour.getString("title")));
        assertTrue(app.top().getIntent().getStringExtra("url").startsWith("webimage://"));

        app.perform("back");
        // The summit link carries object 2003's title and opens a list whose first line is that
        // title.
        app.perform("link:" + object("2003").getString("title"));
        assertEquals(DetailListTabActivity.class, app.top().getClass());
        assertTrue(app.texts().startsWith("   " + object("2003").getString("title") + "\n"));
    }

    @Test
    public void bookingLinkAsksBeforeItOpensTheBookingPage() throws Exception {
        app.launch();
        app.perform("OK");
        app.perform("open:alpregiolimes://offer/3001");
        app.perform("link:Buchen");
        // The first tap only shows the confirmation. Abbrechen then returns to the details without
        // opening anything.
        assertTrue(app.texts().startsWith("   Direkt beim Anbieter buchen\n"));
        app.perform("Abbrechen");
        assertEquals(DetailsTabActivity.class, app.top().getClass());

        app.perform("link:Buchen");
        app.perform("OK");
        assertEquals(WebViewActivity.class, app.top().getClass());
        // After OK, the web view receives exactly the offer's bookingUrl.
        assertEquals(object("3001").getString("bookingUrl"), app.top().getIntent().getStringExtra("url"));
    }
}
