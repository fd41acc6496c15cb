/*
 * Holds an owner's contact details from JSON. Every field is a non-null String defaulting to
 * empty, so missing keys yield empty text.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Owner : Serializable {
    @Expose
    @SerializedName("address")
    var address: String = ""

    @Expose
    @SerializedName("dial_code")
    var dialCode: String = ""

    @Expose
    @SerializedName("mobile")
    var mobile: String = ""

    @Expose
    @SerializedName("name")
    var name: String = ""
}
