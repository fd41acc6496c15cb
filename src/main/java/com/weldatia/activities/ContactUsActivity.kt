/*
 * Shows a contact form filled in from the stored user, lets the user pick a dial code from a
 * searchable country dialog, and sends name, dial code, mobile, email and message to the server.
 * On create, setUsersData fills the fields and either uses the cached country list or fetches it,
 * and then selectCountry applies the user's own dial code. Submitting runs the validation first,
 * which copies the trimmed field text into the str fields that the request then reads. The dialog
 * field is shared so that selectCountry can close an open country picker.
 */
package com.weldatia.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CountryAdapter
import com.weldatia.model.Country
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_contact_us.*
import kotlinx.android.synthetic.main.dialog_select_country.view.*

import org.json.JSONObject

import com.weldatia.utils.AppUtils

class ContactUsActivity : LocalizeActivity(), View.OnClickListener {

    private var currActivity: Activity = this
    private var currContext: Context = this
    private var strName: String = ""
    private var strEmail: String = ""
    private var strMobile: String = ""
    private var strMsg: String = ""
    private var dialog: AlertDialog? = null
    /**
     * Holds the digits with no plus sign. It stays empty until selectCountry runs, and it is sent
     * as-is in the contact request.
     */
    private var dialCode: String = ""
    private var countriesList: ArrayList<Country> = ArrayList()
    private var user: User = User()


    companion object {
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, ContactUsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        tvTitle.text = getString(R.string.contactUs)
        setUsersData()
        setListener()
    }

    private fun setUsersData() {
        // Throws if no user details are stored. The parse on the next line throws
        // NumberFormatException unless user.dialCode is a plain integer.
        user = AppPreferences.getInstance(currContext).userDetails ?: throw NullPointerException()
        val code = Integer.parseInt(user.dialCode)

        etName.setText(user.name)
        etEmail.setText(user.email)
        etMobile.setText(user.mobile)

        // A cached list skips the network call. Without one, the dial code is applied only once
        // the fetch returns.
        if (AppPreferences.getInstance(currActivity).countryList != null) {
            countriesList = AppPreferences.getInstance(currActivity).countryList ?: throw NullPointerException()

            setCountries(code)
        } else
            callCountryListService()
    }

    /**
     * Selects each country whose code matches, in list order. With no match nothing changes. With
     * several matches, for example two countries with code 1, the last one's flag stays shown.
     */
    private fun setCountries(code: Int) {
        for (country in countriesList.filter { it.dialCode == code })
            selectCountry(country)
    }

    /**
     * Closes the picker if it is showing, then updates the label, the stored code and the flag.
     * For dialCode 44 the label reads "+44" and dialCode is set to "44".
     */
    fun selectCountry(country: Country) {
        if (dialog != null) {
            if (dialog?.isShowing == true)
                dialog?.dismiss()
        }

        tvDialCode.text = "+" + country.dialCode.toString()
        dialCode = country.dialCode.toString()
        // The flag URL is the base path followed by the country's flag value. The placeholder
        // shows until the image loads.
        Picasso.get().load(WebConstant.country_Flag_Path + country.flag).placeholder(R.drawable.country_placeholder)
            .into(ivFlag)
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        llDialCode.setOnClickListener(this)
    }


    override fun onClick(view: View?) {
        // A null view throws here.
        when (view!!.id) {
            R.id.btnSubmit -> {
                if (checkContactUsValidation())
                    callContactUsWebservice()
            }

            R.id.llDialCode -> {
                openCountryDialog()
            }

            R.id.ivBack -> onBackPressed()
        }
    }

