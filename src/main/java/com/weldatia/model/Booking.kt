/*
 * Gson model of a booking as the server returns it, with each annotated property mapped to a
 * snake_case JSON key and defaults filling absent keys. Money and count values arrive as strings
 * and must be parsed before any arithmetic. Nested documents, features and owner arrive as typed
 * objects. Gson's reflection can still write a JSON null into the non-null String fields, so
 * readers should not rely on Kotlin's nullability there.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Booking : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("user_vehicle_id")
    @Expose
    var vehicleId: Int = 0

    @SerializedName("booking_code")
    @Expose
    var bookingCode: String = ""

    @SerializedName("brand_name")
    @Expose
    var brandName: String? = null

    @SerializedName("en_brand_name")
    @Expose
    var enBrandName: String? = null

    @SerializedName("from_date")
    @Expose
    var fromDate: String = ""

    @SerializedName("to_date")
    @Expose
    var toDate: String = ""

    @SerializedName("created_at")
    @Expose
    var createdAt: String = ""

    @SerializedName("vehicle_name")
    @Expose
    var vehicleName: String = ""

    @SerializedName("en_vehicle_name")
    @Expose
    var enVehicleName: String = ""

    @SerializedName("image")
    @Expose
    var image: String = ""

    @SerializedName("milage")
    @Expose
    var milage: String = ""

    @SerializedName("status")
    @Expose
    var status: Int = 0

    @SerializedName("payment_status")
    @Expose
    var paymentStatus: Int = 0

    /**
     * Defaults to an empty list, so a booking without this key iterates nothing instead of
     * failing.
     */
    @SerializedName("documents")
    @Expose
    var documents: ArrayList<Documents> = arrayListOf()

    @SerializedName("features")
    @Expose
    var features: ArrayList<Features> = arrayListOf()

    @SerializedName("no_of_days")
    @Expose
    var no_of_days: String = ""

    @SerializedName("no_of_hours")
    @Expose
    var noOfHours: String = ""

    @SerializedName("subtotal")
    @Expose
    var subtotal: String = ""

    @SerializedName("security_amount")
    @Expose
    var securityAmount: String = ""

    @SerializedName("tax_percentage")
    @Expose
    var taxPercentage: String = ""

    @SerializedName("tax_amount")
    @Expose
    var taxAmount: String = ""

    @SerializedName("total_amount")
    @Expose
    var totalAmount: String = ""

    /**
     * Defaults to a new Owner when the key is absent, so owner can then be read without a null
     * check.
     */
    @SerializedName("owner")
    @Expose
    var owner: Owner = Owner()

    /**
     * Typed Any? so the key may hold a string, number or object; callers must convert it before
     * display.
     */
    @SerializedName("city_name")
    @Expose
    var cityName: Any? = null

    @SerializedName("en_city_name")
    @Expose
    var enCityName: Any? = null

    @SerializedName("user_keys_status")
    @Expose
    var user_key_status: Int = 0

    @SerializedName("owner_keys_status")
    @Expose
    var owner_keys_status: Int = 0

    @SerializedName("pickup_type")
    @Expose
    var pickupType: Int = 0

    @SerializedName("is_verified")
    @Expose
    var isVerified: Int = 0

    @SerializedName("model_year")
    @Expose
    var model_year: String = ""

    @SerializedName("total_run")
    @Expose
    var total_run: String = ""

    @SerializedName("fuel_type")
    @Expose
    var fuel_type: Int = 0

    @SerializedName("pickup_location")
    @Expose
    var pickup_location: String = ""

    @SerializedName("rating")
    @Expose
    var rating: String = ""

    /**
     * The four coordinates default to 0.0 but are nullable, so a JSON null leaves them null;
     * handle both cases before using them as a location.
     */
    @SerializedName("pickup_latitude")
    @Expose
    var pickup_latitude: Double? = 0.0

    @SerializedName("pickup_longitude")
    @Expose
    var pickup_longitude: Double? = 0.0

    @SerializedName("drop_latitude")
    @Expose
    var drop_latitude: Double? = 0.0

    @SerializedName("drop_longitude")
    @Expose
    var drop_longitude: Double? = 0.0

    @SerializedName("drop_location")
    @Expose
    var drop_location: String = ""
}
