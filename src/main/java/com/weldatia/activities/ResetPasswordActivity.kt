/*
 * Lets a user set a new password after an OTP step. open() passes the OTP and user id as extras,
 * onCreate reads them back, and Save runs checkValidations before posting the reset request. A
 * successful reply holds a token and a user object. Both are saved in AppPreferences before
 * HomeActivity opens and the server's message is shown as a toast. Validation errors appear inline
 * under each field.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_reset_password.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class ResetPasswordActivity : LocalizeActivity(), View.OnClickListener {
    private var currActivity: Activity = this
    private var currContext: Context = this
    /**
     * Filled from the launching intent. userID stays 0 when the "userId" extra is absent, because
     * 0 is the default given to getIntExtra.
     */
    private var otp: String = ""
    private var userID: Int = 0

    companion object {
        fun open(currActivity: Activity, finalOtp: String, userId: Int) {
            val intent = Intent(currActivity, ResetPasswordActivity::class.java)
            intent.putExtra("finalOtp", finalOtp)
            intent.putExtra("userId", userId)
            // Same flags as the other screens' open(): an existing instance in the task has
            // everything above it cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        tvSave.visibility = View.VISIBLE
        tvTitle.setText(getString(R.string.resetPaswword))
        setListener()
        // Extras are read after the listeners are attached. This is harmless, because no click is
        // handled until onCreate returns, so otp and userID are set before any request can be
        // made.
        getExtraDatas()
    }

    private fun getExtraDatas() {
        if (intent != null) {
            userID = intent.getIntExtra("userId", 0)
            otp = intent.getStringExtra("finalOtp")
        }
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        tvSave.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.tvSave -> {
                // The request is sent only when both fields pass. Otherwise the inline errors set
                // by checkValidations stay visible and nothing is posted.
                if (checkValidations()) {
                    callResetPasswordService()
                }
            }
        }
    }

    private fun callResetPasswordService() {
        // The confirm field is sent as the new password. checkValidations has already required it
        // to equal etNewPassword, so either field gives the same value. Device type, device id and
        // account type come from AppSession.
        val call = APIClient.getClient()
            .resetPassword(
                ApiUtils.getResetPasswordParams(userID.toString(), otp, etRePassword.text.toString(),"vsdghfv",AppSession.deviceType,AppSession.deviceId,AppSession.account_type))

        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    val jsonResult = JSONObject(response)
                    val successmsg = jsonResult.getString("message")
                    var jsonData = jsonResult.getJSONObject("data")
                    if (jsonData != null) {

                        // getString and getJSONObject throw JSONException when "token" or "user"
                        // is missing, so a reply without them never reaches the save steps.
                        val accessToken = jsonData.getString("token")
                        val jsonObject = jsonData.getJSONObject("user")


                        // Gson maps the "user" JSON onto User. The token and user are saved before
                        // HomeActivity.open, so whatever the home screen reads from AppPreferences
                        // is already current.
                        val userDetails = Gson().fromJson(jsonObject.toString(),  object : TypeToken<User?>() {}.type) as User?
                        AppPreferences.getInstance(currContext).saveUserDetails(userDetails!!)
                        AppPreferences.getInstance(currContext).saveUserToken(accessToken)

                        HomeActivity.open(currActivity)
                        AppUtils.showToast(currActivity, successmsg, false)

                    }
                }
            }
        })
    }

    /**
     * Each field is checked on its own so that both errors can show at once, and any failed check
     * makes the result false. Example: new password "" and confirm "x1" shows passwordError and
     * password_match_error, because "" != "x1", and returns false. Error views are set back to
     * GONE when a field passes, so fixed fields lose their old messages.
     */
    private fun checkValidations(): Boolean {
        val newPassword = etNewPassword.text.toString()
        val confirmPass = etRePassword.text.toString()
        var checkFlag = true

        if (RegExp.chkEmpty(newPassword)) {
            checkFlag = false
            tvPasswordError.visibility = View.VISIBLE
            tvPasswordError.setText(getString(R.string.passwordError))
        } else {
            if (RegExp.isValidPASSWORD(newPassword)) {
                tvPasswordError.visibility = View.GONE
            } else {
                checkFlag = false
                tvPasswordError.visibility = View.VISIBLE
                tvPasswordError.setText(getString(R.string.password_invalid))

            }
        }
        if (RegExp.chkEmpty(confirmPass)) {
            checkFlag = false
            tvRePasswordError.setText(getString(R.string.confirm_pass_error))
            tvRePasswordError.visibility = View.VISIBLE
        } else {
            if (newPassword != confirmPass) {
                checkFlag = false
                tvRePasswordError.setText(getString(R.string.password_match_error))
                tvRePasswordError.visibility = View.VISIBLE
            } else {
                tvRePasswordError.visibility = View.GONE
            }
        }
        return checkFlag
    }
}
