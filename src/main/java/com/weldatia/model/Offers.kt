package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A vehicle's length-of-hire discount: "discount" percent off a booking of at least "days" days.
 */
class Offers : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("days")
    @Expose
    var days: Int = 0

    @SerializedName("discount")
    @Expose
    var discount: Double = 0.0
}
