// Stand-in for play-services-location, which needs the Play services app on a device: the fused
// location client hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
