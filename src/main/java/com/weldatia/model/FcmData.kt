/*
 * Mirrors a stored device registration record from JSON, linking a device id, device type and
 * fcm_id to a user id, with creation and update timestamps.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class FcmData : Serializable {
    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""

    @Expose
    @SerializedName("device_id")
    var deviceId: String = ""

    @Expose
    @SerializedName("device_type")
    var deviceType: String = ""

    @Expose
    @SerializedName("fcm_id")
    var fcmId: String = ""

    @Expose
    @SerializedName("id")
    var id: Int = 0

    /**
     * Typed Any?, so locale stays null when the key is absent and otherwise takes whatever shape
     * Gson builds from the JSON value.
     */
    @Expose
    @SerializedName("locale")
    var locale: Any? = null

    @Expose
    @SerializedName("updated_at")
    var updatedAt: String = ""

    @Expose
    @SerializedName("user_id")
    var userId: Int = 0
}
