/*
 * Renders a ski resort's slope, altitude and lift figures, then every listed lift and slope, into
 * the liftsTemplate.html page. assignData drives the fixed order of steps after the inherited
 * header title. Each step assigns template variables first and then parses a named block, so a
 * block appears only when its data exists. Percentage bars are drawn by PercentageView and
 * embedded as Base64 strings. The detailed lists are built here as raw HTML table rows and
 * inserted as one variable each.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Skiresort;
import de.mirorix.views.PercentageView;

import java.text.NumberFormat;

import net.sourceforge.jtpl.Template;

public class LiftsTemplate extends DetailedTourOrPoiTemplate {

	/**
	 * Height and full width of every percentage bar; a difficulty bar's width is its share of this
	 * full width, while the total bar always uses all of it.
	 */
	private static final int PERCENTAGE_VIEW_HEIGHT = 15;
	private static final int PERCENTAGE_VIEW_WIDTH = 70;

	public LiftsTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "liftsTemplate.html";
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi tour) {
		assignHeaderTitle(tour, template);
		Skiresort skiresort = tour.getSkiresort();
		assignStaticStrings(template);
		assignSlopes(template, skiresort);
		assignAltitude(template, skiresort);
		assignLifts(template, skiresort);
		assignDetailedLifts(template, skiresort);
		assignDetailedSlopes(template, skiresort);
	}

	/**
	 * The keys must match placeholders in liftsTemplate.html; the values come from the localized
	 * string resources.
	 */
	private void assignStaticStrings(Template template) {
		template.assign("Verteilung_Schwierigkeit__gesamt_", getString(R.string.Verteilung_Schwierigkeit__gesamt_));
		template.assign("leicht", getString(R.string.leicht));
		template.assign("mittel", getString(R.string.mittel));
		template.assign("schwer", getString(R.string.schwer));
		template.assign("alle", getString(R.string.alle));
		template.assign("Höhenlage", getString(R.string.Hoehenlage));
		template.assign("Lifte_in_Betrieb__gesamt_", getString(R.string.Lifte_in_Betrieb__gesamt_));
		template.assign("Alle_Lifte_im_Ueberblick", getString(R.string.Alle_Lifte_im_Ueberblick));
		template.assign("Alle_Pisten_im_Ueberblick", getString(R.string.Alle_Pisten_im_Ueberblick));
	}

	/**
	 * For each difficulty colour with a positive length, computes its share of the total length
	 * and its open share, renders a bar, assigns four variables and parses that colour's block. A
	 * colour with zero length emits no block, and no totals block is emitted when the total length
	 * is not positive.
	 */
	private void assignSlopes(Template template, Skiresort skiresort) {
		if (skiresort != null && skiresort.getGeneral() != null) {
			int totalSlopes = skiresort.getGeneral().getLengthTotal();
			int blueSlopes = skiresort.getGeneral().getBlueSlopesTotal();
			if (blueSlopes > 0) {
				// Example: blue 4500 of total 12000 gives 4500 / 120.0 = 37.5, truncated to 37. A
				// total of zero or less yields 0 instead of dividing by zero.
				int percentBlue = totalSlopes > 0 ? (int) (blueSlopes / (totalSlopes / 100.0)) : 0;
				// Example: 3000 open of 4500 gives 3000 / 45.0 = 66.6, truncated to 66; the
				// enclosing check keeps the divisor above zero.
				int percentBlueOpen = (int) (skiresort.getGeneral().getBlueSlopesOpen() / (blueSlopes / 100.0));
				// Example: 37 * 70 / 100 = 25 in integer arithmetic, so the bar is scaled to the
				// full width of 70.
				int blueWidth = (percentBlue * PERCENTAGE_VIEW_WIDTH) / 100;
				String blueBase64 = PercentageView.getPercentageViewAsBase64(
						getContext(),
						blueWidth,
						PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(80, 149, 200), Color.rgb(65, 136, 187)),
						PercentageView.getGradientDrawable(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236)), 0,
						percentBlueOpen, "");
				template.assign("blueSlopes", intMetersToString(blueSlopes));
				template.assign("blueSlopesBase64", blueBase64);
				template.assign("blueWidth", Integer.toString(blueWidth));
				template.assign("blueSlopesOpen",
						Integer.toString(percentBlueOpen).concat(" % ").concat(getString(R.string.offen)));
				// Parsing must follow all four assigns, because the block takes the variables'
				// values at parse time.
				template.parse("blueSlopes");
			}

			int redSlopes = skiresort.getGeneral().getRedSlopesTotal();
			if (redSlopes > 0) {
				// Same arithmetic as the blue slopes, using the red totals.
				int percentRed = totalSlopes > 0 ? (int) (redSlopes / (totalSlopes / 100.0)) : 0;
				int percentRedOpen = (int) (skiresort.getGeneral().getRedSlopesOpen() / (redSlopes / 100.0));
				int redWidth = (percentRed * PERCENTAGE_VIEW_WIDTH) / 100;
				String redBase64 = PercentageView.getPercentageViewAsBase64(
						getContext(),
						redWidth,
						PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(252, 21, 21), Color.rgb(202, 27, 26)),
						PercentageView.getGradientDrawable(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204)), 0,
						percentRedOpen, "");
				template.assign("redSlopes", intMetersToString(redSlopes));
				template.assign("redSlopesBase64", redBase64);
				template.assign("redWidth", Integer.toString(redWidth));
				template.assign("redSlopesOpen",
						Integer.toString(percentRedOpen).concat(" % ").concat(getString(R.string.offen)));
				template.parse("redSlopes");
			}

			int blackSlopes = skiresort.getGeneral().getBlackSlopesTotal();
			if (blackSlopes > 0) {
				// Same arithmetic as the blue slopes, using the black totals.
				int percentBlack = totalSlopes > 0 ? (int) (blackSlopes / (totalSlopes / 100.0)) : 0;
				int percentBlackOpen = (int) (skiresort.getGeneral().getBlackSlopesOpen() / (blackSlopes / 100.0));
				int blackWidth = (percentBlack * PERCENTAGE_VIEW_WIDTH) / 100;
				String blackBase64 = PercentageView.getPercentageViewAsBase64(
						getContext(),
						blackWidth,
						PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25)),
						PercentageView.getGradientDrawable(Color.rgb(200, 206, 208), Color.rgb(208, 211, 214)), 0,
						percentBlackOpen, "");
				template.assign("blackSlopes", intMetersToString(blackSlopes));
				template.assign("blackSlopesBase64", blackBase64);
				template.assign("blackWidth", Integer.toString(blackWidth));
				template.assign("blackSlopesOpen",
						Integer.toString(percentBlackOpen).concat(" % ").concat(getString(R.string.offen)));
				template.parse("blackSlopes");
			}

			// The total bar takes the resort's overall open percentage instead of combining the
			// three colour figures.
			if (totalSlopes > 0) {
				int totalWidth = PERCENTAGE_VIEW_WIDTH;
				int totalPercent = skiresort.getOpenedSlopesPercentage();
				String totalBase64 = PercentageView.getPercentageViewAsBase64(
						getContext(),
						totalWidth,
						PERCENTAGE_VIEW_HEIGHT,
						PercentageView.getGradientDrawable(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25)),
						PercentageView.getGradientDrawable(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236)), 0,
						totalPercent, "");
				template.assign("totalSlopes", intMetersToString(totalSlopes));
				template.assign("totalSlopesBase64", totalBase64);
				template.assign("totalSlopesOpen",
						Integer.toString(totalPercent).concat(" % ").concat(getString(R.string.offen)));
				template.parse("totalSlopes");
			}
		}
	}

	/**
	 * A null resort or an altitude of exactly 0 is shown as the localized no-data text instead of
	 * "0 m".
	 */
	private void assignAltitude(Template template, Skiresort skiresort) {
		int altitudeBase = 0;
		int altitudeTop = 0;
		if (skiresort != null) {
			altitudeBase = skiresort.getAltitudeBase();
			altitudeTop = skiresort.getAltitudeTop();
		}
		if (altitudeBase != 0) {
			template.assign("AltitudeBase", altitudeBase + " m");
		} else {
			template.assign("AltitudeBase", getString(R.string.Keine_Angabe));
		}

		if (altitudeTop != 0) {
			template.assign("AltitudeTop", altitudeTop + " m");
		} else {
			template.assign("AltitudeTop", getString(R.string.Keine_Angabe));
		}
	}

	/**
	 * Writes the lift count with a singular or plural label, the open percentage, and a full-width
	 * bar, then parses the lifts block.
	 */
	private void assignLifts(Template template, Skiresort skiresort) {
		if (skiresort != null && skiresort.getGeneral() != null) {
			int liftsTotal = skiresort.getGeneral().getLiftsTotal();
			int liftsPercent = skiresort.getOpenedLiftsPercentage();
			// Only a count of exactly one takes the singular label; zero uses the plural.
			if (liftsTotal == 1) {
				template.assign("LiftsCount", liftsTotal + " " + getString(R.string.Lift));
			} else {
				template.assign("LiftsCount", liftsTotal + " " + getString(R.string.Lifte));
			}
			template.assign("LiftsOpen", liftsPercent + " % " + getString(R.string.offen));
			// The literal 70 and 15 equal PERCENTAGE_VIEW_WIDTH and PERCENTAGE_VIEW_HEIGHT.
			String liftsBase64 = PercentageView.getPercentageViewAsBase64(
					getContext(),
					70,
					15,
					PercentageView.getGradientDrawable(Color.rgb(245, 202, 102), Color.rgb(232, 130, 0)),
					PercentageView.getGradientDrawable(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197)), 0,
					liftsPercent, "");
			template.assign("LiftsBase64", liftsBase64);
			template.parse("lifts");
		}
	}

	/**
	 * Joins every lift's rows into one HTML string. Lifts that fail the filter in
	 * createLiftContent add an empty string, so the block can still be parsed with no rows.
	 */
	private void assignDetailedLifts(Template template, Skiresort skiresort) {
		if (skiresort != null && skiresort.getLiftCount() > 0) {
			String content = "";
			for (int i = 0; i < skiresort.getLiftCount(); i++) {
				content += createLiftContent(skiresort.getLift(i));
			}
			template.assign("detailedLiftsContent", content);
			template.parse("detailedLifts");
		}
	}

	private void assignDetailedSlopes(Template template, Skiresort skiresort) {
		if (skiresort != null && skiresort.getSlopeCount() > 0) {
			String content = "";
			for (int i = 0; i < skiresort.getSlopeCount(); i++) {
				content += createSlopeContent(skiresort.getSlope(i));
			}
			template.assign("detailedSlopesContent", content);
			template.parse("detailedSlopes");
		}
	}

	/**
	 * Builds the HTML rows for one lift: a title with its open state, an optional description,
	 * length and category, and any non-empty operating times.
	 */
	private String createLiftContent(Skiresort.Lift lift) {
		String contentString = "";

		// A null name drops the lift. A blank name is kept only when the length is non-zero.
		if (lift.getName() != null && (!lift.getName().trim().equals("") || lift.getLength() != 0)) {

			contentString += createTitleRow(lift.getName(), lift.isOpened());

			if (!lift.getDescription().equals("")) {
				contentString += createDescriptionRow(lift.getDescription());
			}

			// The length row is always written, so a zero length shows as "0 m".
			contentString += createTableRow(getString(R.string.Laenge), intMetersToString(lift.getLength()));

			contentString += createTableRow(getString(R.string.Art), lift.getCategoryName());

			Skiresort.Lift.Operations operations = lift.getOperations();
			if (!operations.getFirstAscent().equals("")) {
				contentString += createTableRow(
						getString(R.string.Erste_Fahrt),
						operations.getFirstAscent() + " " + getString(R.string.Uhr));
			}

			if (!operations.getLastAscent().equals("")) {
				contentString += createTableRow(
						getString(R.string.Letzte_Fahrt),
						operations.getLastAscent() + " " + getString(R.string.Uhr));
			}

			// The last descent is left out when it is empty or equals the last ascent, so the same
			// time does not appear twice.
			if (!operations.getLastDescent().equals("")
					&& !operations.getLastDescent().equals(operations.getLastAscent())) {
				contentString += createTableRow(
						getString(R.string.Letzte_Talfahrt),
						operations.getLastDescent() + " " + getString(R.string.Uhr));
			}

			if (!operations.getDuration().equals("")) {
				contentString += createTableRow(getString(R.string.Fahrtdauer), operations.getDuration());
			}
		}

		return contentString;
	}

	/**
	 * Builds the rows for one slope in the same way as createLiftContent, with difficulty and
	 * equipment in place of the lift data.
	 */
	private String createSlopeContent(Skiresort.Slope slope) {
		String contentString = "";

		if (slope.getName() != null && (!slope.getName().trim().equals("") || slope.getLength() != 0)) {

			contentString += createTitleRow(slope.getName(), slope.isOpened());

			if (!slope.getDescription().equals("")) {
				contentString += createDescriptionRow(slope.getDescription());
			}

			contentString += createTableRow(getString(R.string.Laenge), intMetersToString(slope.getLength()));

			if (!slope.getDifficulty().equals("")) {
				contentString += createTableRow(getString(R.string.Schwierigkeit), slope.getDifficulty());
			}

			// Joins the present features with ", ". For example, floodlight and time measurement
			// without snowmaking give the two labels separated by one comma.
			if (slope.hasFloodlight() || slope.hasSnowgun() || slope.hasTimeMeasurement()) {
				String utilities = "";
				if (slope.hasFloodlight()) {
					utilities += getString(R.string.Flutlicht);
				}
				if (slope.hasSnowgun()) {
					if (!utilities.equals("")) {
						utilities += ", ";
					}
					utilities += getString(R.string.Beschneiung);
				}
				if (slope.hasTimeMeasurement()) {
					if (!utilities.equals("")) {
						utilities += ", ";
					}
					utilities += getString(R.string.Zeitmessung);
				}
				contentString += createTableRow(getString(R.string.Ausstattung), utilities);
			}

		}

		return contentString;
	}

	/**
	 * Title row spans all three table columns; the name is HTML-encoded and followed by the
	 * localized open or closed label.
	 */
	private String createTitleRow(String title, boolean isOpened) {
		String titleRow = "<tr>";
		titleRow += "<td colspan=\"3\">";
		titleRow += TextUtils.htmlEncode(title) + " - "
				+ (isOpened ? getString(R.string.Offen) : getString(R.string.Geschlossen));
		titleRow += "</td>";
		titleRow += "</tr>";
		return titleRow;
	}

	/**
	 * An empty 40px first cell indents the encoded description, which spans the other two columns.
	 */
	private String createDescriptionRow(String description) {
		String descriptionRow = "<tr>";
		descriptionRow += "<td width=\"40px\">&nbsp;</td>";
		descriptionRow += "<td colspan=\"2\" style=\"color: #666666;\">" + TextUtils.htmlEncode(description) + "</td>";
		descriptionRow += "</tr>";
		return descriptionRow;
	}

	/**
	 * Three cells: an indent, the caption as given, and the HTML-encoded entry. A null entry skips
	 * encoding and the concatenation writes it as the text null.
	 */
	private String createTableRow(String caption, String entry) {
		String row = "<tr>";
		row += "<td width=\"40px\">&nbsp;</td>";
		row += "<td>" + caption + "</td>";
		row += "<td style=\"color: #666666;\">" + (entry != null ? TextUtils.htmlEncode(entry) : entry) + "</td>";
		row += "</tr>";
		return row;
	}

	/**
	 * Below 1000 the value is whole metres, e.g. 850 gives "850 m". From 1000 upward it gives
	 * kilometres with at most one decimal in the default locale's format, e.g. 12345 gives 12.3 or
	 * 12,3 followed by " km", and 1000 gives "1 km".
	 */
	private static String intMetersToString(final int pMeters) {
		String value;
		if (pMeters < 1000) {
			value = Integer.toString(pMeters).concat(" m");
		} else {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(1);
			double kMeters = (pMeters / 1000.0);
			value = nf.format(kMeters).concat(" km");
		}
		return value;
	}

}
