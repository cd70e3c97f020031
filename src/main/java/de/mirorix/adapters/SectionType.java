package de.mirorix.adapters;

import android.content.Context;
import android.location.Location;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

/**
 * The sections of a sectioned object list (memo, my-content and content-collector views): each
 * has a caption and a test which objects belong to it. An object goes into the first enabled
 * section that accepts it.
 */
public enum SectionType {
    MY_TRACKS(R.string.Aufgezeichnete_Touren),
    MY_PLANNED_TOURS(R.string.Geplante_Touren),
    TOURS(R.string.Touren),
    POIS(R.string.POIs),
    HUTS(R.string.Huetten),
    SKIRESORTS(R.string.Skigebiete),
    OFFERS(R.string.Angebote),
    CONDITIONS(R.string.Aktuelle_Bedingungen),
    MY_TOURS(R.string.Eigene_Touren),
    MY_COMMENTS(R.string.Eigene_Kommentare),
    MY_CONDITIONS(R.string.Eigene_aktuelle_Bedingungen),
    COLLECTED(R.string.Bisher_gesammelt),
    NEARBY(R.string.In_der_Naehe),
    REMAINING(R.string.Noch_uebrig);

    /** Objects closer than this to the current position are "nearby", in metres. */
    public static final float NEARBY_DISTANCE = 5000f;

    private final int mCaptionResId;

    SectionType(int captionResId) {
        mCaptionResId = captionResId;
    }

    public int getCaptionResId() {
        return mCaptionResId;
    }

    public String getCaption(Context context) {
        return context.getString(mCaptionResId);
    }

    /**
     * @param item the object to test; never a section header
     * @param context used to look up the hut categories
     * @param location the current position for NEARBY, may be null
     * @return whether the object belongs to this section
     */
    public boolean accepts(TourOrPoi item, Context context, Location location) {
        final String type = item.getType();
        switch (this) {
        case MY_TRACKS:
            return DetailedTourOrPoiType.gpxtrack.matches(type);
        case MY_PLANNED_TOURS:
            return DetailedTourOrPoiType.routingTour.matches(type);
        case TOURS:
            return item.isTour() || DetailedTourOrPoiType.tour.matches(type);
        case POIS:
            return DetailedTourOrPoiType.poi.matches(type) && !isHut(item, context);
        case HUTS:
            return DetailedTourOrPoiType.poi.matches(type) && isHut(item, context);
        case SKIRESORTS:
            return DetailedTourOrPoiType.skiresort.matches(type);
        case OFFERS:
            return DetailedTourOrPoiType.offer.matches(type);
        case CONDITIONS:
            return DetailedTourOrPoiType.condition.matches(type);
        case MY_TOURS:
            return item.isOwnContent() && (item.isTour() || DetailedTourOrPoiType.tour.matches(type));
        case MY_COMMENTS:
            return DetailedTourOrPoiType.comment.matches(type);
        case MY_CONDITIONS:
            return DetailedTourOrPoiType.condition.matches(type);
        case COLLECTED:
            return item.isCollected();
        case NEARBY:
            return !item.isCollected() && isNearby(item, location);
        case REMAINING:
            return !item.isCollected();
        default:
            return false;
        }
    }

    private static boolean isHut(TourOrPoi item, Context context) {
        final String categoryId = item.getCategoryid();
        if (categoryId == null || context == null) {
            return false;
        }
        // Only cached trees are used, the list must not wait for the web.
        final CategoryItem hutTree = OAApiV2.instance(context).getCategoryTree(context, TreeType.HUT, true);
        return hutTree != null && hutTree.findById(categoryId) != null;
    }

    private static boolean isNearby(TourOrPoi item, Location location) {
        if (location == null) {
            return false;
        }
        final float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), item.getLatitude(), item.getLongitude(), distance);
        return distance[0] <= NEARBY_DISTANCE;
    }
}
