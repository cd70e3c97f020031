/*
 * Fills conditionTemplate.html for a condition object. assignData runs the block helpers in a
 * fixed order, and each helper assigns labels and values and then parses its named block. A block
 * whose data is missing is never parsed, so it does not appear in the output. Nested blocks such
 * as quickfacts.phone are parsed before their parent, and the parent is parsed only when at least
 * one child was filled. Title with altitude, weather, author, icons and thumbnails come from
 * helpers inherited from the parent class.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.community.UserData;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.utils.DateParser;

import net.sourceforge.jtpl.Template;

/**
 * Template for condition objects
 * 
 */
public class ConditionTemplate extends DetailedTourOrPoiTemplate {

  public ConditionTemplate(Context context) {
    super(context);
  }

  @Override
  protected String getTemplateFilename() {
    return "conditionTemplate.html";
  }

  @Override
  protected void assignData(Template template, DetailedTourOrPoi data) {
    assignTitle(data, template);
    assignDescriptionBlock(data, template);
    assignWeatherBlock(data, template);

    assignConditionOptionsBlock(data, template);

    assignAuthorBlock(data, template);
    assignRelatedObjects(data, template);
  }

  /***************************************************************************************
   * Title block
   **************************************************************************************/
  private void assignTitle(DetailedTourOrPoi currentObjectData, Template template) {
    assignTitleWithAltitude(currentObjectData, template);

    // The preview image is assigned only when an image id exists, so a condition without one has
    // no thumbnail.
    if (currentObjectData.getImageid() != null) {
      String conditionPreviewImage = addThumbImage(currentObjectData.getImageid());
      template.assign("conditionPreviewImage", conditionPreviewImage);
    }
    String distance = currentObjectData.getDistanceString();
    template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
    template.assign("distance", distance);
    assignCategoryIcon(currentObjectData, template);
    assignFaviconIcon(currentObjectData, template);
    // The title block is parsed only after every title variable, icon and image has been assigned.
    template.parse("title");


    // Includes the more detailed quickfacts, like date of inspection, phone number
    boolean hasQuickFacts = false;

    if (currentObjectData.getDayOfInspection() != null) {
      template.assign("Datum", getString(R.string.Datum));
      template.assign("dayOfInspection",
          DateParser.getReadableDateString(currentObjectData.getDayOfInspection()));
      template.parse("quickfacts.dayOfInspection");
      hasQuickFacts = true;
    }

    if (currentObjectData.getPhone() != null) {
      template.assign("phone", currentObjectData.getPhone());
      template.assign("phoneLink", currentObjectData.getPhoneHref());
      template.parse("quickfacts.phone");
      hasQuickFacts = true;
    }
    // The outer quickfacts block is parsed only if a child block was parsed. A condition with only
    // a phone gives a quickfacts section holding just the phone row, and one with neither gives no
    // section.
    if (hasQuickFacts) {
      template.parse("quickfacts");
    }

    if (currentObjectData.getShortText() != null) {
      template.assign("shorttext", currentObjectData.getShortText());
      template.parse("shorttext");
    }
  }

  private void assignDescriptionBlock(DetailedTourOrPoi currentObjectData, Template template) {
    template.assign("Aktuelle_Bedingung", getString(R.string.Aktuelle_Bedingung));
    template.assign("Beschreibung", getString(R.string.Beschreibung));

    String riskDescription = currentObjectData.getRiskDescription();
    if (riskDescription != null) {
      template.assign("Aktuelle_Gefahren", getString(R.string.Aktuelle_Gefahren));
      template.assign("riskDescription", riskDescription);
      template.parse("riskDescription");
    }

    String description = currentObjectData.getLongText();
    // Falls back to the short text when the long text is null or empty. A long text of "" with a
    // short text of "Fresh snow" gives the description "Fresh snow".
    if (description == null || description.length() == 0) {
      description = currentObjectData.getShortText();
    }
    if (description != null) {
      template.assign("Beschreibung", getString(R.string.Beschreibung));
      template.assign("description", description);
      template.parse("description");
    }

    String weather = currentObjectData.getWeatherDescription();
    if (weather != null) {
      template.assign("Wetter_Bedingung", getString(R.string.Wetter));
      template.assign("weather", weather);
      template.parse("conditionWeather");
    }
  }

  private void assignConditionOptionsBlock(DetailedTourOrPoi currentObjectData, Template template) {
    if (AppProperties.shareWithFriends()) {
      template.assign("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
      template.assign("sharingLink", "showsharingoptions://".concat(currentObjectData.getType())
          .concat("/").concat(currentObjectData.getId()));
      template.parse("shareWithFriends");
    }

    // Check if the logged in user is the author
    if (AppProperties.hasCommunity() && UserData.userLoggedIn()
        && UserData.getUserId() == currentObjectData.getAuthorId()) {
      template.assign("Aktuelle_Bedingung_loeschen",
          getString(R.string.Aktuelle_Bedingung_loeschen));
      template.assign("deleteobjectLink",
          "deleteobject://".concat(currentObjectData.getId()));
      template.parse("mycondition");
    }
  }

  private void assignRelatedObjects(DetailedTourOrPoi currentObjectData, Template template) {
    // Both the null check and the empty check are needed before the block is filled. The count is
    // turned into a string by concatenating it with "", so three related objects give "3".
    if (currentObjectData.getRelatedObjects() != null
        && currentObjectData.getRelatedObjects().size() > 0) {
      template.assign("In_der_Naehe", getString(R.string.In_der_Naehe));
      template.assign("relatedObjectsCount", "" + currentObjectData.getRelatedObjects().size());
      template.assign("relatedOOI", additionalToursToHtml(currentObjectData.getRelatedObjects()));
      template.parse("relatedOOI");
    }
  }
}
