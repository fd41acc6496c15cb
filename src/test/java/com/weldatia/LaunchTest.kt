/*
 * Starts the app from its launcher intent and checks which screen the splash hands on to, with and
 * without a stored login. On a first launch the slider and country lists must be stored in
 * AppPreferences before the splash moves on.
 */
package com.weldatia

import android.content.Intent
import com.weldatia.activities.HomeActivity
import com.weldatia.activities.SliderActivity
import com.weldatia.activities.SplashActivity
import com.weldatia.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    private fun launch(): SplashActivity {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The launcher intent must name SplashActivity, so buildActivity starts exactly the
        // activity the launcher would.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun firstLaunchLoadsSlidesAndReachesTheSlider() {
        val splash = launch()
        assertNotNull(splash.findViewById(R.id.ivLogo))
        val prefs = AppPreferences.getInstance(splash)
        // A first launch fills both stored lists from the server before anything else is checked.
        waitFor("slides and countries") { prefs.sliderList != null && prefs.countryList != null }
        // Delayed tasks are run on each check until the splash has started an activity.
        waitFor("next screen") { runDelayed(); shadowOf(splash).peekNextStartedActivity() != null }
        val slider = next<SliderActivity>(splash)
        // Three slides are stored.
        assertEquals(3, prefs.sliderList!!.size)
        assertNotNull(slider)
    }

    @Test
    fun storedLoginReachesHome() {
        // With a stored login the splash goes to HomeActivity instead of the slider.
        storeLogin()
        val splash = launch()
        waitFor("next screen") { runDelayed(); shadowOf(splash).peekNextStartedActivity() != null }
        next<HomeActivity>(splash)
    }
}
