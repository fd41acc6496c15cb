/*
 * Describes a vehicle listing decoded by Gson from JSON, pairing most display texts with an en_
 * keyed variant and nesting lists of Offers, Features, Documents and City objects. Money and
 * distance values are kept as Strings, so callers parse them before doing arithmetic. Serializable
 * lets the whole graph be stored or passed as one object, as long as the nested types are
 * Serializable too.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Vehicle : Serializable {
    @SerializedName("id")
    @Expose
    var id = 0

    @SerializedName("avg_rating")
    @Expose
    var avgRating: Float = 0F

    /**
     * Nullable, unlike most text fields, so a missing or null variant name stays null instead of
     * becoming empty.
     */
    @SerializedName("en_variant_name")
    @Expose
    var enVariantName: String? = null

    /**
     * Flags such as isAvailable, isFav and isVerified are Ints that default to 0, so a missing key
     * reads as 0.
     */
    @SerializedName("is_available")
    @Expose
    var isAvailable = 0

    @SerializedName("is_fav")
    @Expose
    var isFav = 0

    @SerializedName("is_verified")
    @Expose
    var isVerified = 0
    @SerializedName("offer_percentage")
    @Expose
    var offerPercentage: Int = 0

    @SerializedName("pickup_location")
    @Expose
    var pickupLocation: String? = null

    /**
     * Both coordinates are nullable Doubles that stay null when the JSON omits them, so check them
     * before building a location.
     */
    @SerializedName("pickup_latitude")
    @Expose
    var pickupLatitude: Double? = null

    @SerializedName("pickup_longitude")
    @Expose
    var pickupLongitude: Double? = null

    @SerializedName("pickup_type")
    @Expose
    var pickupType: Int = 0

    @SerializedName("total_hired")
    @Expose
    var totalHired = 0

    @SerializedName("total_bookings")
    @Expose
    var total_bookings = 0

    @SerializedName("variant_name")
    @Expose
    var variantName: String? = null

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("en_name")
    @Expose
    var enName: String = ""

    @SerializedName("brand_name")
    @Expose
    var brandName: String = ""

    @SerializedName("en_brand_name")
    @Expose
    var enBrandName: String = ""

    @SerializedName("model_name")
    @Expose
    var modelName: String = ""

    @SerializedName("en_model_name")
    @Expose
    var enModelName: String = ""

    @SerializedName("color_name")
    @Expose
    var colorName: String = ""

    @SerializedName("en_color_name")
    @Expose
    var enColorName: String = ""

    @SerializedName("price")
    @Expose
    var price: String = ""

    @SerializedName("offer_days")
    @Expose
    var offerDays: String = ""

    /**
     * The property is named offer but reads the offers key, holding every entry of that array.
     */
    @SerializedName("offers")
    @Expose
    var offer: ArrayList<Offers> = ArrayList()

    @SerializedName("image")
    @Expose
    var image: String = ""

   @SerializedName("milage")
    @Expose
    var milage: String = ""

   @SerializedName("total_run")
    @Expose
    var totalRun: String = ""

   @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("en_description")
    @Expose
    var enDescription: String = ""


    @SerializedName("security_amount")
    @Expose
    var securityAmount: String = ""

    @SerializedName("drive_limit")
    @Expose
    var driveLimit: String = ""

    @SerializedName("additional_rate")
    @Expose
    var additionalRate: String = ""

    @SerializedName("delay_charge")
    @Expose
    var delayCharge: String = ""

     @SerializedName("model_year")
    @Expose
    var modelYear: String = ""

    /**
     * Lists start empty, so when the key is missing, a vehicle with no images, features, documents
     * or cities iterates zero items.
     */
    @SerializedName("images")
    @Expose
    var images: ArrayList<String> = ArrayList()

    @SerializedName("features")
    @Expose
    var features: ArrayList<Features> = ArrayList()

    @SerializedName("documents")
    @Expose
    var documents: ArrayList<Documents> = ArrayList()

    @SerializedName("cities")
    @Expose
    var cities: ArrayList<City> = ArrayList()
}
