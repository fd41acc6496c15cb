/*
 * Shows one booking's full details and lets the renter act on it. The activity is opened through
 * open with a Booking extra. getData uses only that booking's id to fetch the full record. The
 * record's "data" object is parsed with Gson, rendered by setValues and stored in currBooking.
 * Every click handler reads currBooking, so until the response arrives they see the copy from the
 * intent. The actions are: cancelling (server call, then local status 6 and a re-render), opening
 * KeyActivity, routing to the pickup or drop point in a maps app after GPS and permission checks,
 * and dialling the owner. A result with request code 111 and RESULT_OK repeats the fetch.
 */
package com.weldatia.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CarFeaturesAdapter
import com.weldatia.adapter.DocumentsAdapter
import com.weldatia.model.Booking
import com.weldatia.model.Documents
import com.weldatia.model.Features
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.GPSTracker
import com.weldatia.utils.PermissionUtility
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_booking_details.*

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

/**
 * The missing-permission lint check is switched off for the whole class. The runtime location
 * check goes through PermissionUtility.checkLocationPermission in sendIntent before GPSTracker is
 * created.
 */
@SuppressLint("MissingPermission")
class BookingDetailsActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * Device coordinates are filled in sendIntent from GPSTracker and used as the route start
     * (saddr).
     */
    private var latitude = 0.0
    private var longitude = 0.0
    private lateinit var gps: GPSTracker
    /**
     * Cached result of the permission check. Once it is true it is never reset while this activity
     * lives.
     */
    private var mLocationPermissionGranted = false
    private val currActivity = this
    /**
     * This is the same object as currActivity; both refer to this activity.
     */
    private val currContext = currActivity
    private var carFeaturesAdapter: CarFeaturesAdapter? = null
    private var documentsAdapter: DocumentsAdapter? = null

    /**
     * Backing list handed to CarFeaturesAdapter. setValues clears and refills it on each render.
     */
    private val arrFeatures = ArrayList<Features>()
    private val arrDocuments = ArrayList<Documents>()
    /**
     * Starts as an empty Booking. It is replaced first by the intent extra and then by the server
     * record.
     */
    private var currBooking = Booking()

    /**
     * setContentView has to come first because setValues and setListener reach the layout's views
     * through synthetic properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)
        getData()
        setListener()
    }

    private fun getData() {
        if (intent != null) {
            // The booking from the intent is never rendered. Only its id is used, and it stays in
            // currBooking until the detail response replaces it.
            currBooking = intent.getSerializableExtra("currentBooking") as Booking
            callBookingDetailService(currBooking.id)
        }
    }

    private fun callBookingDetailService(bookingId: Int) {
        // The request body is built from the booking id by ApiUtils; the cancel call in
        // callCancelBookingService is built the same way.
        val call: Call<String> = APIClient.getClient().bookingDetail(ApiUtils.getVechileDetails(bookingId))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(strResponse: String?) {
                if (strResponse != null) {
                    val mainObj = JSONObject(strResponse)
                    val mGson = Gson()
                    val vehicle: Booking? = mGson.fromJson(
                        mainObj.optJSONObject("data").toString(),
                        object : TypeToken<Booking>() {}.type
                    )
                    if (vehicle != null) {
                        // setValues renders from its parameter, so assigning currBooking
                        // afterwards does not affect the display; it matters for the click
                        // handlers.
                        setValues(vehicle)
                        currBooking = vehicle
                    }
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setValues(currBooking: Booking) {
        if (currBooking.documents != null && currBooking.documents.size > 0) {
            arrDocuments.clear()
            arrDocuments.addAll(currBooking.documents)
            initDocumentsRecycler()
        } else {
            llDocuments.visibility = View.GONE
        }

        // A code "AB12" is shown as "#AB12".
        tvBookingCode.text = "#" + currBooking.bookingCode

        if (currBooking.features != null && currBooking.features.size > 0) {
            arrFeatures.clear()
            arrFeatures.addAll(currBooking.features)
            initCarFeaturesRecycler()
        } else
            llCarFeature.visibility = View.GONE

        // Visibility depends on pickup_location alone, even for drop bookings, where the route
        // uses the drop coordinates.
        if (currBooking.pickup_location != null) {
            ivTrack.visibility = View.VISIBLE
        }else{
            ivTrack.visibility = View.GONE
        }

        // These are exact string comparisons, so "0.0" does not count as zero. The booked hours
        // are shown before the hrs label: "1.50" gives 1.5.
        if (currBooking.no_of_days != "0" && currBooking.noOfHours != "0.00") {
            var hour = currBooking.noOfHours.toFloat()
            with(tvHireFor) {
                // For example, days "3" and hours "1.50" produce "3 <day>, 1.5 <hrs>", with the
                // words taken from string resources.
                AppUtils.setText(
                    tvHireFor,
                    currBooking.no_of_days + " " + getString(R.string.day) + ", " + hour + " " + getString(
                        R.string.hrs),""
                )
            }
        }else if (currBooking.noOfHours == "0.00") {
            with(tvHireFor) {
                AppUtils.setText(
                    tvHireFor,
                    currBooking.no_of_days + " " + getString(R.string.day)
                )
            }
        }else if (currBooking.no_of_days == "0") {
            // Here hours are never "0.00", so the result is non-zero. For example, "0.50" * 60
            // gives 30.0, shown with the minute label.
            var hour = (currBooking.noOfHours.toFloat()) * 60
            with(tvHireFor) {
                AppUtils.setText(
                    tvHireFor,hour.toString() + " " + getString(R.string.minute))
            }
        }

        // With days "0" the hours are shown in minutes: "2.00" gives 120.0.
        AppUtils.setText(tvModel, currBooking.model_year, "")
        // Mileage is shown as a distance per litre using the km and l resources.
        AppUtils.setText(
            tvMilage,
            AppUtils.convertDoubleToString(currBooking.milage.toDouble()) + " " + getString(R.string.km) + "/" + getString(
                R.string.l)
        )
        AppUtils.setText(
            tvTotalRun,
            AppUtils.convertDoubleToString(currBooking.total_run.toDouble()) + " " + getString(
                R.string.km
            )
        )

        // The stored user details are required; !! throws if none are saved. The currency string
        // prefixes every amount below.
        val userDetails = AppPreferences.getInstance(currActivity).userDetails
        val currency = userDetails!!.currency

        etSecurityAmount.text = currency + " " + AppUtils.convertDoubleToString(currBooking.securityAmount.toDouble())
        tvSubTotalAmount.text =
            currency + " " + AppUtils.convertDoubleToString(currBooking.subtotal.toDouble())

        // The tax row is shown only when both the percentage and the amount are present. The
        // amount is printed as received, without convertDoubleToString.
        if(currBooking.taxAmount != null && currBooking.taxPercentage != null){
            tvTax.text = getString(R.string.tax) + " " + currBooking.taxPercentage + "%"
            tvTaxAmount.text = currency + " " + currBooking.taxAmount
        }else{
            rlTax.visibility = View.GONE
        }

        tvTotalAmount.text =
            currency + " " + AppUtils.convertDoubleToString(currBooking.totalAmount.toDouble())

        // Owner fields are filled only when each is present. When owner is null, llOwner keeps
        // whatever visibility the layout or an earlier call gave it.
        if (currBooking.owner != null) {
            llOwner.visibility = View.VISIBLE
            if (currBooking.owner.name != null)
                tvCarOwnerName.text = currBooking.owner.name
            if (currBooking.owner.dialCode != null && currBooking.owner.mobile != null)
                tvContact.text = "+" + currBooking.owner.dialCode + " " + currBooking.owner.mobile

            if (currBooking.owner.address != null) {
                tvAddress.text = currBooking.owner.address.toString()
            } else {
                llAddress.visibility = View.GONE
            }
        }

        // Fuel codes 1 to 5 map to labels. Any other value leaves tvFuel as it was.
        if (currBooking.fuel_type == 1)
            AppUtils.setText(tvFuel, getString(R.string.petrol))
        else if (currBooking.fuel_type == 2)
            AppUtils.setText(tvFuel, getString(R.string.diesel))
        else if (currBooking.fuel_type == 3)
            AppUtils.setText(tvFuel, getString(R.string.cng))
        else if (currBooking.fuel_type == 4)
            AppUtils.setText(tvFuel, getString(R.string.electricity))
        else if (currBooking.fuel_type == 5)
            AppUtils.setText(tvFuel, getString(R.string.hybrid))

        // Only the "ar" locale uses the non-prefixed names. Every other locale uses the en*
        // fields.
        if (AppSession.getLocale() == "ar") {
            AppUtils.setText(tvTitle, currBooking.vehicleName, "")
            if (currBooking.brandName.isNullOrEmpty().not())
                tvCarBrand.text = currBooking.brandName.toString()
        } else {
            AppUtils.setText(tvTitle, currBooking.enVehicleName, "")
            if (currBooking.enBrandName.isNullOrEmpty().not())
                tvCarBrand.text = currBooking.enBrandName.toString()
        }

        // pickupType 1 means pickup; any other value is treated as drop. sendIntent splits the
        // route target the same way.
        if (currBooking.pickupType == 1) {
            tvHireType.text = getString(R.string.pickup)
            tvPickText.text = getString(R.string.pickLocation)
            AppUtils.setText(tvPickLocation, currBooking.pickup_location, "")
        } else {
            tvHireType.text = getString(R.string.drop)
            tvPickText.text = getString(R.string.drop_location)
            AppUtils.setText(tvPickLocation, currBooking.drop_location, "")
        }

        // Status decides the buttons: 1 shows cancel only. 2 adds "receive key" when
        // owner_keys_status is 2 and user_key_status is 1. 3 adds "handover" when
        // owner_keys_status is 3 and user_key_status is not 2. Any other status, such as 6 after a
        // cancel, hides both. onClick repeats these exact conditions, so both places must change
        // together.
        if (currBooking.status == 1) {
            btnCancelBooking.visibility = View.VISIBLE
            btnKeyReceived.visibility = View.GONE
        } else if (currBooking.status == 2) {
            btnCancelBooking.visibility = View.VISIBLE
            if (currBooking.owner_keys_status == 2 && currBooking.user_key_status == 1) {
                tvBtnKey.text = getString(R.string.recieve_key)
                btnKeyReceived.visibility = View.VISIBLE
            } else {
                btnKeyReceived.visibility = View.GONE
            }
        } else if (currBooking.status == 3) {
            btnCancelBooking.visibility = View.VISIBLE
            if (currBooking.owner_keys_status == 3 && currBooking.user_key_status != 2) {
                tvBtnKey.text = getString(R.string.handover)
                btnKeyReceived.visibility = View.VISIBLE
            } else {
                btnKeyReceived.visibility = View.GONE
            }
        } else {
            btnCancelBooking.visibility = View.GONE
            btnKeyReceived.visibility = View.GONE
        }

        var startDate =
            AppUtils.convertDateFormat(currBooking.toDate, AppUtils.serverDateTimeFormat, AppUtils.durationDateFormat1)
        var endDate = AppUtils.convertDateFormat(
            currBooking.fromDate,
            AppUtils.serverDateTimeFormat,
            AppUtils.durationDateFormat1
        )
        // Server dates are UTC; they are shown in the device's time zone
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // The display uses a 12-hour clock with an AM/PM marker, in the device's default zone.
        var displayFormat = SimpleDateFormat("dd MMM hh:mm a")
        displayFormat.setTimeZone(TimeZone.getDefault())
        Log.e("TIME:", displayFormat.format(simpleDateFormat.parse(currBooking.fromDate)))


        var bookingDate =
            AppUtils.convertDateFormat(currBooking.createdAt, AppUtils.serverDateTimeFormat, AppUtils.displayDateFormat2)

        // SimpleDateFormat.parse throws ParseException for text that does not match "yyyy-MM-dd
        // HH:mm:ss". Nothing here catches it, so a malformed date ends setValues at this point.
        AppUtils.setText(tvDuration, displayFormat.format(simpleDateFormat.parse(currBooking.fromDate)).toString() + " - " + displayFormat.format(simpleDateFormat.parse(currBooking.toDate)).toString(), "")
        AppUtils.setText(tvBookingDate, displayFormat.format(simpleDateFormat.parse(currBooking.createdAt)).toString(), "")
    }


    private fun initDocumentsRecycler() {
        // Because the third argument (reverseLayout) is true, items are laid out starting from the
        // end of the row.
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, true)
        rvDocuments.layoutManager = mLayoutManager
        // A new adapter is created on each render, wrapping the shared arrDocuments list.
        documentsAdapter = DocumentsAdapter(currContext, arrDocuments)
        rvDocuments.adapter = documentsAdapter
    }

    private fun initCarFeaturesRecycler() {
        // The features are shown in three columns.
        val mLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(currActivity, 3)
        rvCarFeatures.layoutManager = mLayoutManager
        carFeaturesAdapter = CarFeaturesAdapter(currContext, arrFeatures)
        rvCarFeatures.adapter = carFeaturesAdapter
    }

    /**
     * All five clickable views are routed to onClick, which tells them apart by view id.
     */
    private fun setListener() {
        ivBack.setOnClickListener(this)
        btnCancelBooking.setOnClickListener(this)
        btnKeyReceived.setOnClickListener(this)
        ivTrack.setOnClickListener(this)
        llContact.setOnClickListener(this)
    }

    /**
     * Only the GPS provider is checked; network location is not taken into account. When GPS is
     * off, this returns false and shows the settings dialog, so the track action stops there.
     */
    fun statusCheck(): Boolean {
        var flag = true
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            flag = false
            buildAlertMessageNoGps()
        }
        return flag
    }

    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.dialogTitle)
        builder.setMessage(getString(R.string.dialogMessage))
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        // The dialog has only this button and cannot be cancelled, so the user can leave it only
        // by going to location settings. Coming back does not retry the track action; the user
        // must tap again.
        builder.setPositiveButton(
            getString(R.string.okay)
        ) { dialog, id ->
            startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            )
        }
        val alert = builder.create()
        alert.setCancelable(false)
        alert.show()
    }

    /**
     * The recursive call at the end runs at most once, because the second call enters the granted
     * branch. If permission is still refused, nothing opens, and the next tap checks again.
     */
    private fun sendIntent() {
        // The flag starts false and is set only in the else branch. When the permission is
        // already granted there, the map opens on the same tap.
        if (mLocationPermissionGranted) {
            // A new GPSTracker is created on each tap, and its coordinates are read right after it
            // is constructed.
            gps = GPSTracker(currActivity)
            latitude = gps.latitude
            longitude = gps.longitude

            if (currBooking.pickupType == 1) {
                // The %s specifier formats the device's Double coordinates with toString, so the
                // decimal point stays a dot in any locale.
                val strUri = String.format(
                    "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                    latitude,
                    longitude,
                    currBooking.pickup_latitude,
                    currBooking.pickup_longitude
                )
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                currActivity.startActivity(intent)
            } else {
                val strUri = String.format(
                    "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                    latitude,
                    longitude,
                    currBooking.drop_latitude,
                    currBooking.drop_longitude
                )
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                currActivity.startActivity(intent)
            }



        } else {
            mLocationPermissionGranted = PermissionUtility.checkLocationPermission(currActivity)
            if (mLocationPermissionGranted) sendIntent()
        }
    }

    /**
     * The server is asked to cancel the booking by its id. On a response, the booking is marked
     * cancelled locally without fetching it again.
     */
    private fun callCancelBookingService() {
        val call =
            APIClient.getClient().cancelBookingService(ApiUtils.getVechileDetails(currBooking.id))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(strResponse: String?) {
                if (strResponse != null) {
                    // The message is read but not used. org.json getString throws when "message"
                    // is missing, which would skip the status change below.
                    JSONObject(strResponse).getString("message")
                    // Status 6 falls into the last branch of setValues, which hides both action
                    // buttons.
                    currBooking.status = 6
                    setValues(currBooking)
                }
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.btnCancelBooking -> {
                callCancelBookingService()
            }
            R.id.btnKeyReceived -> {
                // These conditions are the same ones setValues uses to show the button. Receiving
                // opens KeyActivity with 2, and handover opens it with 1.
                if (currBooking.status == 2 && currBooking.owner_keys_status == 2 && currBooking.user_key_status == 1) {
                    KeyActivity.open(currActivity, currBooking.id, 2)
                } else if (currBooking.status == 3 && currBooking.owner_keys_status == 3 && currBooking.user_key_status != 2) {
                    KeyActivity.open(currActivity, currBooking.id, 1)
                }
            }
            R.id.ivTrack -> {
                // The GPS check runs first; the permission check and the map launch happen in
                // sendIntent.
                if (statusCheck()) {
                    sendIntent()
                }
            }
            R.id.llContact -> {
                // ACTION_DIAL only opens the dialer with the number filled in, for example
                // "+<dialCode> <mobile>". The user still places the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data =
                    Uri.parse("tel:+" + currBooking.owner.dialCode + " " + currBooking.owner.mobile)
                startActivity(intent)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // getData reads the same intent extra again, so the refetch uses the original booking id.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            getData()
        }
    }


    companion object {

        /**
         * The booking travels as a Serializable extra under "currentBooking", the key getData
         * reads back.
         */
        fun open(currActivity: Activity, vehicle: Booking) {
            val intent = Intent(currActivity, BookingDetailsActivity::class.java)
            intent.putExtra("currentBooking", vehicle)
            currActivity.startActivity(intent)
        }
    }
}
