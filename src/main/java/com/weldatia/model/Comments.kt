/*
 * Holds one review entry as Gson maps it from JSON, with each field bound to its snake_case key.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Comments : Serializable {
    @Expose
    @SerializedName("comments")
    var comments: String = ""

    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""

    @Expose
    @SerializedName("name")
    var name: String = ""

    /**
     * Typed Any?, so Gson keeps whatever the JSON holds: null, a string or, for a JSON object, a
     * map.
     */
    @Expose
    @SerializedName("profile_image")
    var profileImage: Any? = null

    @Expose
    @SerializedName("rating")
    var rating: String = ""

    @Expose
    @SerializedName("title")
    var title: String = ""
}
