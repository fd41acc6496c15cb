/*
 * Gives Robolectric tests a fresh StubServer per test, with the app's global state reset before
 * each one. The server's root is published through the `weldatia.server` system property. Session
 * fields, content providers and ANDROID_ID are set before any activity is built. Helpers then
 * drive the main looper and move between activities. `storeLogin` fetches a real token from the
 * server and writes it where the app reads it. All helpers that use `root` or `server` need
 * `startServer` to have run first.
 */
package com.weldatia

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.weldatia.model.User
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.StubServer

/** Runs each test against a fresh server stand-in on loopback, with the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    /**
     * The base URL returned by `StubServer.start()`. Paths such as `api/login` are appended to it
     * directly.
     */
    lateinit var root: String

    @Before
    fun startServer() {
        // Robolectric's JVM is not Dalvik: without this Retrofit answers on OkHttp's thread, not the main one
        System.setProperty("java.vm.name", "Dalvik")
        server = StubServer()
        root = server.start()
        // This is set after `start()` so the app sees the real bound address. It must come before
        // any activity or web client is created.
        System.setProperty("weldatia.server", root)
        // Android creates the manifest's providers at process start; Robolectric leaves it to the test
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.weldatia.com.squareup.picasso")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.weldatia.firebaseinitprovider")
        // AppSession fields outlive a test in the same JVM, so each test resets them here.
        AppSession.userToken = ""
        AppSession.locale = "en"
        AppSession.localeEnglish = true
        // a device has an ANDROID_ID (LocalizeActivity sends it as device_id); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

    @After
    fun stopServer() = server.shutdown()

    /** Lets the main looper run (the web calls answer on it) until [done] holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The loop idles first, then tests the condition. A condition that already holds returns
        // after one pass.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Background network threads need real time to post their answers. With the default
            // 15000 ms this allows roughly 750 polls at most.
            Thread.sleep(20)
        }
        // `fail` throws AssertionError, so a timeout ends the test with this message.
        fail("timed out waiting for $what")
    }

    /** Runs the delayed work posted to the main looper (splash delays, timers). */
    fun runDelayed() = ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MINUTES)

    /** The activity that [from] started last, created and resumed. */
    inline fun <reified T : Activity> next(from: Activity): T {
        // `nextStartedActivity` removes the intent. A second call returns the one after it, or
        // null.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        // A mismatch throws IllegalStateException naming the class that was actually started.
        check(intent.component?.className == T::class.java.name) { "started ${intent.component?.className}" }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Signs the seeded user in on the stand-in and stores the login as the app does. */
    fun storeLogin(): User {
        val body = FormBody.Builder().add("dial_code", StubServer.SEED_DIAL).add("mobile", StubServer.SEED_MOBILE)
            .add("password", StubServer.SEED_PASSWORD).add("fcm_id", "").add("device_id", "d").add("device_type", "1")
            .add("account_type", "1").build()
        // This call runs synchronously on the test thread, with its own OkHttpClient rather than
        // the app's client.
        val answer = OkHttpClient().newCall(Request.Builder().url(root + "api/login").post(body).build()).execute()
        // The response must have `data.user` and `data.token`. A missing key throws JSONException.
        val data = JSONObject(answer.body()!!.string()).getJSONObject("data")
        val user = Gson().fromJson(data.getJSONObject("user").toString(), User::class.java)
        val prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication())
        prefs.saveUserDetails(user)
        // Activities built afterwards read the user and token back through AppPreferences.
        prefs.saveUserToken(data.getString("token"))
        return user
    }
}
