/*
 * Builds the HTML detail page for a point of interest by filling a jtpl template with the data of
 * one DetailedTourOrPoi. assignData calls a fixed series of helpers. Each helper assigns template
 * variables and then parses named blocks, always parsing a nested block (such as
 * "quickfacts.phone") before its parent so that the parent's output includes it. Blocks whose data
 * is absent are not parsed, so they leave no trace in the page. Mountain-hut properties are sorted
 * into headed sections through a tag-to-section map that the constructor builds and
 * assignMountainHutBlock reads.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.application.UserGeoGamingSetting;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.MountainHut;
import de.mirorix.objects.Property;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.jtpl.Template;

public class PoiTemplate extends DetailedTourOrPoiTemplate {

    /**
     * Maps a property tag to the German section heading it is listed under. It is built once in
     * the constructor and only read afterwards. Tags absent from this map are never rendered in
     * the hut block. Its values must match, character for character, the keys compared in
     * assignMountainHutBlock.
     */
    private Map<String, String> mMountainHutPropertyMapping;

    /**
     * The mapping has to exist before any rendering, because assignMountainHutBlock iterates over
     * its values and looks up tags in it.
     */
    public PoiTemplate(final Context context) {
        super(context);
        initPropertyMapping();
    }

    @Override
    protected String getTemplateFilename() {
        // Template resource used for POI pages, as opposed to other detail page types.
        return "poiTemplate.html";
    }

    @Override
    protected void assignData(final Template template, final DetailedTourOrPoi currentObjectData) {
        assignTitle(currentObjectData, template);
        assignGeoGame(currentObjectData, template);
        assignDescriptionBlock(currentObjectData, template);
        assignWeatherBlock(currentObjectData, template);
        assignProtectedAreasBlock(currentObjectData, template);
        assignMountainHutBlock(currentObjectData, template);
        assignOptionsBlock(currentObjectData, template);
        assignAuthorBlock(currentObjectData, template);
        assignConditions(currentObjectData, template);
        assignAccessTours(currentObjectData, template);
        assignTourRecommendations(currentObjectData, template);
        assignTransitTours(currentObjectData, template);
        assignPlaceForMediaPlayer(currentObjectData, template);
    }

    /**
     * Fills and parses the "title" block, then the optional quick facts and short text. Each
     * quick-fact row is parsed only when its value is non-null.
     */
    private void assignTitle(final DetailedTourOrPoi currentObjectData, final Template template) {
        assignTitleWithAltitude(currentObjectData, template);
        assignOpenedState(currentObjectData, template);
        // Without an image id, "poiPreviewImage" is left unassigned rather than set to an empty
        // value.
        if (currentObjectData.getImageid() != null) {
            final String htmlId = addThumbImage(currentObjectData.getImageid());
            template.assign("poiPreviewImage", htmlId);
        }
        final String distance = currentObjectData.getDistanceString();
        template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        template.assign("distance", distance);

        assignCategoryIcon(currentObjectData, template);
        assignFaviconIcon(currentObjectData, template);
        // The title is parsed only after the altitude, opened state, image, distance and icons
        // have all been assigned, so every one of them appears in it.
        template.parse("title");

        // Tracks whether any quick-fact row was parsed. The "quickfacts" container is emitted only
        // when it has content.
        boolean parseQuickfacts = false;
        // Phone
        if (currentObjectData.getPhone() != null) {
            template.assign("phone", currentObjectData.getPhone());
            template.assign("phoneLink", currentObjectData.getPhoneHref());
            template.parse("quickfacts.phone");
            parseQuickfacts = true;
        }
        
        // CellPhone
        if (currentObjectData.getCellPhone() != null) {
            template.assign("cellPhone", currentObjectData.getCellPhone());
            template.assign("cellPhoneLink", currentObjectData.getCellPhoneHref());
            template.parse("quickfacts.cellPhone");
            parseQuickfacts = true;
        }
        
        // Example: phone is null and cell phone is set. Only "quickfacts.cellPhone" is parsed, the
        // flag becomes true, and the container is emitted holding that single row.
        if (parseQuickfacts) {
            template.parse("quickfacts");
        }
        
        // Shorttext
        if (currentObjectData.getShortText() != null) {
            template.assign("shorttext", currentObjectData.getShortText());
            template.parse("shorttext");
        }
    }

    /**
     * Renders quiz content only when geogaming is enabled and this POI belongs to a game. The
     * user's progress comes from Setting.geoGame for the game id, and it is checked per station
     * through the POI id. Before the station is reached, the question is replaced by a "not yet
     * reached" text and no answers are shown. After it is reached but before it is answered, each
     * choice is a link that submits that answer. After it is answered, the links disappear, the
     * correct choice is highlighted and the solution is added.
     */
    private void assignGeoGame(final DetailedTourOrPoi currentObjectData, final Template template) {
        if(AppProperties.geogamingEnabled() && currentObjectData.getGeoGame() != null) {
            // this poi is part of a geogame

            final GeoGame geoGame = currentObjectData.getGeoGame();
            final UserGeoGamingSetting geoGameSetting = Setting.geoGame(geoGame.getId());

            final boolean stationReached = geoGameSetting.stationReached(currentObjectData.getId());
            final boolean stationAnswered = geoGameSetting.stationAnswered(currentObjectData.getId());

            // time to display question and answers!
            final GeoGame.Station station = geoGame.getStationById(currentObjectData.getId());

            // The question sub-block exists only for stations with choices. A station without
            // choices shows only the "next station" link further down.
            if(station.hasChoices()) {
                final String question = stationReached ? geoGame.getQuestion(currentObjectData.getId()) : getString(R.string.Station_noch_nicht_erreicht_);
                template.assign("geogame_question", question);
                template.parse("geogaming.question");
            }


            if (stationReached) {
                final StringBuilder answerString = new StringBuilder();

                if (station.hasChoices()) {
                    // Choices are labelled by incrementing a char, so three choices get the labels
                    // A, B and C in list order.
                    char index = 'A';
                    final List<GeoGame.Choice> choiceList = station.getChoices();
                    for (final GeoGame.Choice choice : choiceList) {
                        // Links are emitted only while the station is unanswered. Once an answer
                        // is recorded, the choices render as plain items and cannot be answered
                        // again.
                        if (!stationAnswered) {
                            answerString
                            .append("<a href=\"")
                            .append(UriHandler.createGeoGameAnswerLink(currentObjectData,
                                                                       station, choice))
                            .append("\" style=\"-webkit-touch-callout: none;\">");
                        }

                        // The correct choice is highlighted only after answering, so the right
                        // answer is never revealed in advance.
                        if (choice.isAnswer() && stationAnswered) {
                            answerString.append("<li style=\"color:white; background-color:green;\">");
                        } else {
                            answerString.append("<li>");
                        }
                        answerString
                            .append(String.format("%s: %s", index, htmlEncode(choice.getChoice())))
                            .append("</li>");
                        if (!stationAnswered) {
                            answerString.append("</a>");
                        }

                        index++;
                    }
                } else if (!stationAnswered) {
                    answerString.append("<ul class=\"menuepunkte\">")
                    .append("<a href=\"")
                    .append(UriHandler.createGeoGameAnswerLink(currentObjectData, station,
                                                                null))
                    .append("\" style=\"-webkit-touch-callout: none;\">")
                    .append(
                        String.format(
                            "<li>%s</li>",
                            getString(R.string.Zur_naechsten_Station)
                        )
                    )
                    .append("</a>")
                    .append("</ul>");
                }
                final String answerHtml = answerString.toString();
                // The string is empty for a reached, answered station without choices. In that
                // case the answers sub-block is skipped.
                if ((answerHtml != null) && !answerHtml.equals("")) {
                    template.assign("geogame_answers", answerHtml);
                    template.parse("geogaming.answers");
                }
            }

            if (stationAnswered) {
                final String solution = geoGame.getSolution(currentObjectData.getId());
                // The solution sub-block needs an answered station and a non-empty solution text.
                // An empty solution leaves the block out.
                if ((solution != null) && !solution.equals("")) {
                    template.assign("Loesung_bisher", getString(R.string.Loesung_bisher));
                    template.assign("geogame_solution", geoGame.getSolution(currentObjectData.getId()));
                    template.parse("geogaming.solution");
                }
            }

            // The container is parsed even when only some of its sub-blocks were filled, for
            // example only the "not yet reached" question.
            template.parse("geogaming");
        }
    }

    /**
     * Fills the contact, address, booking, description, opening-hours, open-months, fees and
     * travel blocks. Each block is parsed only when its data is present.
     */
    private void assignDescriptionBlock(final DetailedTourOrPoi currentObjectData, final Template template) {
        // Beschreibung
        boolean parseAddress = false;

        template.assign("Beschreibung", getString(R.string.Beschreibung));

        // The contact block appears only for mountain huts that have a landlord name. The name is
        // HTML-encoded before insertion.
        if (currentObjectData.getMountainHut() != null) {
            if (currentObjectData.getMountainHut().getLandlordName() != null) {
                Log.e(getClass(), "Has landlordname");
                template.assign("Kontakt", getString(R.string.Kontakt));
                template.assign("landlordName", htmlEncode(currentObjectData.getMountainHut().getLandlordName()));
                template.parse("contact");
            }
        }

        // Address
        final String[] addressArray = currentObjectData.getAddressStringArray();
        // street
        final String street = (addressArray[0] + " " + addressArray[1]).trim();
        // town
        final String town = (addressArray[2] + " " + addressArray[3]).trim();

        // The street is elements 0 and 1 of the address array joined by a space and trimmed. If
        // both are empty, the result is "", so the street row is skipped. The array needs at least
        // four elements, because elements 2 and 3 form the town in the same way.
        if (street.length() > 0) {
            template.assign("street", street);
            template.parse("address.street");
            parseAddress = true;
        }
        if (town.length() > 0) {
            template.assign("town", town);
            template.parse("address.town");
            parseAddress = true;
        }

        // eMail
        final String email = currentObjectData.getEmail();
        if (email != null) {
            template.assign("email", email);
            template.parse("address.email");
            parseAddress = true;
        }

        // Homepage
        final String homepage = currentObjectData.getHomepageString();
        // The homepage string's length is read without a null check, so getHomepageString is
        // expected to return "" rather than null when there is none.
        if (homepage.length() > 0) {
            template.assign("homepage", homepage);
            template.parse("address.homepage");
            parseAddress = true;
        }

        // parse address block
        if (parseAddress) {
            // The address heading and container are emitted only if at least one of street, town,
            // email or homepage was parsed.
            template.assign("Adresse", getString(R.string.Adresse));
            template.parse("address");
        }

        // booking link
        if (currentObjectData.showBookingLink()) {
            // A null or whitespace-only booking title falls back to the localized "Buchen" text.
            String title = currentObjectData.getBookingTitle();
            if ((title == null) || title.trim().equals("")) {
                title = getString(R.string.Buchen);
            }
            template.assign("Buchen", title);

            template.assign("openbookingLink", "openbookingurl://".concat(currentObjectData.getBookingUrl()));
            template.parse("booking");
        }

        // descriptionText
        String descriptionText = currentObjectData.getLongText();
        // The long text takes precedence. A null or empty long text falls back to the short text.
        // If both are null, no description block is rendered.
        if ((descriptionText == null) || (descriptionText.length() == 0)) {
            descriptionText = currentObjectData.getShortText();
        }
        if (descriptionText != null) {
            template.assign("Beschreibung", getString(R.string.Beschreibung));
            template.assign("description", descriptionText);
            template.parse("description");
        }

        // Business hours
        if ((currentObjectData.getBusinessHours() != null) && (currentObjectData.getBusinessHours().length() > 0)) {
            // Opening hours need a non-null and non-empty value. Fees, public transit, getting
            // there and parking below check only for null, so an empty string still renders their
            // blocks.
            template.assign("Oeffnungszeiten", getString(R.string.Oeffnungszeiten));
            template.assign("businessHours", currentObjectData.getBusinessHours());
            template.parse("businessHours");
        }

        // OpenMonths
        if ((currentObjectData.getMountainHut() != null) && currentObjectData.getMountainHut().hasOpenMonths()) {
            // Each month entry becomes its own variable, openMonths_<index>. An entry equal to
            // "O", ignoring case, marks that month as selected and colours it with the customer
            // colour. Example: entry 2 is "o", so "openMonths_2" receives the selected class and
            // colour, and every other entry receives "".
            final ArrayList<String> openMonths = currentObjectData.getMountainHut().getOpenMonths();

            for (int i = 0; i < openMonths.size(); i++) {
                final String openMonth = openMonths.get(i);
                String style = "";
                if ((openMonth != null) && openMonth.equalsIgnoreCase("O")) {
                    style = "class=\"selected\" style=\"background-color: " + getCustomerColor() + ";\"";
                }
                template.assign("openMonths_" + i, style);
            }
            // The month labels are assigned after the per-month styles and before the block is
            // parsed.
            assignMonthAcronyms(template);
            template.parse("openMonths");
        }

        // Fees
        if (currentObjectData.getFees() != null) {
            // The fees text is inserted as is, without HTML encoding.
            template.assign("Gebuehren", getString(R.string.Gebuehren));
            template.assign("fees", currentObjectData.getFees());
            template.parse("fees");
        }

        // publicTransit
        if (currentObjectData.getPublicTransit() != null) {
            template.assign("Oeffentliche_Verkehrsmittel", getString(R.string.Oeffentliche_Verkehrsmittel));
            template.assign("publicTransit", currentObjectData.getPublicTransit());
            template.parse("publicTransit");
        }
        // gettingThere
        if (currentObjectData.getGettingThere() != null) {
            template.assign("Anfahrt", getString(R.string.Anfahrt));
            template.assign("gettingThere", currentObjectData.getGettingThere());
            template.parse("gettingThere");
        }
        // parking
        if (currentObjectData.getParking() != null) {
            template.assign("Parken", getString(R.string.Parken));
            template.assign("parking", currentObjectData.getParking());
            template.parse("parking");
        }

    }

    /**
     * Renders the hut block only for POIs that have a MountainHut. The block includes the
     * official-hut logo, the category name from the POI category tree, classification texts, bed
     * counts and the grouped property sections. The container "mountainHut" is parsed last, after
     * all of its sub-blocks.
     */
    private void assignMountainHutBlock(final DetailedTourOrPoi currentObjectData, final Template template) {
        final MountainHut mountainHut = currentObjectData.getMountainHut();
        if (mountainHut != null) {
            if (mountainHut.isOfficialAvMountainHut()) {
                template.parse("mountainHut.officialAVHutLogo");
            }

            // The category name comes from the POI category tree obtained through OAApiV2. If the
            // tree is null or does not contain the POI's category id, the category row is omitted.
            final OAApiV2 oaApi = OAApiV2.instance(getContext());

            final CategoryItem poiTree = oaApi.getCategoryTree(getContext(), TreeType.POI);

            if (poiTree != null) {
                final CategoryItem category = poiTree.findById(currentObjectData.getCategoryid());
                if (category != null) {
                    template.assign("mountainHutCategory", htmlEncode(category.getName()));
                    template.parse("mountainHut.category");
                }
            }

            template.assign("AV_Klassifizierung", getString(R.string.AV_Klassifizierung));
            template.assign("Kategorien", getString(R.string.Kategorien));
            template.assign("Kategorie", getString(R.string.Kategorie));

            template.assign("Beschreibung_Kategorie_I", getString(R.string.Beschreibung_Kategorie_I));
            template.assign("Beschreibung_Kategorie_II", getString(R.string.Beschreibung_Kategorie_II));
            template.assign("Beschreibung_Kategorie_III", getString(R.string.Beschreibung_Kategorie_III));

            String classificationLabel = mountainHut.getClassificationLabel();
            // A missing classification falls back to the localized "k_A_" text, so the
            // classification variable is always assigned.
            if (classificationLabel == null) {
                classificationLabel = getString(R.string.k_A_);
            }

            template.assign("avclassificationLabel", classificationLabel);

            // Schlafplaetze
            boolean parseBedCount = false;
            // Only positive counts are shown. A hut whose room, bunk and winter-room counts are
            // all zero gets no sleeping-places block at all.
            if (mountainHut.getBedCountRooms() > 0) {
                template.assign("Betten", getString(R.string.Betten));

                template.assign("bedCountRoom", Integer.toString(mountainHut.getBedCountRooms()));
                template.parse("mountainHut.bedCount.bedCountRoom");
                parseBedCount = true;
            }
            if (mountainHut.getBedCountCommunalBunks() > 0) {
                template.assign("Matratzenlager", getString(R.string.Matratzenlager));

                template.assign("bedCountCommunalBunks", Integer.toString(mountainHut.getBedCountCommunalBunks()));
                template.parse("mountainHut.bedCount.bedCountCommunalBunks");
                parseBedCount = true;
            }
            if (mountainHut.getBedCountWinterroom() > 0) {
                template.assign("Winterraum", getString(R.string.Winterraum));

                template.assign("bedCountWinterRoom", Integer.toString(mountainHut.getBedCountWinterroom()));
                template.parse("mountainHut.bedCount.bedCountWinterRoom");
                parseBedCount = true;
            }
            if (parseBedCount) {
                template.assign("Schlafplaetze", getString(R.string.Schlafplaetze));
                template.parse("mountainHut.bedCount");
            }

            // Collects the properties to render. The first entries are built from the hut's
            // boolean flags, using tags that initPropertyMapping knows. After them come the hut's
            // own property list, if it is non-empty.
            final List<Property> properties = new ArrayList<Property>();

            if (mountainHut.isSeminarSuitable()) {
                properties.add(new Property("isSeminarSuitable", getString(R.string.fuer_Seminare_geeignet)));
            }

            if (mountainHut.hasWinterRoom()) {
                properties.add(new Property("mountainHutHasWinterRoom",
                                            getString(R.string.Winterraum_vorhanden)));
                // Whether the winter room needs a key or is heated is listed only when a winter
                // room exists. Otherwise both facts are ignored even if their flags are set.
                if (mountainHut.winterRoomNeedsKey()) {
                    properties.add(new Property("mountainHutWinterRoomNeedsKey",
                                                getString(R.string.Schluessel_erforderlich)));
                }
                if (mountainHut.isWinterRoomHeated()) {

                    properties.add(new Property("mountainHutWinterRoomHeated",
                                                getString(R.string.Winterraum_beheizt)));
                }
            }

            // This entry uses the same text as the winter-room key but a different tag. It
            // therefore lands in the "Zugang zur Hütte" section instead of "Winterraum".
            if (mountainHut.hutNeedsKey()) {
                properties.add(new Property("mountainHutNeedsKey",
                                            getString(R.string.Schluessel_erforderlich)));
            }

            if ((mountainHut.getProperties() != null)
                && (mountainHut.getProperties().getProperty() != null)
                && (mountainHut.getProperties().getProperty().size() > 0)) {
                properties.addAll(mountainHut.getProperties().getProperty());
            }

            // Creates one builder per distinct section name. Many tags share a section, so the
            // containsKey check keeps a single builder per name. Pre-creating the builders means
            // the get() in the next loop never returns null for a mapped tag.
            final Map<String, StringBuilder> propertyCategoryMap =
                new HashMap<String, StringBuilder>();

            for (final String category : mMountainHutPropertyMapping.values()) {
                if (!propertyCategoryMap.containsKey(category)) {
                    propertyCategoryMap.put(category, new StringBuilder());
                }
            }

            // Properties whose tag is not in the mapping are dropped. Each mapped text is followed
            // by "<br />". Example: tags Breakfast and HalfPension both go to "Verpflegung",
            // giving "text1<br />text2<br />".
            for (final Property property : properties) {
                final String category = mMountainHutPropertyMapping.get(property.getTag());
                if (category != null) {
                    propertyCategoryMap.get(category)
                    .append(property.getText())
                    .append("<br />");
                }
            }

            // Every section has its own sub-block, so the unspecified HashMap iteration order does
            // not change which block receives which text. Sections with empty builders are
            // skipped.
            for (final Map.Entry<String, StringBuilder> entry : propertyCategoryMap.entrySet()) {
                if (entry.getKey().equals("Ausstattung")
                    && (entry.getValue().length() > 0)) {
                    template.assign("Ausstattung", getString(R.string.Ausstattung));
                    template.assign("propEquipment", entry.getValue().toString());
                    template.parse("mountainHut.propEquipment");
                } else if (entry.getKey().equals("Service")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Service", getString(R.string.Service));
                    template.assign("propService", entry.getValue().toString());
                    template.parse("mountainHut.propService");
                } else if (entry.getKey().equals("Zahlungsm\u00f6glichkeiten")
                          && (entry.getValue().length() > 0)) {
                    template.assign("Zahlungsmoeglichkeiten", getString(R.string.Zahlungsmoeglichkeiten));
                    template.assign("propPayment", entry.getValue().toString());
                    template.parse("mountainHut.propPayment");
                } else if (entry.getKey().equals("Anfahrt/Zustiege")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Anfahrt_Zustiege", getString(R.string.Anfahrt_Zustiege));
                    template.assign("propGettingThere", entry.getValue().toString());
                    template.parse("mountainHut.propGettingThere");
                } else if (entry.getKey().equals("Auszeichnungen (& Barrierefreiheit)")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Auszeichnungen____Barrierefreiheit_",
                                    getString(R.string.Auszeichnungen____Barrierefreiheit_));
                    template.assign("propAwards", entry.getValue().toString());
                    template.parse("mountainHut.propAwards");
                } else if (entry.getKey().equals("Seminar")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Seminar", getString(R.string.Seminar));
                    template.assign("propSeminar", entry.getValue().toString());
                    template.parse("mountainHut.propSeminar");
                } else if (entry.getKey().equals("Winterraum")
                           && (entry.getValue().length() > 0)) {
                    // This reassigns the "Winterraum" label that the bed-count section may already
                    // have set, with the same localized text.
                    template.assign("Winterraum", getString(R.string.Winterraum));
                    template.assign("propWinterRoom", entry.getValue().toString());
                    template.parse("mountainHut.propWinterRoom");
                } else if (entry.getKey().equals("Zugang zur H\u00fctte")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Zugang_zur_Huette", getString(R.string.Zugang_zur_Huette));
                    template.assign("propAccess", entry.getValue().toString());
                    template.parse("mountainHut.propAccess");
                } else if (entry.getKey().equals("Verpflegung")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Verpflegung", getString(R.string.Verpflegung));
                    template.assign("propCatering", entry.getValue().toString());
                    template.parse("mountainHut.propCatering");
                } else if (entry.getKey().equals("Freizeit")
                           && (entry.getValue().length() > 0)) {
                    template.assign("Freizeit", getString(R.string.Freizeit));
                    template.assign("propSparetime", entry.getValue().toString());
                    template.parse("mountainHut.propSparetime");
                }
            }

            // Assigned unconditionally before the container is parsed, unlike the conditional
            // assignment in the equipment branch above.
            template.assign("Ausstattung", getString(R.string.Ausstattung));
            template.parse("mountainHut");
        }
    }

    /**
     * Rendered for any POI with at least one recommended tour, not only for huts. The tour count
     * is inserted as text next to the list HTML.
     */
    private void assignTourRecommendations(final DetailedTourOrPoi currentObjectData, final Template template) {
        // Touren, die von dieser Huette aus erreichbar sind:
        if ((currentObjectData.getTourRecommendations() != null)
            && (currentObjectData.getTourRecommendations().size() > 0)) {
            template.assign("tourRecommendations",
                            additionalToursToHtml(currentObjectData.getTourRecommendations()));
            template.assign("Tourempfehlungen", getString(R.string.Tourempfehlungen));
            template.assign("tourRecommendationsCount",
                            Integer.toString(currentObjectData.getTourRecommendations().size()));
            template.parse("tourRecommendations");
        }
    }

    /**
     * Transit tours come from the mountain hut, so POIs without a hut never show this block. Both
     * a null list and an empty list leave it out.
     */
    private void assignTransitTours(final DetailedTourOrPoi currentObjectData, final Template template) {
        // Transit Touren
        if ((currentObjectData.getMountainHut() != null)
            && (currentObjectData.getMountainHut().getTransitTours() != null)
            && (currentObjectData.getMountainHut().getTransitTours().size() > 0)) {
            template.assign("transitTours",
                            additionalToursToHtml(currentObjectData.getMountainHut().getTransitTours()));
            template.assign("Touren_in_der_Umgebung",
                            getString(R.string.Touren_in_der_Umgebung));
            template.assign("transitToursCount",
                            Integer.toString(
                                currentObjectData.getMountainHut().getTransitTours().size()
                            ));
            template.parse("transitTours");
        }
    }

    /**
     * Same pattern as the transit tours, applied to the hut's access tours. The count is formatted
     * with Integer.toString for the template.
     */
    private void assignAccessTours(final DetailedTourOrPoi currentObjectData, final Template template) {
        // Zustiege
        if ((currentObjectData.getMountainHut() != null)
            && (currentObjectData.getMountainHut().getAccessTours() != null)
            && (currentObjectData.getMountainHut().getAccessTours().size() > 0)) {
            template.assign("accessTours",
                            additionalToursToHtml(currentObjectData.getMountainHut().getAccessTours()));
            template.assign("Zustiege", getString(R.string.Zustiege));
            template.assign("accessToursCount",
                            Integer.toString(
                                currentObjectData.getMountainHut().getAccessTours().size()
                            ));
            template.parse("accessTours");
        }
    }

    /**
     * Fills the tag-to-section table. Some tags (isSeminarSuitable, mountainHutHasWinterRoom,
     * mountainHutWinterRoomNeedsKey, mountainHutWinterRoomHeated, mountainHutNeedsKey) match the
     * properties assignMountainHutBlock builds from flags. The rest can only match properties in
     * the hut's own list. Putting a tag twice would keep only the last section.
     */
    private void initPropertyMapping() {
        mMountainHutPropertyMapping = new HashMap<String, String>();

        // Ausstattung
        mMountainHutPropertyMapping.put("ShowerAndWC", "Ausstattung");
        mMountainHutPropertyMapping.put("Families", "Ausstattung");
        mMountainHutPropertyMapping.put("suitableForTheDisabled", "Ausstattung");

        // Service
        mMountainHutPropertyMapping.put("wirelessCoverage", "Service");
        mMountainHutPropertyMapping.put("luggageTransport", "Service");

        // Zahlung
        mMountainHutPropertyMapping.put("ECCard", "Zahlungsm\u00f6glichkeiten");
        mMountainHutPropertyMapping.put("Creditcard", "Zahlungsm\u00f6glichkeiten");

        // Anfahrt/Zustiege
        mMountainHutPropertyMapping.put("accessibleByCableway", "Anfahrt/Zustiege");
        mMountainHutPropertyMapping.put("accessibleByCar", "Anfahrt/Zustiege");

        // Auszeichnungen (& Barrierefreiheit)
        mMountainHutPropertyMapping.put("mitKindernAufH\u00fctten", "Auszeichnungen (& Barrierefreiheit)");
        mMountainHutPropertyMapping.put("ecoLabel", "Auszeichnungen (& Barrierefreiheit)");
        mMountainHutPropertyMapping.put("soSchmeckenDieBerge", "Auszeichnungen (& Barrierefreiheit)");
        mMountainHutPropertyMapping.put("geniesserHuette", "Auszeichnungen (& Barrierefreiheit)");
        mMountainHutPropertyMapping.put("hikingfriendly", "Auszeichnungen (& Barrierefreiheit)");

        // Seminar
        mMountainHutPropertyMapping.put("isSeminarSuitable", "Seminar");
        mMountainHutPropertyMapping.put("mountainHutSeminarDescription", "Seminar");

        // Winterraum
        mMountainHutPropertyMapping.put("mountainHutHasWinterRoom", "Winterraum");
        mMountainHutPropertyMapping.put("mountainHutWinterRoomNeedsKey", "Winterraum");
        mMountainHutPropertyMapping.put("mountainHutWinterRoomHeated", "Winterraum");
        mMountainHutPropertyMapping.put("mountainHutWinterRoomDescription", "Winterraum");

        // Zugang zur Hütte
        mMountainHutPropertyMapping.put("mountainHutNeedsKey", "Zugang zur H\u00fctte");
        mMountainHutPropertyMapping.put("mountainHutKeyDescription", "Zugang zur H\u00fctte");

        // Verpflegung
        mMountainHutPropertyMapping.put("Breakfast", "Verpflegung");
        mMountainHutPropertyMapping.put("a_la_Carte", "Verpflegung");
        mMountainHutPropertyMapping.put("HalfPension", "Verpflegung");
        mMountainHutPropertyMapping.put("FullPension", "Verpflegung");

        // Freizeit
        mMountainHutPropertyMapping.put("climbingWall", "Freizeit");
        mMountainHutPropertyMapping.put("CrossCountrySki", "Freizeit");
        mMountainHutPropertyMapping.put("SnowShoeHiking", "Freizeit");
        mMountainHutPropertyMapping.put("LudgeRuns", "Freizeit");
        mMountainHutPropertyMapping.put("Skitours", "Freizeit");
        mMountainHutPropertyMapping.put("Mountainbike", "Freizeit");
    }

    /**
     * A null-tolerant wrapper around TextUtils.htmlEncode: null stays null, and other text has its
     * markup characters escaped. For example, "A & B" becomes "A &amp; B".
     */
    private static String htmlEncode(final String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

}
