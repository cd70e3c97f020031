/*
 * Fills offerTemplate.html for a bookable offer. assignData runs the title, offer details,
 * options, author and related-objects steps in order. Each step assigns template variables and
 * then parses the matching block, so a section appears only when its data is present. The options
 * and author steps come from the base class.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Offer;

import net.sourceforge.jtpl.Template;

public class OfferTemplate extends DetailedTourOrPoiTemplate {

	public OfferTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "offerTemplate.html";
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi tour) {
		assignTitle(tour, template);
		assignOfferBlock(tour, template);
		assignOptionsBlock(tour, template);
		assignAuthorBlock(tour, template);
		assignRelatedObjects(tour, template);
	}

	/**
	 * Builds the title area with altitude, an optional thumbnail, distance and icons, and parses
	 * the title block. It then adds the quick facts and the short text.
	 */
	private void assignTitle(DetailedTourOrPoi pTour, Template pTemplate) {
		assignTitleWithAltitude(pTour, pTemplate);

		if (pTour.getImageid() != null) {
			String htmlId = addThumbImage(pTour.getImageid());
			pTemplate.assign("offerPreviewImage", htmlId);
		}

		String distance = pTour.getDistanceString();
		pTemplate.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
		pTemplate.assign("distance", distance);
		assignCategoryIcon(pTour, pTemplate);
		assignFaviconIcon(pTour, pTemplate);
		pTemplate.parse("title");

		// The phone sub-block is parsed before its parent, and the parent quickfacts block is
		// parsed only when at least one sub-block was filled, so an empty quick-facts area is
		// never output.
		boolean parseQuickfacts = false;
		if (pTour.getPhone() != null) {
			pTemplate.assign("phone", pTour.getPhone());
			pTemplate.assign("phoneLink", pTour.getPhoneHref());
			pTemplate.parse("quickfacts.phone");
			parseQuickfacts = true;
		}
		if (parseQuickfacts) {
			pTemplate.parse("quickfacts");
		}

		if (pTour.getShortText() != null) {
			pTemplate.assign("shorttext", pTour.getShortText());
			pTemplate.parse("shorttext");
		}
	}

	/**
	 * The description appears only when the long text contains more than whitespace. Each offer
	 * section is then gated by its own has or show check on the offer.
	 */
	private void assignOfferBlock(DetailedTourOrPoi pTour, Template template) {
		template.assign("Beschreibung", getString(R.string.Beschreibung));
		String description = pTour.getLongText();
		if (description != null && description.trim().length() > 0) {
			template.assign("descriptionText", description);
			template.parse("description");
		}

		Offer offer = pTour.getOffer();
		if (offer != null) {

			if (offer.hasPriceText()) {
				template.assign("Preis", getString(R.string.Preis));
				template.assign("ab", getString(R.string.ab));
				template.assign("priceText", offer.getPriceText());
				template.parse("price");
			}

			if (offer.hasDuration()) {
				template.assign("Dauer", getString(R.string.Dauer));
				template.assign("durationText", offer.getDurationText());
				template.parse("duration");
			}

			if (offer.hasOfferer()) {
				template.assign("Anbieter", getString(R.string.Anbieter));
				template.assign("offererName", offer.getOffererName());
				template.assign("offererLink", UriHandler.createOffererLink(offer));
				template.parse("offerer");
			}

			if (offer.showBookingLink()) {
				template.assign("Buchen", getString(R.string.Buchen));
				template.assign("openbookingLink", "openbookingurl://".concat(offer.getBookingUrl()));
				template.parse("booking");
			}

			if (offer.hasTerms()) {
				template.assign("Bedingungen", getString(R.string.Bedingungen));
				template.assign("termsText", offer.getTerms());
				template.parse("terms");
			}

			if (offer.hasServices()) {
				template.assign("Dienstleistungen", getString(R.string.Dienstleistungen));
				template.assign("servicesText", offer.getServices());
				template.parse("services");
			}

		}

	}

	/**
	 * Emits the nearby block only for a non-empty list; the count is written as a decimal string
	 * and the items come from additionalToursToHtml.
	 */
	private void assignRelatedObjects(DetailedTourOrPoi pTour, final Template template) {
		if (pTour.getRelatedObjects() != null && pTour.getRelatedObjects().size() > 0) {
			template.assign("In_der_Naehe", getString(R.string.In_der_Naehe));
			template.assign("relatedObjectsCount", "" + pTour.getRelatedObjects().size());
			template.assign("relatedOOI", additionalToursToHtml(pTour.getRelatedObjects()));
			template.parse("relatedOOI");
		}
	}

}
