/*
 * Selectable name entry whose id and names come from JSON.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Model : Serializable {
    var isSelected: Boolean = false

    @Expose
    @SerializedName("en_name")
    var enName: String = ""

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("name")
    var name: String = ""
}
