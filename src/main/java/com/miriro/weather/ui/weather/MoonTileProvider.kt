/*
 * Tile provider whose getTileUrl returns null for every x, y and zoom, so the overlay fetches no
 * tile images.
 */
package com.miriro.weather.ui.weather

import com.google.android.gms.maps.model.UrlTileProvider
import java.net.URL

class MoonTileProvider(width: Int, height: Int) : UrlTileProvider(width, height) {
    override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? = null
}
