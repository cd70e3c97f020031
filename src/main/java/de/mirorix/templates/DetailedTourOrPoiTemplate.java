/*
 * Builds the HTML detail page for a tour or point of interest by assigning variables and parsing
 * named blocks of a jtpl Template. The protected assign* helpers are for subclasses. Each helper
 * checks its own conditions, such as app properties or whether data is present, and only then
 * assigns variables and parses its block, so missing data leaves the block out of the page. Nested
 * blocks are parsed before their parent, for example "author.source.sourceLink", then
 * "author.source", then "author". Images referenced by the HTML are registered through the base
 * class's add* methods. shouldUpdateContent remembers counts and offline state between calls to
 * decide whether the page must be rendered again.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.AvalancheWarningFragment;
import de.mirorix.location.LocationUtils;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.Source;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;
import de.mirorix.utils.DateParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

public abstract class DetailedTourOrPoiTemplate extends TemplateBaseWithImages<DetailedTourOrPoi> {
	/**
	 * Takes three format arguments: the HTML-encoded region name, the formatted validity date and
	 * a base64 PNG. The PNG is shown centred at 150px height.
	 */
	private static final String AVALANCHE_REGION_PREVIEW =
		"<strong>%s<br/>%s</strong>" +
			"<img src=\"data:image/png;base64,%s\"; height=\"150px\";" +
			" style=\"display: block; margin-left: auto; margin-right: auto;\">";
	/**
	 * Takes twelve format arguments in this order: link, image element id, image src, category
	 * icon id, category colour without '#', favicon visibility, favicon id, title, message colour,
	 * message, distance line and date line. conditionToHtml supplies them in this order.
	 */
	private static final String CONDITION_TEMPLATE_STRING =  "<a href=\"%s\"><div class=\"block\">" +
		"<div style=\"overflow: auto; padding: 5px 0px 0px 0px;\">" +
		"<img id=\"image%s\" src=\"%s\" class=\"titelbild\" />" +
		"<div class=\"tourenicons\">" +
		"<img id=\"imageCategory%s\" style=\"background-color:#%s;\" src=\"\"/><br />" +
		"<img style=\"visibility: %s;\" id=\"imageFavicon%s\" src=\"\"/><br />" +
		"</div>" +
		"<h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4>" +
		"<p style=\"color:%s\">%s</p>" +
		"<div class=\"quickfacts\">%s</div>" +
		"<div class=\"quickfacts\">%s</div>" +
		"</div></div></a><hr />";

	/**
	 * These values come from the previous shouldUpdateContent call. They start at zero/false, so
	 * the first data that has conditions, comments or offline state already counts as a change.
	 */
	private int mConditionsCount = 0;
	private int mCommentsCount = 0;
	private boolean mIsSavedOffline = false;

	public DetailedTourOrPoiTemplate(Context context) {
		super(context);
	}

	@Override
	protected boolean shouldUpdateContent(DetailedTourOrPoi newData) {
		boolean modified = false;

		if (newData.hasConditionIds()) {
			if (newData.getConditionIds().size() != mConditionsCount) {
				mConditionsCount = newData.getConditionIds().size();
				modified = true;
			}
		} else if (mConditionsCount > 0) {
			mConditionsCount = 0;
			modified = true;
		}

		if (newData.hasComments()) {
			if (newData.getComments().size() != mCommentsCount) {
				mCommentsCount = newData.getComments().size();
				modified = true;
			}
		} else if (mCommentsCount > 0) {
			mCommentsCount = 0;
			modified = true;
		}

		if (mIsSavedOffline != newData.isSavedOffline()) {
			mIsSavedOffline = newData.isSavedOffline();
			modified = true;
		}

		return modified || super.shouldUpdateContent(newData);
	}


	/**
	 * Assigns only "title" and parses no block, so the caller decides which block shows it.
	 */
	protected void assignHeaderTitle(final DetailedTourOrPoi detailedTourOrPoi, Template template) {
		template.assign("title", detailedTourOrPoi.getTitle());
	}

	/**
	 * Example: title "Hut" at altitude 1500 gives "Hut (1500 m)". Altitude 0 gives "Hut " with a
	 * trailing space. A skiresort with base 800 and top 2000 gives "Hut (800 - 2000 m)".
	 */
	protected void assignTitleWithAltitude(final DetailedTourOrPoi detailedTourOrPoi, Template template) {
		assignHeaderTitle(detailedTourOrPoi, template);

		String titleWithAltitude = detailedTourOrPoi.getTitle();
		String altitude = detailedTourOrPoi.getAltitude() == 0 ? "" : "(" + Integer.toString(detailedTourOrPoi.getAltitude()) + " m)";

		// If we are dealing with a skiresort, we do not want to print a single altitude number but instead
		// print the valley station to mountain station range of the skiresort. The altitudes for the
		// skiresort object are in absolute numbers, which is why we do not need to format using float: (int)
		if (detailedTourOrPoi.isOfType(DetailedTourOrPoiType.skiresort) && detailedTourOrPoi.getSkiresort() != null) {
			final Skiresort skiresort = detailedTourOrPoi.getSkiresort();
			// The range replaces the single altitude only when both station heights are positive;
			// otherwise the single-altitude text is kept.
			if (skiresort.getAltitudeBase() > 0 && skiresort.getAltitudeTop() > 0) {
				altitude = "(" + Integer.toString(skiresort.getAltitudeBase()) + " - " +
					Integer.toString(skiresort.getAltitudeTop()) + " m)";
			}
		}

		// The separating space is added even when altitude is empty.
		titleWithAltitude += " " + altitude;
		template.assign("titleWithAltitude", titleWithAltitude);
	}

	protected void assignOpenedState(final DetailedTourOrPoi detailedTourOrPoi, Template template) {
		// Skipped entirely in the AV app or when the object has no opened state. The icon file and
		// the label both follow isOpened.
		if (detailedTourOrPoi.hasOpenedState() && !AppProperties.isAvApp()) {
			template.assign("openedIcon", detailedTourOrPoi.isOpened() ? "btn_offen.png" : "btn_geschlossen.png");
			template.assign("opened", getString(detailedTourOrPoi.isOpened() ? R.string.offen : R.string.geschlossen));
			template.parse("title.opened");
		}
	}

	protected void assignCategoryIcon(final DetailedTourOrPoi tourOrPoi, Template template) {
		// addCategoryIcon registers the icon and returns the id the page uses for it. The colour
		// gets its '#' here, unlike CONDITION_TEMPLATE_STRING, which contains the '#' itself.
		if (tourOrPoi.getIconName() != null) {
			String imageCategoryId = addCategoryIcon(tourOrPoi);
			template.assign("imageCategoryId", imageCategoryId);
			template.assign("imageCategoryColor", "#" + getCustomerColor());
		}
	}

	protected void assignFaviconIcon(final DetailedTourOrPoi tourOrPoi, Template template) {
		if (tourOrPoi.getFavicon() != null) {
			String imageFaviconId = addFavicon(tourOrPoi);
			template.assign("imageFaviconId", imageFaviconId);
		}
		// Visibility is assigned even without a favicon, so the template can hide the favicon
		// element. The id is assigned only when a favicon exists.
		template.assign("imageFaviconVisibility", getHtmlVisibility(tourOrPoi.getFavicon() != null));
	}

	protected void assignPlaceForMediaPlayer(final DetailedTourOrPoi tourOrPoi, Template template) {
		// Space is reserved only when a guide type is enabled and that media is present. Audio
		// without the audio guide enabled does not count.
		if ((AppProperties.includeAudioGuide() && tourOrPoi.getAudio() != null) ||
			(AppProperties.includeVideoGuide() && tourOrPoi.getVideo() != null)) {
			template.parse("extraSpaceForMediaPlayer");
		}
	}

	protected void assignOptionsBlock(final DetailedTourOrPoi tourOrPoi, Template template) {
		if (AppProperties.hasCommunity() && tourOrPoi.supportsComments()) {
			template.assign("Bewerten_Kommentieren_Foto", getString(R.string.Bewerten_Kommentieren_Foto));
			template.assign("addcommentLink",
				"addcomment://".concat(tourOrPoi.getCategoryid()).concat("/").concat(tourOrPoi.getId()));
			template.parse("addcomment");
		}

		if (AppProperties.shareWithFriends()) {
			template.assign("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
			template.assign("sharingLink",
				"showsharingoptions://".concat(tourOrPoi.getType()).concat("/").concat(tourOrPoi.getId()));
			template.parse("shareWithFriends");
		}

		if (AppProperties.canCreateConditions() && tourOrPoi.supportsConditions()) {
			template.assign("Aktuelle_Bedingung_anlegen", getString(R.string.Aktuelle_Bedingung_anlegen));
			template.assign("addconditionLink", "addcondition://".concat(tourOrPoi.getId()));
			template.parse("addcondition");
		}

		if (AppProperties.hasShortcomingsDetective()) {
			template.assign("Feedback_an_das_Wegemanagement", AppProperties.getShortcomingsDetectiveTitle());
			template.assign("sendfeedbackLink", UriHandler.createTourOrPoiFeedbackLink(tourOrPoi));
			template.parse("sendfeedback");
		}
	}

	protected void assignWeatherBlock(final DetailedTourOrPoi tourOrPoi, Template template) {
		final Weather weather = tourOrPoi.getWeather();
		// Invalid weather hides the whole block. Inside it, image and forecast are optional
		// sub-blocks, while the temperatures and attribution are always assigned before the parent
		// block is parsed.
		if (weather != null && weather.isValid()) {
			template.assign("Wetter", getString(R.string.Wetter));
			template.assign("objectId", tourOrPoi.getId());
			template.parse("weather.fullscreenLink");

			if (weather.hasImage()) {
				template.assign("weatherImageString", weather.getImageString());
				template.parse("weather.image");
			}

			if (weather.hasForecast()) {
				template.assign("forecast", weather.getForecast());
				template.parse("weather.forecast");
			}

			template.assign("maxTemp", weather.getMaxTemperature());
			template.assign("minTemp", weather.getMinTemperature());
			template.assign("powered_by_MetGIS", getString(R.string.powered_by_MetGIS));

			template.parse("weather");
		}
	}

	protected void assignAvalancheWarningBlock(final DetailedTourOrPoi tourOrPoi, Template template) {
		if (tourOrPoi.getAvalancheReport() != null) {
			// Prints the full weekday name, two-digit day, full month name and year in the
			// device's default locale.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.getDefault());

			template.assign("Lawinenlage", getString(R.string.Lawinenlage));
			template.assign("avalancheRegionIds", tourOrPoi.getAvalancheRegions());

			template.parse("avalancheWarning.fullscreenLink");


			StringBuilder regionPreviews = new StringBuilder();
			// Each region adds either a titled image preview or a text-only "no current reports"
			// entry, so every region of the report is listed.
			for (AvalancheReport.Region region : tourOrPoi.getAvalancheReport()) {
				if (region.hasValidReport()) {
					String validFrom = dateFormatter.format(new Date(region.getReport().getValidFromMillis()));
					// The image is square and scales with the screen. A width of 1080 pixels gives
					// 1080 / 1.8 = 600 pixels per side.
					int size = (int) ((float) getContext().getResources().getDisplayMetrics().widthPixels / 1.8f);
					regionPreviews.append(String.format(AVALANCHE_REGION_PREVIEW,
						htmlEncode(region.getName()),
						validFrom,
						AvalancheWarningFragment.getDangersLayoutAsBase64(getContext(), size, size, region)));
				} else {
					regionPreviews.append("<strong>" + htmlEncode(region.getName()) + "<br/>" + getString(R.string.Keine_aktuellen_Berichte) + "</strong><br/><br/>");
				}
			}
			template.assign("avalanchePreviews", regionPreviews.toString());

			// The image sub-block must be parsed before its parent "avalancheWarning", or it would
			// not appear inside it.
			template.parse("avalancheWarning.image");
			template.parse("avalancheWarning");
		}
	}

	protected void assignProtectedAreasBlock(final DetailedTourOrPoi tourOrPoi, Template template) {
		// Needs both the app feature and areas on the object. The count is shown as text next to
		// the heading.
		if (AppProperties.protectedAreasEnabled() && tourOrPoi.hasProtectedAreas()) {
			final ArrayList<RegionDescription> protectedAreas = tourOrPoi.getProtectedAreas();
			template.assign("protectedAreas", protectedAreasToHtml(protectedAreas));
			template.assign("Schutzgebiete", getString(R.string.Schutzgebiete));
			template.assign("protectedAreasCount", Integer.toString(protectedAreas.size()));
			template.parse("protectedAreas");
		}
	}

	protected void assignAuthorBlock(final DetailedTourOrPoi detailedTourOrPoi, Template template) {
		if (detailedTourOrPoi.hasAuthorData()) {
			template.assign("Autor", getString(R.string.Autor) + " / " + getString(R.string.Quelle));
			// A missing author becomes an empty string, so the block still renders with the
			// combined author/source label.
			template.assign("author", detailedTourOrPoi.getMeta().getAuthor() != null ? detailedTourOrPoi.getMeta().getAuthor() : "");

			if (detailedTourOrPoi.getMeta().getAuthorFull() != null && detailedTourOrPoi.getMeta().getAuthorFull().getProfileImageId() != null) {
				String authorImageId = addThumbImage(detailedTourOrPoi.getMeta().getAuthorFull().getProfileImageId());
				template.assign("authorImage", authorImageId);
				template.parse("author.authorImage");
			}

			final Source metaSource = detailedTourOrPoi.getMeta().getSource();
			if (metaSource != null) {
				String sourceName = metaSource.getName();
				// The URL stands in for a missing name. If both are null, the whole source
				// sub-block is skipped even when a logo exists.
				if (sourceName == null) sourceName = metaSource.getUrl();

				if (sourceName != null) {
					template.assign("source", sourceName);

					if (metaSource.getUrl() != null) {
						template.assign("sourceLink", metaSource.getUrl());
						template.parse("author.source.sourceLink");
					}

					// The logo must be present, be flagged as a logo and have an id. Without a URL
					// the link attribute is empty, so the icon is shown but not clickable.
					if (metaSource.getLogo() != null && metaSource.getLogo().isLogo() && metaSource.getLogo().getId() != null) {
						template.assign("iconSourceLink", ((metaSource.getUrl() != null) ?
							"href=\"" + metaSource.getUrl() + "\"" : ""));
						String iconSourceId = addSourceIcon(metaSource.getLogo().getId());
						template.assign("iconSourceId", iconSourceId);
						template.parse("author.source.sourceIcon");
					}

					template.parse("author.source");
				}
			}

			template.parse("author");
		}
	}

	protected void assignConditions(final DetailedTourOrPoi tourOrPoi, Template template) {
		// Only valid conditions are rendered and counted. Condition ids counted in
		// shouldUpdateContent may include others.
		if (AppProperties.hasConditions() && tourOrPoi.hasValidConditions()) {
			final ArrayList<TourOrPoi> validConditions = tourOrPoi.getValidConditions();

			template.assign("conditions", conditionsToHtml(validConditions));
			template.assign("Aktuelle_Bedingungen", getString(R.string.Aktuelle_Bedingungen));
			template.assign("conditionsCount", Integer.toString(validConditions.size()));
			template.parse("conditions");
		}
	}

	/**
	 * Assigns localised short month names for every month so the template's date texts follow the
	 * app's language.
	 */
	protected void assignMonthAcronyms(Template template) {
		template.assign("Jan", getString(R.string.Jan));
		template.assign("Feb", getString(R.string.Feb));
		template.assign("Maer", getString(R.string.Maer));
		template.assign("Apr", getString(R.string.Apr));
		template.assign("Mai", getString(R.string.Mai));
		template.assign("Jun", getString(R.string.Jun));
		template.assign("Jul", getString(R.string.Jul));
		template.assign("Aug", getString(R.string.Aug));
		template.assign("Sep", getString(R.string.Sep));
		template.assign("Okt", getString(R.string.Okt));
		template.assign("Nov", getString(R.string.Nov));
		template.assign("Dez", getString(R.string.Dez));
	}


	/**
	 * The ids returned by the add* calls are discarded here. The HTML built by conditionToHtml
	 * names its img elements from the condition's image id and id instead.
	 */
	private String conditionsToHtml(final ArrayList<TourOrPoi> conditions) {
		StringBuilder sb = new StringBuilder();
		for (TourOrPoi condition : conditions) {
			sb.append(conditionToHtml(condition));
			if (condition.getImageid() != null) {
				addThumbImage(condition.getImageid());
			}
			if (condition.getIconName() != null) {
				addCategoryIcon(condition);
			}
			if (condition.getFavicon() != null) {
				addFavicon(condition);
			}
		}
		return sb.toString();
	}

	private String conditionToHtml(final TourOrPoi condition) {
		// Every condition uses this default asset as its image src. The element id comes from the
		// condition's image id.
		final String image = "file:///android_asset/condition_default.png";
		final String title = htmlEncode(cutLength(condition.getTitle()));

		String color = "#404040";
		// Dark red marks conditions that have a risk description. All others stay grey.
		if (condition.getRiskDescription() != null) color = "#851e1e";

		// Fallback order: risk description, then long text, then weather description. Each text is
		// cut with cutLength before HTML encoding.
		String message = condition.getRiskDescription();
		if (message == null) message = condition.getLongText();
		if (message == null) message = condition.getWeatherDescription();
		message = htmlEncode(cutLength(message));

		// The distance is measured from the current location when the page is built, so it is not
		// updated until the page is rendered again.
		final String distance = getString(R.string.Entfernung__) + " " +
			LocationUtils.getReadableDistanceFromCurrentLocation(condition);
		final String dateOfInspection = getString(R.string.Datum) + ": " +
			DateParser.getReadableDateString(condition.getDayOfInspection());
		final String faviconVisibility = getHtmlVisibility(condition.getFavicon() != null);

		return String.format(CONDITION_TEMPLATE_STRING, UriHandler.createTourOrPoiLink(condition),
			condition.getImageid(), image, condition.getId(), getCustomerColor(), faviconVisibility,
			condition.getId(), title, color, message, distance, dateOfInspection);
	}

	/**
	 * A separator follows every area, including the last one.
	 */
	private String protectedAreasToHtml(final ArrayList<RegionDescription> protectedAreas) {
		StringBuilder sb = new StringBuilder();
		for (RegionDescription protectedArea : protectedAreas) {
			sb.append(protectedAreaToHtml(protectedArea));
			sb.append("<hr />");
		}
		return sb.toString();
	}

	private String protectedAreaToHtml(final RegionDescription protectedArea) {
		final StringBuilder sb = new StringBuilder();

		sb.append("<a href=\"" + UriHandler.createRegionLink(protectedArea) + "\"><div class=\"block\">" +
			"<div style=\"overflow: auto; padding: 5px 0px 0px 0px;\">");
		// The category name and title are HTML-encoded here, while the description below is
		// appended as it is.
		sb.append("<div style=\"height: 10px; color:#999999;\">" + htmlEncode(protectedArea.getCategoryName()) + "</div>");
		sb.append("<h2>" + htmlEncode(protectedArea.getTitle()));

		// The protected-area marker image is added to the heading only for regions flagged as
		// protected areas.
		if (protectedArea.isProtectedArea()) sb.append(" " + SnippetFactory.getProtectedAreaImageString());
		sb.append("</h2>");

		if (protectedArea.hasDescription()) {
			sb.append("<p>" + protectedArea.getDescription() + "</p>");
		}

		// The restrictions and rules snippet is appended for every region, after the optional
		// description and inside the link.
		sb.append(SnippetFactory.getProtectedAreaRestrictionsAndRulesSnippet(getContext(), protectedArea));

		sb.append("</div></div></a>");

		return sb.toString();
	}

	/**
	 * Wraps TextUtils.htmlEncode so that null input returns null instead of being passed to the
	 * library.
	 */
	private static String htmlEncode(final String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
