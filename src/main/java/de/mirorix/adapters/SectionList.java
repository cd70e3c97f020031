package de.mirorix.adapters;

import android.content.Context;
import android.location.Location;

import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the objects of one section of a sectioned object list. Its elements start with a
 * header object of type "section" that carries the caption of the section.
 */
class SectionList {

    static final String SECTION_TYPE = "section";

    private final SectionType mSectionType;
    private final List<TourOrPoi> mElements;
    private final Context mContext;
    private final Location mLocation;

    SectionList(SectionType sectionType) {
        mSectionType = sectionType;
        mElements = new ArrayList<TourOrPoi>();
        mContext = MyApplication.getAppContext();
        mLocation = sectionType == SectionType.NEARBY ? LocationManagement.instance().getLastKnownLocation() : null;
    }

    /**
     * Adds the item if it belongs to this section. Section headers are never taken, so a list
     * that is sectioned again loses its old headers.
     *
     * @return true if the item was added
     */
    public boolean add(TourOrPoi item) {
        if (item == null || SECTION_TYPE.equals(item.getType())) {
            return false;
        }
        if (mSectionType.accepts(item, mContext, mLocation)) {
            mElements.add(item);
            return true;
        }
        return false;
    }

    public boolean hasElements() {
        return !mElements.isEmpty();
    }

    /**
     * @return the header followed by the items of this section
     */
    public Collection<TourOrPoi> getElements() {
        final List<TourOrPoi> result = new ArrayList<TourOrPoi>(mElements.size() + 1);
        result.add(createHeader());
        result.addAll(mElements);
        return result;
    }

    /**
     * The header row: an object of type "section" whose title is the caption of the section.
     */
    private TourOrPoi createHeader() {
        final TourOrPoi header = new TourOrPoi();
        header.setId(SECTION_TYPE + "-" + mSectionType.name());
        header.setType(SECTION_TYPE);
        header.setTitle(mContext != null ? mSectionType.getCaption(mContext) : mSectionType.name());
        return header;
    }
}
