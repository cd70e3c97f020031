package de.mirorix.maps;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the layers named by the content of a scanned QR code. The content is a link whose
 * "map" (or "layer") parameter names the base layer and whose "overlays" parameter names extra
 * overlays, e.g. {@code http://www.tours.example/qr/tour/123?map=SWISSTOPO&overlays=hiking}.
 * A bare layer name is accepted as well.
 */
public class MapLayerSelectorQRCode extends MapLayerSelector {

    private final MapLayerType mBaseLayer;
    private final List<MapLayerType> mOverlays;

    public MapLayerSelectorQRCode(String qrCodeContent) {
        MapLayerType baseLayer = null;
        List<MapLayerType> overlays = new ArrayList<MapLayerType>();
        if (qrCodeContent != null) {
            String content = qrCodeContent.trim();
            if (content.contains("://")) {
                try {
                    Uri uri = Uri.parse(content);
                    String layerName = uri.getQueryParameter("map");
                    if (layerName == null) {
                        layerName = uri.getQueryParameter("layer");
                    }
                    baseLayer = parseLayerName(layerName);
                    overlays.addAll(parseLayerNames(uri.getQueryParameter("overlays")));
                } catch (UnsupportedOperationException e) {
                    // an opaque uri has no parameters
                }
            } else {
                baseLayer = parseLayerName(content);
            }
        }
        mBaseLayer = baseLayer;
        mOverlays = overlays;
    }

    /**
     * False when the content names no layer this app offers.
     */
    public boolean supportsContent() {
        return mBaseLayer != null && MapLayerContainer.instance().isBaseLayerAvailable(mBaseLayer);
    }

    @Override
    protected MapLayerType selectBaseLayer(MapLayerContainer container) {
        return container.isBaseLayerAvailable(mBaseLayer) ? mBaseLayer : null;
    }

    @Override
    protected boolean isSubLayerSelected(MapLayerContainer container, MapLayerType baseLayer,
            MapLayerType subLayer) {
        return mOverlays.contains(subLayer) || super.isSubLayerSelected(container, baseLayer, subLayer);
    }
}
