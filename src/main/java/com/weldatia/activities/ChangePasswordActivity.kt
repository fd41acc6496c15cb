/*
 * Lets a signed-in user set a new password. Pressing save runs the field checks, and the change
 * request goes through the shared API client only when they pass. The checks write their messages
 * straight into the error views under each field. On a reply, the server's message is shown as a
 * toast, then the home screen opens and this screen closes. The stored user details are read when
 * the object is built, before onCreate runs.
 */
package com.weldatia.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiInterface
import com.weldatia.webapi.ApiUtils

import kotlinx.android.synthetic.main.activity_change_password.*

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

@SuppressLint("Registered")
class ChangePasswordActivity : LocalizeActivity(), View.OnClickListener {
    private var currActivity: Activity
    private var currContext: Context
    private var user: User

    companion object {
        /**
         * Starts this screen on top of the given activity without passing any extras.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, ChangePasswordActivity::class.java)
            currActivity.startActivity(intent)
        }
    }

    init {
        currActivity = this
        currContext = this
        // The !! throws if no user details are stored, so this screen can only be built during a
        // signed-in session.
        user = AppPreferences.getInstance(currActivity).userDetails!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        // Shows the save action and sets the title on the toolbar views from the layout.
        tvSave.visibility = View.VISIBLE
        tvTitle.text = getString(R.string.changePassword)

        setListener()
    }


    // ----------------------------------------------------------------------------------------
    // Functions
    // ----------------------------------------------------------------------------------------
    // Set Listener

    private fun setListener() {
        ivBack.setOnClickListener(this)
        tvSave.setOnClickListener(this)
    }

    // Api Work

    private fun callChangePasswordService() {
        val apiInterface: ApiInterface = APIClient.getClient()
        // Both fields are sent as typed; checkValidations has already rejected empty values before
        // this runs.
        val password = etNewPassword.text.toString()
        val confirm_password = etRePassword.text.toString()
        val call: Call<String> =
            apiInterface.changePasswords(ApiUtils.getChangePassword(password, confirm_password))
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {


            override fun onResponse(response: String?) {
                // With a null response nothing happens, so the user stays on the form with no
                // message.
                if (response != null) {
                    // JSONObject and getString throw JSONException if the body is not a JSON
                    // object or has no "message" key.
                    var msg = JSONObject(response)
                    var Message = msg.getString("message")

                    AppUtils.showToast(currActivity, Message, false)
                    // Home is opened first and this activity is then finished, so pressing back
                    // does not return to the form.
                    HomeActivity.open(currActivity)
                    currActivity.finish()
                }
            }
        }
        )
    }
    // Functions

    private fun checkValidations(): Boolean {
        var password = etNewPassword.text.toString()
        var confirm_password = etRePassword.text.toString()
        // Both fields are checked without returning early, so every error view is updated in one
        // pass, and isValid can only change from true to false. For example, an empty new password
        // with a filled confirmation shows passwordError, hides the confirmation error and returns
        // false.
        var isValid = true
        if (RegExp.chkEmpty(password)) {
            tvPasswordError.visibility = View.VISIBLE
            tvPasswordError.text = getString(R.string.passwordError)
            isValid = false
        } else if (RegExp.isValidPASSWORD(password)) {
            tvPasswordError.visibility = View.GONE
        } else {
            tvPasswordError.visibility = View.VISIBLE
            tvPasswordError.text = getString(R.string.password_invalid)
            isValid = false
        }
        // The confirmation only needs to be non-empty to pass this check.
        if (RegExp.chkEmpty(confirm_password)) {
            tvRePasswordError.text = getString(R.string.confirm_pass_error)
            tvRePasswordError.visibility = View.VISIBLE
            isValid = false
        } else {
            tvRePasswordError.visibility = View.GONE
        }

        return isValid
    }

    override fun onClick(v: View?) {
        // The !! throws on a null view; setListener registers only ivBack and tvSave with this
        // listener.
        when (v!!.id) {
            R.id.tvSave -> if (checkValidations()) {
                callChangePasswordService()

            }
            R.id.tvSkip -> LoginActivity.open(currActivity)
            R.id.ivBack -> onBackPressed()
        }
    }
}
