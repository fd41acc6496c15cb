/*
 * Static helpers kept in the companion object: converting date strings between UTC server patterns
 * and device-zone display patterns, loading images with Glide and a placeholder fallback, and
 * setting or reading text null-safely, with the literal "null" in any case treated as missing. The
 * companion also builds coloured toasts, checks connectivity and offers a settings dialog, shows a
 * progress overlay and formats durations. The init block sets time zones once on shared
 * SimpleDateFormat instances, and getUTCTime and convertDateFormat reassign zones on shared
 * formatters while they run, so every caller sees those changes. Conversions that fail hand back
 * their input unchanged.
 */
package com.weldatia.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weldatia.R
import com.weldatia.utils.MyApplication

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppUtils {

    companion object {

        /**
         * Created on first call to getInstance and reused after that; none of the companion
         * helpers read it.
         */
        private var mInstance: AppUtils? = null
        /**
         * Server-side patterns get the UTC zone in init, so parsing them treats the text as UTC.
         */
        var serverDateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        private var mongoDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        var serverDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        var serverTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        /**
         * Display patterns get the device zone in init, so the same instant is shown in local
         * time.
         */
        var displayDateFormat = SimpleDateFormat("dd MMM", Locale.ENGLISH)
        var displayDateFormat2 = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        /**
         * The init block never assigns this formatter a zone, so it keeps the zone it was created
         * with until getUTCTime sets it to the current default.
         */
        var displayDateTimeFormat =
            SimpleDateFormat("MMM-dd-yy hh:mm a", Locale.ENGLISH)
        var displayDateTimeFormat1 =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        /**
         * These three formatters have no explicit Locale, so month names and AM/PM follow the
         * device language, unlike the Locale.ENGLISH formatters.
         */
        @SuppressLint("SimpleDateFormat")
        val durationDateFormat1 =
            SimpleDateFormat("dd MMM, hh:mm a")

        @SuppressLint("SimpleDateFormat")
        val targetDateFormat =
            SimpleDateFormat("dd MMM, yyyy")

        @SuppressLint("SimpleDateFormat")
        val targetDateFormat1 =
            SimpleDateFormat("dd MMM, yyyy, hh:mm a")
        var displayTimeFormat =
            SimpleDateFormat("dd MMM, yyyy, hh:mm a", Locale.ENGLISH)
        var displayTimeFormat1 =
            SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        /**
         * Holds the last connectivity dialog so dialogInternet can dismiss it before showing a new
         * one.
         */
        private var dialog: Dialog? = null

        /**
         * Runs once, when the companion is first used. displayDateTimeFormat1 has the same pattern
         * as serverDateTimeFormat and also gets UTC, so the two produce identical text.
         */
        init {
            serverDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            serverDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            mongoDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            serverTimeFormat.timeZone = TimeZone.getTimeZone("UTC")

            displayTimeFormat.timeZone = TimeZone.getDefault()
            durationDateFormat1.timeZone = TimeZone.getDefault()
            targetDateFormat.timeZone = TimeZone.getDefault()
            displayTimeFormat1.timeZone = TimeZone.getDefault()
            targetDateFormat1.timeZone = TimeZone.getDefault()
            displayDateFormat.timeZone = TimeZone.getDefault()
            displayDateFormat2.timeZone = TimeZone.getDefault()
            displayDateTimeFormat1.timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * Turns a UTC yyyy-MM-dd string into "dd MMM" in the device zone. Any exception, including
         * a parse failure, returns dateStr unchanged.
         */
        fun getDateByDate(dateStr: String): String {
            return try {
                val date = serverDateFormat.parse(dateStr)
                displayDateFormat.format(date!!)
            } catch (e: Exception) {
                e.printStackTrace()
                dateStr
            }
        }

        /**
         * Reads UTC "yyyy-MM-dd HH:mm:ss" and writes "MMM-dd-yy hh:mm a" in whatever zone
         * displayDateTimeFormat holds at the time.
         */
        fun getDateTime(dateStr: String): String {
            return try {
                val date = serverDateTimeFormat.parse(dateStr)
                displayDateTimeFormat.format(date!!)
            } catch (e: Exception) {
                e.printStackTrace()
                dateStr
            }
        }

        /**
         * Despite the name, the output includes the date, because displayTimeFormat's pattern is
         * "dd MMM, yyyy, hh:mm a".
         */
        fun getTime(dateStr: String): String {
            return try {
                val date = serverDateTimeFormat.parse(dateStr)
                displayTimeFormat.format(date!!)
            } catch (e: Exception) {
                e.printStackTrace()
                dateStr
            }
        }

        fun getDate(dateStr: String): String {
            return try {
                val date = serverDateTimeFormat.parse(dateStr)
                displayDateFormat.format(date!!)
            } catch (e: Exception) {
                e.printStackTrace()
                dateStr
            }
        }

        /**
         * A time-only parse yields an instant on the epoch day, so the date part of the output
         * comes from that day shifted into the device zone. For example, "18:30:00" UTC in a +5:30
         * zone shows 12:00 AM on the following epoch day.
         */
        fun getTimeFromTime(timeStr: String): String {
            return try {
                val date = serverTimeFormat.parse(timeStr)
                displayTimeFormat.format(date!!)
            } catch (e: Exception) {
                e.printStackTrace()
                timeStr
            }
        }

        /**
         * Inverse of getTimeFromTime: the input must match the full "dd MMM, yyyy, hh:mm a"
         * pattern, read in the device zone. A bare "hh:mm a" fails and is returned as is. A value
         * of 12:00 AM in a +5:30 zone gives "18:30:00".
         */
        fun getServerTime(timeStr: String): String {
            return try {
                val date = displayTimeFormat.parse(timeStr)
                serverTimeFormat.format(date!!)
            } catch (e: Exception) {
                e.printStackTrace()
                timeStr
            }
        }

        /**
         * The 'Z' in the pattern is quoted, so it is matched as text rather than read as an
         * offset; only the UTC zone set here makes the value UTC. Only ParseException is caught.
         */
        fun getUTCTime(timeStr: String): String {
            mongoDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
            return try {
                val date = mongoDateTimeFormat.parse(timeStr)
                // This changes the shared formatter, so getDateTime calls made later also format
                // in this zone.
                displayDateTimeFormat.timeZone = TimeZone.getDefault()
                displayDateTimeFormat.format(date!!)
            } catch (e: ParseException) {
                e.printStackTrace()
                timeStr
            }
        }

        /**
         * Does nothing when there is no activity, no focused view, or no window token. A
         * NullPointerException from the hide call is swallowed.
         */
        fun hideKeyboard(activity: Activity?) {
            if (activity != null) {
                if (activity.currentFocus != null) {
                    if (activity.currentFocus!!.windowToken != null) {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                                as InputMethodManager
                        try {
                            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
                        } catch (e: NullPointerException) {
                        }
                    }
                }
            }
        }

        /**
         * Lazy creation with a plain null check and no locking.
         */
        fun getInstance(): AppUtils {
            if (mInstance == null) {
                mInstance = AppUtils()
            }
            return mInstance!!
        }

        /**
         * An empty URL or the text "null" loads the placeholder resource itself. Note that
         * override takes width then height, while this method's parameters list height first.
         */
        fun loadImageCrop(url: String, imageView: ImageView, placeHolder: Int, targetHeight: Int, targetWidth: Int) {
            if (url.isNotEmpty() && !url.equals("null", true)) {
                Glide.with(MyApplication.appContext).load(url).apply(
                    RequestOptions().centerCrop().override(targetWidth, targetHeight).placeholder(
                        placeHolder
                    )
                ).into(imageView)
            } else {
                Glide.with(MyApplication.appContext).load(placeHolder).apply(
                    RequestOptions().centerCrop().override(targetWidth, targetHeight)
                ).into(imageView)
            }
        }


        /**
         * Same as loadImageCrop, but it also accepts a null URL and fits the image inside the
         * bounds instead of cropping.
         */
        fun loadImageInside(url: String?, imageView: ImageView, placeHolder: Int, targetHeight: Int, targetWidth: Int) {
            if (url != null && url.isNotEmpty() && !url.equals("null", true)) {
                Glide.with(MyApplication.appContext).load(url).apply(
                    RequestOptions().centerInside().override(targetWidth, targetHeight).placeholder(
                        placeHolder
                    )
                ).into(imageView)
            } else {
                Glide.with(MyApplication.appContext).load(placeHolder).apply(
                    RequestOptions().centerInside().override(targetWidth, targetHeight)
                ).into(imageView)
            }
        }


        /**
         * The String is handed to Glide as the model (a path or URL). There is no empty check and
         * no placeholder.
         */
        fun loadImageResourceCenterCrop(resourceId: String, imageView: ImageView, targetHeight: Int, targetWidth: Int) {
            Glide.with(MyApplication.appContext).load(resourceId).apply(
                RequestOptions().centerCrop().override(targetWidth, targetHeight)
            ).into(imageView)
        }


        fun loadImageResource(resourceId: Int, imageView: ImageView) {
            Glide.with(MyApplication.appContext).load(resourceId).apply(
                RequestOptions().centerInside()
            ).into(imageView)
        }


        /**
         * Null or "null" shows "N/A". An empty string is shown as empty, unlike the overload that
         * takes defaultText.
         */
        fun setText(textView: TextView, text: String?) {
            if (text == null || text.equals("null", true))
                textView.text = "N/A"
            else
                textView.text = text
        }

        /**
         * Here an empty string also falls back to defaultText.
         */
        fun setText(textView: TextView, text: String?, defaultText: String) {
            if (text == null || text.isEmpty() || text.equals("null", true))
                textView.text = defaultText
            else
                textView.text = text
        }


        /**
         * Clears the field for null or "null" so no literal "null" appears in editable input.
         */
        fun setText(textView: EditText, text: String?) {
            if (text == null || text.equals("null", true))
                textView.setText("")
            else
                textView.setText(text)
        }

        /**
         * Unlike the TextView overload, an empty string is kept rather than replaced by
         * defaultText.
         */
        fun setText(textView: EditText, text: String?, defaultText: String) {
            if (text == null || text.equals("null", true))
                textView.setText(defaultText)
            else
                textView.setText(text)
        }


        /**
         * Uses Double.toString, so 3.0 shows as "3.0" and very large or small values may appear in
         * exponent form.
         */
        fun setText(textView: EditText, text: Double?) {
            if (text == null)
                textView.setText("")
            else
                textView.setText(text.toString())
        }

        /**
         * Null or "null" returns an empty string. The caller's originalFormat is parsed as UTC,
         * then switched to the device zone and left that way after the call. If
         * serverDateTimeFormat is passed in, every later helper that uses it parses in local time.
         */
        fun convertDateFormat(dateTimeString: String?, originalFormat: SimpleDateFormat, targetFormat: SimpleDateFormat): String {
            return when {
                dateTimeString == null || dateTimeString.equals("null", true) -> ""
                else -> {
                    originalFormat.timeZone = TimeZone.getTimeZone("UTC")

                    try {
                        // Parsing uses UTC, e.g. "18:30:00" through serverTimeFormat.
                        val date = originalFormat.parse(dateTimeString)
                        originalFormat.timeZone = TimeZone.getDefault()
                        // Formatting and reparsing in one zone returns the same instant to the
                        // precision of the pattern. The final text therefore comes out in
                        // targetFormat's own zone: with displayTimeFormat1 in a +5:30 zone the
                        // example above gives "12:00 AM".
                        targetFormat.format(originalFormat.parse(originalFormat.format(date!!)))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        dateTimeString
                    }
                }
            }
        }

        /**
         * Joins the pieces with no separator and drops any "null" piece. Each ", ," becomes ","
         * and the result is trimmed of spaces and control characters before being read as HTML.
         * For example, "A, ", "null", ", B" becomes "A, , B" and then "A, B".
         */
        fun setTexts(textView: TextView, vararg texts: String) {
            textView.text = Html.fromHtml(
                texts.joinToString("") {
                    when {
                        it.equals("null", true) -> ""
                        else -> it
                    }
                }.replace(", ,", ",").trim { it <= ' ' }
            )
        }

        /**
         * Builds a custom toast view, padded bold white text on colorBgError when isError is true
         * and colorBgGreen otherwise, shown for the long duration. A null activity shows nothing.
         */
        fun showToast(activity: Activity?, message: String, isError: Boolean) {
            if (activity != null) {
                val toast = Toast(activity)
                val params =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER.toFloat())

                val textView = TextView(activity)
                textView.setPadding(15, 15, 15, 15)
                textView.setTypeface(textView.typeface, Typeface.BOLD)
                textView.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite))
                textView.text = message

                if (isError) {
                    textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBgError))
                } else {
                    textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBgGreen))
                }
                textView.layoutParams = params
                toast.view = textView
                toast.duration = Toast.LENGTH_LONG
                toast.show()
            }
        }

        /**
         * Same as showToast except the error background is colorYellow.
         */
        fun showToastYellow(activity: Activity?, message: String, isError: Boolean) {
            if (activity != null) {
                val toast = Toast(activity)
                val params =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER.toFloat())

                val textView = TextView(activity)
                textView.setPadding(15, 15, 15, 15)
                textView.setTypeface(textView.typeface, Typeface.BOLD)
                textView.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite))
                textView.text = message
                if (isError) {
                    textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorYellow))
                } else {
                    textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBgGreen))
                }
                textView.layoutParams = params
                toast.view = textView
                toast.duration = Toast.LENGTH_LONG
                toast.show()
            }
        }

        /**
         * A null view or null text gives an empty string. Trimming removes every character at or
         * below a space, both at the start and at the end.
         */
        fun getText(textView: TextView?): String {
            return textView?.text?.toString()?.trim { it <= ' ' } ?: ""
        }

        /**
         * Maps null and any-case "null" to an empty string; other text, including empty, passes
         * through.
         */
        fun checkNull(text: String?): String {
            return when {
                text == null || text.equals("null", true) -> ""
                else -> text
            }
        }


        fun getText(textView: EditText?): String {
            return textView?.text?.toString()?.trim { it <= ' ' } ?: ""
        }

        /**
         * Rounds to two decimals: 1.236 becomes 123.6, which rounds to 124 and then 1.24.
         * Math.round rounds ties toward positive infinity.
         */
        fun roundMathValueFromDouble(value: Double): Double {
            return Math.round(value * 100.0) / 100.0
        }

        /**
         * Same result as roundMathValueFromDouble; the Int 100 is widened to Double.
         */
        fun roundMathValueFromDouble1(value: Double): Double {
            return Math.round(value * 100) / 100.0
        }

        fun roundMathValueFromString(value: String): Double {
            val doubleVal = value.toDouble()
            return Math.round(doubleVal * 100) / 100.0
        }

        /**
         * Dismisses any dialog still showing first, so only one is on screen. Each button opens a
         * settings screen for a result. When a fragment is given, the result is routed to that
         * fragment's onActivityResult with requestCode instead of the activity's.
         */
        private fun dialogInternet(activity: Activity, fragment: Fragment?, requestCode: Int) {
            if (dialog != null) if (dialog!!.isShowing) dialog!!.dismiss()
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle(activity.getString(R.string.noConnection))
            alertDialogBuilder.setMessage(activity.getString(R.string.turnOnInternet))
            alertDialogBuilder.setNegativeButton(activity.getString(R.string.mobileData)) { _, _ ->
                val settingsIntent = Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS)
                if (fragment == null) activity.startActivityForResult(settingsIntent, requestCode) else fragment.startActivityForResult(
                    settingsIntent,
                    requestCode
                )
            }
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.wifi)) { _, _ ->
                val settingsIntent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                if (fragment == null) activity.startActivityForResult(settingsIntent, requestCode) else fragment.startActivityForResult(
                    settingsIntent,
                    requestCode
                )
            }
            dialog = alertDialogBuilder.show()
        }

        /**
         * Returns true as soon as mobile or Wi-Fi is connected or connecting. Otherwise, if either
         * reports DISCONNECTED, it shows the settings dialog and returns false. Other states, or a
         * null NetworkInfo for both types, return false with no dialog.
         */
        fun isInternetOn(activity: Activity, fragment: Fragment?, requestCode: Int): Boolean {
            val connec = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED || connec.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI
                )?.state == NetworkInfo.State.CONNECTING
                || connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTING || connec.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI
                )?.state ==
                NetworkInfo.State.CONNECTED
            ) {
                return true
            } else if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.DISCONNECTED || connec.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI
                )?.state == NetworkInfo.State.DISCONNECTED
            ) {
                dialogInternet(activity, fragment, requestCode)
                return false
            }
            return false
        }

        /**
         * A full-screen panel dialog that a touch outside cannot cancel. It is still returned when
         * the activity is finishing, only not shown, so callers can always pass it to
         * hideProgress.
         */
        fun showProgress(activity: Activity): Dialog {
            val dialog = Dialog(activity, android.R.style.Theme_Panel)
            dialog.setContentView(R.layout.dialog_progress)
            dialog.setCanceledOnTouchOutside(false)
            if (!activity.isFinishing) {
                dialog.show()
            }
            return dialog
        }

        /**
         * Safe to call on a dialog that was never shown or is already dismissed, because of the
         * isShowing check.
         */
        fun hideProgress(overlayDialog: Dialog) {
            if (overlayDialog.isShowing) {
                overlayDialog.dismiss()
            }
        }

        fun printLogs(tag: String, value: String) {
            Log.d(tag, value)
        }

        /**
         * Rounds to a whole number using the default locale, e.g. 12.6 becomes "13".
         */
        fun convertDoubleToString(doubleValue: Double): String {
            return String.format("%.0f", doubleValue)
        }


        /**
         * Splits the millisecond gap into whole days, hours, minutes and seconds by successive
         * division and remainder. For example, 90061000 ms gives 1 day, 1 hour, 1 minute, 1
         * second. Each number is followed directly by its unit string, with spaces between groups.
         * If endDate comes before startDate, every part is negative or zero, because Long division
         * truncates toward zero.
         */
        fun printDifference(currActivity: Activity, startDate: Date, endDate: Date): String {
            //milliseconds
            val different = endDate.time - startDate.time

            println("startDate : $startDate")
            println("endDate : $endDate")
            println("different : $different")

            val secondsInMilli: Long = 1000
            val minutesInMilli = secondsInMilli * 60
            val hoursInMilli = minutesInMilli * 60
            val daysInMilli = hoursInMilli * 24

            val elapsedDays = different / daysInMilli
            var day = different % daysInMilli
            val elapsedHours = day / hoursInMilli
            day %= hoursInMilli
            val elapsedMinutes = day / minutesInMilli
            day %= minutesInMilli
            val elapsedSeconds = day / secondsInMilli

            System.out.printf(
                "%d days, %d hours, %d minutes, %d seconds%n", elapsedDays,
                elapsedHours, elapsedMinutes, elapsedSeconds
            )

            return elapsedDays.toString() + currActivity.getString(R.string.days) + " " + elapsedHours.toString() +
                    currActivity.getString(R.string.hours) + " " + elapsedMinutes.toString() +
                    currActivity.getString(R.string.minute) + " " + elapsedSeconds.toString() +
                    currActivity.getString(R.string.second)
        }

        /**
         * Uses the same breakdown as printDifference on a duration given in hours, truncating
         * fractions of a millisecond. For example, 25.5 hours is 91800000 ms, which gives 1 day, 1
         * hour, 30 minutes, 0 seconds.
         */
        fun convertHoursToDate(currActivity: Activity, hours: Double): String {
            //milliseconds
            val different = (hours * 60 * 60 * 1000).toLong()


            val secondsInMilli: Long = 1000
            val minutesInMilli = secondsInMilli * 60
            val hoursInMilli = minutesInMilli * 60
            val daysInMilli = hoursInMilli * 24

            val elapsedDays = different / daysInMilli
            var day = different % daysInMilli
            val elapsedHours = day / hoursInMilli
            day %= hoursInMilli
            val elapsedMinutes = day / minutesInMilli
            day %= minutesInMilli
            val elapsedSeconds = day / secondsInMilli

            return elapsedDays.toString() + currActivity.getString(R.string.days) + " " + elapsedHours.toString() +
                    currActivity.getString(R.string.hours) + " " + elapsedMinutes.toString() +
                    currActivity.getString(R.string.minute) + " " + elapsedSeconds.toString() +
                    currActivity.getString(R.string.second)
        }

    }
}
