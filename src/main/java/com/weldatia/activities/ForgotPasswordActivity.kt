/*
 * Runs the forgot-password screen, which takes a mobile number with a country dial code and
 * requests a reset code for it. The country list comes from the AppPreferences cache, or else from
 * the country-list API, where Gson parses it through CountryListType and the result is cached.
 * Once the list is ready, the country with dial code 966 is preselected. Tapping the dial code
 * opens a searchable country dialog. selectCountry sets dialCode and countryId, and
 * callForgetPasswordService and OTPActivity.open read those two values later.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CountryAdapter
import com.weldatia.model.Country
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_forgot_password.*
import kotlinx.android.synthetic.main.dialog_select_country.view.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class ForgotPasswordActivity : LocalizeActivity(), View.OnClickListener {
    companion object {
        /**
         * CLEAR_TOP removes the activities above an existing instance of this screen in the task
         * instead of stacking another copy on top.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, ForgotPasswordActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            currActivity.startActivity(intent)
        }
    }

    private var currActivity: Activity = this
    private var currContext: Context = this
    private var countriesList = ArrayList<Country>()
    private var country: Country? = null
    /**
     * dialCode and countryId stay 0 until selectCountry runs, so if no country has dial code 966
     * and the user never picks one, the request sends 0.
     */
    private var dialCode: Int = 0
    private var countryId: Int = 0
    /**
     * Kept in a field so that selectCountry can close the picker after a country is chosen.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        tvTitle.text = getString(R.string.forgetPassword)
        // A cached list is used as is and never refetched here, so the API call only happens when
        // nothing has been saved yet.
        if (AppPreferences.getInstance(currActivity).countryList != null) {
            countriesList = AppPreferences.getInstance(currActivity).countryList!!
            setCountries()
        } else {
            callCountryListService()
        }
        setListener()
    }

    private fun callCountryListService() {
        val call = APIClient.getClient().getCountryList()
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    // The list is cleared before the parsed items are added so that the same list
                    // object is refilled without duplicates.
                    countriesList.clear()

                    // A response without a "data" array makes getJSONArray throw a JSONException.
                    val objectList: ArrayList<Country> = Gson().fromJson(
                        jsonObject.getJSONArray("data").toString(),
                        CountryListType().type
                    )

                    countriesList.addAll(objectList)
                    AppPreferences.getInstance(currActivity).saveCountryList(countriesList)
                    setCountries()
                }
            }
        })
    }

    private fun setListener() {
        btnSendOTP.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        llDialCode.setOnClickListener(this)
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // This only fires when exactly one character was inserted and the whole field is then
            // "0". For example, typing 0 into an empty field clears it, typing 0 after "1" keeps
            // "10", and pasting "0501" (count 4) is kept.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A leading zero is not allowed in the mobile number
                if (count == 1) {
                    if (s.toString() == "0") {
                        etMobile.setText("")
                    }
                }
            }

        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.btnSendOTP -> if (checkValidation()) callForgetPasswordService()
            R.id.llDialCode -> setCountry(countriesList)
        }
    }

    /**
     * Public, so it can be called from outside this class. It dismisses the picker only if the
     * picker exists and is showing, then updates the label, flag, dialCode and countryId from the
     * chosen country.
     */
    fun selectCountry(country: Country) {
        this.country = country
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }

        // A dial code of 966 is shown as "+966".
        tvDialCode.text = "+" + country.dialCode.toString()

        val flagPath = WebConstant.country_Flag_Path + country.flag
        AppUtils.loadImageCrop(flagPath, ivFlag, R.drawable.country_placeholder, 27, 40)
        dialCode = country.dialCode
        countryId = country.id
    }

    // Preselects the country with dial code 966
    private fun setCountries() {
        // If several countries share 966, each one is selected in turn and the last one wins. If
        // none match, nothing is selected.
        val matches: List<Country> = countriesList.filter { it.dialCode == 966 }
        for (country in matches) {
            selectCountry(country)
        }
    }

    private fun setCountry(countryList: ArrayList<Country>) {
        // Captured by both listener callbacks: onTextChanged stores the trimmed text, and
        // afterTextChanged, which runs after it, filters with that stored value.
        var inputStr: String = ""
        val adb = AlertDialog.Builder(currActivity)
        val parent = layoutInflater.inflate(R.layout.dialog_select_country, null, false)
        adb.setView(parent)
        // Each tap builds a new dialog and replaces the previous reference.
        dialog = adb.create()
        dialog?.show()
        parent.rvDialog.layoutManager = LinearLayoutManager(currActivity)

        val countryAdapter = CountryAdapter(currActivity, null, countryList)
        parent.rvDialog.adapter = countryAdapter

        parent.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                countryAdapter.filter(inputStr)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // trim with it <= ' ' strips spaces and control characters from both ends.
                inputStr = s.toString().trim { it <= ' ' }
            }

        })
        // The window exists once show() has run; a null window throws here.
        val dialogWindow = dialog?.window ?: throw NullPointerException()

        // Full-screen size with a transparent window background, so only the inflated layout is
        // visible.
        dialogWindow.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        dialogWindow.setGravity(Gravity.CENTER)
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    private fun callForgetPasswordService() {
        val call=APIClient.getClient().forgotPassword(ApiUtils.getForgotPasswordParams(dialCode,etMobile.text.toString()))
        APIClient.getResponse(call,currActivity,null,true,object :RetrofitResponse{
            override fun onResponse(response: String?) {
                if (response!=null)
                {
                    val jsonObject= JSONObject(response)
                    val message=jsonObject.getString("message")
                    // optJSONObject returns null when "data" is missing or is not an object, and
                    // that case only shows the server message.
                    val data=jsonObject.optJSONObject("data")

                    if (data!=null)
                    {
                        // A non-numeric id makes Integer.parseInt throw a NumberFormatException.
                        // The toast is shown after OTPActivity is started.
                        val id = data.getString("id")
                        OTPActivity.open(currActivity,Integer.parseInt(id),dialCode.toString(),etMobile.text.toString(),countryId,false)
                        AppUtils.showToast(currActivity,message,false)
                    }
                    else
                    {
                        AppUtils.showToast(currActivity,jsonObject.getString("message"),false)
                    }
                }
            }

        })
    }
    /**
     * The empty check runs before the format check, so an empty field gets the mobileNumber
     * message and never the invalid one. The error view is hidden only when both checks pass.
     */
    private fun checkValidation(): Boolean {
        var flag = true
        val mobileNo = etMobile.text.toString()
        if (RegExp.chkEmpty(mobileNo)) {
            flag = false
            tvMobileError.text = getString(R.string.mobileNumber)
            tvMobileError.visibility = View.VISIBLE
        }
        else if (!RegExp.isValidPhone(mobileNo)) {
            flag = false
            tvMobileError.text = getString(R.string.mobile_invalid)
            tvMobileError.visibility = View.VISIBLE
        } else {
            tvMobileError.visibility = View.GONE
        }
        return flag
    }
}
