/*
 * Renders a tour's detail page by filling the HTML template "tourTemplate.html" from a
 * DetailedTourOrPoi. assignData runs a fixed sequence of section methods, and each one assigns
 * placeholder values and then parses the matching jtpl block, mostly only when the data for that
 * section is present. Nested blocks such as "quickfacts.difficulty" are always parsed before their
 * parent, so their output is already in place when the parent is rendered. Small helpers turn
 * numeric ratings into rows of image tags. Others turn community comments, with their gallery
 * images, into preformatted HTML strings that are inserted as single template variables.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.application.UserGeoGamingSetting;
import de.mirorix.location.Coordinate;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.BelayProperties;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Difficulty;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Exposition;
import de.mirorix.objects.Images;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Mountaineering;
import de.mirorix.objects.Property;
import de.mirorix.objects.Season;
import de.mirorix.objects.TourDifficulty;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

/**
 * Tour-specific template for the detail view; the base class supplies string lookup, thumbnail
 * registration, visibility helpers and the shared blocks that assignData also calls.
 */
public class TourTemplate extends DetailedTourOrPoiTemplate {

    /**
     * Filled point for the six-point ratings (condition, experience, landscape, technique); it
     * uses the "bewertung" CSS class, unlike the star images.
     */
    private static final String HTML_RATING_FILLED = "<img src=\"file:///android_asset/bewertung_grau.png\" class=\"bewertung\" />";

    /**
     * Empty counterpart of HTML_RATING_FILLED, appended after the filled points until six images
     * are reached.
     */
    private static final String HTML_RATING_EMPTY = "<img src=\"file:///android_asset/bewertung_rahmen.png\" class=\"bewertung\" />";

    /**
     * Filled star for the five-star community and per-comment ratings, styled with the "stern"
     * class.
     */
    private static final String HTML_STAR_FILLED = "<img src=\"file:///android_asset/rating_star_gold.png\" class=\"stern\" />";

    private static final String HTML_STAR_EMPTY = "<img src=\"file:///android_asset/rating_star_grey.png\" class=\"stern\" />";

    /**
     * Clickable placeholder thumbnail for one comment image; the two %d values become the comment
     * index and image index in the commentgallery link, and %s becomes the img element id.
     */
    private static final String COMMENT_IMAGE_STRING = "<a href=\"commentgallery://%d/%d\" style=\"-webkit-touch-callout: none;\"><img id=\"%s\" src=\"file:///android_asset/tour_default.png\" class=\"bildergalerie\" /></a>";

    /**
     * Layout of a single comment; its five %s slots receive, in order, the author, the date part,
     * the star rating, the description part and the images part, all built by commentToHtml.
     */
    private static final String COMMENT_TEMPLATE_STRING = "<div class=\"block\"><span style=\"font-size: 18px\">%s</span>%s"
            + "<span style=\"float: right; margin-right: 33px\">%s</span>"
            + "%s%s</div><hr />";

    public TourTemplate(final Context context) {
        super(context);
    }

    @Override
    protected String getTemplateFilename() {
        // Resolved by the base class to load the HTML skeleton that the block names used below
        // refer to.
        return "tourTemplate.html";
    }

    @Override
    protected void assignData(final Template template, final DetailedTourOrPoi data) {
        assignTitle(data, template);
        assignGeoGame(data, template);
        assignComments(data, template);
        assignOptionsBlock(data, template);
        assignShortFacts(data, template);
        assignWeatherBlock(data, template);
        assignLongText(data, template);
        assignTourDescription(data, template);
        assignAvalancheWarningBlock(data, template);
        assignProtectedAreasBlock(data, template);
        assignElevationProfile(data, template);
        assignMountaineering(data, template);
        assignLastModified(data, template);
        assignAuthorBlock(data, template);
        assignConditions(data, template);
        assignPlaceForMediaPlayer(data, template);
    }

