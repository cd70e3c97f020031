package de.mirorix.iconnav;

import android.content.Context;
import android.util.DisplayMetrics;

import de.mirorix.utils.DimensionUtils;

/**
 * Sizes of the ADAC-style navigation tiles.
 */
public final class ADACUtils {

    /** Number of tiles in one row of the ADAC grid in portrait. */
    public static final int GRID_COLUMN_COUNT = 3;

    /** Margin around each tile, in dp. */
    public static final int GRID_ITEM_MARGIN_DP = 6;

    private ADACUtils() {
    }

    /**
     * @return the edge length in pixels of one square grid tile: the narrower display side split
     *         into {@link #GRID_COLUMN_COUNT} tiles with their margins
     */
    public static int getGridItemSize(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        final int margin = DimensionUtils.dpToPx(context, GRID_ITEM_MARGIN_DP);
        final int size = (width - 2 * margin * GRID_COLUMN_COUNT) / GRID_COLUMN_COUNT;
        return Math.max(size, DimensionUtils.dpToPx(context, 48));
    }

    /**
     * @return how many tiles of {@link #getGridItemSize(Context)} fit into one row of the current
     *         display width (at least {@link #GRID_COLUMN_COUNT})
     */
    public static int getGridColumnCount(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int cell = getGridItemSize(context) + 2 * DimensionUtils.dpToPx(context, GRID_ITEM_MARGIN_DP);
        return Math.max(GRID_COLUMN_COUNT, metrics.widthPixels / Math.max(1, cell));
    }
}
