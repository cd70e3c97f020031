/*
 * Builds contest entry emails from asset templates. createWebExtractionBundle names the form
 * fields to read from a web page, and the create*MailTemplate methods load a template and fill in
 * collector, altitude or geogame placeholders. assignUserData then fills the user's answers from
 * the result intent. Placeholders take the form {%= key %}, plus a single {% accept_tos %} marker
 * for the consent sentence.
 */
package de.mirorix.tools;

import android.content.Intent;
import android.os.Bundle;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.bundles.HtmlElement;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.DateParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import net.sourceforge.jtpl.Template;

public class ContestEmailCreator {

	// form entities for web extraction
	private static final String FIRSTNAME_KEY = "firstname";
	private static final String LASTNAME_KEY = "lastname";
	private static final String EMAIL_KEY = "email";
	private static final String SALUTATION_KEY = "salutation";
	private static final String COUNTRY_KEY = "country";
	private static final String STREET_KEY = "street";
	private static final String ZIPCODE_KEY = "zipcode";
	private static final String CITY_KEY = "city";
	private static final String DATE_OF_BIRTH_KEY = "dateofbirth";
	private static final String NEWSLETTER_KEY = "newsletter";
	private static final String CONDITIONS_KEY = "teilnahmebedingungen";

	/**
	 * Field names must match the extras that assignUserData and getEmail read; newsletter and
	 * terms are checkboxes, so they are BOOL, and all other fields are STRING.
	 */
	public static Bundle createWebExtractionBundle() {
		ArrayList<HtmlElement> elements = new ArrayList<HtmlElement>();

		elements.add(new HtmlElement(SALUTATION_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(FIRSTNAME_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(LASTNAME_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(EMAIL_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(COUNTRY_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(STREET_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(ZIPCODE_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(CITY_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(DATE_OF_BIRTH_KEY, HtmlElement.ElementType.STRING));
		elements.add(new HtmlElement(NEWSLETTER_KEY, HtmlElement.ElementType.BOOL));
		elements.add(new HtmlElement(CONDITIONS_KEY, HtmlElement.ElementType.BOOL));

		Bundle htmlKeys = new Bundle();
		htmlKeys.putParcelableArrayList("htmlElementsList", elements);

		return htmlKeys;
	}

	/**
	 * Only collected elements count. Example: A collected, B not, C collected gives count 2,
	 * "A\nC" and "A, C", in the set's iteration order.
	 */
	public static String createContentCollectorMailTemplate(Set<TourOrPoi> collectableElements) {
		String template = loadTemplate("collector_email_template.txt");
		String newline = "";
		String comma = "";
		boolean isFirst = true;
		int collectedElementsCount = 0;

		for (TourOrPoi element : collectableElements) {
			if (element.isCollected()) {
				collectedElementsCount += 1;
				// The separator is prepended to every title after the first, so no trailing
				// separator is left.
				newline += (isFirst) ? "" : "\n";
				comma += (isFirst) ? "" : ", ";
				newline += element.getTitle();
				comma += element.getTitle();
				isFirst = false;
			}
		}

		template = assign(template, "collector_count", Integer.toString(collectedElementsCount));
		template = assign(template, "collector_list_newline_separated", newline);
		template = assign(template, "collector_list_comma_separated", comma);

		return template;
	}

	public static String createAltitudeCollectorMailTemplate(int totalAltitude) {
		String template = loadTemplate("altitude_collector_email_template.txt");
		return assign(template, "total_altitude", Integer.toString(totalAltitude));
	}

	public static String createGeoGameMailTemplate(String geoGameId) {
		String template = loadTemplate("geogame_email_template.txt");
		// The solution inserted is the hint stored in the settings for that geogame.
		return assign(template, "solution", Setting.geoGame(geoGameId).getHint());
	}

	/**
	 * Returns null if the intent has no email extra.
	 */
	public static String getEmail(Intent data) {
		return data.getStringExtra("email");
	}

	public static String assignUserData(String template, Intent data) {
		template = assign(template, "salutation", data.getStringExtra("salutation"));
		template = assign(template, "firstname", data.getStringExtra("firstname"));
		template = assign(template, "lastname", data.getStringExtra("lastname"));
		template = assign(template, "country", data.getStringExtra("country"));
		template = assign(template, "street", data.getStringExtra("street"));
		template = assign(template, "zipcode", data.getStringExtra("zipcode"));
		template = assign(template, "city", data.getStringExtra("city"));
		String dob = data.getStringExtra("dateofbirth");
		// A missing date stays null, which assign turns into an empty string.
		template = assign(template, "dateofbirth", ((dob != null) ? DateParser.getReadableDateString(dob) : null));
		template = assign(template, "email", data.getStringExtra("email"));
		// The answer is written as the localized yes or no string, not as true or false.
		template = assign(template, "newsletter", getString((data.getBooleanExtra("newsletter", false) ? R.string.Ja : R.string.Nein)));
		template = assign(template, "language", Locale.getDefault().getLanguage());
		
		// Forms one sentence: the acceptance text, the newsletter clause only if opted in, then a
		// final period.
		String acceptTeilnahmebedingungen = getString(R.string.Ich_akzeptiere_die_Teilnahmebedingungen);
		if(data.getBooleanExtra("newsletter", false)) {
			acceptTeilnahmebedingungen = acceptTeilnahmebedingungen.concat(" ").concat(getString(R.string.und_moechte_gerne_den_Newsletter_erhalten));
		}
		acceptTeilnahmebedingungen = acceptTeilnahmebedingungen.concat(".");
		
		template = template.replaceAll("\\{\\% accept_tos \\%\\}", acceptTeilnahmebedingungen);

		return template;
	}

	private static String loadTemplate(String filename) {
		String url = AssetUtils.getUrl(MyApplication.getAppContext(), filename);
		Template template = AssetUtils.loadTemplate(MyApplication.getAppContext(), url);
		// Renders the jtpl template into a string before any placeholder is replaced.
		return template.out();
	}

	private static String assign(String template, String key, String value) {
		// values are inserted literally, so '$' or '\' in user input stay plain text
		return template.replaceAll("\\{\\%= " + key + " \\%\\}", value == null ? "" : Matcher.quoteReplacement(value));
	}

	private static String getString(int stringId) {
		return MyApplication.getStringValue(stringId);
	}

}
