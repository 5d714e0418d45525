// Stand-in for play-services-maps (a map renderer, not rebuilt): the map fragment answers
// getMapAsync with a map that keeps its tile overlays and their transparency, and draws nothing.
package com.google.android.gms.maps.model;

import java.net.URL;

/** Tiles of width x height pixels fetched from the URL the subclass gives. */
public abstract class UrlTileProvider {
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
