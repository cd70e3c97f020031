/*
 * Holds the offer data copied from a web record. The has methods treat null or blank text and
 * numbers not above 0 as absent. showBookingLink checks the current clock against date bounds that
 * are kept as strings and parsed by DateParser on each call.
 */
package de.mirorix.objects;

import de.mirorix.utils.DateParser;

public class Offer {

    private String terms;
    private String services;
    private String offerBegin;
    private String offerEnd;
    private String onlineBegin;
    private String onlineEnd;
    private String bookingUrl;
    private String priceText;
    private int duration;
    private String durationText;
    private int offererId;
    private String offererName;

    public void setTerms(String value) {
        this.terms = value;
    }

    /**
     * Text made only of spaces counts as no terms.
     */
    public boolean hasTerms() {
        return terms != null && !terms.trim().equals("");
    }

    public String getTerms() {
        return this.terms;
    }

    public void setServices(String value) {
        this.services = value;
    }

    public boolean hasServices() {
        return services != null && !services.trim().equals("");
    }

    public String getServices() {
        return this.services;
    }

    public void setOfferBegin(String value) {
        this.offerBegin = value;
    }

    public void setOfferEnd(String value) {
        this.offerEnd = value;
    }

    public void setOnlineBegin(String value) {
        this.onlineBegin = value;
    }

    public void setOnlineEnd(String value) {
        this.onlineEnd = value;
    }

    public void setBookingUrl(String value) {
        this.bookingUrl = value;
    }

    public String getBookingUrl() {
        return this.bookingUrl;
    }

    public void setPriceText(String value) {
        this.priceText = value;
    }

    public boolean hasPriceText() {
        return priceText != null && !priceText.trim().equals("");
    }

    public String getPriceText() {
        return this.priceText;
    }

    public void setDuration(int value) {
        this.duration = value;
    }

    public boolean hasDuration() {
        return duration > 0;
    }

    public void setDurationText(String value) {
        this.durationText = value;
    }

    public String getDurationText() {
        return this.durationText;
    }

    public void setOffererId(int value) {
        this.offererId = value;
    }

    public boolean hasOfferer() {
        return offererId > 0;
    }

    public int getOffererId() {
        return this.offererId;
    }

    public void setOffererName(String value) {
        this.offererName = value;
    }

    public String getOffererName() {
        return this.offererName;
    }

    /**
     * A null or blank URL always gives false. A null bound leaves that side open, so an offer with
     * only offerEnd set shows the link until that moment. Bounds are inclusive and compared with
     * System.currentTimeMillis, so DateParser's values are used as epoch milliseconds.
     */
    public boolean showBookingLink() {
        boolean show = false;
        if (bookingUrl != null && !bookingUrl.trim().equals("")) {
            long now = System.currentTimeMillis();
            // the link is shown only within both the offer and the online period
            if ((offerBegin == null || now >= DateParser.getDateFromString(offerBegin))
                    && (offerEnd == null || now <= DateParser.getDateFromString(offerEnd))
                    && (onlineBegin == null || now >= DateParser.getDateFromString(onlineBegin))
                    && (onlineEnd == null || now <= DateParser.getDateFromString(onlineEnd))) {
                show = true;
            }
        }
        return show;
    }
}
