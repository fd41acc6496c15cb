/*
 * Checks the form-field patterns in RegExp, the headers and answer handling of APIClient, the
 * connectivity check and the login kept in AppPreferences and AppSession. API cases set the
 * weldatia.server system property to a MockWebServer and send one settings call from a bare
 * Activity. They then wait for the callback and read back the request the server received. Error
 * answers are judged by the toast that is shown and by the null answer passed to the callback.
 */
package com.weldatia

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import apps.wm.imoneh.webapi.RetrofitResponse
import com.weldatia.activities.LoginActivity
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.utils.MyApplication
import com.weldatia.utils.RegExp
import com.weldatia.webapi.APIClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules the account jobs rest on: the form checks, APIClient's answer handling and the stored login. */
class RulesTest : AppTest() {

    /**
     * A getter, read afresh from the current test application on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.getInstance(app)
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server, and
     * stopRaw shuts it down afterwards.
     */
    private val raw = MockWebServer()

    @After
    fun stopRaw() = raw.shutdown()

    /**
     * Reads the text of the latest toast's own TextView; null when no toast was shown or its view
     * is not a TextView.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.let { (it.view as? TextView)?.text?.toString() }

    /**
     * Sends one call through APIClient to a server that answers [code] with [body]; gives what the
     * screen's callback got and the request as it went out.
     */
    private fun call(code: Int, body: String): Pair<String?, RecordedRequest> {
        // Exactly one response is queued per call, so each request is matched with its own answer.
        raw.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // The property is set to raw's URL before getClient builds the client used for this call.
        System.setProperty("weldatia.server", raw.url("/").toString())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A marker distinct from null, because error answers reach the callback as null.
        var answer: String? = "no answer"
        // getResponse must accept the call by returning true; otherwise no callback would come.
        assertTrue(APIClient.getResponse(APIClient.getClient().getSettings(), activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) { answer = response }
        }))
        // For error codes the wait also covers the toast, which may come apart from the callback.
        // A 401 is waited on for its callback alone.
        waitFor("answer") { answer != "no answer" && (code < 300 || toast() != null || code == 401) }
        // takeRequest gives the request raw received for this call, headers included.
        return answer to raw.takeRequest()
    }

    @Test
    fun regExpChecksFormFields() {
        // Null, empty and whitespace-only text all count as empty; text with surrounding spaces
        // does not.
        listOf(null, "", "   ").forEach { assertTrue(RegExp.chkEmpty(it)) }
        assertFalse(RegExp.chkEmpty(" a "))
        // A phone must be 7 to 15 digits only; spaces, a leading plus or letters are refused.
        listOf("500000001", "1234567", "123456789012345").forEach { assertTrue(it, RegExp.isValidPhone(it)) }
        listOf("123456", "1234567890123456", "50000 0001", "+966500000001", "5000a0001").forEach { assertFalse(it, RegExp.isValidPhone(it)) }
        assertTrue(RegExp.isValidEmail("sara.q@example.com"))
        // An email needs an @ and a domain that contains a dot.
        listOf("sara@", "sara.example.com", "sara@example", "").forEach { assertFalse(it, RegExp.isValidEmail(it)) }
        // A password needs at least six characters and no spaces; capitals and symbols are
        // allowed.
        listOf("secret", "Secret123!").forEach { assertTrue(it, RegExp.isValidPASSWORD(it)) }
        listOf("secre", "sec ret1", "").forEach { assertFalse(it, RegExp.isValidPASSWORD(it)) }
    }

    @Test
    fun apiClientSendsTheStoredTokenAndLocaleAndPassesTheBodyOn() {
        // The token and language are stored only in AppPreferences here.
        prefs.saveUserToken("tok123456")
        prefs.saveInPreference("language", "ar")
        AppSession.locale = "" // no session locale: the stored language is sent
        val (answer, request) = call(200, """{"data":{"drop_charges":"50"}}""")
        assertEquals("""{"data":{"drop_charges":"50"}}""", answer)
        // The stored token is sent as a Bearer Authorization header.
        assertEquals("Bearer tok123456", request.getHeader("Authorization"))
        assertEquals("ar", request.getHeader("locale"))
        assertEquals("XMLHttpRequest", request.getHeader("X-Requested-With"))
        // the session's locale goes first; a token of five characters or fewer is not sent
        AppSession.locale = "en"
        // A session token set directly takes the place of the stored tok123456 for this call,
        // which is why no header at all is sent.
        AppSession.userToken = "abcde"
        val (_, second) = call(200, "{}")
        assertEquals("en", second.getHeader("locale"))
        assertNull(second.getHeader("Authorization"))
    }

    @Test
    fun aDeviceWithoutAMobileRadioIsOnlineOverWifi() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The shadow lets the test set which networks the manager reports.
        val manager = shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java))
        // Mobile network info is null, as on a device without a radio, and the check must not fail
        // on that.
        manager.setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null)
        manager.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        // Wifi alone is enough to count as online.
        assertTrue(com.weldatia.utils.AppUtils.isInternetOn(activity, null, 0))
    }

    @Test
    fun apiClientToastsTheFirstErrorMessageOrTheServerError() {
        // Client and server error codes alike show the first message of the first errors field,
        // and the callback gets null.
        for (status in listOf(400, 403, 422, 500)) {
            // The reset keeps a toast from the previous status from satisfying this check.
            ShadowToast.reset()
            val (answer, _) = call(status, """{"errors":{"mobile":["The mobile has already been taken.","second"],"email":["third"]}}""")
            assertNull(answer)
            assertEquals("status $status", "The mobile has already been taken.", toast())
        }
        val serverError = app.getString(R.string.server_error)
        // Without an errors object the generic server_error string is shown. That covers an HTML
        // page, JSON with only a message, an empty object and an empty body.
        for ((status, body) in listOf(500 to "<!DOCTYPE html><html></html>", 422 to """{"message":"no errors object"}""", 404 to "{}", 503 to "")) {
            ShadowToast.reset()
            assertNull(call(status, body).first)
            assertEquals("status $status", serverError, toast())
        }
    }

    @Test
    fun apiClientAnswer401ClearsTheStoredLoginAndOpensLogin() {
        // A stored user and token for the 401 to clear.
        prefs.saveUserDetails(User().apply { id = 1; name = "Sara" })
        prefs.saveUserToken("tok123456")
        assertNull(call(401, """{"message":"Unauthenticated."}""").first)
        assertNull(prefs.userDetails)
        assertEquals("", prefs.userToken)
        // LoginActivity is started with FLAG_ACTIVITY_NEW_TASK, read here from the application's
        // record of started activities.
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun appPreferencesStoredLoginNeedsUserAndTokenAndComesBackOnAColdStart() {
        // A fresh store has no login, an empty token and language, and no country list.
        assertFalse(prefs.isAutoLogin)
        assertNull(prefs.userDetails)
        assertEquals("", prefs.userToken)
        assertEquals("", prefs.getFromPreference("language"))
        assertNull(prefs.countryList)
        prefs.saveUserDetails(User().apply { id = 7; name = "Sara"; dialCode = "966"; mobile = "500000001"; currency = "SAR" })
        // User details alone are not a login; isAutoLogin needs the token too.
        assertFalse(prefs.isAutoLogin)
        prefs.saveUserToken("tok123456")
        assertTrue(prefs.isAutoLogin)
        // The details come back with the same fields that were stored.
        assertEquals(listOf(7, "Sara", "966", "500000001"), prefs.userDetails!!.let { listOf(it.id, it.name, it.dialCode, it.mobile) })
        // a new process starts with an empty session
        AppSession.userToken = ""
        AppSession.currency = ""
        (app as MyApplication).onCreate()
        assertEquals("tok123456", AppSession.userToken)
        assertEquals("SAR", AppSession.currency)
        prefs.clearUserToken()
        // Clearing the token alone ends the auto login; the user details are cleared separately.
        assertFalse(prefs.isAutoLogin)
        prefs.clearUserDetails()
        assertNull(prefs.userDetails)
    }
}
