// Stand-in for play-services-maps (a map renderer, not rebuilt): the map fragment answers
// getMapAsync with a map that keeps its tile overlays and their transparency, and draws nothing.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    UrlTileProvider tileProvider;

    public TileOverlayOptions tileProvider(UrlTileProvider provider) {
        tileProvider = provider;
        return this;
    }
}
