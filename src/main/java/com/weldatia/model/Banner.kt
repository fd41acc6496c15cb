/*
 * Gson model holding one banner's image value from the JSON key "banner", defaulting empty.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Banner : Serializable {
    @SerializedName("banner")
    @Expose
    var bannerImage: String = ""
}
