// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps (play-services-maps draws
// nothing without Google Play services, which the Robolectric host lacks): the camera position a move
// goes to, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
