/*
 * Describes one country entry from JSON, with its display names, a flag string and the dial code.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Country : Serializable {
    @Expose
    @SerializedName("country_name")
    var countryName: String = ""

    /**
     * This is an Int here, while Owner keeps its dial code as a String, so matching the two needs
     * a conversion.
     */
    @Expose
    @SerializedName("dial_code")
    var dialCode: Int = 0

    @Expose
    @SerializedName("en_country_name")
    var enCountryName: String = ""

    @Expose
    @SerializedName("flag")
    var flag: String = ""

    @Expose
    @SerializedName("id")
    var id: Int = 0
}
