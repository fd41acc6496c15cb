/*
 * Runs the launch screen: shows the splash image and starts three independent server requests, for
 * the slide list, the country list and the current app version. The slide and country responses
 * only fill their lists and cache them in AppPreferences, and the slide response also stores the
 * tax setting as "tax_percent". Navigation happens only in the version response: a newer server
 * version shows a non-cancelable update dialog. Otherwise, after two seconds, the user is routed
 * to Home, Login or the slides, and the splash finishes. If the version response is null, lacks
 * "data", or throws while being handled, the splash stays where it is.
 */
package com.weldatia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.appcompat.view.ContextThemeWrapper
import apps.wm.imoneh.webapi.RetrofitResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.weldatia.R
import com.weldatia.model.Country
import com.weldatia.model.Slider
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_splash.*
import org.json.JSONObject

class SplashActivity : LocalizeActivity() {

    private var progressStatus: Int = 0
    lateinit var user: User
    private val SPLASH_TIME_OUT = 3000
    private var currActivity: Activity = this
    private var currContext: Context = this
    private val handler = Handler()
    /**
     * Filled from the slide response and cached; the slides screen reads that cache.
     */
    var sliderList=ArrayList<Slider>()
    /**
     * Filled from the country response and cached with saveCountryList.
     */
    var countryList=ArrayList<Country>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        AppPreferences.getInstance(currContext).userDetails

        // The three requests are not ordered among themselves, so their responses may arrive in
        // any order; only the version request leads to another screen.
        callSplashListService()
        callCountryListService()
        callGetCurrentVersion()

        // Loads the splash drawable into ivLogo at 500 by 500, caching the transformed resource on
        // disk.
        Glide.with(currActivity)
            .load(R.drawable.splash)
            .override(500, 500)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE))
            .into(ivLogo)
    }

    private fun callSplashListService() {
        val call = APIClient.getClient().getSplashList()
        APIClient.getResponse(call, currActivity, null,false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    sliderList.clear()

                    // Both the slide array and the settings object are read from the same "data"
                    // object.
                    val dataObject = jsonObject.getJSONObject("data")

                    val tempList = Gson().fromJson<ArrayList<Slider>>(dataObject.getJSONArray("list").toString(), object :
                        TypeToken<ArrayList<Slider>>() {

                    }.type)

                    sliderList.addAll(tempList)
                    AppPreferences.getInstance(currActivity).saveSliderList(sliderList)

                    val settingsObject = dataObject.getJSONObject("settings")
                    if (settingsObject != null) {
                        settingsObject.getString("app_locale")
                        val tax = settingsObject.getString("tax")
                        val mAppPref = AppPreferences.getInstance(currContext)
                        // The tax value is saved as a string under "tax_percent".
                        mAppPref.saveInPreference("tax_percent", tax)
                    }
                }
            }
        })
    }

    private fun callCountryListService() {
        val call = APIClient.getClient().getCountryList()
        APIClient.getResponse(call, currActivity, null,false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    countryList.clear()
                    // Countries come from a top-level "data" array, not from a nested list as with
                    // the slides.
                    val tempList = Gson().fromJson<ArrayList<Country>>(jsonObject.getJSONArray("data").toString(), object :
                        TypeToken<ArrayList<Country>>() {

                    }.type)
                    countryList.addAll(tempList)
                    AppPreferences.getInstance(currActivity).saveCountryList(countryList)
                }
            }
        })
    }

    private fun callGetCurrentVersion() {
        // The device type from AppSession is passed along with the version query.
        val call = APIClient.getClient().getCurrentVersion(AppSession.getDeviceType())
        APIClient.getResponse(call, currActivity, null,false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // optJSONObject gives null when "data" is missing, and then nothing happens
                    // and the splash stays open.
                    val jsonObject = JSONObject(response).optJSONObject("data")
                    if (jsonObject != null) {
                        val version = jsonObject.optString("app_version")

                        try {
                            // A server version above this build's forces an update. The parts compare
                            // as numbers, so 1.10 is above 1.3.
                            val current = "1.3".split(".").map { it.toIntOrNull() ?: 0 }
                            // Parts that are not numbers count as 0. For example, server "1.3.0"
                            // against "1.3" gives differences 0, 0, 0, so newer is 0 and no update
                            // is forced; server "2" against "1.3" gives 1 in the first part, so
                            // newer is positive.
                            val server = version.split(".").map { it.toIntOrNull() ?: 0 }
                            val newer = (0 until maxOf(current.size, server.size))
                                .map { server.getOrElse(it) { 0 } - current.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
                            if (newer > 0) {
                                showForceUpdateDialog()
                            } else {
                                // Equal or older versions route after a two second delay.
                                Handler().postDelayed({
                                    // A splash that was left meanwhile opens nothing.
                                    if (isFinishing) return@postDelayed
                                    // Auto-login goes to HomeActivity first. Otherwise a
                                    // FIRST_TIME of "1", stored when the slides are finished, goes
                                    // to LoginActivity, and anything else shows the slides.
                                    val isAutoLogin = AppPreferences.getInstance(currContext).isAutoLogin
                                    if (isAutoLogin){
                                        HomeActivity.open(currActivity)
                                    }else {
                                        val first_time = AppPreferences.getInstance(currContext).getFromPreference("FIRST_TIME")
                                        if (first_time.equals("1")) {
                                            LoginActivity.open(currActivity)
                                        } else {
                                            SliderActivity.open(currActivity)
                                        }
                                    }
                                    // Finishing removes the splash, so Back from the next screen
                                    // does not return here.
                                    finish()
                                }, 2000)
                            }
                        } catch (e: Exception) {
                            // Any exception here only prints its stack trace, and no screen is
                            // opened.
                            e.printStackTrace()
                        }

                    }

                }
            }
        })
    }

    /**
     * The dialog cannot be dismissed by Back or by touching outside it. Its single button opens
     * the Play Store details page for this package, ignores the case where no app can handle that
     * link, and then closes the dialog, without routing anywhere.
     */
    private fun showForceUpdateDialog() {
        val alertDialogBuilder =
            AlertDialog.Builder(ContextThemeWrapper(currActivity, theme))
        // set title
        alertDialogBuilder.setTitle(currActivity.getString(R.string.youAreNotUpdatedTitle))
        // set dialog message
        alertDialogBuilder
            .setMessage(currActivity.getString(R.string.youAreNotUpdatedMessage))
            .setCancelable(false)
            .setPositiveButton(R.string.update) { dialog, _ ->
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + currActivity.packageName)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                }

                dialog.cancel()
            }

        alertDialogBuilder.show()
    }

}
