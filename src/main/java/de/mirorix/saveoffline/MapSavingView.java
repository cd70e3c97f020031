/*
 * Shades the map outside an inset frame and, while visible, turns that frame into coordinates on a
 * self-repeating timer to put an estimated download size into the action mode's title. The frame
 * is recomputed from the view's current size on every draw and every area query, so it follows
 * layout changes. getSavingArea converts the frame's pixel edges to meters from the map center and
 * then to degrees, and countTiles uses the same zoom limits and tile arithmetic as
 * MapSaver.addArea. Without setMap the area is null, and without setActionMode no title is
 * written.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.FileUtils;

import java.util.List;

/**
 * Overlay over the map while choosing an area to save offline: it darkens the map outside a frame
 * and shows the estimated download size of the framed area in the action mode's title. The frame
 * is converted to coordinates with the map's camera position and scale.
 */
public class MapSavingView extends View {

    /**
     * Gap between the view's edges and the frame, in dp, converted to pixels each time
     * computeFrame runs.
     */
    private static final int FRAME_MARGIN_DP = 32;
    /**
     * The refresher re-posts itself with this delay, so the estimate follows panning and zooming
     * without any map callbacks.
     */
    private static final long REFRESH_INTERVAL_MS = 500;

    private ActionMode mActionMode;
    private MapAccess mMap;
    private int mHeightPadding;
    private final Paint mShadePaint;
    private final Paint mFramePaint;
    private final RectF mFrame = new RectF();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last title written; initView clears it so the first refresh always sets the title.
     */
    private String mLastTitle;

