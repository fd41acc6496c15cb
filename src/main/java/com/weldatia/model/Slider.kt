/*
 * Holds one slide's text and image, decoded by Gson from JSON. Each text has a default and an en_
 * keyed variant, and the empty-string defaults stay when a key is missing.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Slider : Serializable {
    @SerializedName("title")
    @Expose
    var title: String = ""

    @SerializedName("en_title")
    @Expose
    var enTitle: String = ""

    @SerializedName("content")
    @Expose
    var content: String = ""

    @SerializedName("en_content")
    @Expose
    var enContent: String = ""

    @SerializedName("image")
    @Expose
    var image: String = ""
}
