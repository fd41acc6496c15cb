package com.weldatia.utils

import android.content.Context
import android.location.Geocoder
import java.util.Locale

/**
 * Turns a position into a one-line postal address with the platform Geocoder.
 */
object GeoCodingLocation {

    /** The address lines of the best match joined with ", ", or "" when there is none. */
    fun getAddressFromLatLong(context: Context, latitude: Double, longitude: Double): String {
        return try {
            @Suppress("DEPRECATION")
            val addresses = Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
            if (addresses.isNullOrEmpty()) {
                ""
            } else {
                val address = addresses[0]
                (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
