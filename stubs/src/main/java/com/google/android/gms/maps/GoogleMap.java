// Stand-in for play-services-maps (a map renderer, not rebuilt): the map fragment answers
// getMapAsync with a map that keeps its tile overlays and their transparency, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private int mapType = MAP_TYPE_NORMAL;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** The overlays on the map, as a user would see them stacked. */
    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }
}
