/*
 * Pages through a list of images full screen, one fragment per image, starting at a requested
 * index and titled as position over count. Image paths and descriptions are read from intent
 * extras once in onCreate; the adapter turns each path into a url when its page is built.
 * Listeners register through the add and remove methods and receive every scroll-state change
 * together with the current page. The shown page survives recreation through the saved instance
 * state.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.GalleryFullscreenFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image gallery: a pager of images (extra "extra_items": urls or file paths,
 * "extra_descs": optional descriptions, "extra_index": the first image shown). Pages hear about
 * the scroll state through OnGalleryPageChangeListener.
 */
public class GalleryPager extends ActionBarFragmentActivity {

    public static final String EXTRA_ITEMS = "extra_items";
    public static final String EXTRA_DESCRIPTIONS = "extra_descs";
    public static final String EXTRA_INDEX = "extra_index";

    /**
     * Told about every scroll-state change of the pager, with the page shown.
     */
    public interface OnGalleryPageChangeListener {
        void onGalleryPageScrollStateChanged(int itemPosition, int state);
    }

    /**
     * Registered page listeners, kept free of null entries and duplicates by
     * addGalleryOnPageChangeListener.
     */
    private final List<OnGalleryPageChangeListener> mListeners = new ArrayList<OnGalleryPageChangeListener>();
    private ViewPager mPager;
    private String[] mItems;
    private String[] mDescriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mItems = getIntent().getStringArrayExtra(EXTRA_ITEMS);
        // A missing extra becomes an empty array, so the adapter and title code need no null
        // checks; the pager then has no pages.
        if (mItems == null) {
            mItems = new String[0];
        }
        // May be null or shorter than mItems; getItem copes with both.
        mDescriptions = getIntent().getStringArrayExtra(EXTRA_DESCRIPTIONS);

        mPager = (ViewPager) findViewById(R.id.galleryPager);
        mPager.setAdapter(new GalleryAdapter(getSupportFragmentManager()));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                final int current = mPager.getCurrentItem();
                // A copy is iterated so a listener may remove itself, or add another, during the
                // callback without breaking the loop.
                for (OnGalleryPageChangeListener listener : new ArrayList<OnGalleryPageChangeListener>(mListeners)) {
                    listener.onGalleryPageScrollStateChanged(current, state);
                }
            }
        });

        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        if (savedInstanceState != null) {
            // A saved page wins over the intent's start index, so a rotation keeps the page the
            // user was on.
            index = savedInstanceState.getInt(EXTRA_INDEX, index);
        }
        // Out-of-range indexes fall back to the first page, e.g. 5 images and index 7 gives 0;
        // with no images the index is 0 as well.
        if (index < 0 || index >= mItems.length) {
            index = 0;
        }
        mPager.setCurrentItem(index);
        // The title for the start page is set here directly; this does not depend on whether
        // setCurrentItem reports onPageSelected.
        updateTitle(index);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_INDEX, mPager.getCurrentItem());
    }

    public void addGalleryOnPageChangeListener(OnGalleryPageChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeGalleryOnPageChangeListener(OnGalleryPageChangeListener listener) {
        mListeners.remove(listener);
    }

    private void updateTitle(int position) {
        if (mItems.length > 0) {
            // Positions are zero-based, so page index 2 of 5 shows as "3 / 5"; with no images the
            // title is left unchanged.
            setActionBarTitle((position + 1) + " / " + mItems.length);
        }
    }

    /**
     * File paths become file urls for the image loader.
     */
    private static String toImageUrl(String item) {
        if (item != null && item.startsWith("/")) {
            return "file://" + item;
        }
        return item;
    }

    /**
     * FragmentStatePagerAdapter discards the fragments of pages out of view and keeps only their
     * saved state, so a large gallery does not hold every image fragment.
     */
    private class GalleryAdapter extends FragmentStatePagerAdapter {
        GalleryAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // A missing or too short description array gives null for that page.
            final String description = mDescriptions != null && position < mDescriptions.length ? mDescriptions[position] : null;
            return GalleryFullscreenFragment.newInstance(toImageUrl(mItems[position]), description, position);
        }

        @Override
        public int getCount() {
            return mItems.length;
        }
    }
}
