/*
 * Gson model of a city's id, name and English name, plus an unannotated isSelected flag that
 * starts false.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class City : Serializable {
    @SerializedName("id")
    @Expose
    var id: String = ""

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("en_name")
    @Expose
    var enName: String = ""

    var isSelected = false

}
