/*
 * Builds the ADAC-style menu entirely in code: a ScrollView holding a vertical column. The column
 * is filled either with rows of square tiles or with one row per item, each holding a smaller tile
 * and the title. The layout type travels in the fragment arguments from newInstance to onCreate.
 * The menu comes from the base class, set before the view is created or restored from saved state.
 * Every tile is made by createButton, and each click ends in the base class's onItemClicked.
 */
package de.mirorix.iconnav;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.views.ADACIconButton;

/**
 * Navigation menu in the ADAC style: square icon tiles (ADACIconButton) sized with
 * {@link ADACUtils#getGridItemSize(Context)}, either as a scrolling grid (ICONGRIDADAC) or as a
 * list of tiles with their titles beside them (ICONLISTADAC). A click on a tile, or on a list row,
 * goes to the click listener; submenus open as their own screen there.
 */
public class NavigationGridAdacFragment extends NavigationFragment {

    private static final String KEY_LAYOUT_TYPE = "menuLayoutType";

    /**
     * Used when the fragment is created without the arguments that newInstance supplies.
     */
    private MenuLayoutType mLayoutType = MenuLayoutType.ICONGRIDADAC;

    public static NavigationGridAdacFragment newInstance(MenuLayoutType layoutType) {
        final NavigationGridAdacFragment fragment = new NavigationGridAdacFragment();
        final Bundle args = new Bundle();
        // The type is stored by name in the arguments, which the fragment manager keeps across
        // recreation, so onCreate can read it back with valueOf.
        args.putString(KEY_LAYOUT_TYPE, layoutType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getString(KEY_LAYOUT_TYPE) != null) {
            mLayoutType = MenuLayoutType.valueOf(getArguments().getString(KEY_LAYOUT_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final ScrollView scrollView = new ScrollView(context);
        // Stretches the column to at least the visible height when it has few entries.
        scrollView.setFillViewport(true);

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Without a menu the scroll view stays empty.
        if (mNavigationMenu != null) {
            if (mLayoutType == MenuLayoutType.ICONLISTADAC) {
                fillList(context, content);
            } else {
                fillGrid(context, content);
            }
        }
        return scrollView;
    }

    private void fillGrid(Context context, LinearLayout content) {
        final int size = ADACUtils.getGridItemSize(context);
        final int margin = DimensionUtils.dpToPx(context, ADACUtils.GRID_ITEM_MARGIN_DP);
        // The column count uses the full display width, while the tile size uses the narrower
        // side. At 1080 x 1920 pixels and a density of 3, the 6 dp margin is 18 pixels and a tile
        // is (1080 - 2*18*3) / 3 = 324 pixels. A cell is then 360 pixels, giving 3 columns in
        // portrait and 1920 / 360 = 5 in landscape.
        final int columns = ADACUtils.getGridColumnCount(context);

        LinearLayout row = null;
        for (int i = 0; i < mNavigationMenu.size(); i++) {
            // A new row starts at every multiple of the column count, so 7 items in 3 columns give
            // rows of 3, 3 and 1, the last one centred. Index 0 always creates the first row, so
            // row is set before it is used.
            if (i % columns == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final ADACIconButton button = createButton(context, mNavigationMenu.getNavigationItem(i), true);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
        }
    }

    private void fillList(Context context, LinearLayout content) {
        // List tiles take two thirds of the grid tile size, so 324 pixels become 216.
        final int size = ADACUtils.getGridItemSize(context) * 2 / 3;
        final int margin = DimensionUtils.dpToPx(context, ADACUtils.GRID_ITEM_MARGIN_DP);

        for (int i = 0; i < mNavigationMenu.size(); i++) {
            final NavigationItem item = mNavigationMenu.getNavigationItem(i);

            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The row background is chosen by the row's position in the menu.
            row.setBackgroundResource(AppProperties.getMenuBackground(i));
            row.setClickable(true);

            // createButton registers a click listener, which makes the tile clickable. The
            // setClickable(false) that turns this off must therefore come after this call for the
            // row to receive the press.
            final ADACIconButton button = createButton(context, item, false);
            // The row takes the click, the tile only shows the pressed state with it.
            button.setClickable(false);
            button.setDuplicateParentStateEnabled(true);
            final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
            buttonParams.setMargins(margin, margin, margin, margin);
            row.addView(button, buttonParams);

            final TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(AppProperties.getMenuColors().getTextColorStateList());
            title.setDuplicateParentStateEnabled(true);
            // Zero width with weight 1 lets the title take all the width left beside the tile.
            // Like the tile, it copies the row's pressed state, so its colour state list reacts
            // when the row is pressed.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each loop pass has its own final item, so every row reports its own entry.
                    onItemClicked(item);
                }
            });
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private ADACIconButton createButton(Context context, final NavigationItem item, boolean displayText) {
        final ADACIconButton button = new ADACIconButton(context);
        if (item.getIcon() != null) {
            button.setImageDrawable(item.getIcon());
        }
        button.setText(item.getTitle());
        // The title shows on every grid tile, but on a list tile only when the item has no icon,
        // so an icon-less tile is not left blank.
        button.setDisplayTextEnabled(displayText || !item.hasIcon());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(item);
            }
        });
        return button;
    }
}
