/*
 * Map fragment that asks for the map-ready callback when created and lets a seek bar set a tile
 * overlay's transparency; onMapReady and the touch callbacks do nothing.
 */
package com.miriro.weather.ui.weather

import android.os.Bundle
import android.widget.SeekBar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.TileOverlay

class WeatherMapFragment : SupportMapFragment(), SeekBar.OnSeekBarChangeListener, OnMapReadyCallback {

    private lateinit var mMoonTiles: TileOverlay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {

    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is divided by 10, e.g. 7 becomes 0.7, where 0 is opaque and 1 invisible.
        mMoonTiles.transparency = progress / 10f
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
