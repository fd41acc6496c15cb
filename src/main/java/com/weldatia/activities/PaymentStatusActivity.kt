/*
 * Shows the result of a checkout once payment has finished. On creation it picks one of two status
 * endpoints by AppSession.callFrom, sends AppSession.checkoutID, and draws the server reply
 * through setStatus as amount, booking code and a success icon. sendPaymentData is a second way to
 * fill the same views, for a caller that already holds the booking and amount, and it also has a
 * failure layout. Both buttons return to HomeActivity and differ only in the "booking" extra. The
 * transaction listener overrides all have empty bodies, so no SDK event changes the screen.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.listener.PaymentStatusListener
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.WebConstant
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.payment.BrandsValidation
import com.oppwa.mobile.connect.payment.CheckoutInfo
import com.oppwa.mobile.connect.payment.ImagesRequest
import com.oppwa.mobile.connect.provider.ITransactionListener
import com.oppwa.mobile.connect.provider.Transaction

import kotlinx.android.synthetic.main.activity_payment_status.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class PaymentStatusActivity : LocalizeActivity(), View.OnClickListener, ITransactionListener,
    PaymentStatusListener {

    private var paymentType : Int = 0
    /**
     * Keeps the activity in a field so the anonymous RetrofitResponse callbacks and the click
     * handler can pass it without writing this@PaymentStatusActivity.
     */
    private var currActivity : Activity = this
    private var currContext : Context = this

    companion object {
        fun open (currActivity: Activity){
            val intent = Intent(currActivity, PaymentStatusActivity::class.java)
            // With CLEAR_TOP, if a PaymentStatusActivity is already in the task, the activities
            // above it are cleared rather than another copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_status)
        setListener()

        // Only the exact string "1" selects the checkout status call. Any other value goes to the
        // balance-payment status call, and both read the same AppSession.checkoutID.
        if(AppSession.callFrom.equals("1")){
            callPaymentStatus()
        }else{
            callBalPaymentStatus()
        }
    }

    private fun callPaymentStatus() {
        var call = APIClient.getClient().CheckPayStatus(AppSession.checkoutID)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null response leaves the layout's defaults on screen. A non-null body is
                // always drawn with code 1, the success layout, so it must hold data.total_amount
                // and data.booking_code.
                response?.let {
                    setStatus(1,it)
                }
            }
        })
    }

    private fun callBalPaymentStatus() {
        var call = APIClient.getClient().checkBalPayStatus(AppSession.checkoutID)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    setStatus(1,it)
                }
            }
        })
    }

    /**
     * Code 0 shows the cancel icon and red "failed" text. Code 1 reads the "data" object: for
     * example, {"data":{"total_amount":"120","booking_code":"B7"}} with currency "USD" shows "USD
     * 120" and "# B7" in green. Any other code changes nothing. A missing "data" makes
     * optJSONObject return null, and the getString calls that follow then throw.
     */
    fun setStatus(code:Int,result:String){
        when(code){
            0-> {
                val results = JSONObject(result)
                findViewById<ImageView>(R.id.ivStatusOk).setImageResource(R.drawable.cancel)
                findViewById<TextView>(R.id.tvPaymentStatus).setText(getString(R.string.payment_failed))
                findViewById<TextView>(R.id.tvPaymentStatus).setTextColor(ContextCompat.getColor(currContext, R.color.colorRedButton))
            }
            1-> {
                val json = JSONObject(result)
                val jsonData = json.optJSONObject("data")
                findViewById<ImageView>(R.id.ivStatusOk).setImageResource(R.drawable.ok)
                findViewById<TextView>(R.id.tvAmount).setText(AppSession.currency + " " + jsonData.getString("total_amount"))
                findViewById<TextView>(R.id.tvPaymentStatus).setText(getString(R.string.payment_successful))
                findViewById<TextView>(R.id.tvBookingID).setText("# " + jsonData.getString("booking_code"))
                findViewById<TextView>(R.id.tvPaymentStatus).setTextColor(ContextCompat.getColor(currContext, R.color.colorGreen))
            }
        }
    }

    private fun callPaymentSettings() {
        val call = APIClient.getClient().getSettings()
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {

                }
            }
        })
    }

    private fun setListener() {
        // Both buttons go to the single onClick below, which tells them apart by view id.
        btnMyBooking.setOnClickListener(this)
        btnBackToHome.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Each branch opens HomeActivity and finishes this screen, so pressing back does not
        // return to the receipt. The branches differ only in the "booking" extra passed, 3 or 1.
        when (v!!.id) {
            R.id.btnMyBooking -> {
                val intent = Intent(currActivity, HomeActivity::class.java)
                intent.putExtra("booking", 3)
                startActivity(intent)
                finish()
            }
            R.id.btnBackToHome -> {
                val intent = Intent(currActivity, HomeActivity::class.java)
                intent.putExtra("booking", 1)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Callback from PaymentStatusListener. Amount and booking id are set for every paymentType. A
     * type that is neither SUCCESSFUL nor FAILFUIRE leaves the icon and status text as they were.
     */
    override fun sendPaymentData(booking: String, amount: String,transaction: Transaction?,paymentType: Int) {
        AppUtils.setText(tvAmount, AppSession.currency + " " + amount, "")
        AppUtils.setText(tvBookingID, getString(R.string.booking_id) + ": #" + booking, "")
        if (paymentType == WebConstant.PAYMENT_TYPE_SUCCESSFUL) {
            ivStatusOk.setImageResource(R.drawable.ok)
            tvPaymentStatus.setText(getString(R.string.payment_successful))
        } else if (paymentType == WebConstant.PAYMENT_TYPE_FAILFUIRE) {
            ivStatusOk.setImageResource(R.drawable.cancel)
            tvPaymentStatus.setText(getString(R.string.payment_failed))
            // On failure only Back to Home stays, restyled in red with white text, because there
            // is no booking to open.
            btnMyBooking.visibility = View.GONE
            btnBackToHome.setBackgroundColor(ContextCompat.getColor(currActivity, R.color.colorTextRed))
            btnBackToHome.setTextColor(ContextCompat.getColor(currContext, R.color.colorWhite))

        }
    }

    override fun transactionCompleted(transaction: Transaction?) {

    }

    override fun transactionFailed(transaction: Transaction?, error: PaymentError?) {

    }

    override fun brandsValidationRequestFailed(error: PaymentError?) {

    }

    override fun brandsValidationRequestSucceeded(brandsValidation: BrandsValidation?) {
    }

    override fun imagesRequestFailed() {

    }

    override fun imagesRequestSucceeded(imagesRequest: ImagesRequest?) {

    }

    override fun paymentConfigRequestFailed(error: PaymentError?) {

    }

    override fun paymentConfigRequestSucceeded(checkoutInfo: CheckoutInfo?) {

    }
}
