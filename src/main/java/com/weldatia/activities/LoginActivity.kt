/*
 * Drives the sign-in screen, where the user picks a dial-code country, enters a mobile number and
 * password, switches between English and Arabic, or skips straight to the home screen. On create
 * it subscribes to a messaging topic, fills the country list from preferences or from a
 * country-list request, marks the active language and fetches the messaging token in the
 * background. Sign-in is sent only after local validation passes, and the reply either routes to
 * OTP verification or stores the user and token and opens home. Fields dialCode and countryId are
 * set by selectCountry and read later by the sign-in request.
 */
package com.weldatia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.recyclerview.widget.LinearLayoutManager

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.CountryAdapter
import com.weldatia.model.Country
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import com.weldatia.webapi.ApiUtils
import com.weldatia.webapi.WebConstant
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.dialog_select_country.view.*

import org.json.JSONObject

import retrofit2.Call

import com.weldatia.utils.AppUtils

/**
 * One onClick handles every clickable view that setListener registers, switching on the view id.
 */
class LoginActivity : LocalizeActivity(), View.OnClickListener {
    private var countriesList: ArrayList<Country> = ArrayList()
    private var country: Country? = null
    /**
     * Stays 0 until a country is selected, so sign-in sends "0" if no country was ever chosen.
     */
    private var dialCode = 0
    private var countryId = 0
    /**
     * Holds the country picker so selectCountry can dismiss it after a choice.
     */
    private var dialog: AlertDialog? = null
    /**
     * Empty until the token callback succeeds; a sign-in before then sends an empty token.
     */
    private var fcmID = ""
    private var currActivity: Activity = this
    private var currContext: Context = this


