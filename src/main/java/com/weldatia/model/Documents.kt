/*
 * Holds a document name in two forms, name and en_name, as Gson reads them from JSON.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Documents : Serializable {
    @Expose
    @SerializedName("en_name")
    var enName: String = ""

    @Expose
    @SerializedName("name")
    var name: String = ""
}
