/*
 * Carries the charge and settlement figures of a finished booking as Gson reads them from JSON,
 * with each @SerializedName binding a field to its snake_case key. Keys absent from the JSON leave
 * the Kotlin default in place. Most money values are kept as text, so a caller must parse them
 * before doing arithmetic.
 */
package com.weldatia.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CompetedBooking : Serializable {
    @Expose
    @SerializedName("booking_code")
    var bookingCode: String? = null

    /**
     * One of only two Double fields, so this pending amount can be summed directly, unlike the
     * String amounts around it; a JSON value of 250 reads as 250.0.
     */
    @Expose
    @SerializedName("customer_pending_amount")
    var customer_pending_amount: Double = 0.0

    @Expose
    @SerializedName("damage_charges")
    var damageCharges: String? = null

    @Expose
    @SerializedName("drop_charges")
    var dropCharges: String? = null

    @Expose
    @SerializedName("extra_hours")
    var extraHours: String? = null

    @Expose
    @SerializedName("extra_hours_amount")
    var extraHoursAmount: String? = null

    @Expose
    @SerializedName("extra_km")
    var extraKm: String? = null

    @Expose
    @SerializedName("extra_km_amount")
    var extraKmAmount: String? = null

    @Expose
    @SerializedName("fuel_charges")
    var fuelCharges: String? = null

    @Expose
    @SerializedName("id")
    var id: Int = 0

    /**
     * This flag and the two below it are Ints, not Booleans, so callers test them against numbers
     * such as 0 instead of true or false.
     */
    @Expose
    @SerializedName("is_amount_refunded")
    var isAmountRefunded: Int = 0

    @Expose
    @SerializedName("is_customer_pending_amount_paid")
    var is_customer_pending_amount_paid: Int = 0

    @Expose
    @SerializedName("is_refund_initiated")
    var is_refund_initiated: Int = 0

    /**
     * Odometer readings are whole numbers, and because the field is a primitive Int, a JSON null
     * leaves it at 0.
     */
    @Expose
    @SerializedName("key_handover_km")
    var keyHandoverKm: Int = 0

    @Expose
    @SerializedName("key_receive_km")
    var keyReceiveKm: Int = 0

    @Expose
    @SerializedName("keys_handover_time")
    var keysHandoverTime: String? = null

    @Expose
    @SerializedName("keys_receive_time")
    var keysReceiveTime: String? = null

    @Expose
    @SerializedName("no_of_days")
    var noOfDays: Int = 0

    @Expose
    @SerializedName("refund_date")
    var refundDate: String? = null

    @Expose
    @SerializedName("refundable_amount")
    var refundableAmount: String? = null

    @Expose
    @SerializedName("tax_amount")
    var taxAmount: String? = null

    @Expose
    @SerializedName("tax_percentage")
    var taxPercentage: String? = null

    /**
     * Unlike the Int noOfDays, this can hold a fraction, so a JSON 1.5 stays 1.5.
     */
    @Expose
    @SerializedName("total_days")
    var totalDays: Double = 0.0

    @Expose
    @SerializedName("total_extra_charges")
    var totalExtraCharges: String? = null

    @Expose
    @SerializedName("total_vehicle_run")
    var totalVehicleRun: String? = null

    /**
     * From here down the fields are non-null Strings that default to empty, so an absent key
     * yields an empty string, which does not parse as a number.
     */
    @Expose
    @SerializedName("no_of_hours")
    var noOfHours: String = ""

    @Expose
    @SerializedName("subtotal")
    var subtotal: String = ""

    @Expose
    @SerializedName("discount_amount")
    var discountAmount: String = ""

    @Expose
    @SerializedName("security_amount")
    var securityAmount: String = ""

    @Expose
    @SerializedName("paid_amount")
    var paidAmount: String = ""

    @Expose
    @SerializedName("total_amount")
    var totalAmount: String = ""

    @Expose
    @SerializedName("total_hours")
    var totalHours: String = ""
}
