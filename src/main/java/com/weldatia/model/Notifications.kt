/*
 * Represents one notification record from JSON. It carries a title and message in two language
 * forms, a type code and timestamps, plus optional booking-related values.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Notifications : Serializable {
    @Expose
    @SerializedName("attribute")
    var attribute: Any? = null

    /**
     * Typed Int? rather than Int, so a missing status stays null and can be told apart from 0.
     */
    @Expose
    @SerializedName("booking_status")
    var bookingStatus: Int? = null

    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""

    @Expose
    @SerializedName("en_message")
    var enMessage: String = ""

    @Expose
    @SerializedName("en_title")
    var enTitle: String = ""

    @Expose
    @SerializedName("id")
    var id: Int = 0

    @Expose
    @SerializedName("message")
    var message: String = ""

    @Expose
    @SerializedName("notification_type")
    var notificationType: Int = 0

    /**
     * Nullable Boolean, so callers must handle null separately from false.
     */
    @Expose
    @SerializedName("save_data")
    var saveData: Boolean? = null

    @Expose
    @SerializedName("title")
    var title: String = ""

    @Expose
    @SerializedName("updated_at")
    var updatedAt: String = ""

    @Expose
    @SerializedName("value")
    var value: Int? = null
}
