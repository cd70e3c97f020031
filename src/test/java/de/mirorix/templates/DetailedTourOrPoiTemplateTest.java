/*
 * Robolectric tests that build details objects from lenient JSON with Gson, render each one
 * through its template, and check HTML substrings present or absent. For each template a bare
 * object shows that blocks without data stay hidden. A filled object then shows its blocks, while
 * the blocks for data it lacks still stay hidden.
 */
package de.mirorix.templates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A block of a details page shows only when its data is there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-port")
public class DetailedTourOrPoiTemplateTest {

    private static DetailedTourOrPoi object(String json) {
        // Gson reads through a lenient reader, so the tests can use unquoted keys and
        // single-quoted strings.
        return new Gson().fromJson(json, DetailedTourOrPoi.class);
    }

    private static String page(TemplateBase<DetailedTourOrPoi> template, DetailedTourOrPoi data) {
        // The template must be populated first, because getGeneratedContent returns what
        // population produced.
        template.populateTemplate(data);
        return template.getGeneratedContent();
    }

    private static void assertBlocks(String page, boolean shown, String... texts) {
        for (String text : texts) {
            // Passes when the page contains the text exactly when shown is true; the text itself
            // is the failure message.
            assertTrue(text, page.contains(text) == shown);
        }
    }

    @Test
    public void tourBlocks() {
        String bare = page(new TourTemplate(RuntimeEnvironment.getApplication()), object("{id: '1', categoryid: 'c', type: 'tour', title: 'T'}"));
        // A tour with only id, category, type and title has none of these blocks.
        assertBlocks(bare, false, "<td>Kondition</td>", "Aufstieg", "Wetter", "Höhenprofil", "Die Tour", "Autor", "Zuletzt");

        DetailedTourOrPoi tour = object("{id: '1', categoryid: 'c', type: 'tour', title: 'T', condition: 2, ascent: 300, longText: 'L',"
                + " elevationProfile: {id: '9'}, meta: {author: 'A', date: {lastModified: '2024-05-02T12:00:00'}}}");
        tour.setWeather(new Gson().fromJson("{validUntil: '2099-01-01T00:00:00', forecast: 'F', minTemperature: '1', maxTemperature: '5'}", Weather.class));
        String page = page(new TourTemplate(RuntimeEnvironment.getApplication()), tour);
        // Only the ascent is given, yet the descent row shows 0 m. The weather link carries the
        // object id 1, the profile link the profile id 9, and the modification timestamp is shown
        // as day.month.year.
        assertBlocks(page, true, "<td>Kondition</td>", "<td>Abstieg</td><td>0 m</td>", "weather://fullscreen/1", "<p>F</p>",
                "fullscreen://9/", "Die Tour", "<p>A</p>", "Zuletzt geändert am 02.05.2024");
        // Technique, avalanche and distance data are absent, so their blocks stay hidden.
        assertBlocks(page, false, "Technik", "Lawinenlage", "<td>Strecke</td>");
    }

    @Test
    public void poiOfferAndConditionBlocks() {
        String poi = page(new PoiTemplate(RuntimeEnvironment.getApplication()), object("{id: '2', categoryid: 'c', type: 'poi', title: 'P', address: {town: 'Ort'},"
                + " bookingUrl: 'http://b', mountainHut: {landlordName: 'H', bedCountRooms: 4, winterRoom: true, winterRoomNeedsKey: true}}"));
        assertBlocks(poi, true, "Adresse", "Ort<br>", "openbookingurl://http://b", "<h2>Kontakt</h2><p>H</p>", "<td>Betten</td><td>4</td>",
                "<h3>Winterraum</h3><p>Winterraum vorhanden<br />Schlüssel erforderlich<br />");
        assertBlocks(poi, false, "Matratzenlager", "Gebühren", "mailto:");
        // Without address, booking URL or hut data, these blocks disappear.
        assertBlocks(page(new PoiTemplate(RuntimeEnvironment.getApplication()), object("{id: '2', categoryid: 'c', type: 'poi', title: 'P'}")), false,
                "Adresse", "openbookingurl", "Kontakt", "Schlafplätze");

        String offer = page(new OfferTemplate(RuntimeEnvironment.getApplication()), object("{id: '3', categoryid: 'c', type: 'offer', title: 'O',"
                + " offer: {priceText: '10 €', offererId: 5, offererName: 'S'}}"));
        // The price gets the "ab" prefix, and the offerer id 5 becomes a link to poi 5.
        assertBlocks(offer, true, "ab 10 €", "showobject://poi/5/");
        assertBlocks(offer, false, "Dauer", "openbookingurl", "Bedingungen");

        String condition = page(new ConditionTemplate(RuntimeEnvironment.getApplication()), object("{id: '4', categoryid: 'c', type: 'condition', title: 'C', riskDescription: 'R'}"));
        assertBlocks(condition, true, "Aktuelle Gefahren</h3><p>R</p>");
        // A condition with only a risk description shows that block and no weather or date blocks.
        assertBlocks(condition, false, "Wetter", "Datum");
    }

    @Test
    public void liftsBlocks() {
        String lifts = page(new LiftsTemplate(RuntimeEnvironment.getApplication()), object("{id: '5', categoryid: 'c', type: 'skiresort', title: 'S',"
                + " skiresort: {general: {lengthTotal: 2000, blueSlopesTotal: 2000, liftsTotal: 1}}}"));
        // A total length of 2000 and 2000 on blue slopes are shown as 2 km in the easy row, and
        // one lift is written in the singular.
        assertBlocks(lifts, true, "<td>leicht</td><td>2 km</td>", "<td>alle</td>", "1 Lift");
        assertBlocks(lifts, false, "mittel", "schwer", "Alle Lifte im Überblick");
        // Without skiresort data, neither the slope table nor the lift status is shown.
        assertBlocks(page(new LiftsTemplate(RuntimeEnvironment.getApplication()), object("{id: '5', categoryid: 'c', type: 'skiresort', title: 'S'}")), false,
                "leicht", "Lifte in Betrieb");
    }
}
