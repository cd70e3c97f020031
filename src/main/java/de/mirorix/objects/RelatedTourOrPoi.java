package de.mirorix.objects;

import android.os.Parcel;

public class RelatedTourOrPoi extends TourOrPoi {
    public RelatedTourOrPoi() {
    }

    /**
     * Reads the TourOrPoi fields; the related object is not parcelled.
     */
    protected RelatedTourOrPoi(Parcel in) {
        super(in);
    }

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
