/*
 * Shows the charge breakdown of a finished booking and lets the customer pay an outstanding extra
 * amount through the OPPWA checkout. The Booking in the launching intent (see open) supplies only
 * the title and the id. Each onResume fetches the full CompetedBooking from the server, stores it
 * in the booking field and fills the views through setBookingDetails. Tapping the pay button uses
 * that field to request a checkout id, stores it in AppSession, and launches the checkout activity
 * with request code 242. onActivityResult then reacts to the result code it returns.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.model.Booking
import com.weldatia.model.CompetedBooking
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.provider.Connect
import com.oppwa.mobile.connect.provider.Transaction
import com.oppwa.mobile.connect.provider.TransactionType

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_booking_complete_details.*

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

class BookingCompleteDetailsActivity : LocalizeActivity(), View.OnClickListener {

    private var currActivity: Activity = this
    private var currContext: Activity = this
    /**
     * Starts as an empty default object and is replaced by each successful detail fetch. The pay
     * button reads id and customer_pending_amount from it, so the values it sends come from the
     * latest response.
     */
    private var booking = CompetedBooking()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_complete_details)

        setListener()
    }

    /**
     * Precondition: the intent must carry a Booking under "booking", as open puts it there, or the
     * cast throws. The title uses the Arabic vehicle name only when the session locale is "ar" and
     * the English name otherwise.
     */
    private fun getData() {
        intent?.apply {
            val data = getSerializableExtra("booking") as Booking
            data.apply {
                if (AppSession.locale == "ar") {
                    tvTitle.text = this.vehicleName
                } else {
                    tvTitle.text = this.enVehicleName
                }
            }

            callBookingDetailService(data.id)
        }
    }

    /**
     * Fetching on every resume, not only in onCreate, means returning from the checkout activity
     * reloads the amounts and the pay button's visibility.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        tvPayExtraCharge.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvPayExtraCharge -> callGenerateCheckoutID(booking.id, booking.customer_pending_amount)
        }
    }

    private fun callBookingDetailService(id: Int) {

        // On a response, the body's "data" object is turned back into a string and deserialized by
        // Gson into CompetedBooking. A body without "data" makes getJSONObject throw, and a null
        // response leaves the screen unchanged.
        val call = APIClient.getClient().completeBookingDetail(id)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val responseObject = JSONObject(response)
                    val getOBJ = responseObject.getJSONObject("data")
                    val type = object : TypeToken<CompetedBooking>() {
                    }.type
                    booking = Gson().fromJson(getOBJ.toString(), type)
                    if (booking != null) {
                        setBookingDetails(booking)
                    }
                }
            }
        })
    }


    /**
     * Server timestamps are parsed as UTC in "yyyy-MM-dd HH:mm:ss" and shown in the device's zone
     * as "dd MMM yyyy, hh:mm a". For example, 10:00:00 UTC shows as 01:00 PM on a device at UTC+3.
     */
    @Throws(ParseException::class)
    private fun setBookingDetails(booking: CompetedBooking) {
        val userDetails = AppPreferences.getInstance(currActivity).getUserDetails()
        // Throws if no user details are stored; the user's currency prefixes every amount below.
        val currency = userDetails!!.currency
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val bookingDateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a")
        bookingDateFormat.timeZone = TimeZone.getDefault()

        tvKeyHandoverDate.text = bookingDateFormat.format(simpleDateFormat.parse(booking.keysHandoverTime))
        tvKeyReceivedDate.text = bookingDateFormat.format(simpleDateFormat.parse(booking.keysReceiveTime))

        // The day count comes from the same two parsed instants as the dates above, so both must
        // parse or the whole method throws.
        val totalDays = AppUtils.printDifference(currActivity, simpleDateFormat.parse(booking.keysHandoverTime), simpleDateFormat.parse(booking.keysReceiveTime))
        tvTotalDays.text = totalDays

        tvKeyHandoverKM.text = booking.keyHandoverKm.toString()
        tvKeyReceivedKM.text = booking.keyReceiveKm.toString()
        // Each of these numeric fields is force-unwrapped, so a null value from the server throws
        // here before the later rows are filled.
        tvTotalRun.text = "${AppUtils.convertDoubleToString(booking.totalVehicleRun!!.toDouble())} ${getString(R.string.km)}"
        tvExtraKM.text = "${AppUtils.convertDoubleToString(booking.extraKm!!.toDouble())} ${getString(R.string.km)}"
        tvExtraKmAmount.text = "${currency} ${AppUtils.convertDoubleToString(booking.extraKmAmount!!.toDouble())}"
        tvExtraHours.text = AppUtils.convertHoursToDate(currActivity, booking.extraHours!!.toDouble())
        tvExtraHrsAmount.text = "${currency} ${AppUtils.convertDoubleToString(booking.extraHoursAmount!!.toDouble())}"

        // A null fuel, damage or drop charge is shown as the currency followed by " 0.0" instead
        // of being left blank.
        booking.fuelCharges?.apply {
            tvFuelCharges.text = "$currency ${booking.fuelCharges}"
        } ?: tvFuelCharges.setText(currency + " 0.0")
        booking.damageCharges?.apply {
            tvDamageCharges.text = "$currency ${booking.damageCharges}"
        } ?: tvDamageCharges.setText(currency + " 0.0")
        booking.dropCharges?.apply {
            tvDropLocationCharges.text = "$currency ${booking.dropCharges}"
        } ?: tvDropLocationCharges.setText(currency + " 0.0")

        tvSubTotalAmount.text = "$currency ${booking.subtotal}"
        tvExtraCharges.text = "$currency ${booking.totalExtraCharges}"

        // The tax row needs both values. With a percentage of 15, the label becomes the tax string
        // followed by " (15%)". If either value is null, the whole row is hidden.
        if (booking.taxPercentage != null && booking.taxAmount != null) {
            tvTax.text = "${getString(R.string.tax)} (${booking.taxPercentage}%)"
            tvTaxAmount.text = "$currency ${booking.taxAmount}"
        } else {
            rlTax.visibility = View.GONE
        }
        tvTotalAmount.text = "$currency ${booking.totalAmount}"

        // A null paid amount is handed to AppUtils.setText along with just the currency.
        booking.paidAmount?.apply {
            tvPaidAmount.text = "$currency ${booking.paidAmount}"
        } ?: AppUtils.setText(tvPaidAmount, currency)

        tvSecurityAmount.text = "$currency ${booking.securityAmount}"
        tvBookingAmount.text = "$currency ${booking.totalAmount}"
        tvRefundableAmount.text = "$currency ${booking.refundableAmount}"
        tvPayableExtraCharges.text = "$currency ${booking.customer_pending_amount} "

        // The pay button appears only when the refund is initiated (1), the pending amount is
        // unpaid (0) and that amount is positive. For example, flags 1 and 0 with 250.0 show it,
        // but the same flags with 0.0 hide it.
        if (booking.is_refund_initiated == 1 && booking.is_customer_pending_amount_paid == 0 && booking.customer_pending_amount > 0) {
            tvPayExtraCharge.visibility = View.VISIBLE
        } else {
            tvPayExtraCharge.visibility = View.GONE
        }


    }

    /**
     * Asks the server for a checkout id for this booking and amount. The id is read from "data"
     * and saved in AppSession.checkoutID along with callFrom "2" before the checkout screen opens.
     */
    private fun callGenerateCheckoutID(bookingID: Int, amount: Double) {

        val call = APIClient.getClient().getBalanceChackOutID(bookingID, amount)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val id = JSONObject(response).optJSONObject("data").optString("id")
                    AppSession.checkoutID = id
                    AppSession.callFrom = "2"
                    // Insertion-ordered set holding the two card brands offered in the checkout,
                    // VISA then MASTER.
                    val paymentBrands: MutableSet<String> = LinkedHashSet()
                    paymentBrands.add("VISA")
                    paymentBrands.add("MASTER")
                    // LIVE provider mode sends the payment to the production gateway, not the test
                    // one.
                    val checkoutSettings = CheckoutSettings(id, paymentBrands, Connect.ProviderMode.LIVE)
                    //setup shopper result URL
                    checkoutSettings.shopperResultUrl = "com.weldatia://result"

                    val intent = checkoutSettings.createCheckoutActivityIntent(currActivity)
                    // The request code 242 must match the value checked in onActivityResult, or
                    // the result is ignored.
                    startActivityForResult(intent, 242)
                }
            }

        })
    }

    /**
     * Only results for request 242 are handled. Code 100 reads the transaction and resource path
     * but takes no further action here. Code 101 shows any error message and closes this screen.
     * Code 102 shows the error message and keeps the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check if the request code is the one you're waiting for (checkout).
        if (requestCode == 242) {
            when (resultCode) {
                100 -> {
                    /* transaction completed */
                    val transaction = data?.getParcelableExtra<Transaction>("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION")

                    transaction?.apply {
                        alipaySignedOrderInfo

                        /* resource path if needed */
                        val resourcePath = data?.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH")

                        if (transaction.transactionType == TransactionType.SYNC) {
                            // check the status of synchronous transaction
                            val checkoutId = transaction.paymentParams.checkoutId
                        }
                    }
                }
                101 -> {
                    val error = data?.getParcelableExtra<PaymentError?>("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")
                    if (error != null) {
                        AppUtils.showToast(currActivity, error.errorMessage, true);
                    }
                    finish()
                }
                102 -> {
                    /* error occurred */
                    val error = data?.getParcelableExtra<PaymentError?>("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")
                    if (error != null) {
                        AppUtils.showToast(currActivity, error.errorMessage, true);
                    }
                }
            }
        }

    }

    companion object {
        /**
         * Entry point for other screens: puts the Booking under the "booking" key that getData
         * reads back.
         */
        fun open(currActivity: Activity, booking: Booking) {
            val intent = Intent(currActivity, BookingCompleteDetailsActivity::class.java)
            intent.putExtra("booking", booking)
            currActivity.startActivity(intent)
        }
    }


}
