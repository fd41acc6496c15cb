/*
 * Shows one rental vehicle's details and carries a booking through to card checkout. Only the id
 * of the vehicle in the launching intent is used: a details request returns the full record, which
 * fills the banner pager, comments, features, documents and text fields, and is kept in
 * vehicleDetails and currentVechile. The booking dialog collects a date range. Its day and hour
 * counts feed a shared set of price fields (subtotal, discount, tax, security, total), and the
 * booking request sends those same fields. The returned id and code start the checkout, whose
 * result arrives in onActivityResult. Hiring needs a stored user and a checked security box, and
 * route display needs the GPS provider on and location permission.
 */
package com.weldatia.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CarFeaturesAdapter
import com.weldatia.adapter.CommentsAdapter
import com.weldatia.adapter.DocumentsAdapter
import com.weldatia.adapter.ViewPagerAdapter
import com.weldatia.fragments.BannerFragment
import com.weldatia.listener.PaymentStatusListener
import com.weldatia.model.City
import com.weldatia.model.Comments
import com.weldatia.model.Documents
import com.weldatia.model.Features
import com.weldatia.model.Vehicle
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.GPSTracker
import com.weldatia.utils.PermissionUtility
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.provider.Connect
import com.oppwa.mobile.connect.provider.Transaction
import com.oppwa.mobile.connect.provider.TransactionType

import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale

import kotlinx.android.synthetic.main.activity_car_details.*
import kotlinx.android.synthetic.main.dialog_pay.view.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

/**
 * Implements View.OnClickListener itself so that one handler can route every button wired in
 * setListener by view id.
 */
class CarDetailsActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * currActivity and currContext both refer to this activity and are used interchangeably as the
     * context for adapters, dialogs and preferences.
     */
    internal var currActivity: Activity = this
    private val currContext: Activity = this
    /**
     * Image entries for the banner pager, cleared and refilled from each details response.
     */
    private var arrBanner = ArrayList<String>()
    private var arrComments = ArrayList<Comments>()
    private var arrFeatures = ArrayList<Features>()
    private var arrDocuments = ArrayList<Documents>()
    /**
     * Page index last reported by onPageScrolled; the Next button compares it with lastPosition.
     */
    private var currPosition: Int = 0
    private lateinit var bannerAdapter: ViewPagerAdapter
    private lateinit var commentsAdapter: CommentsAdapter
    /**
     * Set to the banner page count in setupBanner, which is one past the last valid page index.
     */
    private var lastPosition: Int = 0
    private lateinit var carFeaturesAdapter: CarFeaturesAdapter
    private lateinit var documentsAdapter: DocumentsAdapter
    private lateinit var vechile: Vehicle
    /**
     * Start and end values sent unchanged as the booking's range in callBookingService.
     */
    internal var mySelectedFromDateTime: String = ""
    internal var mySelectedToDateTime: String = ""
    /**
     * Full record from the details response; the pickup type and the record handed to
     * HireVehicleActivity come from here.
     */
    private var vehicleDetails: Vehicle = Vehicle()
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var pickLatitude: Double = 0.toDouble()
    private var pickLongitude: Double = 0.toDouble()
    lateinit var dialog : AlertDialog
    private var mLocationPermissionGranted: Boolean = false
    private lateinit var gps: GPSTracker
    private var dropLocation: String = ""
    /**
     * Inflated in onCreate so it is initialised before anything reads it, then replaced by a fresh
     * view each time the booking dialog opens; calculateTotalPrice reads its tax views.
     */
    internal lateinit var dialogView: View
    private lateinit var fromTextView: TextView
    private lateinit var toTextView: TextView
    private lateinit var tvNoOfDays: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvBookingAmount: TextView
    private lateinit var tvBookingPersonCalc: TextView
    private lateinit var tvDiscount: TextView
    private lateinit var llOffer: LinearLayout
    /**
     * Both must be set before the pay button sends a booking and before getCountOfDays runs, which
     * dereferences them with !!.
     */
    internal var fromDate: Date? = null
    internal var toDate: Date? = null
    /**
     * Hours left over after whole days, billed pro rata at the day price divided by 24.
     */
    private var no_of_hours: Int = 0
    /**
     * Same record as vehicleDetails after a load; prices, offers and the booking's vehicle id are
     * read from it.
     */
    private var currentVechile = Vehicle()
    /**
     * 0 when the start field opened the date picker, 1 when the end field did.
     */
    private var checkDate: Int = 0
    /**
     * Whole days in the selected range; 0 when the range is under 24 hours.
     */
    private var dayCount: Int = 0
    private var booking_cost: Double = 0.toDouble()
    /**
     * Id of the offer applied to the current range, empty when none applies; sent with the
     * booking.
     */
    private var offer_id: String = ""
    private var offerPercent: Double = 0.0
    private var taxPercent: Double = 0.0
    private var subTotal: Double = 0.0
    private var securityAmount: Double = 0.0
    /**
     * Discounted subtotal plus tax plus security; sent with the booking and used as the checkout
     * amount.
     */
    private var totalAmount: Double = 0.0
    private var taxAmount: Double = 0.0
    private var bookingId = 0
    /**
     * Seeded from the vehicle's pickup type (1 pickup, 2 drop, anything else both) and overwritten
     * by the dialog's radio buttons; sent with the booking.
     */
    private var pickUpType: Int = 0
    private var drop_lat: Double = 0.0
    private var drop_long: Double = 0.0
    /**
     * True while the features list is collapsed, so the first View More tap expands it.
     */
    private var isViewMore: Boolean = true
    /**
     * The safe call in onActivityResult skips forwarding while this is null.
     */
    private var paymentStatusListener: PaymentStatusListener? = null
    /**
     * Returned by the booking request and forwarded again with the payment result.
     */
    private var bookingCode = ""
    private var prevLocale: Locale? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_details)
        val inflater = currActivity.layoutInflater
        dialogView = inflater.inflate(R.layout.dialog_pay, null)
        getIntentData()
        setListener()
    }

    private fun getIntentData() {
        if (intent != null) {
            // The cast throws if the extra is missing or is not a Vehicle; open in the companion
            // object stores it under this same key.
            vechile = intent.getSerializableExtra("vehicle") as Vehicle
            callVechileDetailsService(vechile)
        }
    }

    /**
     * Loads the vehicle details, images and comments
     */

    private fun callVechileDetailsService(vehicle: Vehicle) {

        // Only the id of the intent's vehicle is sent; everything on screen comes from the
        // response handled below.
        val call = APIClient.getClient().vechileDetails(ApiUtils.getVechileDetails(vehicle.id))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // Expected shape: a data object holding a vehicle object and a comments object
                    // whose data array lists the comments; org.json's getJSONObject and
                    // getJSONArray throw JSONException when a key is absent.
                    val jsonObject = JSONObject(response)
                    val datObj = jsonObject.getJSONObject("data")
                    val vehicle = Gson().fromJson<Vehicle>(
                        datObj.getJSONObject("vehicle")
                            .toString(),
                        object : TypeToken<Vehicle>() {}.type
                    )
                    vehicleDetails = vehicle
                    // Cleared before refilling so a repeated load does not duplicate pages;
                    // setupBanner runs even when there are no images and then builds an empty
                    // pager.
                    arrBanner.clear()
                    if (vehicleDetails.images.size > 0) {
                        arrBanner.addAll(vehicleDetails.images)
                    }
                    setupBanner()

                    val commentsObj = datObj.getJSONObject("comments")
                    if (commentsObj != null) {
                        val commentsList = Gson().fromJson<ArrayList<Comments>>(
                            commentsObj
                                .getJSONArray("data")
                                .toString(), object : TypeToken<ArrayList<Comments>>() {}.type
                        )
                        // When there are no comments, both the comment block and the view with id
                        // view are hidden.
                        if (commentsList.size > 0) {
                            llComment.visibility = View.VISIBLE
                            arrComments.clear()
                            arrComments.addAll(commentsList)
                            initCommentRecycler()
                        } else {
                            llComment.visibility = View.GONE
                            view.visibility = View.GONE
                        }
                    }

                    // Stored as currentVechile before display so later pricing reads the same
                    // record that was shown.
                    currentVechile = vehicle
                    setVechileData(vehicle)
                }
            }
        })
    }

    /**
     * Shows the vehicle details on the screen
     */

    private fun setVechileData(vehicle: Vehicle) {

        // The verified badge shows only when isVerified is exactly 1.
        if (vehicle.isVerified !=1) {
            llVerified.visibility = View.GONE
        }
        else {
            llVerified.visibility = View.VISIBLE
        }
        // Numeric strings are parsed and then truncated, so a milage of "12.7" shows as 12; a
        // non-numeric value throws NumberFormatException.
        AppUtils.setText(
            tvMilage, "${vehicle.milage.toDouble().toInt()} ${getString(R.string.km)}" +
                    "/${getString(R.string.l)}", ""
        )
        AppUtils.setText(
            tvPriceD,
            "${AppSession.currency} " + AppUtils.convertDoubleToString(vehicle.price.toDouble()) + "/${getString(
                R.string.day
            )}",
            ""
        )

        AppUtils.setText(
            tvTotalRun,
            "${vehicle.totalRun.toDouble().toInt()} ${getString(R.string.km)}",
            ""
        )

        AppUtils.setText(
            tvSecurityAmnt,
            "${AppSession.currency} ${AppUtils.convertDoubleToString(vehicle.securityAmount.toDouble())}",
            ""
        )

        AppUtils.setText(
            tvPerDayLimit, "${vehicle.driveLimit.toDouble().toInt()}${getString(R.string.km)}/" +
                    "${getString(R.string.day)}", ""
        )

        AppUtils.setText(
            tvAdditionalRates,
            "${AppSession.currency} ${AppUtils.convertDoubleToString(vehicle.additionalRate.toDouble())}",
            ""
        )

        AppUtils.setText(
            tvDelayCharges,
            "${AppSession.currency} ${AppUtils.convertDoubleToString(vehicle.delayCharge.toDouble())}",
            ""
        )

        // Zero trips hides the count instead of showing "0 trips".
        if (vehicle.totalHired == 0) {
            tvHiredCount.visibility = View.GONE
        } else {
            AppUtils.setText(
                tvHiredCount,
                "${vehicle.totalHired} ${getString(R.string.trips)}",
                ""
            )
        }

        AppUtils.setText(tvPickLocation, vehicle.pickupLocation, "")

        // The track icon, and with it route display, is offered only when both pickup coordinates
        // are present; they are copied into pickLatitude and pickLongitude for sendIntent.
        if (vehicle.pickupLatitude != null && vehicle.pickupLongitude != null) {
            pickLatitude = vehicle.pickupLatitude!!
            pickLongitude = vehicle.pickupLongitude!!
            ivTrack.visibility = View.VISIBLE
        } else {
            ivTrack.visibility = View.GONE
        }

        var offerPercent = vehicle.offerPercentage
        // The detail screen shows only the vehicle's headline offer; the booking dialog chooses
        // among the offer list by day count.
        if (vehicle.offerPercentage != 0) {
            AppUtils.setText(
                tvOfferPercnt,
                "${vehicle.offerPercentage}% ${getString(R.string.off_on)} ${vehicle.offerDays} ${getString(
                    R.string.days_booking
                )}",
                ""
            )
        } else {
            llDiscount.visibility = View.GONE
        }

        // An unavailable vehicle hides Hire Now and shows the security checkbox already checked.
        if (vehicle.isAvailable == 0) {
            btnHireNow.visibility = View.GONE
            checkbox.isChecked = true
        } else {
            btnHireNow.visibility = View.VISIBLE
            checkbox.isChecked = false
        }

        // Reads vehicleDetails, which the caller set to this same vehicle just before calling.
        pickUpType = vehicleDetails.pickupType

        when (pickUpType) {
            1 -> AppUtils.setText(tvHireType, getString(R.string.pickup), "")
            2 -> AppUtils.setText(tvHireType, getString(R.string.drop), "")
            else -> AppUtils.setText(tvHireType, getString(R.string.both), "")
        }

        // Features and documents are copied into the adapter-backed lists, and their recyclers are
        // rebuilt on every load.
        if (vehicle.features != null) {
            arrFeatures.clear()
            arrFeatures.addAll(vehicle.features)
            initCarFeaturesRecycler()
        }

        if (vehicle.documents != null) {
            arrDocuments.clear()
            arrDocuments.addAll(vehicle.documents)
            initDocumentsRecycler()
        }

        // A rating of 0 hides the bar rather than showing empty stars.
        if (vehicle.avgRating != 0f) {
            ratingbar.rating = vehicle.avgRating
        } else {
            ratingbar.visibility = View.GONE
        }

        // Any locale other than "en" shows the localized names; "en" shows the en-prefixed fields.
        if (AppSession.locale != "en") {
            AppUtils.setText(tvCarBrand, vehicle.brandName, "")
            tvCategoryAndModelYear.text =
                vehicle.modelName + " " + vehicle.variantName + " " + vehicle.modelYear
            AppUtils.setText(tvDescription, vehicle.description, "")
            AppUtils.setText(tvColorName, vehicle.colorName, "")
        } else {
            AppUtils.setText(tvCarBrand, vehicle.enBrandName, "")
            tvCategoryAndModelYear.text =
                vehicle.enModelName + " " + vehicle.enVariantName + " " + vehicle.modelYear
            AppUtils.setText(tvDescription, vehicle.enDescription, "")
            AppUtils.setText(tvColorName, vehicle.enColorName, "")
        }
        setCity(vehicle.cities)
    }

    private fun setCity(arrcity: ArrayList<City>) {
        var enCitynames: String = ""
        var cityName: String = ""
        // Each name is appended with a trailing comma, and the final comma is then cut: ["A","B"]
        // builds "A,B," and substring(0, lastIndex) gives "A,B". An empty list leaves rlCity and
        // tvCity unchanged.
        if (arrcity.size != 0) {
            rlCity.visibility = View.VISIBLE
            for (i in arrcity) {
                enCitynames += i.enName + ","
                cityName += i.name + ","
            }

            enCitynames = enCitynames.substring(0, enCitynames.lastIndex)
            cityName = cityName.substring(0, cityName.lastIndex)

            if (AppSession.locale == "en") {
                tvCity.text = enCitynames
            } else {
                tvCity.text = cityName
            }
        }
    }

    private fun initDocumentsRecycler() {
        // Documents scroll in one horizontal row; a new adapter is made on each load, so the
        // notify call only refreshes that new adapter.
        val manager = LinearLayoutManager(currActivity, RecyclerView.HORIZONTAL, false)
        rvDocuments.layoutManager = manager
        documentsAdapter = DocumentsAdapter(currActivity, arrDocuments)
        rvDocuments.adapter = documentsAdapter
        documentsAdapter.notifyDataSetChanged()

    }

    private fun initCarFeaturesRecycler() {
        // With three columns, up to nine features fill three rows and View More is hidden; more
        // than nine shows it, and none hides the whole section.
        val manager = GridLayoutManager(currActivity, 3)
        rvCarFeatures.layoutManager = manager
        carFeaturesAdapter = CarFeaturesAdapter(currActivity, arrFeatures)
        rvCarFeatures.adapter = carFeaturesAdapter
        carFeaturesAdapter.notifyDataSetChanged()
        rvCarFeatures.isNestedScrollingEnabled = false
        if (arrFeatures.size in 1..9) {
            btnViewMore.visibility = View.GONE
            llFeatures.visibility = View.VISIBLE
        } else if (arrFeatures.size == 0) {
            llFeatures.visibility = View.GONE
        } else {
            btnViewMore.visibility = View.VISIBLE
            llFeatures.visibility = View.VISIBLE
        }
    }

    /**
     * Set Banner Data and Position
     */

    private fun setupBanner() {
        // A new adapter and new fragments are built on every load, and each BannerFragment
        // receives the whole list alongside its own entry.
        bannerAdapter = ViewPagerAdapter(supportFragmentManager)

        // For "ar" the list is reversed and the pager opens on its last page, which holds the
        // first image: images [a,b,c] become pages c,b,a and the pager starts on a.
        if (AppSession.locale == "ar") {
            val bannerlist = ArrayList<String>()
            for (i in arrBanner.size - 1 downTo 0) {
                bannerlist.add(arrBanner.get(i))
            }
            for (banner in bannerlist) {
                bannerAdapter.addFragment(BannerFragment.create(banner, bannerlist), "")
            }
            vpBanner.adapter = bannerAdapter
            vpBanner.setCurrentItem(arrBanner.size - 1, true)
        } else {
            for (banner in arrBanner) {
                bannerAdapter.addFragment(BannerFragment.create(banner, arrBanner), "")
            }
            vpBanner.adapter = bannerAdapter
            vpBanner.setCurrentItem(0, true)
        }

        vpBanner.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Arrow visibility follows the scroll position. Page 0 hides both arrows, and Next
                // reappears if another page follows. With three pages, page 0 shows only Next,
                // page 1 shows both, and page 2 shows only Previous.
                currPosition = position
                if (position == 0) {
                    btnPrevious.visibility = View.GONE
                    btnNext.visibility = View.GONE
                } else {
                    btnPrevious.visibility = View.VISIBLE
                }
                if (position < bannerAdapter.count - 1) {
                    btnNext.visibility = View.VISIBLE
                } else {
                    btnNext.visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

        })
        lastPosition = bannerAdapter.count
    }

    /**
     * set Commment recycler view
     */

    private fun initCommentRecycler() {
        // Comments use a vertical list; the adapter holds arrComments, which was refilled just
        // before this call.
        val manager = LinearLayoutManager(currContext)
        rvComments.layoutManager = manager
        commentsAdapter = CommentsAdapter(currActivity, arrComments)
        rvComments.adapter = commentsAdapter
    }

    /**
     * Initiate listener on views
     */

    private fun setListener() {

        // Every target here is handled by the onClick method of this activity.
        ivBack.setOnClickListener(this)
        btnPrevious.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        btnHireNow.setOnClickListener(this)
        btnViewMore.setOnClickListener(this)
        ivTrack.setOnClickListener(this)
    }

    private fun sendIntent() {
        // Route display needs both location permission and a position fix from GPSTracker.
        if (mLocationPermissionGranted) {
            gps = GPSTracker(currActivity)
            latitude = gps.getLatitude()
            longitude = gps.getLongitude()
            // A latitude or longitude of exactly 0.0 is treated as no fix, and nothing is
            // launched.
            if (latitude != 0.0 && longitude != 0.0) {
                // Builds a maps directions URL from the current position to the pickup point and
                // hands it to whichever app handles ACTION_VIEW.
                val uri: String = String.format("http://maps.google.com/maps?" +
                        "saddr=" + latitude + "," + longitude +
                        "&daddr=" + pickLatitude + "," + pickLongitude)
                val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
                currActivity.startActivity(intent)
            }
        } else {
            // When permission is not yet recorded, it is checked again. If it now passes, the
            // method calls itself once and takes the granted branch, because the flag is now true.
            mLocationPermissionGranted = PermissionUtility.checkLocationPermission(currActivity)
            if (mLocationPermissionGranted) sendIntent()
        }
    }

    /**************************** For Payment and Booking Alert Dialog Function ******************************/

    private fun hireVechileDialog(vehicle: Vehicle) {
        val dialogBuilder = AlertDialog.Builder(currActivity)
        val inflater = currActivity.layoutInflater
        // A fresh view is inflated on each opening, so fields from an earlier dialog do not carry
        // over; the lateinit text view fields are rebound to it.
        dialogView = inflater.inflate(R.layout.dialog_pay, null)

        fromTextView = dialogView.findViewById(R.id.tvDateFrom)
        toTextView = dialogView.findViewById(R.id.tvDateTo)
        tvNoOfDays = dialogView.findViewById(R.id.tvNoOfDays)
        tvTotalAmount = dialogView.findViewById(R.id.tvTotalAmount)
        tvBookingAmount = dialogView.findViewById(R.id.tvBookingAmount)
        tvBookingPersonCalc = dialogView.findViewById(R.id.tvBookingPersonCalc)
        tvDiscount = dialogView.findViewById(R.id.tvDiscount)
        llOffer = dialogView.findViewById(R.id.llOffer)
        // Runs after the text views are bound because calculateTotalPrice writes into them; before
        // any dates are picked, dayCount and no_of_hours hold their last values (0 on the first
        // opening).
        calculateTotalPrice(currentVechile, dayCount)

        // The drop location and the pickup-type choice are shown only for pickup type 2.
        if (vehicle.pickupType == 2) {
            dialogView.llDropLocation.visibility = View.VISIBLE
            dialogView.rgPickupType.visibility = View.VISIBLE

        } else {
            dialogView.llDropLocation.visibility = View.GONE
            dialogView.rgPickupType.visibility = View.GONE
        }

        dialogView.findViewById<TextView>(R.id.btnPayNow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Paying needs both dates; the drop address is read at tap time, so edits made
                // after the dialog opened are included.
                if (fromDate != null && toDate != null) {
                    val etAddressDesc = dialogView.findViewById<EditText>(R.id.etAddressDesc)
                    dropLocation = etAddressDesc.text.toString()
                    callBookingService()
                } else {
                    val message = getString(R.string.select_dates)
                    AppUtils.showToast(currActivity, message, true)
                }
            }
        })

        // Pre-checks the radio button that matches the vehicle's pickup type; any other type
        // leaves both unchecked.
        when (vehicleDetails.pickupType) {
            1 -> {
                dialogView.rbPickup.isChecked = true
                dialogView.rbDrop.isChecked = false
            }
            2 -> {
                dialogView.rbDrop.isChecked = true
                dialogView.rbPickup.isChecked = false
            }
        }

        // The radio buttons only change pickUpType, which callBookingService later sends.
        dialogView.findViewById<RadioButton>(R.id.rbDrop).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                pickUpType = 2
            }
        })

        dialogView.findViewById<RadioButton>(R.id.rbPickup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                pickUpType = 1
            }
        })

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        // Kept in the dialog field so callBookingService can dismiss it after a successful
        // booking.
        dialog= dialogBuilder.show()
        AppUtils.setText(dialogView.tvPrice, "${AppSession.currency} ${vehicle.price}/${getString(R.string.day)}", "")
        AppUtils.setText(
            dialogView.tvSecurityAmount,
            "${AppSession.currency} ${vehicle.securityAmount}",
            ""
        )

        val llDateFrom = dialogView.findViewById<LinearLayout>(R.id.llDateFrom)

        llDateFrom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                checkDate = 0
                datePickerFrom(fromTextView, checkDate)
            }

        })
        // The end date can be picked only after a start date has been set.
        dialogView.findViewById<LinearLayout>(R.id.llDateTo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (fromDate != null) {
                    checkDate = 1
                    datePickerFrom(toTextView, checkDate)
                } else {
                    val msg = getString(R.string.select_start_date)
                    AppUtils.showToast(currActivity, msg, true)
                }

            }

        })

        dialog.window!!.let { window ->

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }

    private fun datePickerFrom(fromTextView: TextView, check: Int) {
        // currentDate both opens the picker on today and serves as its minimum.
        val currentDate = Calendar.getInstance()
        val selectedDate = Calendar.getInstance()
        // The listener forwards the chosen date, the target text view and the check flag, together
        // with this activity, to Util().datePickerDialogListener; selectedDate is a fresh Calendar
        // for each opening.
        val dialog = DatePickerDialog(
            currActivity,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                Util().datePickerDialogListener(
                    this@CarDetailsActivity,
                    selectedDate,
                    fromTextView,
                    year, monthOfYear, dayOfMonth,
                    check
                )

            }, currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)
        )

        val datePicker = dialog.datePicker
        // Setting minDate to the current time keeps past days out of the picker.
        datePicker.minDate = currentDate.timeInMillis
        dialog.show()
    }


    /**
     * Counts the days between the selected dates and the hours left over
     */

    internal fun getCountOfDays() {
        // diff is from minus to, which is negative for a range that ends later, so it is negated
        // when converted to seconds. Integer division truncates at each step. Example: 10:00 to
        // 15:30 two days later gives 192600 s, 3210 min, 53 hours and 2 days.
        val diff = fromDate!!.time - toDate!!.time
        val secDiff = (diff * -1 / 1000).toInt()
        val min = secDiff / 60
        val hours = min / 60
        val totaldays = hours / 24

        // Under 24 hours bills hours only, exactly 24 counts as one day, and above 24 splits into
        // days plus remainder: 53 hours gives dayCount 2 and no_of_hours 5, shown as "2 day, 5
        // hours".
        if (hours < 24) {
            no_of_hours = hours
            dayCount = 0
            tvNoOfDays.text = "${no_of_hours} ${getString(R.string.hours)}"
        } else if (hours == 24) {
            dayCount = 1
            no_of_hours = 0
            tvNoOfDays.text = "${dayCount} ${getString(R.string.day)}"

        } else if (hours > 24) {
            dayCount = totaldays
            no_of_hours = hours - (totaldays * 24)
            if (no_of_hours != 0) {
                tvNoOfDays.text =
                    "${dayCount} ${getString(R.string.day)}, ${no_of_hours} ${getString(R.string.hours)}"
            } else {
                tvNoOfDays.text = "${dayCount} ${getString(R.string.day)}"
            }
        }
        // Every recount reprices the dialog with the new counts.
        calculateTotalPrice(currentVechile, dayCount)
    }


    /**
     * calculate total price,tax,offer  price
     */

    private fun calculateTotalPrice(
        currentVechile: Vehicle,
        dayCount: Int
    ) {

        // The tax rate is read from preferences on each call; a stored value that is not numeric
        // throws NumberFormatException.
        taxPercent = AppPreferences.getInstance(currContext).getFromPreference("tax_percent")
            .toDouble()
        val tvTaxPercentage = dialogView.findViewById<TextView>(R.id.tvTaxPercentage)
        tvTaxPercentage.text = "${getString(R.string.tax)} ($taxPercent%)"
        securityAmount = currentVechile.securityAmount.toDouble()
        val price = currentVechile.price.toFloat()
        // Whole days are billed at the day price and leftover hours at price / 24 each, computed
        // in Float: a price of 100 with 2 days and 6 hours gives 200 + 25 = 225.
        booking_cost = (dayCount * price + no_of_hours * price / 24).toDouble()
        booking_cost = AppUtils.roundMathValueFromDouble(booking_cost)

        subTotal = booking_cost
        subTotal = AppUtils.roundMathValueFromDouble(subTotal)

        tvBookingPersonCalc.text =
            "( ${AppUtils.roundMathValueFromString(currentVechile.price)} X $dayCount) "
        tvBookingAmount.text = "${AppSession.currency} $subTotal"

        // A range that no longer reaches an offer gets no discount and no offer id.
        offerPercent = 0.0
        offer_id = ""
        // Each offer whose day threshold dayCount reaches overwrites the previous one, so the last
        // qualifying offer in list order wins. With offers [3 days 5%, 7 days 10%], 8 days applies
        // 10% and 4 days applies 5%.
        if (currentVechile.offer != null && currentVechile.offer.size > 0) {
            for (offers in currentVechile.offer) {
                if (dayCount >= offers.days) {
                    offerPercent = offers.discount
                    offer_id = offers.id.toString()
                    AppUtils.setText(
                        tvDiscount,
                        "${offers.discount}% ${getString(R.string.off_on)} ${offers.days} ${getString(
                            R.string.days_booking
                        )}",
                        ""
                    )
                }

            }
        } else {
            // With no offers, the offer row in the dialog is hidden.
            llOffer.visibility = View.GONE
        }

        // The discount comes off the subtotal, tax is charged on the discounted amount, and
        // security is added untaxed: 225 less 10% is 202.5, 15% tax adds 30.375 before rounding,
        // and security goes on top.
        totalAmount = subTotal - (subTotal * offerPercent / 100)
        taxAmount = totalAmount * taxPercent / 100
        taxAmount = AppUtils.roundMathValueFromDouble(taxAmount)
        totalAmount += taxAmount + securityAmount
        totalAmount = AppUtils.roundMathValueFromDouble(totalAmount)

        tvTotalAmount.text = "${AppSession.currency} ${totalAmount}"
        // The tax line takes its currency from the stored user; the !! throws when no user is
        // stored.
        val user = AppPreferences.getInstance(currActivity).getUserDetails()
        val currency = user!!.currency
        val tvTaxAmount = dialogView.findViewById<TextView>(R.id.tvTaxAmount)
        tvTaxAmount.text = "$currency $taxAmount"

    }

    /**
     * Books the vehicle and then starts the checkout
     */

    private fun callBookingService() {


        // Every price field sent here is the value last computed by calculateTotalPrice, so the
        // booking carries the figures shown in the dialog.
        val call = APIClient.getClient().vechileBooking(
            ApiUtils.getBookingPram(
                currentVechile.id, pickUpType.toString(),
                mySelectedFromDateTime, mySelectedToDateTime, dayCount.toString(),
                no_of_hours.toString(), offer_id, subTotal.toString(),
                securityAmount.toString(), "", totalAmount.toString(),
                taxAmount.toString(), dropLocation, drop_lat, drop_long
            )
        )

        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // The dialog is dismissed only when a non-null response arrives.
                    dialog.dismiss()
                    val jsonObject = JSONObject(response)
                    val messsage = jsonObject.getString("message")
                    val objData = jsonObject.getJSONObject("data")
                    // bookingId and bookingCode are stored before checkout starts; bookingCode is
                    // needed again when the payment result is forwarded.
                    bookingId = objData.getInt("id")
                    bookingCode = objData.getString("booking_code")
                    // Hides Hire Now and marks the local record unavailable, so this screen offers
                    // no second booking of the same vehicle.
                    btnHireNow.visibility = View.GONE
                    currentVechile.isAvailable = 0
                    callGenerateCheckoutID(bookingId, totalAmount)
                }
            }
        })
    }

    /**
     * Calling Generatecheckout ID API for getting ID for transaction
     */

    private fun callGenerateCheckoutID(bookingId: Int, totalAmount: Double) {
        val call = APIClient.getClient().getCheckoutID(bookingId, totalAmount)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObj = JSONObject(response)
                    val id = jsonObj.optJSONObject("data").optString("id")
                    // Only VISA and MASTER are offered, in that order, because LinkedHashSet keeps
                    // insertion order.
                    val brandsSet = LinkedHashSet<String>()
                    brandsSet.add("VISA")
                    brandsSet.add("MASTER")
                    // Checkout runs in the library's TEST provider mode, and the shopper result
                    // URL uses the app's own scheme.
                    val checkoutSettings =
                        CheckoutSettings(id, brandsSet, Connect.ProviderMode.TEST)
                    checkoutSettings.shopperResultUrl = "com.weldatia://result"
                    val checkoutIntent = checkoutSettings.createCheckoutActivityIntent(currActivity)
                    // The checkout activity's outcome comes back through onActivityResult.
                    startActivityForResult(checkoutIntent, 242)
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // v!! throws if the handler is called with a null view.
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.btnPrevious -> {
                // Previous steps back one page whenever any images are loaded.
                if (arrBanner.size > 0) {
                    vpBanner.currentItem = vpBanner.currentItem - 1
                }
            }
            R.id.btnNext -> {
                // Next advances while currPosition is below lastPosition, the page count.
                if (currPosition < lastPosition) {
                    vpBanner.currentItem = vpBanner.currentItem + 1
                }
            }
            R.id.ivTrack -> {
                // With GPS off, the settings prompt is shown instead of the route.
                if (statusCheck()) {
                    sendIntent()
                }
            }
            R.id.btnHireNow -> {
                // With no stored user, the login prompt opens instead.
                if (AppPreferences.getInstance(currContext).getUserDetails() != null) {

                    // The security checkbox must be checked; once it is, the checkbox is locked
                    // before HireVehicleActivity opens with vehicleDetails.
                    if (currentVechile != null && checkbox.isChecked) {
                        tvSecurityAmtError.visibility = View.GONE
                        checkbox.isClickable = false
                        HireVehicleActivity.open(currActivity, vehicleDetails)
                    } else {
                        tvSecurityAmtError.visibility = View.VISIBLE
                        Toast.makeText(
                            currContext,
                            getString(R.string.please_select_security_amount),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    openConfirmationDialog()
                }
            }
            R.id.btnViewMore -> {
                // Toggle: the first tap (isViewMore true) lets the list wrap all rows and turns
                // the arrow 180 degrees; the next tap fixes the height again and turns the arrow
                // back.
                if (arrFeatures.size > 9) {
                    if (isViewMore) {
                        isViewMore = false
                        btnViewMore.visibility = View.VISIBLE
                        val layoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        rvCarFeatures.layoutParams = layoutParams
                        btnViewMore.rotation = 180F
                    } else {
                        isViewMore = true
                        btnViewMore.visibility = View.VISIBLE
                        val layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // LayoutParams heights are in pixels, so 300 is not scaled by screen
                        // density.
                        layoutParams.height = 300
                        rvCarFeatures.layoutParams = layoutParams
                        btnViewMore.rotation = 0F
                    }
                } else if (arrFeatures.size <= 9) {
                    btnViewMore.visibility = View.GONE
                }
            }

        }
    }

    /**
     * Returns true only when the GPS provider is enabled; otherwise it shows the settings prompt
     * and returns false.
     */
    fun statusCheck(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
            return false
        }
        return true
    }

    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)

        // The only button opens the system location settings screen.
        builder.setTitle(R.string.dialogTitle)
            .setMessage(getString(R.string.dialogMessage)).setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(R.string.okay),
                DialogInterface.OnClickListener { dialog, id ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                })
        val alert = builder.create()
        // Not cancelable, so back presses and outside taps do not close the prompt.
        alert.setCancelable(false)
        alert.show()
    }

    /**
     * Asks the user to log in before hiring
     */

    private fun openConfirmationDialog() {
        // Uses the framework AlertDialog rather than the AppCompat one used by the booking dialog.
        val dialogBuilder = android.app.AlertDialog.Builder(currActivity)
        val inflater = currActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.login_confirmation_dialog, null)
        val btnYes = dialogView.findViewById<TextView>(R.id.tv_yes)
        val btnNo = dialogView.findViewById<TextView>(R.id.tv_no)
        dialogView.findViewById<TextView>(R.id.tvLoginConfirm).text =
            currActivity.getString(R.string.login_confirm)
        btnYes.text = getString(R.string.ok)
        btnNo.text = getString(R.string.cancel)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.show()
        btnYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens login and closes the prompt; this screen itself is not finished.
                LoginActivity.open(currActivity)
                dialog.dismiss()
            }
        })

        btnNo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })

        dialog.window!!.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Branches on resultCode alone; requestCode is not checked.
        when (resultCode) {
            100 -> {
                // With no result data, there is nothing to read.
                if (data == null) {
                    return
                }

                /* get transaction to retrieve all data */
                val transaction: Transaction? =
                    data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION")
                // A returned transaction is forwarded, with the booking code, the total and the
                // successful payment type, to the listener when one is set.
                if (transaction != null) {
                    val alipayPaymentInfo = transaction.alipaySignedOrderInfo
                    paymentStatusListener?.sendPaymentData(
                        bookingCode, totalAmount.toString(),
                        transaction, WebConstant.PAYMENT_TYPE_SUCCESSFUL
                    )
                    val resourcePath =
                        data.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH")

                    val transactionType = transaction.transactionType
                    val isSyncType = transactionType == TransactionType.SYNC
                }

            }
            102 -> {
                // A missing data intent or a missing error extra leaves error null, and then
                // nothing is shown.
                val error: PaymentError? =
                    data?.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")
                if (error != null) {
                    val mssgs = error.errorMessage
                    AppUtils.showToast(currActivity, mssgs, true)
                }
            }
        }

    }


    companion object {
        /**
         * Stores the vehicle under the "vehicle" key that getIntentData reads back with
         * getSerializableExtra.
         */
        fun open(currActivity: Activity, vehicle: Vehicle) {
            val intent = Intent(currActivity, CarDetailsActivity::class.java)
            intent.putExtra("vehicle", vehicle)
            currActivity.startActivity(intent)
        }
    }
}
