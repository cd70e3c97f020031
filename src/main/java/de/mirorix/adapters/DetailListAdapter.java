/*
 * Backs a pinned-section list of tours, points of interest, ski resorts, conditions, offers,
 * comments, geo games and section headers. It maps each element to one of eight view types by its
 * type string, then binds that type's row through a view holder that is stored in tags on the
 * reused row. Regrouping into type sections, the alphabetical fast-scroll index and the checkbox
 * selection state all read and change the same shared element list. Section regrouping runs inside
 * notifyDataSetChanged, so callers change the list or the enabled sections first and then notify.
 * Checkbox changes from rows go back to the elements by the position stored in each checkbox tag.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.comparators.StringAlphabetComparator;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.Log;
import de.mirorix.utils.MathUtils;
import de.mirorix.views.PercentageView;
import de.mirorix.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter used to display a list of {@link TourOrPoi}s, {@link Skiresort}s or section items.
 */
public class DetailListAdapter extends BaseAdapter implements SectionIndexer, CompoundButton.OnCheckedChangeListener,
        PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * View type ids run from 0 to 7 and must stay below the value returned by getViewTypeCount
     * (8), because the list uses them as indexes into its recycler.
     */
    private static final int VIEWTYPE_TOURORPOI = 0;
    private static final int VIEWTYPE_SKIRESORT = 1;
    private static final int VIEWTYPE_SECTION = 2;
    private static final int VIEWTYPE_SNOWREPORT = 3;
    private static final int VIEWTYPE_CONDITION = 4;
    private static final int VIEWTYPE_OFFER = 5;
    private static final int VIEWTYPE_COMMENT = 6;
    private static final int VIEWTYPE_GEOGAME = 7;

    /**
     * Sorted first letters of titles for the fast-scroll index, built by initializeSectionIndexer.
     * It is null while alphabetical indexing is off, and getSections then returns an empty array.
     */
    private String[] sections = {};
    /**
     * Held by reference, not copied, so createTypeSections and discardTypeSections change the
     * caller's list in place.
     */
    private List<TourOrPoi> elements;
    private LayoutInflater mInflater;
    /**
     * Maps each upper-cased first letter to the position of the first element whose title starts
     * with it.
     */
    private HashMap<String, Integer> indexer;
    private ImageLoader mImageLoader;
    /**
     * Pixel sizes read from dimension resources and put into the image URL pattern when loading
     * thumbnails and favicons.
     */
    private int mImageThumbSize;
    private int mFaviconSize;

    private boolean mEnableLongTitles = false;
    private boolean mShowSkiresortAsSnowreport = false;
    private boolean mCheckBoxModeEnabled = false;

    // holders for convertView
    private ViewHolderTourOrPoi mHolderTourOrPoi;
    /**
     * getView overwrites each of these holder fields with the holder of the row it is binding, and
     * setUpItemView reads them at once, so a field refers to the current row only during that
     * call.
     */
    private ViewHolderSkiresort mHolderSkiresort;
    private ViewHolderTitle mHolderSection;
    private ViewHolderSnowreport mHolderSnowreport;
    private ViewHolderCondition mHolderCondition;
    private ViewHolderOffer mHolderOffer;
    private ViewHolderTourOrPoi mHolderComment;
    private ViewHolderTourOrPoi mHolderGeoGame;

    // used for CategorySectioning
    private List<SectionType> mEnabledSections;
    /**
     * Number of non-empty sections added by the last createTypeSections run. Zero tells
     * discardTypeSections there is nothing to remove.
     */
    private int mTypeSectionCount;

    public DetailListAdapter(Activity activity) {
        this(activity, new ArrayList<TourOrPoi>());
    }

    /**
     * Create new Adapter
     * 
     * @param activity the activity to inflate layout resources from
     * @param elements list of items to be displayed
     */
    public DetailListAdapter(Activity activity, List<TourOrPoi> elements) {
        // Every view type inflates its rows with this inflater in getView.
        mInflater = LayoutInflater.from(activity);
        this.mShowSkiresortAsSnowreport = false;
        this.mEnabledSections = new ArrayList<SectionType>();
        mTypeSectionCount = 0;
        this.mCheckBoxModeEnabled = false;

        // Image loader and pixel sizes are read once here and shared by all rows for thumbnails,
        // category icons and favicons.
        mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);
        mImageThumbSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mFaviconSize = activity.getResources().getDimensionPixelSize(R.dimen.favicon_size);

        // The list is kept as given, so later regrouping and checkbox flags show up in the
        // caller's list.
        this.elements = elements;
    }

    /**
     * Only swaps the reference. Regrouping and redraw happen only when notifyDataSetChanged is
     * called next.
     */
    public void setElements(List<TourOrPoi> elements) {
    	this.elements = elements; 
    }

    @Override
    public void notifyDataSetChanged() {
        // Regrouping runs on every notify. The list is rebuilt from the enabled sections each
        // time, or any earlier grouping is taken out when none are enabled.
        if (typeSectionsEnabled()) {
            createTypeSections();
        } else {
            discardTypeSections();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Set selection value on all ListItems in this Adapter
     * 
     * @param selectionValue Value to set selection mode to
     */
    public void selectAll(boolean selectionValue) {
        // Uses getItem, which includes section rows, so section items get the flag too.
        // hasCheckedItem and allItemsChecked skip them anyway.
        for (int i = 0; i < getCount(); i++) {
            TourOrPoi top = (TourOrPoi) getItem(i);
            top.setCheckedInListView(selectionValue);
        }
        // Notifying redraws the checkboxes, and it also rebuilds type sections as a side effect.
        notifyDataSetChanged();
    }

    /**
     * @return true if at least one item in this Adapter is checked, false otherwise
     */
    public boolean hasCheckedItem() {
        for (int i = 0; i < getCount(); i++) {
            TourOrPoi item = elements.get(i);
            // Section rows are not selectable, so their flag is ignored. An empty list gives
            // false.
            if (!"section".equals(item.getType()) && item.isCheckedInListView()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for an empty list or one made only of section rows, since no unchecked
     * selectable item is found.
     */
    public boolean allItemsChecked() {
        for (int i = 0; i < getCount(); i++) {
            TourOrPoi item = elements.get(i);
            if (!"section".equals(item.getType()) && !item.isCheckedInListView()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enable CategorySection for {@link TourOrPoi}s of given {@link SectionType}.
     * 
     * @param sectionType The SectionType that will be sectioned
     */
    public void enableSection(SectionType sectionType) {
        // Sections are tried in the order they were enabled. A section added twice gets its own
        // SectionList, but items placed in the first one never reach the second.
        mEnabledSections.add(sectionType);
    }

    private boolean typeSectionsEnabled() {
        return mEnabledSections.size() > 0;
    }

    /**
     * Gives each item to the first SectionList whose add accepts it, then rebuilds the list from
     * each non-empty section's getElements in enabled order. An item that no section accepts is
     * not put back.
     */
    private void createTypeSections() {
        List<SectionList> sections = new ArrayList<SectionList>();
        for (SectionType sectionType : mEnabledSections) {
            sections.add(new SectionList(sectionType));
        }

        // The pass reads the list and then clears and refills it, so it is locked on the list to
        // keep other code that locks the same object out halfway through.
        synchronized (elements) {
            for (TourOrPoi item : elements) {
                for (SectionList section : sections) {
                    if (section.add(item)) {
                        break;
                    }
                }
            }

            // Counted afresh so getEnabledItemCount and discardTypeSections match this rebuild.
            // Example: three enabled sections with only two non-empty gives 2.
            mTypeSectionCount = 0;
            elements.clear();
            for (SectionList section : sections) {
                if (section.hasElements()) {
                    mTypeSectionCount++;
                    elements.addAll(section.getElements());
                }
            }
        }
    }

    private void discardTypeSections() {
        // Runs only when the last regroup added sections, so a list that was never sectioned is
        // left alone.
        if (mTypeSectionCount != 0) {
            mTypeSectionCount = 0;

            int index = 0;
            // Removes rows through the iterator because removing from the list during a for-each
            // loop would throw a ConcurrentModificationException.
            Iterator<TourOrPoi> iterator = elements.iterator();
            while (iterator.hasNext()) {
                iterator.next();
                int viewType = getItemViewType(index);
                if (viewType == VIEWTYPE_SECTION) {
                    iterator.remove();
                }
                index++;
            }
        }
    }

    public int getEnabledItemCount() {
        // Subtracts one per non-empty type section from the total. Example: 12 rows with 2
        // sections gives 10.
        return getCount() - mTypeSectionCount;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With sections enabled, some rows are headers that cannot be clicked, so not every item
        // is enabled.
        return !typeSectionsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        // Pinned header rows cannot be clicked. All other view types can.
        return !isItemViewTypePinned(getItemViewType(position));
    }

    /** Removes the SectionIndexer */
    public void resetSectionIndexer() {
        // getSections then returns an empty array and getPositionForSection returns 0.
        sections = null;
    }

    /** Initializes the SectionIndexer. */
    public void initializeSectionIndexer(IDetailListFragment.DetailListTabType pListOrder) {
        // A new map is made even when indexing ends up off, so entries from an earlier call never
        // remain.
        this.indexer = new HashMap<String, Integer>();
        final int size = elements.size();
        // The letter index is only built for alphabetical order without type sections. Grouped
        // rows break the sort order, and the map would point at the wrong rows.
        if (pListOrder == IDetailListFragment.DetailListTabType.ALPHABET && !typeSectionsEnabled()) {
            // create a new indexer
            for (int i = size - 1; i >= 0; i--) {
                String element = elements.get(i).getTitle();
                if (element == null || element.length() == 0) {
                    continue;
                }
                // Trimmed so that leading spaces do not make an empty or space key. A title made
                // only of whitespace is skipped by the next check.
                element = element.trim();
                if (element.length() > 0) {
                    // Upper-casing with a fixed German locale keeps keys the same on every device
                    // locale, so "a" and "A" share one section.
                    element = element.substring(0, 1).toUpperCase(Locale.GERMAN);
                    this.indexer.put(element, i);
                }
            }

            // generate the sections
            final Set<String> keys = indexer.keySet();
            final Iterator<String> it = keys.iterator();
            final ArrayList<String> keyList = new ArrayList<String>();
            while (it.hasNext()) {
                final String key = it.next();
                keyList.add(key);
            }

            // The set from the HashMap has no order, so the letters are sorted for the fast-scroll
            // overlay with StringAlphabetComparator.
            Collections.sort(keyList, new StringAlphabetComparator());
            sections = new String[keyList.size()];
            keyList.toArray(sections);

        } else {
            sections = null;
        }
    }

    /**
     * Enables a long title for this adapter.
     */
    public void enableLongTitles() {
        // Takes effect when VIEWTYPE_TOURORPOI rows are next bound, which raises their title's
        // maximum line count.
        mEnableLongTitles = true;
    }

    /**
     * @param show true if {@link Skiresort}s will be shown as {@link ViewHolderSnowreport} and not as
     *            {@link ViewHolderSkiresort}s
     */
    public void setSkiresortAsSnowreport(boolean show) {
        // Changes which view type getItemViewType returns for ski resorts, so rows look different
        // only once they are rebound.
        mShowSkiresortAsSnowreport = show;
    }

    /**
     * @return True if {@link Skiresort}s are shown as {@link ViewHolderSnowreport} and not as
     *         {@link ViewHolderSkiresort}s, otherwise false.
     */
    public boolean showsSkiresortsAsSnowreport() {
        return mShowSkiresortAsSnowreport;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay the same across regrouping or
        // removal.
        return position;
    }
    
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section headers stick to the top while scrolling.
        return viewType == VIEWTYPE_SECTION;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the eight VIEWTYPE constants. The list sizes its recycled-view pools from
        // this value.
        return 8;
    }

    public int indexOf(Object object) {
        return elements.indexOf(object);
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list reports type 0 without reading elements.
        if (elements.size() == 0) {
            return 0;
        }

        String type = elements.get(position).getType();
        // Checked in this order. Ski resort is tested first, and its view type also depends on
        // mShowSkiresortAsSnowreport. A type matching nothing and not equal to "section" falls
        // back to the generic tour or POI row.
        if (DetailedTourOrPoiType.skiresort.matches(type)) {
            // PoiType.skiresort
            return mShowSkiresortAsSnowreport ? VIEWTYPE_SNOWREPORT : VIEWTYPE_SKIRESORT;
        } else if (DetailedTourOrPoiType.condition.matches(type)) {
            // PoiType.condition
            return VIEWTYPE_CONDITION;
        } else if (DetailedTourOrPoiType.offer.matches(type)) {
            // PoiType.offer
            return VIEWTYPE_OFFER;
        } else if (DetailedTourOrPoiType.comment.matches(type)) {
            // connected comment item
            return VIEWTYPE_COMMENT;
        } else if (DetailedTourOrPoiType.geogame.matches(type)) {
            // geogame connected with tour item
            return VIEWTYPE_GEOGAME;
        } else if (type.equals("section")) {
            // Section Item
            return VIEWTYPE_SECTION;
        } else
            // other
            return VIEWTYPE_TOURORPOI;
    }

    /**
     * Shared final step for rows built on ViewHolderTourOrPoi. Snowreport rows use a plain title
     * holder and never come here.
     */
    private void setImageAndIconsAndCheckBox(ViewHolderTourOrPoi holder, TourOrPoi object, int position) {
        setImage(holder, object.getType(), object.getImageid());
        setIcons(holder, object);
        setCheckBox(holder, object, position);
    }

    /**
     * The default drawable is set first, so a recycled row never keeps the previous item's picture
     * while the new one loads or when there is no image id.
     */
    private void setImage(ViewHolderTourOrPoi holder, String type, String image) {
        // set default image
        if (DetailedTourOrPoiType.isTour(type)) {
            holder.icon.setImageResource(R.drawable.default_tour);
        } else if (DetailedTourOrPoiType.skiresort.matches(type)) {
            holder.icon.setImageResource(R.drawable.default_skiresort);
        } else if (DetailedTourOrPoiType.condition.matches(type)) {
            holder.icon.setImageResource(R.drawable.default_condition);
        } else if (DetailedTourOrPoiType.offer.matches(type)) {
            holder.icon.setImageResource(R.drawable.default_offer);
        } else {
            holder.icon.setImageResource(R.drawable.default_poi);
        }

        // load image, if there is an image id
        if (image != null) {
            // Local file URIs go straight to the loader. Anything else is treated as an image id
            // and put into the base URL pattern as thumbnail width and height, the mode "fit" and
            // the id.
            if (image.startsWith("file://")) {
                mImageLoader.displayImage(image, holder.icon);
            } else {
                mImageLoader.displayImage(String.format(
                    ImageLoaderManager.OA_IMAGE_BASE_URL,
                    mImageThumbSize,
                    mImageThumbSize,
                    "fit",
                    image), holder.icon);
            }

        }
    }

    private void setIcons(ViewHolderTourOrPoi holder, TourOrPoi detailItem) {
        // set category icon
        if (detailItem.getIconName() != null) {
            // Every branch sets visibility both ways, because a recycled row may still carry the
            // state of another item.
            holder.catIcon.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(String.format(
                "http://res.static.example/icons/brand/%1$s/%1$s.geocontent.png",
                detailItem.getIconName()), holder.catIcon);
        } else {
            holder.catIcon.setVisibility(View.INVISIBLE);
        }

        // set source icon
        if (detailItem.getFavicon() != null) {
            holder.sourceIcon.setVisibility(View.VISIBLE);
            // The favicon uses the same URL pattern at favicon size, with an empty mode string in
            // place of "fit".
            mImageLoader.displayImage(String.format(
                ImageLoaderManager.OA_IMAGE_BASE_URL,
                mFaviconSize,
                mFaviconSize,
                "",
                detailItem.getFavicon()), holder.sourceIcon);
        } else {
            holder.sourceIcon.setVisibility(View.INVISIBLE);
        }

        // set top icon
        if (detailItem.isTop()) {
            holder.topIcon.setVisibility(View.VISIBLE);
        } else {
            holder.topIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setCheckBox(ViewHolderTourOrPoi holder, TourOrPoi object, int position) {
        // Checkboxes appear only in checkbox mode and never for comment items. Hidden with GONE so
        // the row takes no space.
        if (!mCheckBoxModeEnabled || object.isOfType(DetailedTourOrPoiType.comment)) {
            hideView(holder.checkBoxLayout);
        } else {
            boolean isChecked = object.isCheckedInListView();
            CheckBox checkBox = (CheckBox) holder.checkBoxLayout.getChildAt(0);
            // The tag is set before setChecked. A recycled box still has this adapter as its
            // listener, so any callback that setChecked fires then writes to the current item and
            // not the previous one.
            checkBox.setTag(position);
            checkBox.setChecked(isChecked);
            checkBox.setOnCheckedChangeListener(this);
            holder.checkBoxLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setUpItemView(TourOrPoi detailItem, int position, int viewType) {
        // Each case first checks that getView has assigned its holder and only logs and returns if
        // it is missing. It then fills every field, either setting or hiding it, so nothing from a
        // recycled row shows through.
        switch (viewType) {
        case VIEWTYPE_TOURORPOI:
            if (mHolderTourOrPoi == null) {
                Log.i(getClass(), "mHolderTourOrPoi is null");
                return;
            }
            mHolderTourOrPoi.setTitle(detailItem);
            // Long titles are only switched on here, never back off, so this holder's max line
            // count stays raised after this.
            if (mEnableLongTitles) {
                mHolderTourOrPoi.enableLongTitles();
            }

            // set infos
            setText(mHolderTourOrPoi.distance, detailItem.getSnippetString());

            // set rating
            if (detailItem.isTour() && detailItem.getCommunityRating() > 0) {
                mHolderTourOrPoi.ratingBar.setRating(detailItem.getCommunityRating());
                setText(mHolderTourOrPoi.ratingCount, "(" + detailItem.getCommunityRatingCount() + ")");
                mHolderTourOrPoi.ratingLayout.setVisibility(View.VISIBLE);
            } else {
                hideView(mHolderTourOrPoi.ratingLayout);
            }

            setImageAndIconsAndCheckBox(mHolderTourOrPoi, detailItem, position);
            break;

        case VIEWTYPE_SKIRESORT:
        case VIEWTYPE_SNOWREPORT:
            // get data from item
            Skiresort skiresort = detailItem.getSkiresort();
            // Sentinels mark missing data: -1 for snow values, 0 for length and lifts, and
            // Integer.MAX_VALUE for temperature, together with the no_weather drawable. A resort
            // without general, snow or weather data falls through to R.string.k_A_ and
            // R.string.Keine_Angabe texts.
            float length = 0;
            float liftsTotal = 0;
            int snowfallTotalTop = -1;
            int snowfallTotalBase = -1;
            int snowfallTop = -1;
            String lastSnowfall = null;
            String snowQuality = null;
            boolean hasOpenState = false;
            boolean isOpen = false;
            int weatherInt = Integer.MAX_VALUE;
            int weatherDrawable = R.drawable.no_weather;

            if (skiresort != null) {
                hasOpenState = skiresort.hasCurrentOpenedState();
                isOpen = skiresort.isOpened();

                Skiresort.General general = skiresort.getGeneral();
                if (general != null) {
                    length = general.getLengthTotal();
                    liftsTotal = general.getLiftsTotal();
                }

                Skiresort.Snow snow = skiresort.getSnow();
                if (snow != null) {
                    snowfallTotalTop = snow.getSnowfallTotalTop();
                    snowfallTotalBase = snow.getSnowfallTotalBase();
                    snowfallTop = snow.getSnowfallTop();
                    lastSnowfall = DateParser.getReadableDateString(snow.getLastSnowfall());
                    snowQuality = snow.getSnowQualityTop();
                }

                Skiresort.Weather weather = skiresort.getWeather();
                if (weather != null) {
                    weatherInt = weather.getTemperature();
                    weatherDrawable = weather.getDrawableId();
                }
            }

            if (viewType == VIEWTYPE_SKIRESORT) {
                if (mHolderSkiresort == null) {
                    Log.i(getClass(), "mHolderSkiresort was null");
                    return;
                }

                // fill the viewHolder
                mHolderSkiresort.setTitle(detailItem);
                setText(mHolderSkiresort.distance, LocationUtils.getReadableDistanceFromCurrentLocation(
                    detailItem));

                // A total run length of zero counts as unknown, not as zero metres.
                if (length != 0) {
                    setText(mHolderSkiresort.runwayDistance, LocationUtils.asReadableDistance(length));
                } else {
                    setText(mHolderSkiresort.runwayDistance, R.string.k_A_);
                }
                // The background of the unfilled part of the bar differs: one pair of gradient
                // colours when an open state is known, another pair when it is not.
                if (hasOpenState) {
                    mHolderSkiresort.status.setNegativeBackground(PercentageView.getGradientDrawable(
                        MathUtils.getRgbColor(0.945, 0.773, 0.796),
                        MathUtils.getRgbColor(0.878, 0.788, 0.800)));
                } else {
                    mHolderSkiresort.status.setNegativeBackground(PercentageView.getGradientDrawable(
                        MathUtils.getRgbColor(0.953, 0.929, 0.784),
                        MathUtils.getRgbColor(0.937, 0.875, 0.776)));
                }
                // No known state shows 0% with R.string.Keine_Angabe. Open shows the resort's
                // opened percentage with no label. Closed shows 0% with R.string.Geschlossen.
                if (!hasOpenState) {
                    mHolderSkiresort.status.setPercent(0, MyApplication.getStringValue(R.string.Keine_Angabe));
                } else if (isOpen) {
                    mHolderSkiresort.status.setPercent(skiresort.getSkiresortOpenedPercentage(), null);
                } else {
                    mHolderSkiresort.status.setPercent(0, MyApplication.getStringValue(R.string.Geschlossen));
                }

                // snowfall
                if (snowfallTotalTop != -1 && liftsTotal != 0) {
                    setText(mHolderSkiresort.depthOfSnow, snowfallTotalTop + " cm");
                } else {
                    setText(mHolderSkiresort.depthOfSnow, R.string.k_A_);
                }

                mHolderSkiresort.weatherIcon.setImageResource(weatherDrawable);

                // Integer.MAX_VALUE means no weather block, so the unit is added only to real
                // readings. Example: -3 shows "-3 °C".
                if (weatherInt != Integer.MAX_VALUE) {
                    setText(mHolderSkiresort.weather, weatherInt + " °C");
                } else {
                    setText(mHolderSkiresort.weather, R.string.k_A_);
                }

                setImageAndIconsAndCheckBox(mHolderSkiresort, detailItem, position);
            } else {

                if (mHolderSnowreport == null) {
                    Log.i(getClass(), "mHolderSnowreport was null");
                    return;
                }

                // fill the viewHolder
                mHolderSnowreport.setTitle(detailItem);

                // A status icon of 0 clears the title's left drawable, so a recycled row loses the
                // old open or closed badge.
                if (hasOpenState) {
                    mHolderSnowreport.setStatusIcon(isOpen ? R.drawable.btn_offen : R.drawable.btn_geschlossen);
                } else {
                    mHolderSnowreport.setStatusIcon(0);
                }

                // snowfall
                String snowFallTopStr = (snowfallTotalTop != -1 && liftsTotal != 0) ? snowfallTotalTop + " cm"
                        : MyApplication.getStringValue(R.string.k_A_);
                String snowFallBaseStr = (snowfallTotalBase != -1 && liftsTotal != 0) ? snowfallTotalBase + " cm"
                        : MyApplication.getStringValue(R.string.k_A_);
                setText(
                    mHolderSnowreport.snowfallTotals,
                    String.format(
                        Locale.getDefault(),
                        "%s: %s\n%s: %s",
                        MyApplication.getStringValue(R.string.Berg),
                        snowFallTopStr,
                        MyApplication.getStringValue(R.string.Tal),
                        snowFallBaseStr));

                // last snowfall
                if (lastSnowfall != null) {
                    setText(mHolderSnowreport.lastSnowfall, lastSnowfall);
                } else {
                    setText(mHolderSnowreport.lastSnowfall, R.string.Keine_Angabe);
                }

                // snowfall top
                if (snowfallTop != -1 && liftsTotal != 0) {
                    setText(mHolderSnowreport.snowfallTop, snowfallTop + " cm");
                } else {
                    setText(mHolderSnowreport.snowfallTop, R.string.Keine_Angabe);
                }

                // snow quality
                if (snowQuality != null) {
                    setText(mHolderSnowreport.snowQuality, snowQuality);
                } else {
                    setText(mHolderSnowreport.snowQuality, R.string.Keine_Angabe);
                }

                // country icon
                int countryDrawableId = detailItem.getCountryDrawableId();
                // A drawable id of 0 means no flag is known. INVISIBLE keeps the row layout from
                // shifting.
                if (countryDrawableId != 0) {
                    mHolderSnowreport.country.setVisibility(View.VISIBLE);
                    mHolderSnowreport.country.setImageResource(countryDrawableId);
                } else {
                    mHolderSnowreport.country.setVisibility(View.INVISIBLE);
                }

                mHolderSnowreport.weatherIcon.setImageResource(weatherDrawable);

                if (weatherInt != Integer.MAX_VALUE) {
                    setText(mHolderSnowreport.weather, weatherInt + " °C");
                } else {
                    setText(mHolderSnowreport.weather, R.string.k_A_);
                }
            }

            break;

        case VIEWTYPE_SECTION:

            // Section headers only show their title, which holds HTML.
            if (mHolderSection == null) {
                Log.i(getClass(), "mHolderSection was null");
                return;
            }

            mHolderSection.setTitle(detailItem);
            break;

        case VIEWTYPE_OFFER:
            if (mHolderOffer == null) {
                Log.i(getClass(), "mHolderOffer was null");
                return;
            }

            mHolderOffer.setTitle(detailItem);
            setText(mHolderOffer.distance, detailItem.getSnippetString());
            // Blank or whitespace-only price texts hide the price block. Otherwise the text is the
            // R.string.ab string, a space and the price.
            if (detailItem.getPriceText() != null && !detailItem.getPriceText().trim().equals("")) {
                mHolderOffer.offerLayout.setVisibility(View.VISIBLE);
                setText(
                    mHolderOffer.offerPrice,

                    MyApplication.getStringValue(R.string.ab).concat(" ").concat(detailItem.getPriceText()));
            } else {
                hideView(mHolderOffer.offerLayout);
            }

            setImageAndIconsAndCheckBox(mHolderOffer, detailItem, position);
            break;

        case VIEWTYPE_CONDITION:
            if (mHolderCondition == null) {
                Log.i(getClass(), "mHolderCondition was null");
                return;
            }
            mHolderCondition.setTitle(detailItem);

            // Risk description comes first. If it is missing, the long text is used, then the
            // weather description. Only one of the two description views is visible at a time.
            String riskDescription = detailItem.getRiskDescription();
            if (riskDescription != null) {
                setHtmlText(mHolderCondition.riskDescription, riskDescription);
                hideView(mHolderCondition.shortDescription);
            } else {
                hideView(mHolderCondition.riskDescription);
                String shortTemp = detailItem.getLongText();
                if (shortTemp == null) {
                    shortTemp = detailItem.getWeatherDescription();
                }
                if (shortTemp != null) {
                    setHtmlText(mHolderCondition.shortDescription, shortTemp);
                } else {
                    hideView(mHolderCondition.shortDescription);
                }
            }

            // The inspection date is hidden when the parser gives back null.
            String dateOfInspection = DateParser.getReadableDateString(detailItem.getDayOfInspection());
            if (dateOfInspection != null) {
                setText(mHolderCondition.dayOfInspection, dateOfInspection);
            } else {
                hideView(mHolderCondition.dayOfInspection);
            }

            setImageAndIconsAndCheckBox(mHolderCondition, detailItem, position);
            break;

        case VIEWTYPE_COMMENT:
            if (mHolderComment == null) {
                Log.i(getClass(), "mHolderComment is null");
                return;
            }
            // Comment rows show the comment text as title and the related object's title in the
            // distance field. Rating, default image and icons also come from the related object,
            // while the image id comes from the comment.
            Comment comment = detailItem.getComment();
            TourOrPoi relatedObject = comment.getRelatedOoi();
            mHolderComment.setTitle(comment.getDescription());
            setText(mHolderComment.distance, (relatedObject.getTitle()));

            // set rating
            if (relatedObject.getCommunityRating() > 0) {
                mHolderComment.ratingBar.setRating(relatedObject.getCommunityRating());
                setText(mHolderComment.ratingCount, "(" + relatedObject.getCommunityRatingCount() + ")");
                mHolderComment.ratingLayout.setVisibility(View.VISIBLE);
            } else {
                hideView(mHolderComment.ratingLayout);
            }

            setImage(mHolderComment, relatedObject.getType(), comment.getImageid());
            setIcons(mHolderComment, relatedObject);
            // Passes the comment, so setCheckBox always hides this row's checkbox.
            setCheckBox(mHolderComment, comment, position);
            break;

        case VIEWTYPE_GEOGAME:
            if (mHolderGeoGame == null) {
                Log.i(getClass(), "mHolderGeoGame is null");
                return;
            }
            // Geo game rows use the game's title with the related tour's snippet, image and icons.
            // The rating block is always hidden.
            GeoGame game = detailItem.getGeoGame();
            TourOrPoi relatedTour = game.getRelatedOoi();
            mHolderGeoGame.setTitle(game.getTitle());
            setText(mHolderGeoGame.distance, (relatedTour.getSnippetString()));
            hideView(mHolderGeoGame.ratingLayout);

            setImage(mHolderGeoGame, relatedTour.getType(), relatedTour.getImageid());
            setIcons(mHolderGeoGame, relatedTour);
            setCheckBox(mHolderGeoGame, game, position);
            break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get viewtype of this item
        final int viewType = getItemViewType(position);
        // Null when convertView is null, has no view type tag, or was built for another type.
        Object holder = getSuitableViewHolder(convertView, viewType);

        switch (viewType) {
        case VIEWTYPE_TOURORPOI:
            if (holder != null) {
                mHolderTourOrPoi = (ViewHolderTourOrPoi) holder;
                break; // convertView is usable
            }
            // Comment and geo game rows reuse the tour or POI layout and holder, but they carry
            // their own view type tag so they are recycled apart.
            convertView = mInflater.inflate(R.layout.list_item_tourorpoi, parent, false);
            mHolderTourOrPoi = new ViewHolderTourOrPoi(viewType, convertView);
            break;

        case VIEWTYPE_COMMENT:
            if (holder != null) {
                mHolderComment = (ViewHolderTourOrPoi) holder;
                break; // convertView is usable
            }
            convertView = mInflater.inflate(R.layout.list_item_tourorpoi, parent, false);
            mHolderComment = new ViewHolderTourOrPoi(viewType, convertView);
            break;

        case VIEWTYPE_GEOGAME:
            if (holder != null) {
                mHolderGeoGame = (ViewHolderTourOrPoi) holder;
                break;
            }
            convertView = mInflater.inflate(R.layout.list_item_tourorpoi, parent, false);
            mHolderGeoGame = new ViewHolderTourOrPoi(viewType, convertView);
            break;

        case VIEWTYPE_CONDITION:
            if (holder != null) {
                mHolderCondition = (ViewHolderCondition) holder;
                break; // convertView is usable
            }
            convertView = mInflater.inflate(R.layout.list_item_condition, parent, false);
            mHolderCondition = new ViewHolderCondition(convertView);
            break;

        case VIEWTYPE_SKIRESORT:
            if (holder != null) {
                mHolderSkiresort = (ViewHolderSkiresort) holder;
                break; // convertView is usable
            }
            convertView = mInflater.inflate(R.layout.list_item_skiresort, parent, false);
            mHolderSkiresort = new ViewHolderSkiresort(convertView);
            break;

        case VIEWTYPE_OFFER:
            if (holder != null) {
                mHolderOffer = (ViewHolderOffer) holder;
                break; // convertView is usable
            }
            convertView = mInflater.inflate(R.layout.list_item_offer, parent, false);
            mHolderOffer = new ViewHolderOffer(convertView);
            break;

        case VIEWTYPE_SNOWREPORT:
            if (holder != null) {
                mHolderSnowreport = (ViewHolderSnowreport) holder;
                break; // convertView is usable
            }
            convertView = mInflater.inflate(R.layout.list_item_snowreport, parent, false);
            mHolderSnowreport = new ViewHolderSnowreport(convertView);
            break;

        case VIEWTYPE_SECTION:
            if (holder != null) {
                mHolderSection = (ViewHolderTitle) holder;
                break; // convertView is usable
            }
            convertView = mInflater.inflate(R.layout.detaillist_section_item, parent, false);
            mHolderSection = new ViewHolderTitle(viewType, convertView);
            break;
        }

        // set content
        setUpItemView(elements.get(position), position, viewType);
        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {

        // Out-of-range or disabled indexing maps to the top of the list instead of throwing.
        if (sections == null || section >= sections.length || indexer == null) {
            return 0;
        }

        final String letter = sections[section];
        // A letter in the section array but missing from the map only logs and returns 0.
        if (indexer.get(letter) == null) {
            Log.i(getClass(), "indexer.get(letter) is null");
            return 0;
        } else {
            return indexer.get(letter).intValue();
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Always reports section 0, so the fast-scroll overlay does not follow the scroll
        // position.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array, not null, when indexing is off.
        return (sections != null) ? sections : new String[0];
    }

    /**
     * Enables Saving Mode meaning Items change their representation and listeners. <br>
     * <br>
     * When Saving Mode is off, all {@link TourOrPoi#setCheckedInListView(boolean)} values get set to false.
     * 
     * @param savingModeEnabled
     */
    public void setCheckBoxModeEnabled(boolean savingModeEnabled) {
        // No refresh is started here. Rows already on screen keep their checkbox look until they
        // are bound again.
        mCheckBoxModeEnabled = savingModeEnabled;

        if (!savingModeEnabled) {
            // Turning the mode off clears every flag, including those on section rows.
            for (TourOrPoi poi : elements) {
                poi.setCheckedInListView(false);
            }
        }
    }

    // OnCheckedChangeListener invoked from views
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position was stored as the tag by setCheckBox during the last bind. After the list
        // changes, a row not yet rebound can still carry an old position.
        final int pos = (Integer) buttonView.getTag();
        elements.get(pos).setCheckedInListView(isChecked);
    }

    /**
     * Tries to reuse a View's ViewHolder. In order to do so, the given View must be not null and have a tag with
     * matching viewType information.
     * 
     * @param convertView The View that holds information about the ViewHolder Object
     * @param viewType The viewType this View must have
     * @return Null if the View is not reusable, the holder of that View otherwise.
     */
    private static Object getSuitableViewHolder(View convertView, int viewType) {
        // The instanceof test also rules out a null tag, so views not made by these holders are
        // never reused.
        if (convertView == null || !(convertView.getTag(R.string.KEY_VIEWTYPE) instanceof Integer)) {
            return null;
        }

        Integer viewTypeTag = (Integer) convertView.getTag(R.string.KEY_VIEWTYPE);
        // check for reusable views
        if (viewTypeTag != null && viewTypeTag.intValue() == viewType) {
            return convertView.getTag(R.string.KEY_VIEWHOLDER);
        }
        return null;
    }
    
    private static void setText(TextView textView, String text) {
        // Shows the view again, since a recycled row may have hidden it with hideView.
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }
    
    private static void setText(TextView textView, int stringId) {
        // Looks up the resource id through the application's string helper.
        setText(textView, MyApplication.getStringValue(stringId));
    }

    private static void setHtmlText(TextView textView, String text) {
        // Text is parsed as HTML, so tags in the data are rendered and not shown literally.
        textView.setText(Html.fromHtml(text));
        textView.setVisibility(View.VISIBLE);
    }
    
    private static void hideView(View view) {
        // GONE takes the view out of the layout, unlike the INVISIBLE used for icons, which keep
        // their space.
        view.setVisibility(View.GONE);
    }

    /**
     * Adds the description and inspection date views to the tour or POI holder and tags the row as
     * VIEWTYPE_CONDITION.
     */
    private static class ViewHolderCondition extends ViewHolderTourOrPoi {
        TextView dayOfInspection;
        TextView riskDescription;
        TextView shortDescription;

        public ViewHolderCondition(View view) {
            super(VIEWTYPE_CONDITION, view);
            this.riskDescription = (TextView) view.findViewById(R.id.listItemRiskDescription);
            this.shortDescription = (TextView) view.findViewById(R.id.listItemShortDescription);
            this.dayOfInspection = (TextView) view.findViewById(R.id.listItemDate);
        }
    }

    /**
     * Adds the price text and its container to the tour or POI holder and tags the row as
     * VIEWTYPE_OFFER.
     */
    private static class ViewHolderOffer extends ViewHolderTourOrPoi {
        TextView offerPrice;
        FrameLayout offerLayout;

        public ViewHolderOffer(View view) {
            super(VIEWTYPE_OFFER, view);
            this.offerPrice = (TextView) view.findViewById(R.id.listItemOfferPrice);
            this.offerLayout = (FrameLayout) view.findViewById(R.id.listItemOfferLayout);
        }
    }

    /**
     * Holds View Items of a {@link Skiresort} View, does nothing on it's own.
     */
    private static class ViewHolderSkiresort extends ViewHolderTourOrPoi {
        TextView weather;
        TextView runwayDistance;
        TextView depthOfSnow;
        PercentageView status;
        ImageView weatherIcon;

        /**
         * Always tags itself as VIEWTYPE_SKIRESORT, never as snowreport, so a ski resort row is
         * only reused while the snowreport setting stays off.
         */
        public ViewHolderSkiresort(View view) {
            super(VIEWTYPE_SKIRESORT, view);
            this.depthOfSnow = (TextView) view.findViewById(R.id.listItemDepthOfSnow);
            this.runwayDistance = (TextView) view.findViewById(R.id.listItemRunwayDistance);
            this.weather = (TextView) view.findViewById(R.id.listItemWeather);
            this.weatherIcon = (ImageView) view.findViewById(R.id.listItemWeatherIcon);
            this.status = (PercentageView) view.findViewById(R.id.listItemStatus);
        }
    }

    /**
     * Builds on the title holder only, without the image, icon and checkbox views, so
     * setUpItemView never calls setImageAndIconsAndCheckBox for these rows.
     */
    private static class ViewHolderSnowreport extends ViewHolderTitle {
        TextView snowfallTotals;
        TextView weather;
        TextView lastSnowfall;
        TextView snowfallTop;
        TextView snowQuality;
        ImageView country;
        ImageView weatherIcon;

        public ViewHolderSnowreport(View view) {
            super(VIEWTYPE_SNOWREPORT, view);
            this.snowfallTotals = (TextView) view.findViewById(R.id.list_item_snowreport_snowfalltotals);
            this.lastSnowfall = (TextView) view.findViewById(R.id.list_item_snowreport_lastsnowfall);
            this.snowfallTop = (TextView) view.findViewById(R.id.list_item_snowreport_snowfalltop);
            this.snowQuality = (TextView) view.findViewById(R.id.list_item_snowreport_snowquality);
            this.country = (ImageView) view.findViewById(R.id.list_item_snowreport_country);
            this.weather = (TextView) view.findViewById(R.id.list_item_snowreport_weather);
            this.weatherIcon = (ImageView) view.findViewById(R.id.list_item_snowreport_weather_icon);
        }
    }

    /**
     * Base of every holder. Its constructor stores the view type and the holder itself as tags on
     * the row view, and getSuitableViewHolder reads those tags back when the view is recycled.
     */
    private static class ViewHolderTitle {
        TextView mTitle;

        public ViewHolderTitle(Integer viewType, View view) {
            mTitle = (TextView) view.findViewById(R.id.listItemTitle);
            // Both tags must be set for reuse. Without the view type tag, getSuitableViewHolder
            // returns null and a new view is inflated each time.
            view.setTag(R.string.KEY_VIEWTYPE, viewType);
            view.setTag(R.string.KEY_VIEWHOLDER, this);
        }

        public void setTitle(TourOrPoi topOrPoi) {
            setTitle(topOrPoi.getTitle());
        }

        public void setTitle(String title) {
            // Titles are parsed as HTML and made visible again in case a recycled view had hidden
            // them.
            mTitle.setText(Html.fromHtml(title));
            mTitle.setVisibility(View.VISIBLE);
        }

        public void enableLongTitles() {
            // Allows up to five lines. Nothing in this holder lowers the limit again.
            mTitle.setMaxLines(5);
        }

        public void setStatusIcon(int iconDrawableResource) {
            // Puts the drawable to the left of the title. Passing 0 removes it.
            mTitle.setCompoundDrawablesWithIntrinsicBounds(iconDrawableResource, 0, 0, 0);
        }
    }

    /**
     * Holds View Items of a {@link TourOrPoi} View, does nothing on it's own. May contain multiple ViewItems that will
     * be hidden if value is not available.
     */
    private static class ViewHolderTourOrPoi extends ViewHolderTitle {
        LinearLayout checkBoxLayout;
        TextView distance;
        TextView ratingCount;
        ImageView icon;
        ImageView catIcon; // category icon
        ImageView topIcon; // top icon
        ImageView sourceIcon; // source icon
        RatingBar ratingBar;
        LinearLayout ratingLayout;

        /**
         * Looks up every shared row view once, so binding does no findViewById calls. Condition,
         * offer and ski resort holders add their own views on top.
         */
        public ViewHolderTourOrPoi(int viewType, View view) {
            super(viewType, view);

            // The checkbox container's first child must be the CheckBox, because setCheckBox casts
            // getChildAt(0).
            this.checkBoxLayout = (LinearLayout) view.findViewById(R.id.checkBox01);
            this.distance = (TextView) view.findViewById(R.id.listItemDistance);
            this.icon = (ImageView) view.findViewById(R.id.listItemIcon);
            this.catIcon = (ImageView) view.findViewById(R.id.listItemCategoryIcon);
            this.topIcon = (ImageView) view.findViewById(R.id.listItemTopIcon);
            this.sourceIcon = (ImageView) view.findViewById(R.id.listItemSourceIcon);
            this.ratingLayout = (LinearLayout) view.findViewById(R.id.listItemRatingLayout);
            this.ratingBar = (RatingBar) view.findViewById(R.id.listItemRating);
            this.ratingCount = (TextView) view.findViewById(R.id.listItemRatingCount);
        }
    }
}
