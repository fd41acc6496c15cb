package com.weldatia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.weldatia.activities.CMSActivity
import com.weldatia.activities.ChangePasswordActivity
import com.weldatia.activities.ChatSupportActivity
import com.weldatia.activities.ContactUsActivity
import com.weldatia.activities.EditProfileActivity
import com.weldatia.activities.ForgotPasswordActivity
import com.weldatia.activities.HomeActivity
import com.weldatia.activities.RegisterActivity
import com.weldatia.activities.ResetPasswordActivity
import com.weldatia.activities.LoginActivity
import com.weldatia.activities.OTPActivity
import com.weldatia.activities.SliderActivity
import com.weldatia.activities.SplashActivity
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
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

/** The account jobs, each run from its screen as a user runs it, against the server stand-in. */
class AccountTest : AppTest() {
    private val CAMERA = 0
    private val GALLERY = 1

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.getInstance(app)

    // ------------------------------------------------------------------ helpers

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** Lets the pager's smooth scroll run to its end (Robolectric draws no frames to drive it). */
    private fun settle(pager: ViewPager) { runDelayed(); pager.computeScroll() }

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** Launches the app; the splash caches the countries and routes on: this is the screen it opens. */
    private inline fun <reified T : Activity> launchTo(): T {
        val splash = launch()
        waitFor("countries") { prefs.countryList != null }
        waitFor("next screen") { runDelayed(); shadowOf(splash).peekNextStartedActivity() != null }
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().also { launched = it }.get()
    }

    private lateinit var launched: org.robolectric.android.controller.ActivityController<*>

    /** A returning user's launch. */
    private fun toLogin(): LoginActivity {
        prefs.saveInPreference("FIRST_TIME", "1")
        return launchTo()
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

    private fun inLocale(language: String, id: Int): String {
        val config = android.content.res.Configuration(app.resources.configuration).apply { setLocale(java.util.Locale(language)) }
        return app.createConfigurationContext(config).getString(id)
    }

    /** A stored login's launch. */
    private fun signedInHome(): HomeActivity {
        storeLogin()
        return launchTo()
    }

    /** Opens the drawer menu and taps one of its rows. */
    private fun drawer(home: HomeActivity, row: Int) {
        home.click(R.id.ivMenu)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(row).performClick())
    }

    private fun toRegister(): RegisterActivity {
        val login = toLogin()
        login.click(R.id.btnSignUp)
        return next(login)
    }

    private fun fillRegister(register: RegisterActivity) {
        register.type(R.id.etName, "Huda Al-Harbi")
        register.type(R.id.etEmail, "huda@example.com")
        register.type(R.id.etMobile, "500000009")
        register.type(R.id.etNationalID, "1012345678")
        register.type(R.id.etPassword, "pass1234")
        register.type(R.id.etRePassword, "pass1234")
    }

