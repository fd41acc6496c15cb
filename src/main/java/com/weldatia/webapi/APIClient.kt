/*
 * Builds the Retrofit service for the web API and runs its calls with shared UI handling.
 * getClient builds an OkHttp client whose interceptor adds an XMLHttpRequest marker, a bearer
 * token and a locale header to each request. It then gives that client to Retrofit with a scalars
 * converter, so every ApiInterface method yields the raw body text. getResponse checks
 * connectivity, can show a progress dialog, enqueues one such Call and routes the outcome. Success
 * bodies and null for failures go to the RetrofitResponse callback, and the HTTP status decides
 * whether to log out, show the server's message or show a generic error.
 */
package com.weldatia.webapi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log

import androidx.fragment.app.Fragment

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.activities.LoginActivity
import com.weldatia.activities.PaymentStatusActivity
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.MyApplication

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

import com.weldatia.utils.AppUtils

class APIClient {
    companion object {
        /**
         * With no application context the flags default to 0, so the build counts as not
         * debuggable.
         */
        private fun isDebuggable(): Boolean {
            val flags = MyApplication.appContext?.applicationInfo?.flags ?: 0
            return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        /**
         * Creates a new OkHttp client and Retrofit instance on each call, so returned services
         * share no connection state.
         */
        fun getClient(): ApiInterface {
            // Full request and response bodies are logged only in debuggable builds; otherwise
            // logging is off.
            val loggingInterceptor = HttpLoggingInterceptor().setLevel(
                    if (isDebuggable()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)

            val okHttpClient = OkHttpClient().newBuilder()
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor { chain ->
                        val request = chain.request()
                        val builder = request.newBuilder().header("X-Requested-With", "XMLHttpRequest")
                        // Reload the token from preferences when the session copy is missing
                        if (AppSession.userToken.length < 5) {
                            // The reloaded value is written back into AppSession, so later
                            // requests read it from there instead of from preferences.
                            AppSession.userToken = AppPreferences.getInstance(MyApplication.appContext!!).userToken!!
                        }
                        // Authorization is attached only for tokens longer than five characters; a
                        // shorter or blank token sends the request without it.
                        if (AppSession.userToken.length > 5) {
                            builder.header("Authorization", "Bearer " + AppSession.userToken)
                        }
                        // The session locale wins; when it is blank, the saved language preference
                        // is sent instead, so the header is set on every request.
                        if (!AppSession.locale.isBlank()) {
                            builder.header("locale", AppSession.locale)
                        } else {
                            builder.header("locale", AppPreferences.getInstance(MyApplication.appContext!!).getFromPreference("language"))
                        }
                        chain.proceed(builder.build())
                    }
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build()

            // ScalarsConverterFactory is the only converter, which is why every ApiInterface
            // method returns Call<String>.
            val retrofit = Retrofit.Builder()
                    .baseUrl(WebConstant.API_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(okHttpClient)
                    .build()

            return retrofit.create(ApiInterface::class.java)
        }

        /**
         * Returns false without enqueuing when AppUtils reports no connection, and then
         * retrofitResponse is never called. Otherwise it returns true at once and delivers the
         * result asynchronously. fragment is only passed on to the connectivity check.
         */
        fun getResponse(call: Call<String>, activity: Activity, fragment: Fragment?, showProgress: Boolean, retrofitResponse: RetrofitResponse): Boolean {


            if (!AppUtils.isInternetOn(activity, fragment, 4993))
                return false

            var dialog: Dialog? = null

            // The dialog is held in a local that both callbacks capture, so it is dismissed on
            // success, on an HTTP error and on a transport failure.
            if (showProgress)
                dialog = AppUtils.showProgress(activity)

            call.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {

                    if (showProgress && dialog != null)
                        AppUtils.hideProgress(dialog)

                    if (response.isSuccessful) {
                        // A null body becomes the text null through Kotlin's nullable toString, so
                        // the callback gets a non-null string here; logging happens after the
                        // callback and only in debuggable builds.
                        val body = response.body().toString()
                        retrofitResponse.onResponse(body)
                        if (isDebuggable())
                            Log.e("ServerResponse", "$body!")

                    } else {
                        // Every non-2xx response reports null to the callback before any
                        // status-specific handling, so callers treat null as failure.
                        retrofitResponse.onResponse(null)

                        when (response.code()) {

                            // Clears the stored user details and token, then opens LoginActivity
                            // as a new task from the application context, clearing the activities
                            // above it.
                            401 -> {
                                AppPreferences.getInstance(MyApplication.appContext!!).clearUserDetails()
                                AppPreferences.getInstance(MyApplication.appContext!!).clearUserToken()

                                val intent = Intent(MyApplication.appContext, LoginActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                MyApplication.appContext?.startActivity(intent)
                            }

                            // Any parse problem here, including a missing errors object or an
                            // empty one, falls into the catch and shows the generic server error.
                            400, 403, 422, 500 -> {
                                try {
                                    val error = response.errorBody()!!.string()
                                    AppUtils.printLogs("ResponseError", "$error!")

                                    if (error.startsWith("<!DOCTYPE")) {
                                        if (!activity.isFinishing)
                                            AppUtils.showToast(activity, activity.getString(R.string.server_error), true)
                                    } else {
                                        // Expected shape is {"errors":{"field":["message"]}}; with
                                        // {"errors":{"email":["already taken"]}} the toast shows
                                        // already taken.
                                        val jsonError = JSONObject(error).getJSONObject("errors")
                                        // PaymentStatusActivity also gets the whole errors object
                                        // as text with status 0, before the first message is
                                        // shown.
                                        if (activity is PaymentStatusActivity) {
                                            activity.setStatus(0, jsonError.toString())
                                        }
                                        val errorName = jsonError.names().getString(0)
                                        val errorMessage = jsonError.getJSONArray(errorName).getString(0)

                                        AppUtils.showToast(activity, errorMessage, true)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()

                                    if (!activity.isFinishing)
                                        AppUtils.showToast(activity, activity.getString(R.string.server_error), true)
                                }
                            }
                            else -> {
                                // Any other status, such as 404 or 502, shows the generic server
                                // error while the activity is not finishing.
                                if (!activity.isFinishing)
                                    AppUtils.showToast(activity, activity.getString(R.string.server_error), true)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    call.cancel()

                    if (showProgress && dialog != null)
                        AppUtils.hideProgress(dialog)

                    retrofitResponse.onResponse(null)

                    // A message that is null, empty or literally null is treated as absent, and
                    // the generic error text is shown instead.
                    if (t.message != null && !t.message!!.isEmpty() && !t.message.equals("null", ignoreCase = true)
                    ) {
                        Log.e("RetrofitException", t.message + "")

                        // A message containing this text is logged but not shown as a toast.
                        if (!t.message!!.contains("not found: limit=1 content=")) {

                            AppUtils.showToast(activity, "" + t.message, true)
                        }
                    } else {
                        Log.e("RetrofitException", "" + t.toString())
                        if (!activity.isFinishing)
                            AppUtils.showToast(activity, activity.getString(R.string.server_error), true)

                    }

                    if (t.message != null) {
                        Log.e("RetrofitException", t.message!!)
                        AppUtils.showToast(activity, t.message!!, true)
                    }
                }
            })
            return true
        }
    }
}
