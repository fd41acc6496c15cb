/*
 * Holds a user record decoded by Gson from snake_case JSON keys, with a nested FcmData object.
 * Serializable lets an instance be passed whole, and every field is mutable with a default of
 * zero, an empty string or a fresh FcmData.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class User : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0
    var countryId: Int = 0

    @SerializedName("status")
    @Expose
    var status: Int = 0

    @SerializedName("is_account_completed")
    @Expose
    var isAccountCompleted: Int = 0

    @SerializedName("is_mobile_verified")
    @Expose
    var isMobileVerified: Int = 0

    @SerializedName("profile_image")
    @Expose
    var profileImage: String = ""

    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("email")
    @Expose
    var email: String = ""

    @SerializedName("dial_code")
    @Expose
    var dialCode: String = ""

    @SerializedName("mobile")
    @Expose
    var mobile: String = ""

    @SerializedName("national_id")
    @Expose
    var nationalId: String = ""

    @SerializedName("national_id_image")
    @Expose
    var national_id_image: String = ""

    @SerializedName("created_at")
    @Expose
    var createdAt: String = ""

    @SerializedName("updated_at")
    @Expose
    var updatedAt: String = ""

    /**
     * If the fcmData key is absent, the FcmData built by this initializer stays in place.
     */
    @SerializedName("fcmData")
    @Expose
    var fcmData = FcmData()

    @SerializedName("currency")
    @Expose
    var currency: String = ""
}
