// Stand-in for play-services-location, which needs the Play services app on a device: the fused
// location client hands on to Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
