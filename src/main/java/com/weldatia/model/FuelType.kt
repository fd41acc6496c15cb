/*
 * Simple selectable option with no Gson annotations, so any JSON mapping uses the field names
 * themselves as keys.
 */
package com.weldatia.model

import java.io.Serializable

class FuelType : Serializable {
    var isSelected: Boolean = false

    var id: String = ""

    var name: String = ""
}
