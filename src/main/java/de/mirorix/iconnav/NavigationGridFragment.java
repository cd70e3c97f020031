/*
 * Lays the menu items out page by page in a ViewPager. The inflated layout supplies the pager and
 * an optional dot indicator, and the inner adapter cuts the item list into pages of rows times
 * columns tiles. The orientation given by the caller, not the device configuration, picks the page
 * shape. That orientation is saved with the transparent flag in the instance state and read back
 * in onCreate. Each tile comes from createItemView, which picks its layout and background and
 * sends clicks to the base class's onItemClicked.
 */
package de.mirorix.iconnav;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.views.SimpleViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation menu as a paged icon grid: a ViewPager of pages with a fixed number of rows and
 * columns (more columns in landscape), with page dots below when there is more than one page.
 */
public class NavigationGridFragment extends NavigationFragment {

    /**
     * A portrait page holds 3 x 3 = 9 tiles and a landscape page 5 x 2 = 10.
     */
    private static final int PORTRAIT_COLUMNS = 3;
    private static final int PORTRAIT_ROWS = 3;
    private static final int LANDSCAPE_COLUMNS = 5;
    private static final int LANDSCAPE_ROWS = 2;

    private static final String KEY_ORIENTATION = "screenOrientation";
    private static final String KEY_TRANSPARENT = "transparentGrid";

    /**
     * Stays portrait until setScreenOrientation says otherwise; any value other than landscape
     * counts as portrait.
     */
    private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    private boolean mUseTransparentGrid;

    private ViewPager mViewPager;
    private SimpleViewPagerIndicator mIndicator;

    public NavigationGridFragment() {
        super();
    }

    /**
     * @param orientation one of the Configuration.ORIENTATION_* values
     */
    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    /**
     * A transparent grid shows the tiles without their background, so the background image shines
     * through.
     */
    public void setUseTransparentGrid(boolean useTransparentGrid) {
        mUseTransparentGrid = useTransparentGrid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Stored values replace those set before onCreate, while missing keys keep the current
            // values.
            mScreenOrientation = savedInstanceState.getInt(KEY_ORIENTATION, mScreenOrientation);
            mUseTransparentGrid = savedInstanceState.getBoolean(KEY_TRANSPARENT, mUseTransparentGrid);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_ORIENTATION, mScreenOrientation);
        outState.putBoolean(KEY_TRANSPARENT, mUseTransparentGrid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.navigation_grid_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.navigation_grid_fragment_viewpager);
        mIndicator = (SimpleViewPagerIndicator) view.findViewById(R.id.navigation_grid_fragment_viewpager_indicator);

        final GridPagerAdapter adapter = new GridPagerAdapter(inflater);
        // The adapter reads the menu each time it counts or builds pages, so the menu has to be
        // set before this point for the first page count to include it.
        mViewPager.setAdapter(adapter);

        // The layout may lack the indicator. With one page the indicator is hidden; otherwise it
        // is bound to the pager and refreshed.
        if (mIndicator != null) {
            if (adapter.getCount() > 1) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.setViewPager(mViewPager);
                mIndicator.notifyDataSetChanged();
            } else {
                mIndicator.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private int getColumnCount() {
        return mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_COLUMNS : PORTRAIT_COLUMNS;
    }

    private int getRowCount() {
        return mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_ROWS : PORTRAIT_ROWS;
    }

    private List<NavigationItem> getItems() {
        // Returns a fresh list on each call. Without a menu there are no items, and the pager
        // still shows one empty page.
        return mNavigationMenu != null ? mNavigationMenu.asList() : new ArrayList<NavigationItem>();
    }

    /**
     * Creates one tile. Submenus use the submenu tile layout.
     */
    private View createItemView(LayoutInflater inflater, ViewGroup parent, final NavigationItem item) {
        final int layout = item.isMenu() ? R.layout.navigation_grid_submenu_item : R.layout.navigation_grid_item;
        final View itemView = inflater.inflate(layout, parent, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.gridItemImageView);
        final TextView textView = (TextView) itemView.findViewById(R.id.gridItemTextView);
        final View selectionView = itemView.findViewById(R.id.gridItemSelectionView);

        if (textView != null) {
            textView.setText(item.getMultilineTitle() != null ? item.getMultilineTitle() : item.getTitle());
            textView.setTextColor(AppProperties.getMenuColors().getTextColorStateList());
        }
        if (imageView != null) {
            if (item.hasIcon()) {
                imageView.setImageDrawable(item.getIcon());
                imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the image's space, so the titles of icon-less
                // tiles stay level with the others.
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        // The selector shows the pressed state; the transparent grid has no tile background.
        final View background = selectionView != null ? selectionView : itemView;
        // The transparent grid takes precedence over the bordered selector used when a divider
        // colour is set, which in turn takes precedence over the plain selector. The background
        // goes to the selection view if the layout has one, otherwise to the whole tile.
        if (mUseTransparentGrid) {
            background.setBackgroundColor(Color.TRANSPARENT);
        } else if (getDividerColor() != 0) {
            background.setBackgroundResource(AppProperties.getMenuColors().getGridWithBorderBackgroundSelector());
        } else {
            background.setBackgroundResource(AppProperties.getMenuColors().getGridBackgroundSelector());
        }

        // Each tile sends its own item to onItemClicked through the captured final parameter.
        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(item);
            }
        });
        return itemView;
    }

    /**
     * One page per rows x columns items; each page is a column of weighted rows, so the tiles share
     * the height of the pager equally.
     */
    private class GridPagerAdapter extends PagerAdapter {
        private final LayoutInflater mInflater;

        GridPagerAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        private int getItemsPerPage() {
            return getColumnCount() * getRowCount();
        }

        @Override
        public int getCount() {
            final int size = getItems().size();
            // Rounds up and never returns less than 1. In portrait 10 items give (10 + 8) / 9 = 2
            // pages, in landscape (10 + 9) / 10 = 1 page, and 0 items still give one page.
            return Math.max(1, (size + getItemsPerPage() - 1) / getItemsPerPage());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pageIndex) {
            final List<NavigationItem> items = getItems();
            final LinearLayout page = new LinearLayout(container.getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            // The weight sums match the row and column counts, and every row and cell has weight
            // 1. Tiles therefore split the page evenly, even on a partly filled last page where
            // all rows are still added.
            page.setWeightSum(getRowCount());

            final int first = pageIndex * getItemsPerPage();
            for (int row = 0; row < getRowCount(); row++) {
                final LinearLayout rowLayout = new LinearLayout(container.getContext());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setWeightSum(getColumnCount());
                rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                for (int column = 0; column < getColumnCount(); column++) {
                    // On page 1 in portrait, first is 9, so row 1, column 2 shows item 9 + 1*3 + 2
                    // = 14.
                    final int index = first + row * getColumnCount() + column;
                    final View cell;
                    if (index < items.size()) {
                        cell = createItemView(mInflater, rowLayout, items.get(index));
                    } else {
                        // An empty view fills each slot past the last item, keeping the remaining
                        // tiles as wide as on full pages.
                        cell = new View(container.getContext());
                    }
                    rowLayout.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                }
                page.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }

            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The page itself is the key object: isViewFromObject compares it by identity and
            // destroyItem removes it. Pages are built anew each time the pager instantiates them.
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
