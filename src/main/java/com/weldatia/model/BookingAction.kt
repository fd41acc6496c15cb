/*
 * Gson model of the data recorded for a booking action: fuel level, charges, scope and
 * authorization flags, date, time, mileage and images, each defaulting to zero or empty.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BookingAction : Serializable {
    @SerializedName("tank_level")
    @Expose
    var tankLevel: Int = 0

    @SerializedName("damage_charges")
    @Expose
    var damage_charges: Double = 0.0

    @SerializedName("fuel_charges")
    @Expose
    var fuel_charges: Double = 0.0

    @SerializedName("geographical_scope")
    @Expose
    var geographicalScope: Int = 0

    @SerializedName("is_driver_authorized")
    @Expose
    var isDriverAuthorized: Int = 0

    @SerializedName("date")
    @Expose
    var date: String = ""

    @SerializedName("time")
    @Expose
    var time: String = ""

    @SerializedName("mileage")
    @Expose
    var mileage: String = ""

    /**
     * Starts empty, so an action without images serializes as an empty array.
     */
    @SerializedName("images")
    @Expose
    var images: ArrayList<String> = arrayListOf()

}