    private final Runnable mRefresher = new Runnable() {
        @Override
        public void run() {
            // Not re-posting when hidden ends the loop by itself.
            if (getVisibility() == View.VISIBLE) {
                updateTitle();
                mHandler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        }
    };

    public MapSavingView(Context context) {
        this(context, null);
    }

    public MapSavingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapSavingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mShadePaint = new Paint();
        // Black at alpha 110 of 255, so the map stays visible under the shade.
        mShadePaint.setColor(Color.argb(110, 0, 0, 0));
        mShadePaint.setStyle(Paint.Style.FILL);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(DimensionUtils.dpToPx(context, 2));
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public void setMap(MapAccess map) {
        mMap = map;
    }

    /**
     * The height (px) of the layout below this view that covers the map; the map's center lies
     * that much lower than this view's center.
     */
    public void setHeightPadding(int heightPadding) {
        mHeightPadding = heightPadding;
    }

    /**
     * Starts showing the frame and the size estimate.
     */
    public void initView() {
        mLastTitle = null;
        // Removing before posting keeps a single refresh chain even when initView is called again
        // or setVisibility already started one.
        mHandler.removeCallbacks(mRefresher);
        mHandler.post(mRefresher);
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any pending refresh is dropped first, so hiding stops the loop and showing again never
        // runs two loops at once.
        mHandler.removeCallbacks(mRefresher);
        if (visibility == View.VISIBLE) {
            mHandler.post(mRefresher);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops further refreshes once the view has left its window.
        mHandler.removeCallbacks(mRefresher);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeFrame();
        int w = getWidth();
        int h = getHeight();
        // Full-width strips above and below, then left and right strips only between frame top and
        // bottom, so the translucent corners are not painted twice and darkened more.
        canvas.drawRect(0, 0, w, mFrame.top, mShadePaint);
        canvas.drawRect(0, mFrame.bottom, w, h, mShadePaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame, mFramePaint);
    }

    /**
     * The framed area, or null while the map is not ready.
     */
    public LatLngBounds getSavingArea() {
        // Width or height is 0 before the first layout.
        if (mMap == null || !mMap.mapAvailable() || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        int screenWidth = mMap.getVisibleScreenWidth();
        LatLng center = mMap.getPosition();
        if (screenWidth <= 0 || center == null) {
            return null;
        }
        // Visible distance width is treated as meters; for example 3000 m across 1080 px gives
        // about 2.78 m per pixel.
        double metersPerPixel = mMap.getVisibleDistanceWidth() / screenWidth;
        computeFrame();

        // the map's center in this view's coordinates
        float mapCenterX = getWidth() / 2f;
        // For example height 1000 and padding 200 give 600, 100 px below the view's center.
        float mapCenterY = (getHeight() + mHeightPadding) / 2f;

        // Screen y grows downward, so an edge above the center gives positive meters to the north;
        // e.g. center 600 and top 84 give 516 px north.
        double northMeters = (mapCenterY - mFrame.top) * metersPerPixel;
        double southMeters = (mapCenterY - mFrame.bottom) * metersPerPixel;
        double westMeters = (mFrame.left - mapCenterX) * metersPerPixel;
        double eastMeters = (mFrame.right - mapCenterX) * metersPerPixel;

        // One degree of latitude is taken as 111,320 m; a degree of longitude shrinks with
        // cos(latitude), e.g. about 74,500 m at 48°, and the 0.01 floor keeps the divisor above
        // zero near the poles.
        double metersPerDegreeLat = 111320.0;
        double metersPerDegreeLng = 111320.0 * Math.max(0.01, Math.cos(Math.toRadians(center.latitude)));
        LatLng southwest = new LatLng(clampLat(center.latitude + southMeters / metersPerDegreeLat),
                center.longitude + westMeters / metersPerDegreeLng);
        LatLng northeast = new LatLng(clampLat(center.latitude + northMeters / metersPerDegreeLat),
                center.longitude + eastMeters / metersPerDegreeLng);
        return new LatLngBounds(southwest, northeast);
    }

    private static double clampLat(double lat) {
        // Keeps latitudes near the limit that latToTileY clamps to anyway.
        return Math.max(-85, Math.min(85, lat));
    }

    private void computeFrame() {
        float margin = DimensionUtils.dpToPx(getContext(), FRAME_MARGIN_DP);
        // Math.max makes the frame collapse to a point instead of inverting when the view is
        // narrower or lower than two margins.
        mFrame.set(margin, margin, Math.max(margin, getWidth() - margin), Math.max(margin, getHeight() - margin));
    }

    /**
     * Shows "Offline speichern (12.3 MB)" in the action mode for the framed area.
     */
    private void updateTitle() {
        if (mActionMode == null) {
            return;
        }
        String title = getContext().getString(R.string.Offline_speichern);
        LatLngBounds area = getSavingArea();
        if (area != null) {
            List<MapLayer> layers = MapLayerContainer.instance().getLayersForMapSaving();
            long tiles = countTiles(layers, area);
            if (tiles > 0) {
                title = title + " (" + FileUtils.bytesToString(tiles * MapSaver.BYTES_PER_TILE) + ")";
            }
        }
        // setTitle is called only when the text changes.
        if (!title.equals(mLastTitle)) {
            mLastTitle = title;
            mActionMode.setTitle(title);
        }
    }

    /**
     * Counts the tile rectangle of each zoom level arithmetically instead of building TileInfo
     * sets, so it is cheap enough to run every refresh.
     */
    private static long countTiles(List<MapLayer> layers, LatLngBounds area) {
        long count = 0;
        if (layers == null) {
            return 0;
        }
        for (MapLayer layer : layers) {
            if (layer == null) {
                continue;
            }
            int minZoom = 0;
            int maxZoom = MapSaver.MAX_SAVING_ZOOM;
            if (layer.getZoomRange() != null) {
                minZoom = Math.max(0, layer.getZoomRange().getMinimum());
                maxZoom = Math.min(MapSaver.MAX_SAVING_ZOOM, layer.getZoomRange().getMaximum());
            }
            for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
                // Row 0 is in the north, so the southern latitude gives the larger row; at zoom 0
                // both ranges are one tile, giving 1 × 1.
                int columns = MapSaver.lonToTileX(area.northeast.longitude, zoom) - MapSaver.lonToTileX(area.southwest.longitude, zoom) + 1;
                int rows = MapSaver.latToTileY(area.southwest.latitude, zoom) - MapSaver.latToTileY(area.northeast.latitude, zoom) + 1;
                // Negative spans count as zero, and the long cast keeps the product from
                // overflowing int at high zoom.
                count += (long) Math.max(0, columns) * Math.max(0, rows);
            }
        }
        return count;
    }
}
