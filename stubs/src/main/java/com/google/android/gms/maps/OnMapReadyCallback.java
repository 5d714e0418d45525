// Stand-in for play-services-maps (a map renderer, not rebuilt): the map fragment answers
// getMapAsync with a map that keeps its tile overlays and their transparency, and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