    private void assignTitle(final DetailedTourOrPoi data, final Template template) {
        final String title = data.getTitle();
        template.assign("title", title);
        // The opened state, preview image, category and favicon all have to be assigned before
        // parse("title") below, because parsing substitutes the values current at that moment.
        assignOpenedState(data, template);
        if (data.getImageid() != null) {
            final String htmlId = addThumbImage(data.getImageid());
            template.assign("tourPreviewImage", htmlId);
        }
        final String distance = data.getDistanceString();
        template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        template.assign("distance", distance);
        assignCategoryIcon(data, template);
        // The top marker is shown or hidden through a visibility string rather than a separate
        // block.
        template.assign("imageTopVisibility", getHtmlVisibility(data.isTop()));
        assignFaviconIcon(data, template);
        template.parse("title");
        // Set by any of the five quick-fact sub-blocks, so the surrounding "quickfacts" block is
        // parsed only if at least one of them produced output.
        boolean parseQuickfacts = false;

        final TourDifficulty difficulty = data.getTourDifficulty();
        // A difficulty equal to TourDifficulty.NONE hides the difficulty sub-block. Any other
        // value supplies both a display name and an HTML colour.
        if (!difficulty.equals(TourDifficulty.NONE)) {
            template.assign("Schwierigkeit", getString(R.string.Schwierigkeit));
            template.assign("difficulty", difficulty.getName());
            template.assign("difficulty_color", difficulty.getHtmlColor());
            template.parse("quickfacts.difficulty");
            parseQuickfacts = true;
        }

        // The four ratings use 0 or less to mean "not rated" and are skipped; a value of 4, for
        // example, renders as four filled and two empty points.
        if (data.getCondition() > 0) {
            template.assign("Kondition", getString(R.string.Kondition));
            template.assign("ratingCondition", createSixPointsRating(data.getCondition()));
            template.parse("quickfacts.condition");
            parseQuickfacts = true;
        }
        if (data.getQualityOfExperience() > 0) {
            template.assign("Erlebnis", getString(R.string.Erlebnis));
            template.assign("ratingQualityOfExperience",
                    createSixPointsRating(data.getQualityOfExperience()));
            template.parse("quickfacts.experience");
            parseQuickfacts = true;
        }
        if (data.getLandscape() > 0) {
            template.assign("Landschaft", getString(R.string.Landschaft));
            template.assign("ratingLandscape", createSixPointsRating(data.getLandscape()));
            template.parse("quickfacts.landscape");
            parseQuickfacts = true;
        }
        if (data.getTechnique() > 0) {
            template.assign("Technik", getString(R.string.Technik));
            template.assign("ratingTechnique", createSixPointsRating(data.getTechnique()));
            template.parse("quickfacts.technique");
            parseQuickfacts = true;
        }
        if (parseQuickfacts) {
            template.parse("quickfacts");
        }

        // Only null suppresses the short text here; an empty string still parses the block.
        if (data.getShortText() != null) {
            template.assign("shorttext", data.getShortText());
            template.parse("shorttext");
        }
    }

    private void assignGeoGame(final DetailedTourOrPoi data, final Template template) {
        // The quiz section needs both the global geogaming switch and a game id on the tour;
        // otherwise nothing is assigned or parsed.
        if (AppProperties.geogamingEnabled() && data.getGeoGameId() != null) {
            final UserGeoGamingSetting setting = Setting.geoGame(data.getGeoGameId());
            // Defaults apply to a game that is neither started nor finished: the first action
            // message and a steel-blue link colour.
            int actionMessageId = R.string.Jetzt_am_Quiz_teilnehmen;
            String linkColor = "#4682B4";
            // A started game is checked first, so if both started and finished reported true, the
            // "continue" message would win and the solution would not be shown.
            if (setting.gameStarted()) {
                actionMessageId = R.string.Quiz_fortsetzen;
            } else if (setting.gameFinished()) {
                actionMessageId = R.string.Zum_Gewinnspiel;
                linkColor = "green";
                final String solution = setting.getHint();
                // A hint that is null or only whitespace suppresses the solution sub-block, while
                // the finished message and green link still apply.
                if (solution != null && !"".equals(solution.trim())) {
                    template.assign("Loesung_Quiz", getString(R.string.Geschafft_) + " "
                            + getString(R.string.Die_vollstaendige_Loesung_lautet));
                    template.assign("geogame_solution", solution);
                    // The sub-block is parsed before "geogame" at the end of this method, so the
                    // solution ends up inside the quiz section.
                    template.parse("geogame.solution");
                }
            }

            template.assign("Start_Quiz", getString(actionMessageId));
            template.assign("geogame_link_color", linkColor);
            template.assign("startgeogameLink", UriHandler.createGeoGameLink(data));
            template.parse("geogame");
        }
    }

