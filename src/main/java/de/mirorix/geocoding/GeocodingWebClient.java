/*
 * Builds a geocoding URL from a path plus the API key and language from the app's API settings. It
 * sends the URL as a GET with a JSON Accept header and the app's user agent, then turns the
 * "results" array into Android Address objects. search and reverse differ only in the path they
 * hand to request, which does all the network and parsing work. toAddress maps one result entry,
 * and encode escapes every value put into the URL. Every call blocks its thread until the answer
 * is read.
 */
package de.mirorix.geocoding;

import android.location.Address;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocoding through the API host, for ForwardGeocoder and ReverseGeocoder:
 * {@code GET http://<api host>/api/geocoding/search?q=<text>&key=<api key>&lang=<language>} and
 * {@code GET http://<api host>/api/geocoding/reverse?lat=<lat>&lon=<lon>&key=<api key>&lang=<language>},
 * both answering {@code {"results":[{"name","street","housenumber","zipcode","town","country",
 * "countryCode","lat","lon"}]}}. Any failure gives an empty list.
 */
final class GeocodingWebClient {

    private GeocodingWebClient() {
    }

    static List<Address> search(String query, int maxResults) {
        // The path already carries the '?', so request can append its own parameters with '&'.
        return request("geocoding/search?q=" + encode(query), maxResults);
    }

    static List<Address> reverse(double latitude, double longitude, int maxResults) {
        // Locale.US keeps the decimal separator a dot whatever the device locale; a German locale
        // would otherwise write a comma. Six decimals turn 47.5 into "47.500000".
        return request(String.format(Locale.US, "geocoding/reverse?lat=%.6f&lon=%.6f", latitude, longitude), maxResults);
    }

    private static List<Address> request(String path, int maxResults) {
        List<Address> result = new ArrayList<Address>();
        ApiSettings settings = AppProperties.getApiSettings();
        // The key and the language are encoded like the query, and encode turns a null setting
        // into an empty parameter.
        String url = MyApplication.getApiHostUrl() + path + "&key=" + encode(settings.getApiKey()) + "&lang=" + encode(settings.getLanguage());
        Log.d(GeocodingWebClient.class, "request " + url);

        DefaultHttpClient client = MyApplication.getHttpClient();
        try {
            HttpGet request = new HttpGet(url);
            request.addHeader("Accept", "application/json");
            request.addHeader(OAApiV1.USER_AGENT_HEADER_TYPE, OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // A status other than 200, or a missing body, ends with the empty list. The body is
            // consumed first so the connection is released, and the return still runs the finally
            // block below.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
                if (entity != null) {
                    entity.consumeContent();
                }
                return result;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            JSONArray results = new JSONObject(sb.toString()).optJSONArray("results");
            if (results != null) {
                // Every address of one answer carries the locale of the configured language.
                Locale locale = new Locale(settings.getLanguage());
                // The loop stops once maxResults addresses are collected. Entries lacking lat or
                // lon are skipped and do not count, so reverse with 1 takes the first entry that
                // has coordinates.
                for (int i = 0; i < results.length() && result.size() < maxResults; i++) {
                    JSONObject item = results.optJSONObject(i);
                    if (item != null && item.has("lat") && item.has("lon")) {
                        result.add(toAddress(item, locale));
                    }
                }
            }
        } catch (IOException e) {
            Log.d(GeocodingWebClient.class, "geocoding request failed: " + e);
        } catch (JSONException e) {
            Log.d(GeocodingWebClient.class, "geocoding answer unreadable: " + e);
        } catch (RuntimeException e) {
            // Any other runtime failure is logged as well, so the caller gets whatever was
            // collected so far instead of an exception.
            Log.d(GeocodingWebClient.class, "geocoding failed: " + e);
        } finally {
            // Runs after every request, on success, on failure and on the early return above.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    private static Address toAddress(JSONObject item, Locale locale) {
        Address address = new Address(locale);
        address.setLatitude(item.optDouble("lat"));
        address.setLongitude(item.optDouble("lon"));
        String name = item.optString("name", null);
        String street = item.optString("street", null);
        String houseNumber = item.optString("housenumber", null);
        String zipcode = item.optString("zipcode", null);
        String town = item.optString("town", null);
        // Without a name, the town serves as feature name.
        address.setFeatureName(name != null ? name : town);
        address.setThoroughfare(street);
        address.setSubThoroughfare(houseNumber);
        address.setPostalCode(zipcode);
        address.setLocality(town);
        address.setCountryName(item.optString("country", null));
        address.setCountryCode(item.optString("countryCode", null));

        int line = 0;
        if (street != null) {
            address.setAddressLine(line++, houseNumber != null ? street + " " + houseNumber : street);
        }
        if (town != null) {
            address.setAddressLine(line++, zipcode != null ? zipcode + " " + town : town);
        }
        if (line == 0 && name != null) {
            address.setAddressLine(0, name);
        }
        return address;
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty string. Every Java platform supports UTF-8, so the
            // fallback to the raw value only satisfies the checked exception.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
