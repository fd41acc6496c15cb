// Stand-in for com.google.android.gms.maps.model.LatLng of Google Maps (play-services-maps draws
// nothing without Google Play services, which the Robolectric host lacks): a latitude/longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Keeps values as given, unlike Google Maps, which clamps latitude to -90..90 and wraps
     * longitude into -180..180.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
