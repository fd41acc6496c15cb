// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Maps (play-services-maps draws
// nothing without Google Play services, which the Robolectric host lacks).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
