/*
 * Chooses and fills an HTML template for one tab of the detail or track screen. The tab type is
 * read from the arguments in onCreate. Data arrives through the detail and track callbacks, which
 * all lead to onDataLoaded, or is fetched from the hosting activity in onActivityCreated. Data
 * that arrives before a web view exists is kept in mPendingData and shown later in
 * onActivityCreated. createTemplate then picks the template class from the tab type and, on the
 * details tab, from the object's own type.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.templates.ConditionTemplate;
import de.mirorix.templates.LiftsTemplate;
import de.mirorix.templates.OfferTemplate;
import de.mirorix.templates.OfflineTemplate;
import de.mirorix.templates.PoiTemplate;
import de.mirorix.templates.TemplateBase;
import de.mirorix.templates.TourTemplate;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.tracking.TrackingTabActivity;

import net.sourceforge.jtpl.Template;

/**
 * A web view tab of the detail and track screens. The tab type in the argument
 * "IDetailsFragment-tabtype" decides the template: the object's details (tour, POI, offer or
 * condition), a tour's elevation profile, the lifts of a ski resort, the offline tab, or the
 * track statistic.
 */
public class DetailsWebViewFragment extends TemplateWebViewFragment<DetailedTourOrPoi> implements IDetailsFragment,
        ITrackingFragment {

    /**
     * Cached tab type; createTemplate reads the arguments again if this is still null.
     */
    private DetailsTabType mTabType;
    /**
     * Data that arrived while the fragment had no web view; shown when the view exists.
     */
    private DetailedTourOrPoi mPendingData;

    public DetailsWebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabType = getTabType();
    }

    private DetailsTabType getTabType() {
        DetailsTabType type = null;
        if (getArguments() != null) {
            String name = getArguments().getString(KEY_TAB_TYPE);
            if (name != null) {
                // valueOf first tries the exact enum name, e.g. "LIFTS"; the catch retries a
                // lower-case key such as "lifts" through fromAlpBuilderKey, and if neither
                // matches, DETAILS is used.
                try {
                    type = DetailsTabType.valueOf(name);
                } catch (IllegalArgumentException e) {
                    type = DetailsTabType.fromAlpBuilderKey(name);
                }
            }
        }
        return type != null ? type : DetailsTabType.DETAILS;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pending data wins over the activity's current object, and the field is cleared before
        // use so it is shown only once.
        DetailedTourOrPoi data = mPendingData;
        mPendingData = null;
        if (data == null) {
            data = getDataOfActivity();
        }
        if (data != null) {
            onDataLoaded(data);
        }
    }

    /**
     * The object the hosting screen has loaded, or null.
     */
    private DetailedTourOrPoi getDataOfActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof DetailsTabActivity) {
            return ((DetailsTabActivity) activity).getCurrentObjectData();
        } else if (activity instanceof TrackingTabActivity) {
            return ((TrackingTabActivity) activity).getCurrentObjectData();
        }
        return null;
    }

    @Override
    public void onDataLoaded(DetailedTourOrPoi data) {
        // Before the view exists the data is kept instead of dropped; each later call replaces the
        // kept object, so only the newest one is shown.
        if (getWebView() == null) {
            mPendingData = data;
        } else {
            super.onDataLoaded(data);
        }
    }

    @Override
    public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
        onDataLoaded(newDetailed);
    }

    @Override
    public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed) {
        onDataLoadedAsync(newDetailed);
    }

    @Override
    public void onNewTrackData(GPXTrack newTrackData) {
        // GPXTrack is a DetailedTourOrPoi, so track updates take the same path as detail updates,
        // including the pending-data handling.
        onDataLoaded(newTrackData);
    }

    @Override
    protected TemplateBase<DetailedTourOrPoi> createTemplate(DetailedTourOrPoi loadedObject) {
        FragmentActivity context = getActivity();
        // Without an attached activity no template can be built, and null is returned.
        if (context == null) {
            return null;
        }
        DetailsTabType type = mTabType != null ? mTabType : getTabType();
        switch (type) {
            case LIFTS:
                return new LiftsTemplate(context);
            case OFFLINE:
                return new OfflineTemplate(context);
            case TRACK_STATISTIC:
                return createTrackStatisticTemplate(context);
            // A GPX track on the elevation tab gets the track statistic template with its profile;
            // any other object gets a tour template that fills in only the elevation profile.
            case ELEVATIONPROFILE:
                if (loadedObject instanceof GPXTrack) {
                    return createTrackStatisticTemplate(context);
                }
                return new TourTemplate(context) {
                    @Override
                    protected void assignData(Template template, DetailedTourOrPoi data) {
                        // The override fills the template only through assignElevationProfile and
                        // does not call the inherited assignData.
                        assignElevationProfile(data, template);
                    }
                };
            case DETAILS:
            default:
                return createDetailsTemplate(context, loadedObject);
        }
    }

    private static TemplateBase<DetailedTourOrPoi> createTrackStatisticTemplate(FragmentActivity context) {
        TrackStatisticTemplate template = new TrackStatisticTemplate(context);
        // Both the track statistic tab and the elevation tab for tracks use this, so the elevation
        // profile is parsed in both.
        template.setParseElevationProfile(true);
        return template;
    }

    private static TemplateBase<DetailedTourOrPoi> createDetailsTemplate(FragmentActivity context,
            DetailedTourOrPoi object) {
        // The checks are tried in order and the first match wins: a track, whether by class or by
        // type, comes before tours, then offers, then conditions, and anything else is shown as a
        // POI.
        if (object instanceof GPXTrack || object.isOfType(DetailedTourOrPoiType.gpxtrack)) {
            return createTrackStatisticTemplate(context);
        } else if (object.isTour()) {
            return new TourTemplate(context);
        } else if (object.isOfType(DetailedTourOrPoiType.offer)) {
            return new OfferTemplate(context);
        } else if (object.isOfType(DetailedTourOrPoiType.condition)) {
            return new ConditionTemplate(context);
        }
        return new PoiTemplate(context);
    }
}
