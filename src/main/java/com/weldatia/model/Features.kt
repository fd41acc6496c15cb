/*
 * Holds one feature entry with its two names and an image string, each mapped from its JSON key by
 * Gson.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Features : Serializable {
    @Expose
    @SerializedName("en_name")
    var enName: String = ""

    @Expose
    @SerializedName("image")
    var image: String = ""

    @Expose
    @SerializedName("name")
    var name: String = ""
}
