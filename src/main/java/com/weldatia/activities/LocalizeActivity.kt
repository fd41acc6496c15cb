/*
 * Base activity that subclasses extend to get shared window, language and input behavior. On
 * create it lets the layout draw behind a transparent status bar, applies the saved language to
 * the app resources and records the locale and device id in AppSession. Touches outside a focused
 * EditText hide the keyboard, and going back plays a slide transition.
 */
package com.weldatia.activities

import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.weldatia.R
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession

import java.util.Locale

import com.weldatia.utils.AppUtils

open class LocalizeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Draw the layout behind a transparent status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }
        // This runs inside super.onCreate in subclasses, before they call setContentView, so their
        // layouts inflate with the updated locale.
        setLocale()
    }

    private fun setLocale() {

            val res: Resources = this.resources
            // Change locale settings in the app.
            val dm = res.displayMetrics
            val conf = res.configuration

        val language: String? = AppPreferences.getInstance(this@LocalizeActivity).getFromPreference("language")
        // The device id is stored on every create, whether or not a language is saved.
        AppSession.setDeviceId(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        // A missing or empty preference leaves the configuration alone; any saved value other than
        // "en" selects Arabic.
        if (!language.isNullOrEmpty()) {
            if (language == "en") {
                conf.setLocale(Locale("en"))
                AppSession.setLocale("en")
                AppSession.setLocaleEnglish(true)
            } else {
                conf.setLocale(Locale("ar"))
                AppSession.setLocale("ar")
                AppSession.setLocaleEnglish(false)
            }
            res.updateConfiguration(conf, dm)
        }

    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val v :View? = currentFocus
        // Only up and move events matter, and only while an EditText holds focus.
        if (v != null && (ev.action == MotionEvent.ACTION_UP || ev.action== MotionEvent.ACTION_MOVE) && v is EditText) {
            val viewClassNameString =  v::class.java.name
            if (!viewClassNameString.startsWith("android.webkit.")) {
                // Hide the keyboard when the touch lands outside the focused field.
                val scrcoords = IntArray(2)
                v.getLocationOnScreen(scrcoords)
                // Converts the raw screen point into the field parent's coordinates; with left 20,
                // screen x 50 and rawX 40, x is 10, which is below left, so the keyboard hides.
                val x: Float = ev.rawX + v.left - scrcoords[0]
                val y: Float = ev.rawY + v.top - scrcoords[1]
                if (x < v.left || x > v.right || y < v.top || y > v.bottom) AppUtils.hideKeyboard( this)
            }
        }
        // The event is passed on in every case, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling so the slide animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left)
    }
}
