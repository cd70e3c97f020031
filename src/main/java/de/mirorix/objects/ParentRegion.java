/*
 * Wraps a region so that it stands for its whole parent. The name gets a localized prefix, and
 * content count and presence come from the parent. A region without a parent becomes its own
 * parent.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

public class ParentRegion extends Region {

    public ParentRegion(Region region) {
        super(region);
        setParentRegion(region.getParentRegion() != null ? region.getParentRegion() : region);
    }

    @Override
    public String getName() {
        return MyApplication.getStringValue(R.string.Alles_in) + " " + getParentRegion().getName();
    }

    @Override
    public int getContentCount() {
        return getParentRegion().getContentCount();
    }

    @Override
    public boolean hasContent() {
        return getParentRegion().hasContent();
    }
}