    /**
     * Every field is checked without stopping at the first failure, so all error labels update on
     * one tap. Only name, message and mobile have error labels. Email is captured only for the
     * request.
     */
    private fun checkContactUsValidation(): Boolean {
        var isFormValid = true
        strEmail = etEmail.text.toString().trim()
        strMobile = etMobile.text.toString().trim()
        strName = etName.text.toString().trim()
        strMsg = etMessage.text.toString().trim()

        if (RegExp.chkEmpty(strName)) {
            isFormValid = false
            tvNameError.visibility = View.VISIBLE
            tvNameError.text = getString(R.string.fullNameError)
        } else {
            tvNameError.visibility = View.GONE
        }

        if (RegExp.chkEmpty(strMsg)) {
            isFormValid = false
            tvMessageError.visibility = View.VISIBLE
            tvMessageError.text = getString(R.string.msgError)
        } else {
            tvMessageError.visibility = View.GONE
        }

        // The empty check comes first, so a blank mobile shows the required message rather than
        // the invalid-format one.
        if (RegExp.chkEmpty(strMobile)) {
            isFormValid = false
            tvMobileError.visibility = View.VISIBLE
            tvMobileError.text = getString(R.string.mobileError)
        } else if (!RegExp.isValidPhone(strMobile)) {
            isFormValid = false
            tvMobileError.visibility = View.VISIBLE
            tvMobileError.text = getString(R.string.mobile_invalid)
        } else {
            tvMobileError.visibility = View.GONE
        }
        return isFormValid
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun openCountryDialog() {
        val builder = AlertDialog.Builder(currActivity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_select_country, null, false)
        builder.setView(dialogLayout)

        // Stored in the field so that selectCountry can dismiss it after a pick.
        dialog = builder.create()
        dialog?.show()

        dialogLayout.rvDialog.layoutManager = LinearLayoutManager(currActivity)
        // The adapter receives countriesList as it is at this moment, which may still be empty if
        // the fetch has not returned.
        val dialCodeAdapter = CountryAdapter(currActivity, null, countriesList)
        dialogLayout.rvDialog.adapter = dialCodeAdapter

        val countrySearch = dialogLayout.etSearch
        // onTextChanged keeps the trimmed text in this captured variable, and afterTextChanged
        // filters with it. Typing " ind " filters by "ind".
        var terms = ""
        countrySearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                terms = s.toString().trim { it <= ' ' }
            }

            override fun afterTextChanged(s: Editable) {
                dialCodeAdapter.filter(terms)
            }
        })

        // Tapping the outer layout closes the dialog.
        dialogLayout.llMain.setOnClickListener { dialog!!.dismiss() }

        // The window exists only after show(), so the full-screen size and transparent background
        // are set here.
        val window = dialog?.window ?: throw NullPointerException()
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    //call countryList webservice
    private fun callCountryListService() {
        val call = APIClient.getClient().getCountryList()
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {

                    val jsonObject = JSONObject(response.toString())
                    // The response is expected as {"data":[...]}, as every other screen reads it.
                    val jsonArray = jsonObject.optJSONArray("data")
                    val countryTypeList: ArrayList<Country> = Gson().fromJson(jsonArray.toString(),
                        object : TypeToken<ArrayList<Country>>() {}.type)

                    // The list is updated in place and then cached, so a later open of this screen
                    // skips the fetch.
                    countriesList.clear()
                    countriesList.addAll(countryTypeList)

                    AppPreferences.getInstance(currActivity).saveCountryList(countriesList)
                    // The stored dial code is parsed again and applied now that countries are
                    // loaded.
                    setCountries(Integer.parseInt(user.dialCode))
                }
            }
        })
    }

    private fun callContactUsWebservice() {
        val call = APIClient.getClient()
            .contactUs(ApiUtils.getContactUsPram(strName, dialCode, strMobile, strEmail, strMsg) as HashMap<String, Any>)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val resObj = JSONObject(response)
                    // If "message" is missing, getString throws a JSONException, and then neither
                    // the toast nor finish runs.
                    val msg = resObj.getString("message")
                    AppUtils.showToast(currActivity, msg, false)
                    // On success, the screen closes after the server's message is shown.
                    currActivity.finish()
                }
            }
        })
    }
}