    companion object {
        /**
         * Clears activities above this one, starts it and finishes the caller, so Back does not
         * return to the caller.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            currActivity.startActivity(intent)
            currActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen flag is set before setContentView so the layout is laid out without the
        // status bar.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_login)
        // Must run after setContentView, because the synthetic view references need the inflated
        // layout.
        setListener()

        //firebase subscribe
        FirebaseMessaging.getInstance().subscribeToTopic("TopicName")

        //get country list
        if (AppPreferences.getInstance(currActivity).countryList != null) {
            // A cached list skips the network request entirely and goes straight to default
            // selection.
            countriesList = AppPreferences.getInstance(currActivity).countryList!!
            setCountries()
        } else callCountryListService()
        // Runs on every create, including the restart triggered by languageChangeDialog, so the
        // toggles match the stored locale.
        selectedLang(AppSession.locale)

        getFcmToken()// get fcm token
    }

    private fun setListener() {
        btnSignIn.setOnClickListener(this)
        btnForgetPassword.setOnClickListener(this)
        btnSignUp.setOnClickListener(this)
        llCountry.setOnClickListener(this)
        tvAR.setOnClickListener(this)
        tvEng.setOnClickListener(this)
        llSkip.setOnClickListener(this)
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Drops a leading zero: when one character was inserted and the whole field is now
            // "0", it is cleared. Typing 0 into an empty field leaves it empty, while "5" then "0"
            // keeps "50". Clearing fires this callback again with count 0, so it does not loop.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (count == 1) {
                    if (s?.toString() == "0")
                        etMobile.setText("")
                }
            }
        })
    }


    /**
     * Asynchronous; on failure it only logs, leaving fcmID empty.
     */
    private fun getFcmToken() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("", "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }
                // Get new Instance ID token
                val token = task.result?.token
                fcmID = token!!
                // The token is also saved in preferences under KEY_FCM_TOKEN.
                AppPreferences.getInstance(applicationContext)
                    .saveInPreference(AppPreferences.KEY_FCM_TOKEN, token)
                Log.d("fcm Token", token)
            })
    }

    private fun callCountryListService() {
        var call: Call<String> = APIClient.getClient().getCountryList()
        // Parses the "data" array of the reply into Country objects, replaces the in-memory list,
        // caches it and then applies the default selection. A null reply changes nothing.
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    var json = JSONObject(response)
                    // Cleared before addAll so a repeated request does not duplicate entries.
                    countriesList.clear()

                    var list: ArrayList<Country> = Gson().fromJson(
                        json.getJSONArray("data").toString(),
                        object : TypeToken<ArrayList<Country?>?>() {}.type
                    )
                    countriesList.addAll(list)
                    AppPreferences.getInstance(currActivity).saveCountryList(countriesList)
                    setCountries()
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnForgetPassword -> {
                ForgotPasswordActivity.open(currActivity)
            }
            R.id.btnSignIn -> {
                if (checkSignInValidations())
                    callSignInService()
            }
            R.id.btnSignUp -> {
                RegisterActivity.open(currActivity)
            }
            R.id.llCountry -> {
                // Opens the picker with the full list; filtering happens inside the dialog.
                setCountry(countriesList)
            }
            R.id.tvAR -> {
                // Switches only when the other language is active, so tapping the current language
                // does nothing.
                if (AppSession.locale == "en")
                    languageChangeDialog("ar");
            }
            R.id.tvEng -> {
                // Same rule in reverse: English is applied only while Arabic is active.
                if (AppSession.locale == "ar")
                    languageChangeDialog("en");
            }
            R.id.llSkip -> {
                HomeActivity.open(currActivity)
            }
         }
    }

    // check for sign in validations/errors
    private fun checkSignInValidations(): Boolean {
        // Stays false unless the password passes and the mobile was valid. Both checks always run,
        // so both error labels update together; for example, an empty mobile with a valid password
        // shows the mobile error, hides the password error and returns false.
        var status = false
        var password: String = etPassword.text.toString().trim()
        var mobile: String = etMobile.text.toString().trim()
        var isMobileValid = false
        if (RegExp.chkEmpty(mobile)) {
            tvMobileError.visibility = View.VISIBLE;
            tvMobileError.text = getString(R.string.mobileError)
            isMobileValid = false
        } else if (RegExp.isValidPhone(mobile)) {
            tvMobileError.visibility = View.GONE;
            isMobileValid = true
        } else {
            tvMobileError.visibility = View.VISIBLE;
            tvMobileError.text = getString(R.string.mobile_invalid)
            isMobileValid = false
        }
        if (RegExp.chkEmpty(password)) {
            tvPasswordError.visibility = View.VISIBLE
            tvPasswordError.text = getString(R.string.passwordError)
        } else if (!RegExp.isValidPASSWORD(password)) {
            tvPasswordError.visibility = View.VISIBLE
            tvPasswordError.text = getString(R.string.password_invalid)
        } else {
            tvPasswordError.visibility = View.GONE
            status = isMobileValid
        }

        return status
    }

    // sign in service
    private fun callSignInService() {
        // The selected dial code is sent as text, for example 966 becomes "966", along with the
        // token and the device and account values from AppSession.
        val call: Call<String> = APIClient.getClient().signInUser(
            ApiUtils.getSignInParams(
                dialCode.toString(),
                etMobile.text.toString(),
                etPassword.text.toString(),
                fcmID,
                AppSession.deviceType,
                AppSession.deviceId,
                AppSession.account_type
            )
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val json = JSONObject(response)
                    json.getString("message")
                    val data = json.getJSONObject("data")

                    if (data != null) {
                        // The mere presence of is_mobile_verified, whatever its value, routes to
                        // OTP with the returned id, dial code and mobile plus the screen's
                        // countryId.
                        if (data.has("is_mobile_verified")) {
                            val userId = data.getInt("id")
                            val dialCode = data.getString("dial_code")
                            val mobile = data.getString("mobile")
                            OTPActivity.open(
                                currActivity,
                                userId = userId,
                                dialCode = dialCode,
                                mobile = mobile,
                                countryID = countryId,
                                callFromRegister = true,
                            )
                        } else {
                            // Otherwise the reply must hold a token and a user object; getString
                            // and getJSONObject throw if either is missing.
                            val token: String = data.getString("token")
                            val userData = data.getJSONObject("user")
                            val user: User = Gson().fromJson(
                                userData.toString(),
                                object : TypeToken<User?>() {}.type
                            )
                            // The screen's selected countryId overrides the parsed value before
                            // the user is saved.
                            user.countryId = countryId
                            AppPreferences.getInstance(currContext).saveUserDetails(user)
                            // Read back from preferences after saving, to take the currency for
                            // the session.
                            val savedUser = AppPreferences.getInstance(currContext).userDetails
                            AppPreferences.getInstance(currContext).saveUserToken(token)
                            AppSession.userToken = token
                            AppSession.currency = savedUser!!.currency
                            HomeActivity.open(currActivity)
                        }
                    }
                }
            }
        })
    }

    // change language and reload screen
    private fun languageChangeDialog(langCode: String) {
        // Persists the choice under "language" and updates the session before restarting, so the
        // new instance reads the new locale in onCreate.
        AppPreferences.getInstance(currActivity).saveInPreference("language", langCode)
        AppSession.locale = langCode
        selectedLang(AppSession.locale)
        // Starts a fresh LoginActivity and finishes this one, reloading the layout in the chosen
        // language.
        val intent = Intent(currActivity, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    // set selected languages
    private fun selectedLang(lang: String) {
        // Any value other than "en" is treated as Arabic.
        if (lang == "en") {
            AppSession.setLocaleEnglish(true)
            tvEng.setBackgroundResource(R.drawable.selected_language_bg)
            tvAR.setBackgroundResource(R.drawable.circle_border_bg)
            tvEng.setTextColor(resources.getColor(R.color.colorWhite))
            tvAR.setTextColor(resources.getColor(R.color.colorAccent))
        } else {
            AppSession.setLocaleEnglish(false)
            tvAR.setBackgroundResource(R.drawable.selected_language_bg)
            tvEng.setBackgroundResource(R.drawable.circle_border_bg)
            tvEng.setTextColor(resources.getColor(R.color.colorAccent))
            tvAR.setTextColor(resources.getColor(R.color.colorWhite))
        }
    }

    /**
     * Applies a choice: dismisses the picker if it is showing, shows the dial code with a plus
     * sign (966 shows "+966"), loads the flag and stores dialCode and countryId for sign-in.
     */
    fun selectCountry(country: Country) {
        this.country = country
        if (dialog != null && dialog!!.isShowing)
            dialog?.dismiss()
        tvDialCode.text = "+" + country.dialCode
        // The flag URL is the base flag path followed by the country's flag value.
        val flagPath: String = WebConstant.country_Flag_Path+ country.flag
        AppUtils.loadImageCrop(flagPath, ivFlag, R.drawable.country_placeholder, 60, 100)
        dialCode = country.dialCode
        countryId = country.id
    }

    private fun setCountries() {
        // Default selection picks countries whose dialCode is 966. Each match is applied in turn,
        // so the last one wins; with no match nothing is selected and dialCode stays 0.
        val list = countriesList.filter { l ->
            l.dialCode == 966
        }
        for (l in list) {
            selectCountry(l)
        }
    }

    // method for country selection
    private fun setCountry(list: ArrayList<Country>) {
        // A new dialog is built on each open and replaces the stored one.
        val mBuilder = AlertDialog.Builder(currActivity)
        val mInflater = layoutInflater
        val mView = mInflater.inflate(R.layout.dialog_select_country, null, false)
        mBuilder.setView(mView)
        dialog = mBuilder.create()
        dialog?.show()
        mView.rvDialog.layoutManager = LinearLayoutManager(currActivity);
        val countryAdapter =
            CountryAdapter(currActivity, null, list)
        mView.rvDialog.adapter = countryAdapter

        // The trimmed text is captured in onTextChanged and the adapter is filtered in
        // afterTextChanged, once per edit.
        mView.etSearch.addTextChangedListener(object : TextWatcher {
            var term = ""
            override fun afterTextChanged(s: Editable) {
                countryAdapter.filter(term)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The trim removes every leading and trailing character up to and including a
                // space, which covers control characters too.
                term = s.toString().trim({ it <= ' ' })
            }
        });
        // The window is sized after show(). Its background is made transparent so only the dialog
        // layout's own background is visible.
        val window = dialog?.window!!
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
