/*
 * Lists vehicle bookings in a RecyclerView, filling each row with its status, payment state, cost,
 * booking date and vehicle image, and offering a cancel or rate action on the row. Tapping a row
 * opens one of two detail screens, chosen by the booking's status. The action button's current
 * text decides what a tap does: it either sends a cancel request or opens a rating dialog. A
 * successful cancel sets the booking's status in place and rebinds the whole list. A successful
 * rating shows the server's message and closes the dialog.
 */
package com.weldatia.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.activities.BookingCompleteDetailsActivity
import com.weldatia.activities.BookingDetailsActivity
import com.weldatia.model.Booking
import com.weldatia.utils.AppSession
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.squareup.picasso.Picasso

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.dialog_rate_your_exp.view.*
import kotlinx.android.synthetic.main.row_vechile_booking_listing.view.*

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

/**
 * Rows, clicks and the item count all index arrayListBooking by adapter position. Any change to
 * that list must be followed by a notify call so the positions stay in step.
 */
class BookingAdapter(
    var curr_activity: Activity,
    private var arrayListBooking: ArrayList<Booking>
) : RecyclerView.Adapter<BookingAdapter.MyViewHolder>() {

    /**
     * A snapshot copy filled once at construction. Later edits to arrayListBooking are not
     * reflected in it.
     */
    private val arrBooking = ArrayList<Booking>()

    init {
        arrBooking.addAll(arrayListBooking)
    }

    /**
     * These are overwritten from the dialog on every submit press and read right away for the
     * request. They are shared by every dialog this adapter opens, so the last press wins.
     */
    var rating: Float = 0.0F
    var title: String? = ""
    var feedback: String? = ""

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {

            // A booking with status 4 opens the completed-details screen; every other status opens
            // the general details screen.
            itemView.setOnClickListener {
                val pos = adapterPosition
                // adapterPosition is NO_POSITION while an item is being removed or is not yet laid
                // out. Returning here keeps index -1 out of the list lookup.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                var booking = arrayListBooking[pos]
                if (booking.status == 4)
                    BookingCompleteDetailsActivity.open(curr_activity, booking)
                else
                    BookingDetailsActivity.open(curr_activity, booking)
            }

            itemView.tvCancel.setOnClickListener {

                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                var booking = arrayListBooking[pos]

                // The button text is set by onBindViewHolder from the status. Statuses 1 and 2
                // show the cancel text and status 4 shows rateNow. A tap with any other text does
                // nothing.
                if (itemView.tvCancel.text == curr_activity.getString(R.string.cancel))
                    callCancelBookingService(booking)
                else if (itemView.tvCancel.text == curr_activity.getString(R.string.rateNow))
                    openRateDialog(booking)
            }
        }
    }

    private fun openRateDialog(booking: Booking) {
        val builder = AlertDialog.Builder(curr_activity)
        val view = curr_activity.layoutInflater.inflate(R.layout.dialog_rate_your_exp, null, false)
        builder.setView(view)
        val dialog = builder.create()
        // The window layout below is applied only after show(), when dialog.window is available.
        dialog.show()

        view.btnSubmit.setOnClickListener {
            // Values are read from the dialog at the moment of the press, not when the dialog
            // opens.
            rating = view.ratingBars.rating
            title = view.etTitle.text.toString()
            feedback = view.etFeedback.text.toString()

            // All three checks always run, so every error label is updated in one press rather
            // than stopping at the first failure. A rating of 0 counts as missing. For example, an
            // empty title with rating 3 and some feedback shows only the title error and returns
            // false.
            val valid = {
                var isValid = true
                if (RegExp.chkEmpty(title)) {
                    view.tvTitleError.visibility = View.VISIBLE
                    view.tvTitleError.text = curr_activity.getText(R.string.this_field_can_not_be_blank)
                    isValid = false
                } else
                    view.tvTitleError.visibility = View.GONE
                if (RegExp.chkEmpty(feedback)) {
                    view.tvFeedbackError.visibility = View.VISIBLE
                    view.tvFeedbackError.text = curr_activity.getText(R.string.this_field_can_not_be_blank)
                    isValid = false
                } else
                    view.tvFeedbackError.visibility = View.GONE
                if (rating==0.0F) {
                    view.tvRatingError.visibility = View.VISIBLE
                    view.tvRatingError.text = curr_activity.getText(R.string.this_field_can_not_be_blank)
                    isValid = false
                } else
                    view.tvRatingError.visibility = View.GONE
                isValid
            }

            // The `!!` on title and feedback cannot fail here, because both were just assigned
            // from toString().
            if (valid()) {
                val call: Call<String> = APIClient.getClient().rateUS(
                    ApiUtils.getFeedbackParams(
                        booking.id,booking.vehicleId,rating,title!!,feedback!!
                    )
                )
                // The dialog stays open until a non-null response arrives. Then the server's
                // "message" is shown as a toast; getString throws if that key is absent.
                APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        if (response != null) {
                            val responseJSON = JSONObject(response)
                            val message = responseJSON.getString("message")

                            AppUtils.showToast(curr_activity, message, false)
                            dialog.dismiss()
                        }
                    }
                })
            }
        }

        // Tapping the outer layout closes the dialog without submitting anything.
        view.llMain.setOnClickListener {
            dialog.dismiss()
        }

        // The window is stretched to full screen with a transparent background, so only the
        // inflated layout's own drawing is visible.
        val window = dialog.window!!
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    /**
     * Sends the booking id as the cancel request's parameters. On a non-null response, "message"
     * is read but not shown. The status is then set to 6 and every row is rebound, so the branch
     * for status 6 renders this row as cancelled with no action button.
     */
    private fun callCancelBookingService(booking: Booking) {
        val call: Call<String> = APIClient.getClient().cancelBookingService(
            ApiUtils.getVechileDetails(
                booking.id
            )
        )
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val responseJSON = JSONObject(response)
                    responseJSON.getString("message")
                    // 6 = cancelled
                    booking.status = 6
                    notifyDataSetChanged()
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_vechile_booking_listing, parent, false)
        return MyViewHolder(v)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val booking = arrayListBooking[position]

        val v = holder.itemView

        if (!booking.rating.isNullOrEmpty()) {
            v.llRating.visibility = View.VISIBLE
            v.tvTotalRating.text = "(" + booking.rating + ")"
            v.tvCancel.visibility = View.GONE
        }

        // The locale "ar" shows vehicleName; any other locale shows enVehicleName.
        if (AppSession.locale == "ar") {
            AppUtils.setText(v.tvVehicleName, booking.vehicleName, "")
        } else {
            AppUtils.setText(v.tvVehicleName, booking.enVehicleName, "")
        }

        // Built as the session currency, a space, then the formatted amount.
        AppUtils.setText(
            v.tvBookingCost,
            AppSession.currency + " " + AppUtils.convertDoubleToString(booking.totalAmount.toDouble()),
            ""
        )

        if (booking.isVerified == 1) {
            v.llVerified.visibility = View.VISIBLE
        } else {
            v.llVerified.visibility = View.GONE
        }
        v.tvBookingCode.text = "#" + booking.bookingCode

        // Duration is written only when no_of_days is present. For example, "3" becomes "3 "
        // followed by the localized day string.
        if (booking.no_of_days != null)
            v.tvDuration.text = booking.no_of_days + " " + curr_activity.getString(R.string.day)
        // createdAt is converted from the server date-time format to the display format and
        // prefixed with the booked-on label.
        AppUtils.setText(
            v.tvBookedDate,
            curr_activity.getString(R.string.booked_on) + " " + AppUtils.convertDateFormat(
                booking.createdAt,
                AppUtils.serverDateTimeFormat,
                AppUtils.displayDateFormat
            ), ""
        )
        // Status codes map to labels as follows: 1 pending, 2 accepted, 3 ongoing, 4 completed, 5
        // rejected, 6 cancelled. Pending and ongoing share one color, accepted and completed
        // another, and rejected and cancelled a third.
        if (booking.status == 1) {
            v.tvStatus.text = curr_activity.getString(R.string.pending)
            v.tvCancel.text = curr_activity.getString(R.string.cancel)
            v.tvCancel.visibility = View.VISIBLE
            v.llRating.visibility = View.GONE
            v.tvStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorPendingAndOngoing))
        } else if (booking.status == 2) {
            v.tvStatus.text = curr_activity.getString(R.string.accepted)
            v.tvCancel.text = curr_activity.getString(R.string.cancel)
            v.tvCancel.visibility = View.VISIBLE
            v.llRating.visibility = View.GONE
            v.tvStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorAcceptedAndCompleted))
        } else if (booking.status == 3) {
            v.tvStatus.text = curr_activity.getString(R.string.ongoing)
            v.tvStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorPendingAndOngoing))
            v.tvCancel.visibility = View.GONE
            v.llRating.visibility = View.GONE
        } else if (booking.status == 4) {
            v.tvStatus.text = curr_activity.getString(R.string.completed)
            v.tvCancel.text = curr_activity.getString(R.string.rateNow)
            // The rate button reappears only for a completed booking that has no rating yet.
            if (booking.rating.isNullOrEmpty()) v.tvCancel.visibility = View.VISIBLE
            v.tvStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorAcceptedAndCompleted))
        } else if (booking.status == 5) {
            v.tvStatus.text = curr_activity.getString(R.string.rejected)
            v.tvCancel.visibility = View.GONE
            v.llRating.visibility = View.VISIBLE
            v.tvStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorRejectAndCancel))
        } else if (booking.status == 6) {
            v.tvStatus.text = curr_activity.getString(R.string.cancelled)
            v.tvCancel.visibility = View.GONE
            v.llRating.visibility = View.GONE
            v.tvStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorRejectAndCancel))
        }

        // A pickupType of 1 means pickup and 2 means drop; any other value leaves the text as it
        // was.
        if (booking.pickupType == 1) {
            v.tvHireType.text = curr_activity.getString(R.string.pickup)
        } else if (booking.pickupType == 2) {
            v.tvHireType.text = curr_activity.getString(R.string.drop)
        }

        // Payment codes are 1 pending (red), 2 paid (green) and 3 cancelled (red). Other codes
        // leave the label untouched.
        when (booking.paymentStatus) {
            1 -> {
                v.tvPaymentStatus.text = curr_activity.getString(R.string.pending)
                v.tvPaymentStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorTextRed))
            }
            2 -> {
                v.tvPaymentStatus.text = curr_activity.getString(R.string.paid)
                v.tvPaymentStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorGreen))
            }
            3 -> {
                v.tvPaymentStatus.text = curr_activity.getString(R.string.cancelled)
                v.tvPaymentStatus.setTextColor(ContextCompat.getColor(curr_activity, R.color.colorTextRed))
            }
        }

        // The image URL is the base path joined with the booking's image name. It is resized to
        // 200x100, with the car placeholder shown until it loads.
        Picasso.get().load(
            WebConstant.IMAGE_PATH_URL + booking.image
        ).resize(200, 100).placeholder(R.drawable.car_placeholder).into(v.ivVehicle)
    }

    override fun getItemCount(): Int {
        return arrayListBooking.size
    }

    // Days from the later of fromDate and today up to toDate
    private fun getCountOfDays(fromDate: Date?, toDate: Date): String {

        // Formatting today as dd/MM/yyyy and parsing it back drops the time of day, leaving today
        // at midnight.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        var fDate: Date? = null
        try {
            fDate = dateFormat.parse(dateFormat.format(Date()))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        var fromYear = 0
        var fromMonth = 0
        var fromDay = 0
        // The count starts from the later of fromDate and today, and fromDate must be non-null.
        // For example, with fromDate 8 Mar, today 10 Mar and toDate 15 Mar, the start is 10 Mar
        // and the result is "5".
        if (fromDate!!.after(fDate)) {
            val myCal = Calendar.getInstance()
            myCal.time = fromDate
            fromYear = myCal.get(Calendar.YEAR)
            fromMonth = myCal.get(Calendar.MONTH)
            fromDay = myCal.get(Calendar.DAY_OF_MONTH)
        } else {
            val myCal2 = Calendar.getInstance()
            myCal2.time = fDate
            fromYear = myCal2.get(Calendar.YEAR)
            fromMonth = myCal2.get(Calendar.MONTH)
            fromDay = myCal2.get(Calendar.DAY_OF_MONTH)
        }

        val myCal2 = Calendar.getInstance()
        myCal2.time = toDate
        val toYear = myCal2.get(Calendar.YEAR)
        val toMonth = myCal2.get(Calendar.MONTH)
        val toDay = myCal2.get(Calendar.DAY_OF_MONTH)
        val date1 = Calendar.getInstance()
        val date2 = Calendar.getInstance()
        // clear() zeroes every field before set(), so both calendars hold only the date at
        // midnight and the time of day cannot skew the difference.
        date1.clear()
        date1.set(fromYear, fromMonth, fromDay)
        date2.clear()
        date2.set(toYear, toMonth, toDay)
        val diff = date2.timeInMillis - date1.timeInMillis
        // Milliseconds are divided by 86,400,000 and truncated toward zero. A toDate earlier than
        // the start gives a negative count, for example "-2".
        val dayCount = (diff.toFloat() / (1000 * 60 * 60 * 24)).toInt()

        return dayCount.toString()
    }
}
