/*
 * Shows the details of one booking action for a key handover (type 1) or a key receipt (any other
 * type) and sends the matching key request to the server. Callers start it through open, which
 * passes the booking id and type as extras and a request code of 111. Each onResume reads those
 * extras, sets the titles and, when both values are nonzero, fetches the booking action; setValues
 * then fills the views from the parsed result. The Yes/No rows set the authorization flag sent
 * with the key request, and a successful request returns RESULT_OK and closes the screen.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CarAdapter
import com.weldatia.model.BookingAction
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_key.*

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

class KeyActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Both fields point at this activity; they are passed to APIClient as the calling activity and
     * to the layout manager and adapter as the context.
     */
    private var currActivity: Activity = this
    private var currContext: Activity = currActivity
    /**
     * Replaced with a freshly parsed object each time the booking-action fetch returns a non-null
     * response.
     */
    private var bookingAction: BookingAction = BookingAction()
    private var bookingId:Int = 0
    private var type: Int = 0
    /**
     * Starts at 1, matching the Yes choice, and is flipped only by the llYes and llNo taps; it is
     * sent as-is with whichever key request the button triggers.
     */
    private var is_driver_authorized: Int = 1
    private lateinit var carAdapter: CarAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key)
        setListener()

    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        btnKeyReceived.setOnClickListener(this)
        llYes.setOnClickListener(this)
        llNo.setOnClickListener(this)
    }

    /**
     * The titles are set from type even when the fetch is skipped; a type other than 1 or 2 leaves
     * both texts as the layout defines them.
     */
    private fun getIntentData(){
        if (intent!=null){
             bookingId = intent.getIntExtra("currBookingId",0)
            type = intent.getIntExtra("type",0)
            if (bookingId!=0 && type!=0){
                callGetBookingActionService(bookingId,type)
            }
            // type 1 hands the key over, type 2 receives it
            when (type) {
                1 -> {
                    tvTitle.text = getString(R.string.keyHandover)
                    tvDelegate.text = getString(R.string.delegate_cancelled)
                }
                2 -> {
                    tvDelegate.text = getString(R.string.driver_is_authorized)
                    tvTitle.text = getString(R.string.keyReceived)
                }
            }

        }

    }



    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, the booking action is requested again each time the
        // screen returns to the foreground.
        getIntentData()
    }

    private fun callGetBookingActionService(bookingId: Int, type: Int) {
        val call: Call<String> = APIClient.getClient().getBookingActionList(ApiUtils.getBookingActionListPram(bookingId,type))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val mainObject = JSONObject(response)
                    // Only the object under the response's "data" key is mapped to BookingAction,
                    // so getJSONObject needs that key to be present.
                    bookingAction = Gson().fromJson<BookingAction>(mainObject.getJSONObject("data").toString(), object : TypeToken<BookingAction>() {}.type)
                    setValues(bookingAction)
                }

            }
        })
    }

    private fun setValues( dataBooking: BookingAction) {
        // The server time is read as 24-hour UTC and shown as 12-hour in the device zone; for
        // example, "14:30:00" on a UTC+2 device becomes "04:30 PM".
        val inputFormat:DateFormat = SimpleDateFormat("HH:mm:ss")
        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
        val targetFormat : DateFormat= SimpleDateFormat("hh:mm a")
        targetFormat.timeZone = TimeZone.getDefault()
        Log.e("TIME:",targetFormat.format(inputFormat.parse(dataBooking.time)))
        tvTime.text = targetFormat.format(inputFormat.parse(dataBooking.time))
        tvDate.text = AppUtils.convertDateFormat(dataBooking.date,AppUtils.serverDateFormat,AppUtils.targetDateFormat)
        tvMilage.text = AppUtils.convertDoubleToString(dataBooking.mileage.toDouble())
        // Tank levels 1 to 5 map to Empty through Full, and any other value shows the na text.
        when (dataBooking.tankLevel) {
            1 -> tvTank.text = getString(R.string.Empty)
            2 -> tvTank.text = getString(R.string.Quarter)
            3 -> tvTank.text = getString(R.string.Half)
            4 -> tvTank.text = getString(R.string.rdQuarter)
            5 -> tvTank.text = getString(R.string.Full)
            else -> tvTank.text = getString(R.string.na)
        }
        // Scope codes 1 to 3 map to town, country and abroad; anything else shows na.
        when (dataBooking.geographicalScope) {
            1 -> tvGeo.text = getString(R.string.Town)
            2 -> tvGeo.text = getString(R.string.Country)
            3 -> tvGeo.text = getString(R.string.Abroad)
            else -> tvGeo.text = getString(R.string.na)
        }
         // The horizontal list gets its layout manager and adapter only when the booking has
         // images, so carAdapter stays uninitialized if the list is empty.
         if (dataBooking.images.size > 0) {
                    val mLayoutManager = LinearLayoutManager(currContext, LinearLayoutManager.HORIZONTAL, false)
                    rvCars.layoutManager = mLayoutManager
                    carAdapter = CarAdapter(currActivity, dataBooking.images)
                    rvCars.adapter = carAdapter
         }
        // Handover (type 1) shows the damage and fuel charges and hides the geographical scope
        // row; any other type does the reverse and labels the button for receiving.
        if (type == 1){
            llDamageAndFuel.visibility = View.VISIBLE
            rlGeographical.visibility = View.GONE
            view.visibility = View.GONE
            tvDamageCharges.text = AppUtils.convertDoubleToString(dataBooking.damage_charges)
            tvFuelCharges.text = AppUtils.convertDoubleToString(dataBooking.fuel_charges)
            tvBtnKey.text = getString(R.string.handover)
        }else{
            llDamageAndFuel.visibility = View.GONE
            view.visibility = View.VISIBLE
            rlGeographical.visibility = View.VISIBLE
            tvBtnKey.text = getString(R.string.recieve_key)
        }
    }

    private fun callHandOverKeyService() {
        // Sends the booking id with the current Yes/No choice, so the flag in effect is whatever
        // was tapped last, or 1 by default.
        val call: Call<String> = APIClient.getClient().keyHandOver(ApiUtils.getKeyDetailHandover(bookingId,is_driver_authorized))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response)
                    // The caller that used open receives RESULT_OK for request code 111 once the
                    // server has answered.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()

                }

            }
        })
    }

    private fun callReceiveKeyService() {
        // Builds the same two values as the handover request but goes to the receive endpoint.
        val call: Call<String> = APIClient.getClient().keyRecived(ApiUtils.getKeyDetails(bookingId,is_driver_authorized))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response)
                    setResult(Activity.RESULT_OK, Intent())
                    finish()

                }

            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> finish()
            // The single button does handover for type 1 and receive for every other type,
            // matching the layout chosen in setValues.
            R.id.btnKeyReceived -> if (type == 1) {
                callHandOverKeyService()
            } else {
                callReceiveKeyService()
            }
            // Yes sets the flag to 1 and fills the Yes circle while graying the No circle.
            R.id.llYes -> {

                is_driver_authorized = 1
                ivYes.setBackgroundResource(R.drawable.circle_fill_bg)
                ivNo.setBackgroundResource(R.drawable.circle_fill_gray_bg)
            }
            R.id.llNo -> {

                // No sets the flag to 0 and swaps the two circle backgrounds.
                is_driver_authorized = 0
                ivYes.setBackgroundResource(R.drawable.circle_fill_gray_bg)
                ivNo.setBackgroundResource(R.drawable.circle_fill_bg)
            }
        }
    }

    companion object {
        fun open(currActivity: Activity, currBookingId: Int, type: Int) {
            val intent = Intent(currActivity, KeyActivity::class.java)
            intent.putExtra("currBookingId", currBookingId)
            intent.putExtra("type", type)

            // Request code 111 identifies this screen's result in the caller's onActivityResult.
            currActivity.startActivityForResult(intent,111)
        }
    }
}
