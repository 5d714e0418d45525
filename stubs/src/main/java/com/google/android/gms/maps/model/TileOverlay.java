// Stand-in for play-services-maps (a map renderer, not rebuilt): the map fragment answers
// getMapAsync with a map that keeps its tile overlays and their transparency, and draws nothing.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final UrlTileProvider tileProvider;
    private float transparency;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
    }

    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
