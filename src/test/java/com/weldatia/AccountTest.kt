package com.weldatia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.weldatia.activities.HomeActivity
import com.weldatia.activities.LoginActivity
import com.weldatia.activities.OTPActivity
import com.weldatia.activities.SliderActivity
import com.weldatia.activities.SplashActivity
import com.weldatia.utils.AppPreferences
import com.weldatia.webapi.APIClient
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

/** The account jobs of issue 4, each run from its screen as a user runs it, against the server stand-in. */
class AccountTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.getInstance(app)

    // ------------------------------------------------------------------ helpers

    /** A device has an ANDROID_ID (LocalizeActivity sends it as device_id); Robolectric's has none. */
    @org.junit.Before
    fun deviceId() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** Lets the pager's smooth scroll run to its end (Robolectric draws no frames to drive it). */
    private fun settle(pager: ViewPager) { runDelayed(); pager.computeScroll() }

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** A returning user's launch: the splash caches the countries and routes to login. */
    private fun toLogin(): LoginActivity {
        prefs.saveInPreference("FIRST_TIME", "1")
        val splash = launch()
        waitFor("countries") { prefs.countryList != null }
        waitFor("next screen") { runDelayed(); shadowOf(splash).peekNextStartedActivity() != null }
        return next(splash)
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = assertTrue(v<View>(id).performClick())
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun Activity.started() = shadowOf(this).peekNextStartedActivity()

    /** The app's toasts carry their own TextView (AppUtils.showToast) or plain text (Toast.makeText). */
    private fun toast(): String? = ShadowToast.getLatestToast()?.let { (it.view as? TextView)?.text?.toString() }
        ?: ShadowToast.getTextOfLatestToast()

    private fun waitToast(text: String) = waitFor("toast $text") { toast() == text }

    private fun signIn(login: LoginActivity, mobile: String, password: String) {
        login.type(R.id.etMobile, mobile)
        login.type(R.id.etPassword, password)
        login.click(R.id.btnSignIn)
    }

    private fun enterOtp(otp: OTPActivity, code: String) {
        listOf(R.id.etOtp1, R.id.etOtp2, R.id.etOtp3, R.id.etOtp4).forEachIndexed { i, id -> otp.type(id, code.getOrNull(i)?.toString() ?: "") }
        otp.click(R.id.btnSubmit)
    }

    /** Whether the stand-in signs this mobile in with this password. */
    private fun signsIn(mobile: String, password: String): Boolean {
        val body = FormBody.Builder().add("dial_code", "966").add("mobile", mobile).add("password", password).build()
        return OkHttpClient().newCall(Request.Builder().url(root + "api/login").post(body).build()).execute().code() == 200
    }

    private fun string(id: Int) = app.getString(id)

    // ------------------------------------------------------------------ 1. launch

    @Test
    fun returningUserReachesLogin() {
        val login = toLogin()
        assertEquals("+966", login.text(R.id.tvDialCode))
    }

    @Test
    fun newerServerVersionShowsTheBlockingUpdateDialog() {
        // the stand-in's settings as an operator would set them (it has no call for that)
        val settings = StubServer::class.java.getDeclaredField("settings").apply { isAccessible = true }.get(server)
        (settings as com.google.gson.JsonObject).addProperty("app_version", "1.4")
        val splash = launch()
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(string(R.string.youAreNotUpdatedTitle), shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        runDelayed()
        assertNull(splash.started())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_VIEW, splash.started()!!.action)
    }

    // ------------------------------------------------------------------ 2. onboarding

    @Test
    fun onboardingPagesThroughTheSlidesThenStoresFirstTimeAndOpensLogin() {
        val slider = Robolectric.buildActivity(SliderActivity::class.java).setup().get()
        val pager = slider.v<ViewPager>(R.id.vpSlider)
        // nothing cached: the slider fetches the slides itself
        waitFor("slides") { pager.adapter?.count == 3 }
        idle()
        assertFalse(slider.shown(R.id.btnBack))
        slider.click(R.id.btnNext); settle(pager)
        assertEquals(1, pager.currentItem)
        assertTrue(slider.shown(R.id.btnBack))
        slider.click(R.id.btnBack); settle(pager)
        assertEquals(0, pager.currentItem)
        assertFalse(slider.shown(R.id.btnBack))
        slider.click(R.id.btnNext); settle(pager)
        slider.click(R.id.btnNext); settle(pager)
        assertEquals(2, pager.currentItem)
        assertEquals("", prefs.getFromPreference("FIRST_TIME"))
        slider.click(R.id.btnNext)
        assertEquals("1", prefs.getFromPreference("FIRST_TIME"))
        next<LoginActivity>(slider)
    }

    // ------------------------------------------------------------------ 3. sign in

    @Test
    fun signInOpensHomeAndTheTokenIsUsedAfterwards() {
        val login = toLogin()
        signIn(login, StubServer.SEED_MOBILE, StubServer.SEED_PASSWORD)
        waitFor("home") { login.started() != null }
        next<HomeActivity>(login)
        assertEquals("Sara Al-Qahtani", prefs.userDetails!!.name)
        assertTrue(prefs.userToken.length > 5)
        // a call only a signed-in user may make
        assertEquals(200, APIClient.getClient().getSettings().execute().code())
    }

    @Test
    fun signInChecksTheFormBeforeSending() {
        val login = toLogin()
        signIn(login, "", "")
        assertEquals(string(R.string.mobileError), login.text(R.id.tvMobileError))
        assertEquals(string(R.string.passwordError), login.text(R.id.tvPasswordError))
        signIn(login, "12ab", "a b")
        assertEquals(string(R.string.mobile_invalid), login.text(R.id.tvMobileError))
        assertEquals(string(R.string.password_invalid), login.text(R.id.tvPasswordError))
        signIn(login, StubServer.SEED_MOBILE, "12")
        assertFalse(login.shown(R.id.tvMobileError))
        assertTrue(login.shown(R.id.tvPasswordError))
        runDelayed()
        assertNull(login.started())
        assertNull(toast())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = toLogin()
        signIn(login, StubServer.SEED_MOBILE, "wrong-password")
        waitToast("The password is incorrect.")
        assertNull(login.started())
        assertNull(prefs.userDetails)
    }

    @Test
    fun unverifiedMobileOpensTheOtpScreenInSignUpMode() {
        val login = toLogin()
        signIn(login, "500000002", StubServer.SEED_PASSWORD)
        waitFor("otp screen") { login.started() != null }
        val otp = next<OTPActivity>(login)
        assertEquals("+966 500000002", otp.text(R.id.tvMobileNo))
        enterOtp(otp, server.lastOtp("500000002")!!)
        // sign-up mode verifies through signup/otp/verify, which signs the user in
        waitFor("home") { otp.started() != null }
        next<HomeActivity>(otp)
        assertEquals(1, server.user("500000002")!!.get("is_mobile_verified").asInt)
        assertEquals("Omar Al-Shehri", prefs.userDetails!!.name)
    }

    // ------------------------------------------------------------------ 4. country picker

    @Test
    fun countryPickerSearchesByNameOrDialCodeAndSetsTheDialCode() {
        prefs.saveInPreference("language", "en")
        val login = toLogin()
        login.click(R.id.llCountry)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.rvDialog)
        val search = dialog.findViewById<EditText>(R.id.etSearch)
        assertEquals(5, list.adapter!!.itemCount)
        search.setText("97")
        assertEquals(2, list.adapter!!.itemCount) // 971, 973
        search.setText("egy")
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.performClick())
        assertFalse(dialog.isShowing)
        assertEquals("+20", login.text(R.id.tvDialCode))
    }
}
