/*
 * Lets a user book the vehicle passed in the launching Intent. The user picks start and end
 * date-times, chooses pickup or drop with an address from a map, sees a live price breakdown, then
 * pays through a hosted checkout screen. Each date choice feeds getCountOfDays, which splits the
 * span into days and leftover hours and calls calculateTotalPrice; that applies the best matching
 * offer, then tax, then the security amount. Pay Now posts the booking, requests a checkout id for
 * the booking's total and starts the checkout Activity. The checkout, map and permission results
 * come back through the Activity callbacks, and the price fields are shared by all these steps.
 */
package com.weldatia.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.listener.PaymentStatusListener
import com.weldatia.model.Offers
import com.weldatia.model.Vehicle
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.PermissionUtility
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.provider.Connect
import com.oppwa.mobile.connect.provider.Transaction
import com.oppwa.mobile.connect.provider.TransactionType

import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_hire_vehicle.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class HireVehicleActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Points at this Activity and is used as the Context for dialogs, toasts, API calls and
     * launching other screens.
     */
    var currActivity: Activity = this
    /**
     * 0 when the picker sets the start date-time and 1 when it sets the end; the date row
     * listeners set it before calling datePickerFrom.
     */
    private var checkDate = 0
    /**
     * Start and end formatted with AppUtils.displayDateTimeFormat1; these strings, not the Date
     * fields, go into the booking request.
     */
    var mySelectedFromDateTime = ""
    var mySelectedToDateTime = ""
    /**
     * Chosen start and end. toDate is cleared whenever a new start is picked or an end before the
     * start is rejected, and Pay Now needs both to be set.
     */
    var fromDate: Date? = null
    var toDate: Date? = null
    /**
     * calculateTotalPrice rewrites these price fields and callBookingService reads them, so the
     * booking sends the values from the last recalculation.
     */
    private var totalAmount = 0.0
    private var bookingCost = 0.0
    private var subTotal = 0.0
    private var disCountAmt = 0.0
    private var taxAmount = 0.0
    private var taxPercent = 0.0
    private var securityAmount = 0.0
    /**
     * Whole days and leftover whole hours of the booked span, set by getCountOfDays; for example,
     * 50 hours gives 2 days and 2 hours.
     */
    private var dayCount = 0
    private var no_of_hours = 0L
    /**
     * Percentage discount of the selected offer, or 0.0 when none applies, in which case offerId
     * is empty.
     */
    private var discountVal = 0.0
    private var offerId = ""
    private var isViewMore = true
    /**
     * 1 for pickup and 2 for drop, matching the radio buttons; it starts as the vehicle's
     * pickupType.
     */
    private var pickUpType = 0
    /**
     * Drop address and coordinates from the map screen; when Pay Now is pressed, the address is
     * replaced by the text field's content.
     */
    private var dropLocation = ""
    private var drop_lat = 0.0
    private var drop_long = 0.0
    /**
     * Set from the booking response; bookingId is passed on to the checkout id request.
     */
    private var bookingId = 0
    private var bookingCode = ""
    /**
     * Vehicle from the launching Intent; calculateTotalPrice and the booking request need it to be
     * non-null.
     */
    private var vechile: Vehicle? = null
    private var lastPosition = 0
    private var currPosition = 0
    private var currContext: Activity = currActivity
    private var prevLocale: Locale? = null
    /**
     * Request code for MapsActivity results, matched in onActivityResult.
     */
    private val REQUEST_CODE_MAP = 101
    /**
     * Cached result of the location permission check; only a true value lets later taps skip the
     * check.
     */
    private var mLocationPermissionGranted: Boolean = false


    private var paymentStatusListener: PaymentStatusListener? = null


    /**
     * Views are wired before getExtra so the vehicle data and initial price can be shown; the
     * settings request then fills the drop charge text asynchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hire_vehicle)
        setListener()
        getExtra()
        callPaymentSettings()
    }

    private fun setListener() {
        btnPayNow.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        etAddressDesc.setOnClickListener(this)
        tvTitle.text=getString(R.string.hireNow)
    }


    /**
     * Reads the Serializable extra stored by open and populates the screen from it.
     */
    private fun getExtra() {
        if (intent.hasExtra("vehicle")) {
            vechile = intent.getSerializableExtra("vehicle") as Vehicle?
            hireVechileDialog(vechile!!)
        }
    }

    /**
     * Computes the first price with dayCount 0 and no hours, so the booking cost is zero and the
     * first total is built from the security amount plus tax on zero.
     */
    private fun hireVechileDialog(vechile: Vehicle) {
        calculateTotalPrice(vechile, dayCount)

        pickUpType = vechile.pickupType

        // The pickup/drop choice is offered only when the vehicle's pickupType is 2; otherwise
        // both the choice and the drop address row are hidden.
        if(vechile.pickupType==2){
            llDropLocation.visibility=View.VISIBLE
            rgPickupType.visibility=View.VISIBLE
        }else{
            llDropLocation.visibility=View.GONE
            rgPickupType.visibility=View.GONE
        }

        // Checks the radio button that matches the vehicle's type; any other value leaves both
        // unchecked.
        when (pickUpType) {
            1 -> {
                rbPickup.isChecked = true
                rbDrop.isChecked = false
                llDropLocation.visibility = View.GONE

            }

            2 -> {
                rbDrop.isChecked = true
                rbPickup.isChecked = false
                llDropLocation.visibility = View.VISIBLE
            }
        }

        // Switching mode changes only pickUpType and visibility; the price is not recalculated.
        rbDrop.setOnClickListener {
            pickUpType = 2
            llDropLocation.visibility = View.VISIBLE
            tvInfo.visibility = View.VISIBLE
        }

        rbPickup.setOnClickListener {
            pickUpType = 1
            llDropLocation.visibility = View.GONE
            tvInfo.visibility = View.GONE
        }


        AppUtils.setText(
            tvPrice,
            AppSession.currency + " " + AppUtils.convertDoubleToString(vechile.price.toDouble()) + "/" + getString(
                R.string.day
            ), ""
        )
        AppUtils.setText(
            tvSecurityAmount,
            AppSession.currency + " " + AppUtils.convertDoubleToString(vechile.securityAmount.toDouble()),
            ""
        )
        // Picking a start clears the end, which is why the end row refuses to open until a start
        // exists.
        llDateFrom.setOnClickListener {
            checkDate = 0
            datePickerFrom(checkDate)
        }

        llDateTo.setOnClickListener {
            if (fromDate != null) {
                checkDate = 1
                datePickerFrom(checkDate)
            } else {
                AppUtils.showToast(currActivity, getString(R.string.select_start_date), true)
            }

        }
    }

    /**
     * Sets discountVal, offerId and the offer views from the vehicle's offers for the current
     * dayCount. discountVal is reset first so that an earlier offer does not carry over into a
     * shorter span.
     */
    private fun setoffer(arrOffers: ArrayList<Offers>) {
        discountVal=0.0
        if (dayCount != 0) {
            // Picks the offer with the largest day threshold that does not exceed dayCount. With
            // offers for 3 days (5%) and 7 days (10%), a dayCount of 8 gets 10% and a dayCount of
            // 2 gets none. When dayCount is 0 there is no offer either.
            var currentOffer = arrOffers.filter { t -> t.days <= dayCount }
            if (currentOffer.isNotEmpty()) {
                // sortedByDescending is stable, so when two offers share the top day threshold,
                // the one listed first wins.
                currentOffer = currentOffer.sortedByDescending { it.days }
                val offer = currentOffer[0]
                offerId = offer.id.toString()
                discountVal = offer.discount

                rlDiscount.visibility = View.VISIBLE
                llOffer.visibility = View.VISIBLE
                AppUtils.setText(
                    tvDiscount,
                    "${offer.discount}% ${getString(R.string.off_on)} ${offer.days} ${getString(R.string.days_booking)}",
                    ""
                )
            } else {
                offerId = ""
                rlDiscount.visibility = View.GONE
                llOffer.visibility = View.GONE
            }
        } else {
            offerId = ""
            rlDiscount.visibility = View.GONE
            llOffer.visibility = View.GONE
        }
    }

    /**
     * setoffer runs first because the discount uses discountVal. The booking cost comes from days
     * and hours, the discount applies to it, tax applies to the discounted amount, and the
     * security amount is added last. For example, at 100 per day for 2 days 6 hours, with a 2-day
     * 10% offer, 15% tax and a security amount of 500: the cost is 200 + 600/24 = 225, the
     * discount is 22.5, tax is 30.375 on 202.5, and the total is 732.875 before rounding.
     */
    private fun calculateTotalPrice(currentVechile: Vehicle, dayCount: Int) {
        setoffer(currentVechile.offer)
        taxPercent =
            AppPreferences.getInstance(currContext).getFromPreference("tax_percent")
                .toDouble()
        // Shows the percent as parsed, for example 15.0%.
        tvTaxPercentage.text = getString(R.string.tax) + " (" + taxPercent + "%)"
        securityAmount = currentVechile.securityAmount.toDouble()
        val dailyPrice = currentVechile.price.toFloat()
        // Leftover hours are charged pro rata at one 24th of the daily price; the sum is computed
        // in Float and then widened to Double.
        bookingCost = ((dayCount * dailyPrice) + (no_of_hours * dailyPrice) / 24).toDouble()
        bookingCost = AppUtils.roundMathValueFromDouble(bookingCost)
        subTotal = bookingCost

        subTotal = AppUtils.roundMathValueFromDouble(subTotal)
        // The label shows only the day multiplier, even when leftover hours add to the cost.
        tvBookingPersonCalc.text = "( ${AppUtils.roundMathValueFromString(currentVechile.price)} X ${dayCount}) "
        tvBookingAmount.text = "${AppSession.currency} ${AppUtils.convertDoubleToString(subTotal)}"
        // discountVal is a percentage, so a value of 10 takes a tenth off subTotal.
        totalAmount = (subTotal - ((subTotal * discountVal) / 100))
        disCountAmt = ((subTotal * discountVal) / 100)
        taxAmount = ((totalAmount * taxPercent) / 100)

        taxAmount =AppUtils.roundMathValueFromDouble(taxAmount)
        // The security amount is added after tax, so it is neither discounted nor taxed.
        totalAmount = (totalAmount + taxAmount + securityAmount)

         totalAmount =AppUtils.roundMathValueFromDouble(totalAmount)

        tvTotalAmount.text = "${AppSession.currency} ${totalAmount}"
        tvDiscountAmount.text = "${AppSession.currency} ${disCountAmt}"
        val userDetails =
            AppPreferences.getInstance(currActivity).getUserDetails()
        // Tax is shown with the stored user's currency rather than AppSession.currency, and this
        // needs saved user details.
        val currency = userDetails!!.currency
        tvTaxAmount.text = "${currency} ${taxAmount}"
    }

    /**
     * Shows a date picker limited to today or later, then a 12-hour time picker that starts at the
     * current time. The combined moment becomes the start when checkDate is 0 and the end when it
     * is 1.
     */
    private fun datePickerFrom(checkDate: Int) {
        val c = Calendar.getInstance()
        val cGetTime = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            currActivity,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                cGetTime.set(Calendar.MONTH, month)
                cGetTime.set(Calendar.DATE, day)
                cGetTime.set(Calendar.YEAR, year)
                // Sets year, month and day together on the calendar that the time callback then
                // completes.
                cGetTime.set(year, month, day)
                val mTimePicker = TimePickerDialog(
                    currActivity,
                    TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                        cGetTime.set(Calendar.HOUR_OF_DAY, hour)
                        cGetTime.set(Calendar.MINUTE, minute)
                        // Zeroing seconds and milliseconds makes the difference in getCountOfDays
                        // depend only on the chosen hours and minutes.
                        cGetTime.set(Calendar.SECOND, 0)
                        cGetTime.set(Calendar.MILLISECOND, 0)

                        var myDate = AppUtils.displayDateFormat2.format(cGetTime.time)
                        val timeWithSecond = AppUtils.displayTimeFormat1.format(cGetTime.time)


                        // A new start clears the end fields and toDate, so a new end must be
                        // picked, and picking it triggers the recount.
                        if (checkDate == 0) {
                            fromDate = cGetTime.time
                            mySelectedFromDateTime =
                                AppUtils.displayDateTimeFormat1.format(cGetTime.time)
                            tvStartDate.text = myDate
                            tvStartTime.text = timeWithSecond
                            tvEndDate.text = ""
                            tvEndTime.text = ""
                            toDate = null
                        } else {
                            toDate = cGetTime.time
                            mySelectedToDateTime =
                                AppUtils.displayDateTimeFormat1.format(cGetTime.time)
                            tvEndDate.text = myDate
                            tvEndTime.text = timeWithSecond


                            // An end equal to the start is accepted and gives 0 hours; an earlier
                            // end is rejected and cleared.
                            if (fromDate!! <= toDate) {
                                getCountOfDays()

                            } else {
                                AppUtils.showToast(
                                    currActivity,
                                    getString(R.string.select_valid_date_time),
                                    true
                                )
                                tvEndDate.text = ""
                                tvEndTime.text = ""
                                toDate = null
                            }
                        }

                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false
                )
                mTimePicker.show()
            },
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DATE)
        )

        // Only dates before today are blocked; on today's date a time earlier than now can still
        // be chosen.
        datePickerDialog.datePicker.minDate = c.timeInMillis
        //launch

        datePickerDialog.show()
    }

    /**
     * Splits the span using integer division, so partial hours are dropped: 50 hours 30 minutes
     * becomes 50 hours, or 2 days and 2 hours, while 23 hours 59 minutes becomes 0 days and 23
     * hours. The price is then recomputed for the new counts.
     */
    fun getCountOfDays() {
        val differenceInMillisecond = toDate!!.time - fromDate!!.time
        val differenceInSeconds = differenceInMillisecond / 1000
        val differenceInHour = differenceInSeconds / 3600
        val differenceInDays = differenceInHour / 24
        // Under a day the span is counted in hours only and dayCount is 0, so no offer applies.
        if (differenceInHour < 24) {
            no_of_hours = differenceInHour
            dayCount = 0
            tvNoOfDays.text = "${no_of_hours} ${getString(R.string.hours)}"
        } else if (differenceInHour.toInt() == 24) {
            dayCount = 1
            no_of_hours=0
            tvNoOfDays.text = "${dayCount} ${getString(R.string.day)}"
        } else if (differenceInHour > 24) {
            dayCount = differenceInDays.toInt()
            // Hours left after the whole days; for 50 hours that is 50 - 48 = 2, and for 48 hours
            // it is 0, so only days are shown.
            no_of_hours = differenceInHour - 24 * differenceInDays

            if (no_of_hours.toInt() != 0)
                tvNoOfDays.text = "${dayCount} ${getString(R.string.day)}, ${no_of_hours} ${getString(R.string.hours)}"
            else
                tvNoOfDays.text =  "${dayCount} ${getString(R.string.day)}"
        }

      calculateTotalPrice(vechile!!, dayCount)

    }

    /**
     * Takes drop_charges from the response's data object and puts it in place of the literal word
     * attribute in the info text shown for drop mode.
     */
    private fun callPaymentSettings() {
        val call = APIClient.getClient().getSettings()
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val obj = JSONObject(response).optJSONObject("data")
                    val docString = getString(R.string.info)
                    val attribute = obj.getString("drop_charges")
                    tvInfo.text=docString.replace("attribute", attribute)
                }
            }
        })
    }

    /**
     * Sends the booking with the values from the latest calculation; the discount goes as an empty
     * string when it is 0.0. A missing vehicle throws before any request is made.
     */
    private fun callBookingService() {
        var discountAmt: String? = ""
        if (disCountAmt != 0.0)
            discountAmt = disCountAmt.toString()

        val call = APIClient.getClient().vechileBooking(
            ApiUtils.getBookingPram(
                vechile?.id ?: throw NullPointerException(),
                pickUpType.toString(),
                mySelectedFromDateTime,
                mySelectedToDateTime,
                dayCount.toString(),
                no_of_hours.toString(),
                offerId,
                subTotal.toString(),
                securityAmount.toString(),
                discountAmt.toString(),
                totalAmount.toString(),
                taxAmount.toString(),
                dropLocation,
                drop_lat,
                drop_long
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val mainObject = JSONObject(response)
                    val message = mainObject.getString("message")
                    val obj = mainObject.getJSONObject("data")

                    bookingId = obj.getInt("id")
                    bookingCode = obj.getString("booking_code")

                    // Marks the in-memory vehicle as no longer available.
                    vechile?.isAvailable = 0

                    // Payment starts only after the server has created the booking, and it uses
                    // the booking's id and the locally computed total.
                    callGenerateCheckoutID(bookingId, totalAmount)

                }
            }
        })
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.ivBack -> {
                onBackPressed()
                finish()
            }

            R.id.etAddressDesc -> {
                // The first tap checks the permission and opens the map when it is granted;
                // otherwise it requests it, and the map opens from onRequestPermissionsResult.
                if (mLocationPermissionGranted) {
                    MapsActivity.open(currActivity,REQUEST_CODE_MAP)
                } else {
                    mLocationPermissionGranted =
                        PermissionUtility.checkLocationPermission(currActivity)
                    if (mLocationPermissionGranted) MapsActivity.open(currActivity,REQUEST_CODE_MAP)
                }

            }

            // Both dates are required, and whatever the address field holds is sent as the drop
            // location, even in pickup mode.
            R.id.btnPayNow -> {
                if (fromDate != null && toDate != null) {
                    dropLocation = etAddressDesc.text.toString()
                    callBookingService()
                    
                } else {
                    AppUtils.showToast(currActivity, getString(R.string.select_dates), true)

                }
            }


        }
    }


    /**
     * Requests a checkout id for the booking and amount, and stores it in AppSession with callFrom
     * "1". It then opens the SDK's checkout screen in LIVE provider mode, accepting the VISA and
     * MASTER brands, with a shopper result URL in the app's own scheme.
     */
    private fun callGenerateCheckoutID(bookingID: Int, amount: Double) {
        val call = APIClient.getClient().getCheckoutID(bookingID,amount)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonData = JSONObject(response)
                    val obj = jsonData.optJSONObject("data")
                    val checkoutID: String = obj.optString("id")

                    AppSession.checkoutID = checkoutID
                    AppSession.callFrom = "1"



                    val brands = LinkedHashSet<String>()
                    brands.add("VISA")
                    brands.add("MASTER")

                    val checkoutSettings = CheckoutSettings(
                        checkoutID,brands,  Connect.ProviderMode.LIVE

                    )

                    checkoutSettings.setShopperResultUrl("com.weldatia://result");

                    val intent = checkoutSettings.createCheckoutActivityIntent(currActivity)
                    // 242 is the checkout screen's request code
                    startActivityForResult(intent, 242)

                }
            }
        })
    }

    /**
     * Handles results from the checkout screen and from the map screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 242) {
            // result codes sent back by the checkout screen
            when (resultCode) {
                // Reads the transaction and resource path from the result; for a SYNC transaction,
                // the checkout id comes from the transaction's payment params. Nothing more
                // happens here, and the screen stays open.
                100 -> {
                    var transaction: Transaction? = null
                    var alipayOrderInfo: String? = ""
                    var resourcePath: String? = ""
                    var checkoutId: String? = ""



                    if (data != null) {
                        transaction =
                            data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION")
                        if (transaction != null) {



                            alipayOrderInfo = transaction.getAlipaySignedOrderInfo()
                            resourcePath =
                                data.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH")


                            if (transaction.getTransactionType() === TransactionType.SYNC) {
                                val params = transaction.getPaymentParams();
                                checkoutId = params.checkoutId;
                            }

                        }
                    }

                }

                // Shows the attached error message, if there is one, then closes this screen.
                101 -> {
                    var error: PaymentError? = null
                    if (data != null) {
                        error =
                            data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")

                    }

                    if (error != null) {
                        AppUtils.showToast(currActivity, error.errorMessage, true)


                    }
                    finish()
                }


                // Shows the attached error message, if there is one, but keeps this screen open.
                102 -> {
                    var error: PaymentError? = null
                    if (data != null) {
                        error =
                            data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")

                    }

                    if (error != null) {
                        AppUtils.showToast(currActivity, error.errorMessage, true)
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_MAP) {
            // The address extra must be present; missing coordinates default to 0.0.
            if (resultCode == RESULT_OK && data != null) {
                dropLocation = data.getStringExtra("address")!!
                drop_lat = data.getDoubleExtra("latitude", 0.0)
                drop_long = data.getDoubleExtra("longitude", 0.0)

                etAddressDesc.setText(dropLocation)
            }
        }
    }

    /**
     * Only calls the superclass; the new intent is neither stored nor read.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }


    /**
     * Opens the map when the location permission request returns a first result that is not
     * denied. mLocationPermissionGranted is not updated here, so the next tap on the address field
     * checks the permission again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,

        permissions: Array<String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtility.REQUEST_LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_DENIED) {

                MapsActivity.open(currActivity,REQUEST_CODE_MAP)
            }
        }
    }

    companion object {
        /**
         * Starts this screen with the vehicle stored under the key that getExtra reads.
         */
        fun open(currActivity: Activity,vehicle: Vehicle) {
            val intent = Intent(currActivity, HireVehicleActivity::class.java)
            intent.putExtra("vehicle", vehicle)
            currActivity.startActivity(intent)
        }
    }
}
