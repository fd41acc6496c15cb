/*
 * A screen where the user enters a code split across four single-character fields and has it
 * checked by one of two server calls, chosen by how the screen was opened. open() packs the user
 * id, dial code, mobile, country id and a register flag into the Intent. onCreate reads them,
 * shows the number, wires the listeners and starts a two-minute countdown. When the countdown
 * ends, the fields are disabled and only the resend button shows; a successful resend re-enables
 * the fields and restarts the countdown.
 */
package com.weldatia.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.model.Country
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_otp.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils.Companion.showToast

/**
 * Handles its own clicks for back, submit and resend through onClick, so each of those views must
 * be registered in setListener.
 */
class OTPActivity : LocalizeActivity(), View.OnClickListener {
    private var currActivity: Activity = this
    private var currContext: Context = this
    private var dialCode = ""
    private var mobile = ""
    private var countryID: Int = 0
    private var userId: Int = 0
    private var callFromRegister: Boolean = false
    private var timer: CountDownTimer? = null
    val sb = StringBuilder()
    /**
     * Holds the joined code from the last submit; the forget-password path passes it on to
     * ResetPasswordActivity along with userId.
     */
    var otp: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        getIntentData()
        tvTitle.text = getString(R.string.securityCode)
        setListener()
        // The countdown starts only after the views are bound and listeners set, because its
        // callbacks write straight to tvTimer and the buttons.
        countDownTimer()
    }

    // The running timer holds this screen and writes to its views, so it ends with it.
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    private fun countDownTimer() {
        // Runs for 120000 ms and ticks every 1000 ms. The reference is kept in timer so onDestroy
        // can cancel it.
        timer = object : CountDownTimer(120000, 1000) { // adjust the milli seconds here
            @SuppressLint("SetTextI18n", "DefaultLocale")
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole minutes, then the leftover seconds. For example, 95000 ms left gives
                // toMinutes 1 and toSeconds 95, so 95 − 60 = 35 and the text is "1 : 35 ". Seconds
                // are not zero-padded, so 65000 ms shows "1 : 5 ".
                tvTimer.text = "" + String.format("%d : %d ",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                                )
            }

            // On expiry it hides the timer row, locks all four fields and swaps submit for resend.
            // No code can be submitted until callResendOtpService succeeds and reverses these
            // steps.
            override fun onFinish() {
                llOtpTimer.visibility = View.GONE
                btnSubmit.text = getString(R.string.resend_otp)
                etOtp1.isEnabled = false
                etOtp2.isEnabled = false
                etOtp3.isEnabled = false
                etOtp4.isEnabled = false
                btnSubmit.visibility = View.GONE
                btnResend.visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Reads the extras written by open(). Missing ints fall back to 0, and a missing register flag
     * falls back to false, which sends submit down the forget-password path.
     */
    private fun getIntentData() {
        if (intent != null) {
            userId = intent.getIntExtra("userId", 0)
            dialCode = intent.getStringExtra("dialCode")
            mobile = intent.getStringExtra("mobile")
            countryID = intent.getIntExtra("countryID", 0)
            callFromRegister = intent.getBooleanExtra("callFromRegister", false)
            setData()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setData() {
        // For example, dialCode "44" and mobile "7700" display as "+44 7700".
        tvMobileNo.text = "+" + dialCode + " " + mobile
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnResend.setOnClickListener(this)
        editTextString()
    }

    /**
     * Chains focus across the four fields. Typing one character moves to the next field, and
     * clearing a field moves back to the previous one. The first field keeps focus when cleared,
     * and the last keeps focus when filled. Only an exact length of 1 moves focus forward.
     */
    private fun editTextString() {
        etOtp1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.isEmpty()){
                    etOtp1.requestFocus()
                }else if (s.length==1){
                    etOtp2.requestFocus()
              }
            }
        })
        etOtp2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.isEmpty()){
                    etOtp1.requestFocus()
                }else if (s.length==1){
                    etOtp3.requestFocus()
                }
            }
        })
        etOtp3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.isEmpty()){
                    etOtp2.requestFocus()
                }else if (s.length==1){
                    etOtp4.requestFocus()
                }
            }
        })
        etOtp4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.isEmpty()){
                    etOtp3.requestFocus()
                }else if (s.length==1){
                    etOtp4.requestFocus()
                }
            }
        })
    }


    /**
     * Joins the fields in order, 1 to 4, into otp. toInt() turns "0123" into 123, so a leading
     * zero is not part of the number sent. The response's message is read first, then data with
     * its token and user object.
     */
    private fun callVerifyOTPService() {
        val otp1 = etOtp1.text.toString()
        val otp2 = etOtp2.text.toString()
        val otp3 = etOtp3.text.toString()
        val otp4 = etOtp4.text.toString()
        otp = "$otp1$otp2$otp3$otp4"
        val call = APIClient.getClient()
            .verifyOtp(ApiUtils.getVerifyOtpParams(userId, otp.toInt(),  AppSession.deviceId))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val mainObject = JSONObject(response)
                    val message = mainObject.getString("message")
                    val data = mainObject.getJSONObject("data")
                    if (data != null) {
                        val token = data.getString("token")
                        val userObject = data.getJSONObject("user")
                        val type = object : TypeToken<User>() {}.type
                        val user = Gson().fromJson<User>(userObject.toString(), type)
                        // The country id from the Intent replaces whatever the server's user
                        // object carried, before the user is stored.
                        user.countryId = countryID
                        // The user and token are saved before HomeActivity opens, so the next
                        // screen can read them from AppPreferences.
                        AppPreferences.getInstance(currContext).saveUserDetails(user)
                        AppPreferences.getInstance(currContext).saveUserToken(token)
                       HomeActivity.open(currActivity)
                        showToast(currActivity, message, false)
                    }else{
                        showToast(currActivity, message, false)
                    }

                }
            }
        })
    }

    /**
     * Submit runs checkValidation first. callFromRegister then picks registration verification or
     * forget-password verification; both build the same parameters from the same four fields.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.btnResend ->callResendOtpService()
            R.id.btnSubmit -> if (checkValidation()) {
                if(callFromRegister){
                    callVerifyOTPService()
                }else{
                    callVerifyForgetPasswordOTpService()
                }

            }
        }
    }

    /**
     * Sends only userId. On any non-null response, it restores the entry state that the
     * countdown's onFinish removed: fields enabled, countdown restarted, resend hidden, and submit
     * relabelled and shown.
     */
    private fun callResendOtpService() {
        val call = APIClient.getClient()
            .resendOtpService(ApiUtils.resendOtpPrams(userId))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val mainObject = JSONObject(response)
                    val message = mainObject.getString("message")
                    etOtp1.isEnabled = true
                    etOtp2.isEnabled = true
                    etOtp3.isEnabled = true
                    etOtp4.isEnabled = true
                    countDownTimer()
                    btnResend.visibility = View.GONE
                    btnSubmit.text = getString(R.string.acc_submit)
                    btnSubmit.visibility = View.VISIBLE
                    showToast(currActivity, message, false)
                }
            }
        })
    }

    /**
     * Builds the code and parameters exactly like callVerifyOTPService but calls a different
     * endpoint. It stores no user or token; it only shows the message and opens
     * ResetPasswordActivity with the code and userId.
     */
    private fun callVerifyForgetPasswordOTpService() {
        val otp1 = etOtp1.text.toString()
        val otp2= etOtp2.text.toString()
        val otp3 = etOtp3.text.toString()
        val otp4 = etOtp4.text.toString()
        otp = "$otp1$otp2$otp3$otp4"
        val call = APIClient.getClient()
            .verifyForgetOtp(ApiUtils.getVerifyOtpParams(userId, otp.toInt(),AppSession.deviceId))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val mainObject = JSONObject(response)
                    val message = mainObject.getString("message")
                    Toast.makeText(currContext, message, Toast.LENGTH_SHORT).show()
                    ResetPasswordActivity.open(currActivity,otp,userId)

                }
            }
        })
    }
    fun selectCountry(country: Country) {

    }


    /**
     * Requires each of the four fields to be non-empty after trimming. A single blank field shows
     * the incorrect-code toast and returns false, so no request is sent.
     */
    private fun checkValidation(): Boolean {
        var isValid = true
        val otp1 = etOtp1.text.toString().trim()
        val otp2 = etOtp2.text.toString().trim()
        val otp3 = etOtp3.text.toString().trim()
        val otp4 = etOtp4.text.toString().trim()
        if (otp1.isEmpty() || otp2.isEmpty() || otp3.isEmpty() || otp4.isEmpty()) {
            Toast.makeText(currContext, getString(R.string.incorrect_otp), Toast.LENGTH_SHORT).show()
            isValid = false
        }
        return isValid
    }
    companion object {
        /**
         * The extra keys written here must match the ones getIntentData reads; a renamed key
         * silently falls back to that method's defaults.
         */
        fun open(
            currActivity: Activity,
            userId: Int,
            dialCode: String,
            mobile: String,
            countryID: Int,
            callFromRegister: Boolean
        ) {
            val intent = Intent(currActivity, OTPActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("dialCode", dialCode)
            intent.putExtra("mobile", mobile)
            intent.putExtra("countryID", countryID)
            intent.putExtra("callFromRegister", callFromRegister)
            currActivity.startActivity(intent)

        }
    }
}