    /**
     * The manifest's camera file provider, and a device's layout of external storage (Robolectric puts the
     * public picture folders outside the storage directory that the provider's external-path names).
     */
    private fun cameraFiles() {
        // one folder for the whole run: FileProvider keeps the first roots it was given
        val sdcard = sdcardDir
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard)
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sdcard)
        Robolectric.buildContentProvider(androidx.core.content.FileProvider::class.java).create()
    }

    /**
     * Picks a photo as a user does: [tap] opens the camera/gallery chooser, the chosen app hands back a
     * picture, and the crop stand-in's answer goes back to [host].
     */
    private fun pickPhoto(host: Activity, source: Int, png: ByteArray = java.io.File("stubs/server/placeholder.png").readBytes(), tap: () -> Unit) {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES)
        tap()
        val chooser = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        chooser.listView.performItemClick(null, source, source.toLong())
        val picker = shadowOf(host).nextStartedActivityForResult!!
        if (source == CAMERA) {
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, picker.intent.action)
            val output = picker.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            app.contentResolver.openOutputStream(output)!!.use { it.write(png) }
            shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, null)
        } else {
            assertEquals(Intent.ACTION_PICK, picker.intent.action)
            val file = java.io.File(app.cacheDir, "picked.png").apply { writeBytes(png) }
            shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
        }
        val crop = shadowOf(host).nextStartedActivityForResult!!
        val cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, crop.intent).create().get()
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        shadowOf(host).clearNextStartedActivities()
    }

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
        (settings as com.google.gson.JsonObject).addProperty("app_version", "1.10")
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

    @Test
    fun eachCountryScreenSelectsTheUsersCountryWhenItFetchesTheList() {
        val user = storeLogin()
        for (screen in listOf(LoginActivity::class.java, RegisterActivity::class.java, ForgotPasswordActivity::class.java,
                ContactUsActivity::class.java)) {
            prefs.saveCountryList(null) // nothing cached: the screen fetches the list itself
            val opened = Robolectric.buildActivity(screen, Intent(app, screen).putExtra("userData", user)).setup().get()
            waitFor("${screen.simpleName} selects the country") { opened.text(R.id.tvDialCode) == "+966" }
        }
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
    fun unverifiedMobileVerifiesThroughTheOtpScreenInSignUpMode() {
        val login = toLogin()
        signIn(login, "500000002", StubServer.SEED_PASSWORD)
        waitFor("otp screen") { login.started() != null }
        val otp = next<OTPActivity>(login)
        assertEquals("+966 500000002", otp.text(R.id.tvMobileNo))
        val code = server.lastOtp("500000002")!!
        enterOtp(otp, code.take(3))
        assertEquals(string(R.string.incorrect_otp), toast())
        enterOtp(otp, if (code == "1234") "4321" else "1234")
        waitToast("The verification code is incorrect.")
        assertNull(otp.started())
        enterOtp(otp, code)
        // sign-up mode verifies through signup/otp/verify, which signs the user in
        waitFor("home") { otp.started() != null }
        val home = next<HomeActivity>(otp)
        assertEquals(1, server.user("500000002")!!.get("is_mobile_verified").asInt)
        assertEquals("Omar Al-Shehri", prefs.userDetails!!.name)
        assertEquals("SAR", AppSession.currency)
        // a user with no photo: the server has none to give, so the profile tab keeps the app's placeholder
        home.click(R.id.llProfile); idle()
        val photo = home.v<android.widget.ImageView>(R.id.ivUserProfile)
        waitFor("photo load ends") { (photo.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? com.bumptech.glide.request.Request)?.isRunning == false }
        assertEquals(R.drawable.profile, shadowOf(photo.drawable).createdFromResId)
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

    // ------------------------------------------------------------------ 5. language

    @Test
    fun languageSwitchesToArabicAndBackAndTheServerAnswersInIt() {
        val login = toLogin()
        login.click(R.id.llSkip)
        val home = next<HomeActivity>(login)
        assertEquals(inLocale("en", R.string.home), home.text(R.id.tvTitle))
        home.click(R.id.ivLang)
        assertEquals("ar", prefs.getFromPreference("language"))
        val arabicHome = next<HomeActivity>(home)
        assertEquals(inLocale("ar", R.string.home), arabicHome.text(R.id.tvTitle))
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabicHome.resources.configuration.layoutDirection)
        // the server answers in the stored language
        val arabicLogin = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        signIn(arabicLogin, StubServer.SEED_MOBILE, "wrong-password")
        waitToast("كلمة المرور غير صحيحة.")
        arabicLogin.click(R.id.tvEng)
        assertEquals("en", prefs.getFromPreference("language"))
        val englishLogin = next<LoginActivity>(arabicLogin)
        assertEquals(inLocale("en", R.string.home), englishLogin.getString(R.string.home))
        assertEquals(View.LAYOUT_DIRECTION_LTR, englishLogin.resources.configuration.layoutDirection)
    }

    // ------------------------------------------------------------------ 6. guest

    @Test
    fun guestSkipsToHomeAndIsAskedToLogInForAccountTabs() {
        val login = toLogin()
        login.click(R.id.llSkip)
        val home = next<HomeActivity>(login)
        assertFalse(home.shown(R.id.ivNotification))
        for (tab in listOf(R.id.llFav, R.id.llBooking, R.id.llProfile)) {
            home.click(tab)
            val prompt = ShadowDialog.getLatestDialog()
            assertEquals(string(R.string.login_confirm), prompt.findViewById<TextView>(R.id.tvLoginConfirm).text.toString())
            prompt.dismiss()
        }
        assertEquals(string(R.string.home), home.text(R.id.tvTitle))
        home.click(R.id.ivMenu)
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.rlNotifications).visibility)
        ShadowDialog.getLatestDialog().dismiss()
        home.click(R.id.llProfile)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_yes).performClick())
        next<LoginActivity>(home)
    }

    // ------------------------------------------------------------------ 7. register

    @Test
    fun registerWithAnIdPhotoOpensTheOtpScreen() {
        val register = toRegister()
        fillRegister(register)
        pickPhoto(register, GALLERY) { register.click(R.id.llUploadIDPhoto) }
        register.v<View>(R.id.cbAcceptTerms).performClick()
        register.click(R.id.btnSignUp)
        waitFor("otp screen") { register.started() != null }
        val otp = next<OTPActivity>(register)
        assertEquals("+966 500000009", otp.text(R.id.tvMobileNo))
        val user = server.user("500000009")!!
        assertEquals("Huda Al-Harbi", user.get("name").asString)
        assertEquals(0, user.get("is_mobile_verified").asInt)
        assertTrue(user.get("national_id_image").asString.isNotEmpty())
    }

    @Test
    fun registerShowsEachFieldsErrorAndNeedsTheTermsBox() {
        val register = toRegister()
        register.click(R.id.btnSignUp)
        mapOf(R.id.tvNameError to R.string.fullNameError, R.id.tvEmailError to R.string.emailError, R.id.tvMobileError to R.string.mobileError,
            R.id.tvNationalIDError to R.string.nationalIdError, R.id.tvPasswordError to R.string.passwordError,
            R.id.tvRePasswordError to R.string.confirm_pass_error, R.id.tvPhotoError to R.string.id_photo_reqired
        ).forEach { (view, text) -> assertTrue(register.shown(view)); assertEquals(string(text), register.text(view)) }
        assertEquals(string(R.string.text_termsConditionError), toast())
        fillRegister(register)
        register.type(R.id.etEmail, "huda@")
        register.type(R.id.etMobile, "5000")
        register.type(R.id.etRePassword, "pass12345")
        register.click(R.id.btnSignUp)
        assertEquals(string(R.string.email_invalid), register.text(R.id.tvEmailError))
        assertEquals(string(R.string.mobile_invalid), register.text(R.id.tvMobileError))
        assertEquals(string(R.string.password_match_error), register.text(R.id.tvRePasswordError))
        // everything right but the terms box
        fillRegister(register)
        pickPhoto(register, GALLERY) { register.click(R.id.llUploadIDPhoto) }
        ShadowToast.reset()
        register.click(R.id.btnSignUp)
        listOf(R.id.tvNameError, R.id.tvEmailError, R.id.tvMobileError, R.id.tvRePasswordError).forEach { assertFalse(register.shown(it)) }
        assertEquals(string(R.string.text_termsConditionError), toast())
        runDelayed()
        assertNull(register.started())
        assertNull(server.user("500000009"))
    }

    // ------------------------------------------------------------------ 9. resend

    @Test
    fun resendAfterTheTimerSendsANewCodeThatCanBeSubmitted() {
        val login = toLogin()
        signIn(login, "500000002", StubServer.SEED_PASSWORD)
        waitFor("otp screen") { login.started() != null }
        val otp = next<OTPActivity>(login)
        assertFalse(otp.shown(R.id.btnResend))
        runDelayed() // the two minutes run out
        assertTrue(otp.shown(R.id.btnResend))
        assertFalse(otp.shown(R.id.btnSubmit))
        assertFalse(otp.v<EditText>(R.id.etOtp1).isEnabled)
        otp.click(R.id.btnResend)
        waitToast("A new code has been sent to your mobile.")
        assertTrue(otp.shown(R.id.btnSubmit))
        assertTrue(otp.v<EditText>(R.id.etOtp1).isEnabled)
        enterOtp(otp, server.lastOtp("500000002")!!)
        waitFor("home") { otp.started() != null }
        next<HomeActivity>(otp)
        assertEquals("Omar Al-Shehri", prefs.userDetails!!.name)
    }

    // ------------------------------------------------------------------ 10. forgot password

    @Test
    fun forgotPasswordResetsThroughTheOtpAndSignsIn() {
        val login = toLogin()
        login.click(R.id.btnForgetPassword)
        val forgot = next<ForgotPasswordActivity>(login)
        assertEquals("+966", forgot.text(R.id.tvDialCode))
        forgot.type(R.id.etMobile, StubServer.SEED_MOBILE)
        forgot.click(R.id.btnSendOTP)
        waitFor("otp screen") { forgot.started() != null }
        val otp = next<OTPActivity>(forgot)
        enterOtp(otp, server.lastOtp(StubServer.SEED_MOBILE)!!)
        waitFor("reset screen") { otp.started() != null }
        val reset = next<ResetPasswordActivity>(otp)
        reset.type(R.id.etNewPassword, "newpass99")
        reset.type(R.id.etRePassword, "newpass99")
        reset.click(R.id.tvSave)
        waitFor("home") { reset.started() != null }
        next<HomeActivity>(reset)
        assertTrue(prefs.isAutoLogin)
        assertEquals("SAR", AppSession.currency)
        assertTrue(signsIn(StubServer.SEED_MOBILE, "newpass99"))
        assertFalse(signsIn(StubServer.SEED_MOBILE, StubServer.SEED_PASSWORD))
    }

    // ------------------------------------------------------------------ 11. change password

    @Test
    fun changePasswordSendsOldAndNewAndOnlyTheNewSignsIn() {
        val home = signedInHome()
        drawer(home, R.id.rlChangePass)
        val change = next<ChangePasswordActivity>(home)
        change.type(R.id.etNewPassword, StubServer.SEED_PASSWORD) // labelled as the current password
        change.type(R.id.etRePassword, "brandnew1")
        change.click(R.id.tvSave)
        waitToast("Your password has been changed.")
        next<HomeActivity>(change)
        assertFalse(signsIn(StubServer.SEED_MOBILE, StubServer.SEED_PASSWORD))
        assertTrue(signsIn(StubServer.SEED_MOBILE, "brandnew1"))
    }

    // ------------------------------------------------------------------ 12. profile tab

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes the photo it shows
    fun profileTabShowsTheStoredUserAndANewPhotoIsUploadedAndShown() {
        val home = signedInHome()
        home.click(R.id.llProfile); idle()
        assertEquals("Sara Al-Qahtani", home.text(R.id.etName))
        assertEquals("sara@example.com", home.text(R.id.etEmail))
        assertEquals("500000001", home.text(R.id.etMobile))
        assertEquals("+966", home.text(R.id.tvDialCode))
        assertEquals("1098765432", home.text(R.id.etReferalCode))
        // A picture unlike the stand-in's placeholder, so only the uploaded bytes can match it.
        val picked = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { eraseColor(android.graphics.Color.BLUE) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        pickPhoto(home, GALLERY, picked) { home.click(R.id.llChangeProfile) }
        waitFor("upload") { prefs.userDetails!!.profileImage != "users/1.png" }
        assertEquals(server.user(StubServer.SEED_MOBILE)!!.get("profile_image").asString, prefs.userDetails!!.profileImage)
        val served = OkHttpClient().newCall(Request.Builder().url(root + "images/" + prefs.userDetails!!.profileImage).build()).execute().body()!!.bytes()
        org.junit.Assert.assertArrayEquals(picked, served)
        assertNotNull(home.v<android.widget.ImageView>(R.id.ivUserProfile).drawable)
    }

    // ------------------------------------------------------------------ 13. edit profile

    @Test
    fun editProfileChangesReachTheServerTheStoredUserAndTheProfileTab() {
        val home = signedInHome()
        home.click(R.id.llProfile); idle()
        prefs.saveCountryList(null) // nothing cached: the list is fetched and the user's country selected from it
        home.click(R.id.tvEdit)
        val edit = next<EditProfileActivity>(home)
        assertEquals("Sara Al-Qahtani", edit.text(R.id.etName))
        assertEquals("+966", edit.text(R.id.tvDialCode))
        edit.type(R.id.etName, "Sara Q.")
        edit.type(R.id.etEmail, "sara.q@example.com")
        edit.type(R.id.etMobile, "500000011")
        edit.type(R.id.etNationalID, "1098765000")
        cameraFiles()
        pickPhoto(edit, CAMERA) { edit.click(R.id.llUploadIDPhoto) }
        edit.click(R.id.btnUpdate)
        waitFor("saved") { edit.isFinishing }
        val user = server.user("500000011")!!
        assertEquals("Sara Q.", user.get("name").asString)
        assertEquals("sara.q@example.com", user.get("email").asString)
        assertEquals("1098765000", user.get("national_id").asString)
        assertTrue(user.get("national_id_image").asString.startsWith("uploads/"))
        val stored = prefs.userDetails!!
        assertEquals(listOf("Sara Q.", "sara.q@example.com", "500000011", "966", "1098765000", user.get("national_id_image").asString),
            listOf(stored.name, stored.email, stored.mobile, stored.dialCode, stored.nationalId, stored.national_id_image))
        launched.pause().stop().restart().start().resume() // back on the profile tab
        assertEquals("Sara Q.", home.text(R.id.etName))
        assertEquals("500000011", home.text(R.id.etMobile))
        assertEquals("1098765000", home.text(R.id.etReferalCode))
    }

    @Test
    fun aCameraPhotoStillReachesTheCropperWhenEditProfileWasRecreatedMeanwhile() {
        val user = storeLogin()
        cameraFiles()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES)
        val controller = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java).putExtra("userData", user)).setup()
        controller.get().click(R.id.llUploadIDPhoto)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, CAMERA, CAMERA.toLong())
        val camera = shadowOf(controller.get()).nextStartedActivityForResult!!
        val output = camera.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        controller.recreate() // the system recreated the screen while the camera app was in front
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null)
        val crop = shadowOf(controller.get()).nextStartedActivityForResult!!
        assertEquals(output, crop.intent.getParcelableExtra<android.net.Uri>("CROP_IMAGE_EXTRA_SOURCE"))
    }

    // ------------------------------------------------------------------ 14. logout and 401

    @Test
    fun logoutClearsTheStoredLoginAndOpensLogin() {
        val home = signedInHome()
        drawer(home, R.id.rlLogout)
        waitToast("You have been signed out.")
        next<LoginActivity>(home)
        assertNull(prefs.userDetails)
        assertEquals("", prefs.userToken)
        assertFalse(prefs.isAutoLogin)
    }

    @Test
    fun anExpiredLoginAnswered401ClearsItAndOpensLogin() {
        storeLogin()
        // the session ends on the server (signed out elsewhere)
        OkHttpClient().newCall(Request.Builder().url(root + "api/logout").header("Authorization", "Bearer " + prefs.userToken)
            .post(FormBody.Builder().add("device_id", "x").build()).build()).execute().close()
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        change.type(R.id.etNewPassword, StubServer.SEED_PASSWORD)
        change.type(R.id.etRePassword, "brandnew1")
        change.click(R.id.tvSave)
        waitFor("logged out") { prefs.userDetails == null }
        assertEquals("", prefs.userToken)
        assertEquals("the session's token goes with it", "", AppSession.userToken)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // ------------------------------------------------------------------ 15. about us, terms, privacy

    @Test
    fun cmsPagesShowTheirHtmlInTheCurrentLanguage() {
        val login = toLogin()
        login.click(R.id.llSkip)
        val home = next<HomeActivity>(login)
        drawer(home, R.id.rlAboutUs)
        val about = next<CMSActivity>(home)
        assertEquals(string(R.string.aboutUs), about.text(R.id.tvTitle))
        waitFor("about us") { about.text(R.id.textView).contains("Weldatia is a car rental platform") }
        assertFalse(about.text(R.id.textView).contains("<p>"))
        home.click(R.id.ivLang)
        val arabicHome = next<HomeActivity>(home)
        drawer(arabicHome, R.id.rlTermsNContions)
        val terms = next<CMSActivity>(arabicHome)
        waitFor("terms") { terms.text(R.id.textView).startsWith("الشروط والأحكام") }
        // register's link
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.click(R.id.tvPrivacyPolicy)
        val privacy = next<CMSActivity>(register)
        assertEquals(inLocale("ar", R.string.privacyPolicy), privacy.text(R.id.tvTitle))
        waitFor("privacy") { privacy.text(R.id.textView).startsWith("سياسة الخصوصية") }
    }

    // ------------------------------------------------------------------ 16. contact, chat, share

    @Test
    fun contactUsIsPrefilledSendsTheMessageAndCloses() {
        val home = signedInHome()
        drawer(home, R.id.rlContactUs)
        val contact = next<ContactUsActivity>(home)
        assertEquals(listOf("Sara Al-Qahtani", "sara@example.com", "+966", "500000001"),
            listOf(R.id.etName, R.id.etEmail, R.id.tvDialCode, R.id.etMobile).map { contact.text(it) })
        contact.click(R.id.btnSubmit)
        assertEquals(string(R.string.msgError), contact.text(R.id.tvMessageError))
        runDelayed()
        assertTrue(server.inquiries().isEmpty())
        contact.type(R.id.etMessage, "Is the Camry free next week?")
        contact.click(R.id.btnSubmit)
        waitToast("Thank you, we have received your message.")
        assertTrue(contact.isFinishing)
        val inquiry = server.inquiries().single()
        assertEquals(listOf("Sara Al-Qahtani", "sara@example.com", "966", "500000001", "Is the Camry free next week?"),
            listOf("name", "email", "dial_code", "mobile", "message").map { inquiry.get(it).asString })
    }

    @Test
    fun chatSupportLoadsTheUsersChatPageAndShareOpensTheChooser() {
        val home = signedInHome()
        drawer(home, R.id.rlChatSupport)
        val chat = next<ChatSupportActivity>(home)
        assertEquals("https://chat.example:3001/inline/chat/1/" + AppSession.getLocale(),
            shadowOf(chat.v<android.webkit.WebView>(R.id.wvChat)).lastLoadedUrl)
        drawer(home, R.id.rlShareApp)
        val chooser = home.started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("http://play.google.com/store/apps/details?id=com.weldatia", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    private companion object {
        val sdcardDir: java.nio.file.Path by lazy { java.nio.file.Files.createTempDirectory("sdcard") }
    }
}
