package de.mirorix.objects;

public class RelatedTourOrPoi extends TourOrPoi {
    /**
     * Transient: default serialization skips it, leaving it null after restoring.
     */
    private transient TourOrPoi mRelatedOoi;

    public TourOrPoi getRelatedOoi() {
        return mRelatedOoi;
    }

    public void setRelatedOoi(TourOrPoi relatedOoi) {
        mRelatedOoi = relatedOoi;
    }
}