    private void assignComments(final DetailedTourOrPoi data, final Template template) {
        if (data.hasComments()) {
            final ArrayList<Comment> comments = data.getComments();
            template.assign("Kommentare", getString(R.string.Kommentare));
            // The count shown is the list size. The rating is the community value, which renders
            // as no stars at all when it is 0 or less.
            template.assign("commentsCount", Integer.toString(comments.size()));
            template.assign("commentsRating", createFiveStarsRating(data.getCommunityRating()));
            // The whole comment list is inserted as one prebuilt HTML string rather than through
            // repeated template blocks.
            template.assign("comments", commentsToHtml(comments));
            template.parse("comments");
        }
    }

    private void assignShortFacts(final DetailedTourOrPoi data, final Template template) {
        // The heading label is assigned unconditionally, even if none of the sub-blocks below are
        // parsed.
        template.assign("Kurzinfos", getString(R.string.Kurzinfos));
        // A null result from the distance formatter hides the length row.
        final String length = UnitUtils.getReadableDistance(data.getLength());
        if (length != null) {
            template.assign("Strecke", getString(R.string.Strecke));
            template.assign("shortfactsLength", length);
            template.parse("length");
        }

        // Duration is passed as a raw number to TimeFormat and shown only when positive.
        if (data.getTime() > 0) {
            final String time = TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES,
                    data.getTime());
            template.assign("Dauer", getString(R.string.Dauer));
            template.assign("shortfactsTime", time);
            template.parse("time");
        }

        int ascentInt = data.getAscent();
        int descentInt = data.getDescent();
        String ascent = Integer.toString(ascentInt) + " m";
        String descent = Integer.toString(descentInt) + " m";
        // Ascent and descent are shown as a pair and hidden only when both are zero. Ascent 350
        // with descent 0 still shows "350 m" and "0 m".
        if (ascentInt == 0 && descentInt == 0) {
            ascent = null;
            descent = null;
        }

        if (ascent != null && descent != null) {
            template.assign("Aufstieg", getString(R.string.Aufstieg));
            template.assign("Abstieg", getString(R.string.Abstieg));
            template.assign("shortfactsAscent", ascent);
            template.assign("shortfactsDescent", descent);
            template.parse("ascentAndDescent");
        }

        // Unlike ascent/descent, the altitude pair needs both values to be non-zero, so a tour
        // whose lowest point is recorded as 0 hides both rows.
        if (data.getMinAltitude() != 0 && data.getMaxAltitude() != 0) {
            template.assign("Niedrigster_Punkt", getString(R.string.Niedrigster_Punkt));
            template.assign("Hoechster_Punkt", getString(R.string.Hoechster_Punkt));
            template.assign("shortfactsLowestPoint",
                    Integer.toString(data.getMinAltitude()) + " m");
            template.assign("shortfactsHighestPoint",
                    Integer.toString(data.getMaxAltitude()) + " m");
            template.parse("lowestHighest");
        }
    }

    private void assignLongText(final DetailedTourOrPoi data, final Template template) {
        final String longText = data.getLongText();
        // Whitespace-only long text counts as absent, while the description fields below are
        // hidden only when null.
        if (longText != null && !"".equals(longText.trim())) {
            template.assign("Die_Tour", getString(R.string.Die_Tour));
            template.assign("longtext", longText);
            template.parse("longtext");
        }
    }

    private void assignTourDescription(final DetailedTourOrPoi data, final Template template) {
        // The section heading is assigned regardless of which sub-blocks follow.
        template.assign("Beschreibung", getString(R.string.Beschreibung));
        final String directions = data.getDirections();
        if (directions != null) {
            template.assign("Wegbeschreibung", getString(R.string.Wegbeschreibung));
            template.assign("directions", directions);
            template.parse("directions");
        }

        final String tip = data.getTip();
        if (tip != null) {
            template.assign("Tipp", getString(R.string.Tipp));
            template.assign("tip", tip);
            template.parse("tip");
        }

        if (data.hasProperties()) {
            template.assign("Eigenschaften", getString(R.string.Eigenschaften));
            // Each property becomes a dash-prefixed line ending in a line break. Two properties
            // "A" and "B" give "- A<br />- B<br />".
            String propertyString = "";
            final ArrayList<Property> properties = data.getProperties();
            for (int i = 0; i < properties.size(); i++) {
                propertyString += "- " + properties.get(i).getText() + "<br />";
            }
            template.assign("properties", propertyString);
            template.parse("properties");
        }

        // The season block is shown only if a Season exists and reports any value.
        if (data.getSeason() != null && data.getSeason().hasValue()) {
            template.assign("Beste_Jahreszeit", getString(R.string.Beste_Jahreszeit));
            String seasonClass;
            final Season season = data.getSeason();
            // Months are numbered 1 to 12, matching the placeholders season_1 to season_12. Each
            // selected month gets the "selected" class with the customer colour as its background,
            // and each unselected month gets an empty attribute string.
            for (int i = 1; i < 13; ++i) {
                if (season.getHasSeason(i)) {
                    seasonClass = "class=\"selected\" style=\"background-color: "
                            + getCustomerColor() + ";\"";
                } else {
                    seasonClass = "";
                }
                template.assign("season_" + i, seasonClass);
            }
            // Month labels must be assigned before "bestSeason" is parsed.
            assignMonthAcronyms(template);
            template.parse("bestSeason");
        }

        final String startingPoint = data.getStartingPoint();
        if (startingPoint != null) {
            template.assign("Startpunkt", getString(R.string.Startpunkt));
            template.assign("startingPoint", startingPoint);
            template.parse("startingPoint");
        }

        final String destination = data.getDestination();
        if (destination != null) {
            template.assign("Zielpunkt", getString(R.string.Zielpunkt));
            template.assign("destination", destination);
            template.parse("destination");
        }

        final String publicTransit = data.getPublicTransit();
        if (publicTransit != null) {
            template.assign("Oeffentliche_Verkehrsmittel",
                    getString(R.string.Oeffentliche_Verkehrsmittel));
            template.assign("publicTransit", publicTransit);
            template.parse("publicTransit");
        }

        final String gettingThere = data.getGettingThere();
        if (gettingThere != null) {
            template.assign("Anfahrt", getString(R.string.Anfahrt));
            template.assign("gettingThere", gettingThere);
            template.parse("gettingThere");
        }

        final String parking = data.getParking();
        if (parking != null) {
            template.assign("Parken", getString(R.string.Parken));
            template.assign("parking", parking);
            template.parse("parking");
        }

        final String additionalInformation = data.getAdditionalInformation();
        if (additionalInformation != null) {
            template.assign("Zusaetzliche_Informationen",
                    getString(R.string.Zusaetzliche_Informationen));
            template.assign("additionalInformation", additionalInformation);
            template.parse("additionalInformation");
        }

        if (data.hasDifficulties()) {
            // The label "Schwierigkeit" was already assigned in assignTitle; it is reassigned here
            // so the value is current when "difficulties" is parsed.
            template.assign("Schwierigkeit", getString(R.string.Schwierigkeit));
            String difficultyString = "";
            final ArrayList<Difficulty> difficulties = data.getDifficulties();
            // Each difficulty becomes "- type: value<br />", in list order.
            for (int i = 0; i < difficulties.size(); i++) {
                difficultyString += "- " + difficulties.get(i).getType() + ": ";
                difficultyString += difficulties.get(i).getValue() + "<br />";
            }
            template.assign("difficulties", difficultyString);
            template.parse("difficulties");
        }

        final String equipment = data.getEquipment();
        if (equipment != null) {
            template.assign("Ausruestung", getString(R.string.Ausruestung));
            template.assign("equipment", equipment);
            template.parse("equipment");
        }

        final String safetyGuidelines = data.getSafetyGuidelines();
        if (safetyGuidelines != null) {
            template.assign("Sicherheitshinweise", getString(R.string.Sicherheitshinweise));
            template.assign("safetyGuidelines", safetyGuidelines);
            template.parse("safetyGuidelines");
        }

        // Zero in either latitude or longitude counts as "no coordinates", so a start point lying
        // exactly on the equator or the prime meridian would hide this block.
        if (data.getLatitude() != 0 && data.getLongitude() != 0) {
            final Coordinate coord = new Coordinate(data.getLatitude(), data.getLongitude());
            // The same point is shown in two notations, WGS84 and UTM. The WGS84 string needs the
            // Context, presumably for localized formatting.
            template.assign("WGS84coordinate", coord.getReadableWgs84String(getContext()));
            template.assign("UTMcoordinate", coord.getReadableUtmString());
            template.assign("Startpunktkoordinaten", getString(R.string.Startpunktkoordinaten));
            template.parse("startingPointCoordinates");
        }
    }

    /**
     * Protected, unlike the other section methods, so subclasses can override how the profile is
     * shown.
     */
    protected void assignElevationProfile(final DetailedTourOrPoi data, final Template template) {
        final ElevationProfile elevationProfile = data.getElevationProfile();
        // An ElevationProfile without an id is treated as absent, since both the image and the
        // fullscreen link are keyed by that id.
        if (elevationProfile != null && elevationProfile.getId() != null) {
            final String imageId = elevationProfile.getId();
            final String htmlId = addElevationProfileImage(imageId);
            template.assign("elevationImage", htmlId);
            template.assign("elevationFullscreenLink", UriHandler.createElevationProfileLink(imageId, data.getTitle()));
            template.assign("Hoehenprofil", getString(R.string.Hoehenprofil));
            // The fullscreen-link sub-block is parsed before its parent so the link appears inside
            // the profile section.
            template.parse("elevationProfile.fullscreenLink");
            template.parse("elevationProfile");
        }
    }

    private void assignMountaineering(final DetailedTourOrPoi data, final Template template) {
        final Mountaineering mountaineering = data.getMountaineering();
        // The whole section depends on hasValues(). The "Am_Berg" heading and the final parse
        // happen only then, and each sub-block below is further gated on its own field.
        if (mountaineering != null && mountaineering.hasValues()) {
            template.assign("Am_Berg", getString(R.string.Am_Berg));
            final Exposition exposition = mountaineering.getExposition();
            if (exposition != null) {
                template.assign("Exposition", getString(R.string.Exposition));
                template.assign("Ausrichtung_Tour",
                        getString(R.string.Die_Ausrichtung_der_Tour_ist_in_schwarz_dargestellt_));
                template.assign("Exposition_Beschreibung",
                        getString(R.string.Exposition_Beschreibung));
                template.assign("exposition", exposition.getImageDescription());
                template.parse("mountaineering.exposition");
            }
            final String riskPotentialNumber = mountaineering.getRiskPotentialNumber();
            if (riskPotentialNumber != null) {
                template.assign("Gefahrenpotential", getString(R.string.Gefahrenpotential));
                template.assign("Gefahrenpotential_Teil1",
                        getString(R.string.Gefahrenpotential_Beschreibung_Teil1));
                template.assign("Gefahrenpotential_Teil2",
                        getString(R.string.Gefahrenpotential_Beschreibung_Teil2));
                template.assign("riskPotentialNumber", riskPotentialNumber);
                template.parse("mountaineering.riskPotential");
            }
            if (mountaineering.getWallHeight() != null) {
                template.assign("Wandhoehe", getString(R.string.Wandhoehe));
                // Wall height is passed through as returned with " m" appended. Rope length and
                // extender count are inserted without a unit.
                template.assign("wallHeight", mountaineering.getWallHeight() + " m");
                template.parse("mountaineering.wallHeight");
            }
            if (mountaineering.getRopelength() != null) {
                template.assign("Seillaenge", getString(R.string.Seillaenge));
                template.assign("ropelength", mountaineering.getRopelength());
                template.parse("mountaineering.ropelength");
            }
            if (mountaineering.getLongExtender() != null) {
                template.assign("Anzahl_Expressschlingen",
                        getString(R.string.Anzahl_Expressschlingen));
                template.assign("longExtender", mountaineering.getLongExtender());
                template.parse("mountaineering.longExtender");
            }
            final BelayProperties belayStation = mountaineering.getBelayStationProperties();
            // Belay details need both a non-null object and hasValue(); the display text is built
            // by BelayProperties itself using the Context.
            if (belayStation != null && belayStation.hasValue()) {
                template.assign("Standplaetze", getString(R.string.Standplaetze));
                template.assign("belayStation", belayStation.getPropertyString(getContext()));
                template.parse("mountaineering.belayStation");
            }
            final BelayProperties intermediateBelay = mountaineering.getIntermediateBelayProperties();
            if (intermediateBelay != null && intermediateBelay.hasValue()) {
                template.assign("Zwischensicherung", getString(R.string.Zwischensicherung));
                template.assign("intermediateBelay", intermediateBelay.getPropertyString(getContext()));
                template.parse("mountaineering.intermediateBelay");
            }
            // The approach row needs both a positive duration and a non-null height. The "Dauer"
            // label is reassigned in each of the three duration blocks, which does no harm because
            // each parse uses the value current at that moment.
            if (mountaineering.getJoinPointDuration() > 0
                    && mountaineering.getJoinPointMeter() != null) {
                template.assign("Zustieg", getString(R.string.Zustieg));
                template.assign("Hoehenmeter", getString(R.string.Hoehenmeter));
                template.assign("Dauer", getString(R.string.Dauer));
                template.assign("joinPointMeter", mountaineering.getJoinPointMeter() + " m");
                final String duration = TimeFormat.format(
                        TimeFormat.Format.HH_HOURS_MM_MINUTES, mountaineering.getJoinPointDuration());
                template.assign("joinPointDuration", duration);
                template.parse("mountaineering.joinPoint");
            }
            // Same pattern as the approach: both a positive duration and a non-null length in
            // metres are required, otherwise the row is omitted.
            if (mountaineering.getClimbingLengthDuration() > 0
                    && mountaineering.getClimbingLengthMeter() != null) {
                template.assign("Kletterlaenge", getString(R.string.Kletterlaenge));
                template.assign("Meter", getString(R.string.Meter));
                template.assign("Dauer", getString(R.string.Dauer));
                template.assign("climbingLengthMeter",
                        mountaineering.getClimbingLengthMeter() + " m");
                final String duration = TimeFormat.format(
                        TimeFormat.Format.HH_HOURS_MM_MINUTES, mountaineering.getClimbingLengthDuration());
                template.assign("climbingLengthDuration", duration);
                template.parse("mountaineering.climbingLength");
            }
            if (mountaineering.getDescentDuration() > 0
                    && mountaineering.getDescentMeter() != null) {
                template.assign("Abstieg", getString(R.string.Abstieg));
                template.assign("Hoehenmeter", getString(R.string.Hoehenmeter));
                template.assign("Dauer", getString(R.string.Dauer));
                template.assign("descentMeter", mountaineering.getDescentMeter() + " m");
                final String duration = TimeFormat.format(
                        TimeFormat.Format.HH_HOURS_MM_MINUTES, mountaineering.getDescentDuration());
                template.assign("descentDuration", duration);
                template.parse("mountaineering.descent");
            }
            // The inspection day is reformatted with DateParser.getReadableDateString before
            // display.
            if (mountaineering.getDayOfInspection() != null) {
                template.assign("Tag_der_Begehung", getString(R.string.Tag_der_Begehung));
                template.assign("dayOfInspection",
                        DateParser.getReadableDateString(mountaineering.getDayOfInspection()));
                template.parse("mountaineering.dayOfInspection");
            }
            if (mountaineering.getFirstAscent() != null) {
                template.assign("Erstbegehung", getString(R.string.Erstbegehung));
                template.assign("firstAscent", mountaineering.getFirstAscent());
                template.parse("mountaineering.firstAscent");
            }
            if (mountaineering.getCreatorMaintainer() != null) {
                template.assign("Erbauer_Unterhalt_durch",
                        getString(R.string.Erbauer_Unterhalt_durch));
                template.assign("creatorMaintainer", mountaineering.getCreatorMaintainer());
                template.parse("mountaineering.creatorMaintainer");
            }
            // The parent block is parsed last, after all optional sub-blocks, so it collects
            // whichever rows were produced.
            template.parse("mountaineering");
        }
    }

    private void assignLastModified(final DetailedTourOrPoi data, final Template template) {
        final Meta meta = data.getMeta();
        // Meta and its date object can each be null; either case skips the last-modified line.
        if (meta != null && meta.getDate() != null) {
            final String lastModified = meta.getDate().getLastModified();
            if (lastModified != null) {
                template.assign("Zuletzt_geaendert", getString(R.string.Zuletzt_geaendert));
                template.assign("am", getString(R.string.am));
                template.assign("lastModified", DateParser.getReadableDateString(lastModified));
                // Only the nested "author.lastModified" block is parsed here; the enclosing author
                // block is left to assignAuthorBlock, which assignData calls next.
                template.parse("author.lastModified");
            }
        }
    }

    /**
     * Builds a fixed six-image scale: rating 4 gives four filled then two empty images. A rating
     * above six gives that many filled images and no empty ones.
     */
    private String createSixPointsRating(final int rating) {
        final StringBuilder rBuilder = new StringBuilder();
        for (int i = 0; i < rating; i++) {
            rBuilder.append(HTML_RATING_FILLED);
        }
        for (int i = rating; i < 6; i++) {
            rBuilder.append(HTML_RATING_EMPTY);
        }
        return rBuilder.toString();
    }

    /**
     * Ratings of 0 or below return an empty string rather than five empty stars. Rating 3 gives
     * three filled stars, then empty stars for i = 4 and 5.
     */
    private String createFiveStarsRating(final int rating) {
        final StringBuilder rBuilder = new StringBuilder();
        if (rating > 0) {
            for (int i = 1; i <= rating; i++) {
                rBuilder.append(HTML_STAR_FILLED);
            }

            for (int i = rating + 1; i < 6; i++) {
                rBuilder.append(HTML_STAR_EMPTY);
            }
        }
        return rBuilder.toString();
    }

    /**
     * The leading break is added only for a non-empty list, so an empty list yields "".
     */
    private String commentsToHtml(final ArrayList<Comment> comments) {
        final StringBuilder builder = new StringBuilder();
        if (comments.size() > 0) {
            builder.append("<br />");
        }
        for (int i = 0; i < comments.size(); i++) {
            final Comment comment = comments.get(i);
            builder.append(commentToHtml(i, comment));
            // Each gallery image is also registered through addThumbImage, and the returned value
            // is discarded. The placeholders from commentImageToHtml carry ids of the form "image"
            // plus the image id.
            if (comment.hasGalleryImages()) {
                for (final Images.Image image : comment.getGalleryImages()) {
                    addThumbImage(image.getId());
                }
            }
        }
        return builder.toString();
    }

    /**
     * The index is the comment's position in the list and becomes the first number in each of its
     * commentgallery links.
     */
    private String commentToHtml(final int index, final Comment comment) {
        String author = comment.getAuthorName();
        if (author != null) {
            // Author and description are HTML-escaped because they are inserted into raw markup;
            // the date and rating strings are generated here and are not escaped.
            author = TextUtils.htmlEncode(author);
        }
        final String dayOfCreation = DateParser.getReadableDateString(comment.getDateOfCreation());
        // A date that cannot be made readable produces an empty date slot, not a blank line.
        String date = dayOfCreation == null ? "" : "<br /><br />" + dayOfCreation;
        String rating = createFiveStarsRating(comment.getAssessment());
        String description = comment.getDescription();
        // A non-empty description is prefixed with two line breaks so it starts below the date and
        // rating; an empty string is left unchanged.
        if (description != null && !description.equals("")) {
            description = "<br /><br />" + TextUtils.htmlEncode(description);
        }

        return String.format(COMMENT_TEMPLATE_STRING, author, date, rating, description,
                commentImagesToHtml(index, comment.getGalleryImages()));
    }

    private String commentImagesToHtml(final int commentIndex, final ArrayList<Images.Image> images) {
        String result = "";
        // Null and empty lists both produce "". Otherwise a single break precedes the thumbnails,
        // which are appended in list order.
        if (images != null && images.size() > 0) {
            result = "<br />";
            for (int i = 0; i < images.size(); i++) {
                result = result.concat(commentImageToHtml(commentIndex, i, images.get(i)));
            }
        }
        return result;
    }

    private String commentImageToHtml(final int commentIndex, final int imageIndex, final Images.Image image) {
        return String.format(Locale.GERMANY, COMMENT_IMAGE_STRING, commentIndex, imageIndex,
                "image".concat(image.getId()));
    }

}
