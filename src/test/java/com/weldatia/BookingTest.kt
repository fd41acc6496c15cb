/*
 * Drives the booking, key, rating, payment, notification and sign-in jobs end to end under
 * Robolectric against the test server, starting from a stored login. Helpers open screens the way
 * the app does: home() stores the login and starts HomeActivity, bookingTab() taps the tab and
 * waits for rows, row() lays the list out so that its holders exist and picks one by booking code,
 * and details() chains these into BookingDetailsActivity. Assertions read both the visible text
 * and the server's copy of each record, so each job is checked on both ends. call() changes server
 * data as another device would, using the session token, so a login must be stored first.
 */
package com.weldatia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.Metadata
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.weldatia.activities.BookingCompleteDetailsActivity
import com.weldatia.activities.BookingDetailsActivity
import com.weldatia.activities.HomeActivity
import com.weldatia.activities.KeyActivity
import com.weldatia.activities.LoginActivity
import com.weldatia.activities.NotificationActivity
import com.weldatia.activities.PaymentStatusActivity
import com.weldatia.activities.RegisterActivity
import com.weldatia.model.Booking
import com.weldatia.model.Country
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import server.StubServer

/** The booking and notification jobs, run from HomeActivity as a signed-in user runs them. */
class BookingTest : AppTest() {

    // ------------------------------------------------------------------ helpers


    private val app get() = RuntimeEnvironment.getApplication()
    private fun str(id: Int): String = app.getString(id)
    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The text of the app's own toasts (AppUtils.showToast puts a TextView in them). */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /** Home for the seeded user, signed in the way a cold start finds a stored login. */
    private fun home(): HomeActivity {
        // The login is stored before setup(), which takes the activity through create, start and
        // resume in one go, so Home starts already signed in.
        storeLogin()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Reads the server's JSON for a booking into the app's own Booking model, so a screen can be
     * opened with the same kind of object that a row passes.
     */
    private fun seeded(id: Int): Booking = Gson().fromJson(server.booking(id), Booking::class.java)

    /** A screen opened as the booking row opens it (the booking under [key]), loaded. */
    private inline fun <reified T : Activity> opened(id: Int, key: String, crossinline loaded: (T) -> Boolean): T {
        // The booking travels as an intent extra under [key]; the callers pass currentBooking for
        // the details screen and booking for the completed screen.
        val screen = Robolectric.buildActivity(T::class.java, Intent(app, T::class.java).putExtra(key, seeded(id))).setup().get()
        // The loaded check decides when the screen has bound the fetched booking. The reified T is
        // what lets one helper build the intent for any screen type.
        waitFor("booking $id") { loaded(screen) }
        return screen
    }

    /**
     * Gives null until the fragment sits in the container and has a view, which is why bookingTab
     * polls through it instead of reading it once.
     */
    private fun bookingList(home: HomeActivity): RecyclerView? =
        home.supportFragmentManager.findFragmentById(R.id.container)?.view?.findViewById(R.id.recycler)

    /** Taps the booking tab and waits for its first page. */
    private fun bookingTab(home: HomeActivity): RecyclerView {
        home.click(R.id.llBooking)
        // The wait needs a non-empty adapter, so a user with no bookings never gets past here.
        waitFor("bookings") { (bookingList(home)?.adapter?.itemCount ?: 0) > 0 }
        return bookingList(home)!!
    }

    /** Lays the list out (height in px) so that its rows exist. */
    private fun layout(list: RecyclerView, height: Int = 20000) {
        // The list is 1080 px wide, and the tall default height lets every row of a page be laid
        // out, so findViewHolderForAdapterPosition finds each row and not only those on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    /** The row showing booking WB000<id>. */
    private fun row(list: RecyclerView, id: Int): View {
        layout(list)
        // Throws if a position has no holder (the list is too short) or if no row has the code.
        // Codes are #WB000 followed by the id, so booking 106 shows #WB000106.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.text(R.id.tvBookingCode) == "#WB000$id" }
    }

    /** Opens booking [id] from its row in the booking tab. */
    private fun details(id: Int): BookingDetailsActivity {
        val home = home()
        // The click makes home start the details screen, and next<...>(home) picks up the screen
        // that home started.
        row(bookingTab(home), id).performClick()
        val details = next<BookingDetailsActivity>(home)
        // Waiting for the code confirms that the screen fetched and bound this booking and not an
        // earlier one.
        waitFor("booking details") { details.text(R.id.tvBookingCode) == "#WB000$id" }
        return details
    }

    /** What [activity] started last for result, once it has started it with [requestCode]. */
    private fun startedForResult(activity: Activity, requestCode: Int): ShadowActivity.IntentForResult {
        // Peeking leaves the intent in place while polling; the next line then takes it. An
        // earlier start with another request code stays at the head of the queue and keeps the
        // wait going.
        waitFor("activity started for result $requestCode") { shadowOf(activity).peekNextStartedActivityForResult()?.requestCode == requestCode }
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** "Receive key" / "handover" on the details: the key screen it opens, loaded, and its request. */
    private fun keyScreen(details: BookingDetailsActivity): Pair<KeyActivity, Intent> {
        details.click(R.id.btnKeyReceived)
        // 111 is the request code the details screen uses for the key screen; confirmKey hands the
        // result back under the same request.
        val started = startedForResult(details, 111)
        val key = Robolectric.buildActivity(KeyActivity::class.java, started.intent).setup().get()
        // tvTime fills only once the key step's data has been loaded.
        waitFor("key details") { key.text(R.id.tvTime).isNotEmpty() }
        return key to started.intent
    }

    /** Confirms on the key screen and hands its result back to the details, which reload. */
    private fun confirmKey(key: KeyActivity, request: Intent, details: BookingDetailsActivity) {
        key.click(R.id.btnKeyReceived)
        // The key screen finishes once the step is stored, so finishing is the sign that the
        // request went through.
        waitFor("key step stored") { key.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(key).resultCode)
        // Activities built separately by Robolectric do not pass results to each other, so the
        // result is handed over here; this is what makes the details screen reload.
        shadowOf(details).receiveResult(request, shadowOf(key).resultCode, shadowOf(key).resultIntent)
    }

    private fun notifications(home: HomeActivity): NotificationActivity {
        val screen = next<NotificationActivity>(home)
        // Five is the number of notifications seeded for the user, and the notification tests
        // count down from it.
        waitFor("notifications") { screen.findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount == 5 }
        return screen
    }

    /** What another device of the same user would do on the stand-in (a signed-in REST call). */
    private fun call(path: String, vararg fields: Pair<String, String>) {
        // The fields become a form body; with no fields the request goes out as a GET, otherwise
        // as a POST.
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        // Reuses the app's session token, so a login must be stored first; root is the server's
        // base URL.
        val request = Request.Builder().url(root + "api/" + path).header("Authorization", "Bearer " + AppSession.userToken)
        val answer = OkHttpClient().newCall(if (fields.isEmpty()) request.build() else request.post(body).build()).execute()
        // Any answer other than 200 fails the test at once, so a rejected change can never pass
        // unnoticed.
        assertEquals(200, answer.code())
    }

    /** Both network types (0 mobile, 1 Wi-Fi) disconnected, as the screen's connectivity manager reports them. */
    private fun offline(activity: Activity) {
        // The shadow connectivity manager of this screen is changed, so only requests made from it
        // see the missing network.
        val manager = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) manager.setNetworkInfo(type,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED))
    }

    // ------------------------------------------------------------------ 1. booking tab

    @Test
    fun bookingTabListsPagesRefreshesAndOpensDetails() {
        val home = home()
        repeat(2) {   // two more bookings than one page of 10
            // Placing two bookings through the API adds 110 and 111, which gives the server 11
            // bookings against a page size of 10.
            call("user/booking/place", "id" to "1", "pickup_type" to "1", "from_date" to "2025-08-01 10:00:00",
                "to_date" to "2025-08-03 10:00:00", "no_of_days" to "2", "total_amount" to "575")
        }
        val list = bookingTab(home)
        // Only the first page is loaded at this point.
        assertEquals(10, list.adapter!!.itemCount)
        val completed = row(list, 106)
        assertEquals("Toyota Camry GLE", completed.text(R.id.tvVehicleName))
        assertEquals("${str(R.string.booked_on)} 26 Feb", completed.text(R.id.tvBookedDate))
        // 1075 is the same total that the completed screen shows for this booking below.
        assertEquals("2 ${str(R.string.day)}", completed.text(R.id.tvDuration))
        assertEquals("SAR 1075", completed.text(R.id.tvBookingCost))
        assertEquals(str(R.string.completed), completed.text(R.id.tvStatus))
        assertEquals(str(R.string.paid), completed.text(R.id.tvPaymentStatus))
        // Booking 110 has just been placed, so it is still unpaid.
        assertEquals(str(R.string.pending), row(list, 110).text(R.id.tvPaymentStatus))

        // scrolling to the end asks for page 2 while fewer than "total" (11) are held
        layout(list, 600)
        // A 600 px list with an oversized scroll reaches the last row, and page 2 then brings the
        // count to 10 + 1 = 11.
        list.scrollBy(0, 100000)
        waitFor("page 2") { list.adapter!!.itemCount == 11 }

        // coming back to the tab reloads page 1 in place of the list
        home.supportFragmentManager.findFragmentById(R.id.container)!!.onResume()
        // Calling onResume directly plays the part of coming back to the tab.
        waitFor("page 1 again") { list.adapter!!.itemCount == 10 }
        // Pending work is run, and the count must stay at 10, so nothing still queued adds rows on
        // top of the reloaded page.
        runDelayed()
        assertEquals(10, list.adapter!!.itemCount)

        // pull to refresh reloads page 1
        val refresh = home.supportFragmentManager.findFragmentById(R.id.container)!!.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Set by hand because onRefresh is called directly and not through a swipe; the wait then
        // needs the fragment to clear it.
        refresh.isRefreshing = true
        (home.supportFragmentManager.findFragmentById(R.id.container) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refreshed") { !refresh.isRefreshing && list.adapter!!.itemCount == 10 }

        // A completed booking (106) opens the completed-details screen, and an ongoing one (104)
        // opens the regular details screen.
        row(list, 106).performClick()
        assertEquals(BookingCompleteDetailsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        row(list, 104).performClick()
        assertEquals(BookingDetailsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    // ------------------------------------------------------------------ 2. cancel

    @Test
    fun cancelPendingBookingFromItsRow() {
        val list = bookingTab(home())
        row(list, 101).findViewById<View>(R.id.tvCancel).performClick()
        // Status 6 is what the server stores once a booking is cancelled.
        waitFor("cancelled") { server.booking(101)!!.get("status").asInt == 6 }
        waitFor("row shows it") { row(list, 101).text(R.id.tvStatus) == str(R.string.cancelled) }
        // The row's action is hidden once the booking is cancelled, so it cannot be cancelled
        // twice.
        assertEquals(View.GONE, row(list, 101).findViewById<View>(R.id.tvCancel).visibility)
    }

    @Test
    fun cancelAcceptedBookingFromItsDetails() {
        val details = details(102)
        // On an accepted booking the cancel button shows; after cancelling, both the cancel button
        // and the key button are hidden.
        assertTrue(details.shown(R.id.btnCancelBooking))
        details.click(R.id.btnCancelBooking)
        waitFor("cancelled") { server.booking(102)!!.get("status").asInt == 6 }
        waitFor("screen shows it") { !details.shown(R.id.btnCancelBooking) }
        assertFalse(details.shown(R.id.btnKeyReceived))
    }

    // ------------------------------------------------------------------ 3. details

    @Test
    fun bookingDetailsShowTheBookingOwnerAndDirections() {
        val details = details(102)
        assertEquals("Toyota Camry GLE", details.text(R.id.tvTitle))
        assertEquals("Toyota", details.text(R.id.tvCarBrand))
        assertEquals(str(R.string.pickup), details.text(R.id.tvHireType))
        assertEquals("طريق الملك فهد، الرياض", details.text(R.id.tvPickLocation))
        assertEquals("4 ${str(R.string.day)}", details.text(R.id.tvHireFor))
        // Both ends of the range use day, month and 12-hour time.
        assertEquals("25 Jun 10:00 AM - 29 Jun 10:00 AM", details.text(R.id.tvDuration))
        assertEquals("2022", details.text(R.id.tvModel))
        assertEquals("14 ${str(R.string.km)}/${str(R.string.l)}", details.text(R.id.tvMilage))
        assertEquals("35000 ${str(R.string.km)}", details.text(R.id.tvTotalRun))
        assertEquals(str(R.string.petrol), details.text(R.id.tvFuel))
        assertEquals(3, details.findViewById<RecyclerView>(R.id.rvCarFeatures).adapter!!.itemCount)
        assertEquals(2, details.findViewById<RecyclerView>(R.id.rvDocuments).adapter!!.itemCount)
        assertEquals("Khalid Al-Harbi", details.text(R.id.tvCarOwnerName))
        assertEquals("+966 550000101", details.text(R.id.tvContact))
        assertEquals("Olaya St, Riyadh", details.text(R.id.tvAddress))
        assertEquals("SAR 500", details.text(R.id.etSecurityAmount))
        assertEquals("SAR 1000", details.text(R.id.tvSubTotalAmount))
        assertEquals("${str(R.string.tax)} 15%", details.text(R.id.tvTax))
        assertEquals("SAR 142.5", details.text(R.id.tvTaxAmount))
        // The expected total is built with String.format %.0f and not written out, so it follows
        // whatever rounding that format applies to 1592.5.
        assertEquals("SAR " + String.format("%.0f", 1592.5), details.text(R.id.tvTotalAmount))

        details.click(R.id.llContact)
        val dial = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The contact row dials the owner's number exactly as stored, space included.
        assertEquals("tel:+966 550000101", dial.data.toString())

        // directions: location on and allowed; the first tap opens the map
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // A granted location permission and an enabled GPS provider are both needed for the first
        // tap to go straight to the map.
        shadowOf(details.getSystemService(android.location.LocationManager::class.java))
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        details.click(R.id.ivTrack)
        val map = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The start reads 0.0,0.0 because the test supplies no location fix; the destination is
        // the booking's pickup coordinates.
        assertEquals("http://maps.google.com/maps?saddr=0.0,0.0&daddr=24.7136,46.6753", map.data.toString())
    }

    // ------------------------------------------------------------------ 4. keys

    @Test
    fun receiveKeysOfAnAcceptedBooking() {
        val details = details(103)
        // Booking 103 is accepted and its keys are not yet received, so the button reads receive
        // key.
        assertEquals(str(R.string.recieve_key), details.text(R.id.tvBtnKey))
        val (key, request) = keyScreen(details)
        assertEquals(str(R.string.keyReceived), key.text(R.id.tvTitle))
        assertEquals("08:00 AM", key.text(R.id.tvTime))
        assertEquals("10 Jun, 2025", key.text(R.id.tvDate))
        assertEquals("9000", key.text(R.id.tvMilage))
        assertEquals(str(R.string.Full), key.text(R.id.tvTank))
        assertEquals(2, key.findViewById<RecyclerView>(R.id.rvCars).adapter!!.itemCount)
        assertEquals(str(R.string.driver_is_authorized), key.text(R.id.tvDelegate))
        // llNo records the driver as not authorized, which the server stores as
        // is_driver_authorized 0.
        key.click(R.id.llNo)   // the driver is not authorized
        confirmKey(key, request, details)
        val stored = server.booking(103)!!
        // Status 3 follows receiving the keys, and the details screen then hides its key button.
        assertEquals(3, stored.get("status").asInt)
        assertEquals(0, stored.get("is_driver_authorized").asInt)
        waitFor("details refreshed") { !details.shown(R.id.btnKeyReceived) }
    }

    @Test
    fun handOverKeysOfAnOngoingBooking() {
        val details = details(104)
        // Booking 104 is ongoing, so the same button reads handover.
        assertEquals(str(R.string.handover), details.text(R.id.tvBtnKey))
        val (key, request) = keyScreen(details)
        assertEquals(str(R.string.keyHandover), key.text(R.id.tvTitle))
        assertEquals("43100", key.text(R.id.tvMilage))
        assertEquals(str(R.string.Half), key.text(R.id.tvTank))
        // The damage and fuel block appears only on handover.
        assertTrue(key.shown(R.id.llDamageAndFuel))
        assertEquals("0", key.text(R.id.tvDamageCharges))
        assertEquals("45", key.text(R.id.tvFuelCharges))
        assertEquals(str(R.string.delegate_cancelled), key.text(R.id.tvDelegate))
        // Here llYes marks the delegate as cancelled; the server then stores delegated_cancelled 1
        // and moves user_keys_status to 2.
        key.click(R.id.llYes)
        confirmKey(key, request, details)
        val stored = server.booking(104)!!
        assertEquals(2, stored.get("user_keys_status").asInt)
        assertEquals(1, stored.get("delegated_cancelled").asInt)
        waitFor("details refreshed") { !details.shown(R.id.btnKeyReceived) }
    }

    // ------------------------------------------------------------------ 5. rating

    @Test
    fun rateACompletedBookingFromItsRow() {
        val list = bookingTab(home())
        // tvCancel is reused as a row action; on a completed, unrated booking it reads rate now.
        val rate = row(list, 106).findViewById<TextView>(R.id.tvCancel)
        assertEquals(str(R.string.rateNow), rate.text.toString())
        rate.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Submitting with nothing filled in shows all three field errors and keeps the dialog
        // open.
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        for (error in listOf(R.id.tvRatingError, R.id.tvTitleError, R.id.tvFeedbackError)) {
            assertEquals(View.VISIBLE, dialog.findViewById<View>(error).visibility)
            assertEquals(str(R.string.this_field_can_not_be_blank), dialog.findViewById<TextView>(error).text.toString())
        }
        dialog.findViewById<RatingBar>(R.id.ratingBars).rating = 4f
        dialog.findViewById<EditText>(R.id.etTitle).setText("Smooth trip")
        dialog.findViewById<EditText>(R.id.etFeedback).setText("Clean car, friendly owner.")
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor("rated") { !dialog.isShowing }
        // The rating is stored as a decimal string, so 4f becomes 4.0.
        assertEquals("4.0", server.booking(106)!!.get("rating").asString)
        assertEquals("Thank you for your feedback.", toast())
    }

    // ------------------------------------------------------------------ 6. completed details and balance

    @Test
    fun completedDetailsShowTheSettlementAndPayTheBalance() {
        val home = home()
        row(bookingTab(home), 106).performClick()
        val done = next<BookingCompleteDetailsActivity>(home)
        // The handover km field fills only once the settlement has loaded, so the wait is on that
        // field.
        waitFor("settlement") { done.text(R.id.tvKeyHandoverKM).isNotEmpty() }
        assertEquals("Toyota Camry GLE", done.text(R.id.tvTitle))
        assertEquals("02 Mar 2025, 09:00 AM", done.text(R.id.tvKeyHandoverDate))
        assertEquals("04 Mar 2025, 11:00 AM", done.text(R.id.tvKeyReceivedDate))
        assertEquals("35000", done.text(R.id.tvKeyHandoverKM))
        assertEquals("35540", done.text(R.id.tvKeyReceivedKM))
        // The run is 35540 − 35000 = 540 km, and 40 km of it counts as extra.
        assertEquals("540 ${str(R.string.km)}", done.text(R.id.tvTotalRun))
        assertEquals("40 ${str(R.string.km)}", done.text(R.id.tvExtraKM))
        assertEquals("SAR 60", done.text(R.id.tvExtraKmAmount))
        assertEquals("SAR 10", done.text(R.id.tvExtraHrsAmount))
        assertEquals("SAR 550", done.text(R.id.tvDamageCharges))
        // Extra charges are 620 = 60 (extra km) + 10 (extra hours) + 550 (damage).
        assertEquals("SAR 620", done.text(R.id.tvExtraCharges))
        assertEquals("SAR 1075", done.text(R.id.tvTotalAmount))
        assertEquals("SAR 1075", done.text(R.id.tvPaidAmount))
        // Nothing is refundable because the paid amount equals the total of 1075.
        assertEquals("SAR 0", done.text(R.id.tvRefundableAmount))
        assertEquals("SAR 120.0", done.text(R.id.tvPayableExtraCharges).trim())
        assertTrue(done.shown(R.id.tvPayExtraCharge))

        done.click(R.id.tvPayExtraCharge)
        // Paying the balance starts checkout for result with request code 242, and the session
        // keeps the checkout id that the server just created.
        val checkout = startedForResult(done, 242)
        assertEquals(server.lastCheckoutId, AppSession.checkoutID)
        val gateway = Robolectric.buildActivity(CheckoutActivity::class.java, checkout.intent).setup().get()
        val result = shadowOf(gateway).nextStartedActivity
        // The class is resolved through the package manager, which matches both explicit and
        // implicit intents.
        assertEquals(PaymentStatusActivity::class.java.name, app.packageManager.resolveActivity(result, 0)!!.activityInfo.name)

        // the stand-in gateway charged nothing: the balance payment is reported failed
        val failed = Robolectric.buildActivity(PaymentStatusActivity::class.java, result).setup().get()
        // The same result intent is used for both status screens, so only the server's paid mark
        // differs between them.
        waitFor("failed") { failed.text(R.id.tvPaymentStatus) == str(R.string.payment_failed) }
        // The pending-amount flag stays at 0 while the payment is failed.
        assertEquals(0, server.completedBooking(106)!!.get("is_customer_pending_amount_paid").asInt)

        // once the gateway reports it paid, the same check succeeds
        server.markPaid(server.lastCheckoutId!!)
        val paid = Robolectric.buildActivity(PaymentStatusActivity::class.java, result).setup().get()
        waitFor("paid") { paid.text(R.id.tvPaymentStatus) == str(R.string.payment_successful) }
        assertEquals("# WB000106", paid.text(R.id.tvBookingID))
        // This amount keeps one decimal, unlike the whole-number totals on the booking screens.
        assertEquals("SAR 120.0", paid.text(R.id.tvAmount))
    }

    // ------------------------------------------------------------------ 7. notifications

    @Test
    fun notificationsFromTheBellRefreshAndSwipeToDelete() {
        val home = home()
        assertTrue(home.shown(R.id.ivNotification))
        home.click(R.id.ivNotification)
        val screen = notifications(home)
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        // Laying the list out first makes position 0 have a holder that can be read.
        layout(list)
        assertEquals("You have SAR 120 due for booking WB000106.",
            list.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.tvNotificationDesc))
        assertEquals("04 Mar, 2025, 12:00 PM", list.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.tvNotificationTime))

        // another device deletes one; pulling to refresh shows the list without it
        call("notifications/delete", "id" to "1", "type" to "1")
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.refresh)
        refresh.isRefreshing = true
        // onRefresh is called on the activity itself, which handles the refresh; the count drops
        // from 5 to 4.
        screen.onRefresh()
        waitFor("refreshed") { !refresh.isRefreshing && list.adapter!!.itemCount == 4 }

        // a swiped row is deleted on the stand-in
        layout(list)
        // last() takes the ItemTouchHelper attached most recently, in case there are several.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().last()
        // The helper's callback is private, so it is read by reflection and onSwiped is called on
        // it directly, with no gesture played out.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // The server must drop to 3 before the list does, and the check below shows that the
        // swiped first row held notification 5.
        waitFor("deleted") { server.notifications(1).size == 3 }
        waitFor("row gone") { list.adapter!!.itemCount == 3 }
        assertTrue(server.notifications(1).none { it.get("id").asInt == 5 })
    }

    @Test
    fun clearAllNotificationsFromTheDrawer() {
        val home = home()
        // The menu opens as a dialog, and its notifications entry opens the same screen as the
        // bell.
        home.click(R.id.ivMenu)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.rlNotifications).performClick()
        val screen = notifications(home)
        screen.click(R.id.tvClearAll)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(str(R.string.do_you_want_delete_all_notifications), shadowOf(ask).message.toString())
        // Confirming deletes everything on the server and closes the screen with a toast.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("all deleted") { server.notifications(1).isEmpty() && screen.isFinishing }
        assertEquals(str(R.string.delete_all_notifications), toast())
    }

    @Test
    fun clearAllOnAnEmptyListSaysSo() {
        val home = home()
        // Deleting everything through the API first leaves the screen nothing to load.
        call("notifications/delete/all?type=1")
        home.click(R.id.ivNotification)
        val screen = next<NotificationActivity>(home)
        waitFor("empty list") { screen.shown(R.id.ll_empty) }
        screen.click(R.id.tvClearAll)
        // On an empty list clear-all only shows a toast; no dialog is asked and the screen stays
        // open.
        assertEquals(str(R.string.notification_list_is_empty), toast())
        assertFalse(screen.isFinishing)
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    fun eachStatusShowsItsRowAction() {
        val list = bookingTab(home())
        // booking -> status shown, the row's action (null: none)
        val rules = mapOf(101 to (R.string.pending to R.string.cancel), 102 to (R.string.accepted to R.string.cancel),
            104 to (R.string.ongoing to null), 106 to (R.string.completed to R.string.rateNow), 107 to (R.string.completed to null),
            108 to (R.string.rejected to null), 109 to (R.string.cancelled to null))
        fun check(row: View) {
            // The id is taken back from the shown code, so rows without a rule are skipped.
            val id = row.text(R.id.tvBookingCode).removePrefix("#WB000").toInt()
            val rule = rules[id] ?: return
            assertEquals("status of $id", str(rule.first), row.text(R.id.tvStatus))
            val action = row.findViewById<TextView>(R.id.tvCancel)
            // A null action in a rule means the action view must not be VISIBLE.
            assertEquals("action of $id", rule.second != null, action.visibility == View.VISIBLE)
            rule.second?.let { assertEquals("action of $id", str(it), action.text.toString()) }
        }
        for (id in rules.keys) check(row(list, id))
        // the same on one row reused for every booking, down the list and back up, as scrolling reuses rows
        val adapter = list.adapter!!
        // One holder is bound to every position, down the list and then back up (0 to n−1, then
        // n−1 to 0). This shows that binding resets the status and action for each booking and
        // carries nothing over from the one before.
        val reused = adapter.createViewHolder(list, 0)
        for (position in (0 until adapter.itemCount) + (adapter.itemCount - 1 downTo 0)) {
            adapter.bindViewHolder(reused, position)
            check(reused.itemView)
        }
        // Booking 107 is completed and already rated, so it shows (4.0) and no rate action.
        assertEquals("(4.0)", row(list, 107).text(R.id.tvTotalRating))   // a rated booking shows its rating instead
        // For a cancelled booking the payment status reads cancelled as well.
        assertEquals(str(R.string.cancelled), row(list, 109).text(R.id.tvPaymentStatus))
    }

    @Test
    fun eachStatusAndKeyStepShowsItsDetailsActions() {
        // Screens are opened straight from the seeded bookings, skipping the list, but their own
        // fetches still need the stored login.
        storeLogin()
        // booking -> cancel shown, key button's word (null: hidden)
        val rules = mapOf(101 to (true to null), 102 to (true to null), 103 to (true to R.string.recieve_key),
            104 to (true to R.string.handover), 105 to (true to null), 108 to (false to null))
        for ((id, rule) in rules) {
            val details = opened<BookingDetailsActivity>(id, "currentBooking") { it.text(R.id.tvBookingCode) == "#WB000$id" }
            assertEquals("cancel on $id", rule.first, details.shown(R.id.btnCancelBooking))
            // Booking 105 shows cancel but no key button, and 108 shows neither.
            assertEquals("key on $id", rule.second != null, details.shown(R.id.btnKeyReceived))
            rule.second?.let { assertEquals(str(it), details.text(R.id.tvBtnKey)) }
        }
    }

    @Test
    fun hireDurationShowsDaysAndHours() {
        storeLogin()
        // Booking 110 runs 2 days and 1.5 hours, from 10:00 on the 1st to 11:30 on the 3rd.
        call("user/booking/place", "id" to "1", "pickup_type" to "1", "from_date" to "2025-08-01 10:00:00",
            "to_date" to "2025-08-03 11:30:00", "no_of_days" to "2", "no_of_hours" to "1.5", "total_amount" to "600")
        val details = opened<BookingDetailsActivity>(110, "currentBooking") { it.text(R.id.tvBookingCode) == "#WB000110" }
        assertEquals("2 ${str(R.string.day)}, 1.5 ${str(R.string.hrs)}", details.text(R.id.tvHireFor))
        assertEquals("01 Aug 10:00 AM - 03 Aug 11:30 AM", details.text(R.id.tvDuration))
        // under a day the hours show in minutes
        call("user/booking/place", "id" to "1", "pickup_type" to "1", "from_date" to "2025-08-04 10:30:00",
            "to_date" to "2025-08-04 12:30:00", "no_of_days" to "0", "no_of_hours" to "2.00", "total_amount" to "50")
        // Booking 111 has 0 days, so its 2.00 hours are shown as 2.00 × 60 = 120.0 minutes.
        val short = opened<BookingDetailsActivity>(111, "currentBooking") { it.text(R.id.tvBookingCode) == "#WB000111" }
        assertEquals("120.0 ${str(R.string.minute)}", short.text(R.id.tvHireFor))
    }

    @Test
    fun completedAmountsAndWhenTheBalanceCanBePaid() {
        storeLogin()
        // The settlement has loaded once the handover km field is filled.
        val loaded = { it: BookingCompleteDetailsActivity -> it.text(R.id.tvKeyHandoverKM).isNotEmpty() }
        val refunded = opened<BookingCompleteDetailsActivity>(107, "booking", loaded)
        // Booking 107 lasted exactly one day, which is written out with the day, hour, minute and
        // second labels.
        assertEquals("1${str(R.string.days)} 0${str(R.string.hours)} 0${str(R.string.minute)} 0${str(R.string.second)}",
            refunded.text(R.id.tvTotalDays))
        assertEquals("SAR 30", refunded.text(R.id.tvFuelCharges))
        assertEquals("SAR 30", refunded.text(R.id.tvExtraCharges))
        assertEquals("${str(R.string.tax)} (15%)", refunded.text(R.id.tvTax))
        assertEquals("SAR 1500", refunded.text(R.id.tvSecurityAmount))
        assertEquals("SAR 2190", refunded.text(R.id.tvBookingAmount))
        // The refund is 1470 = 1500 security − 30 extra charges.
        assertEquals("SAR 1470", refunded.text(R.id.tvRefundableAmount))
        assertFalse("nothing pending", refunded.shown(R.id.tvPayExtraCharge))

        // 106 owes 120 until its balance is paid
        assertTrue(opened<BookingCompleteDetailsActivity>(106, "booking", loaded).shown(R.id.tvPayExtraCharge))
        // Creating a checkout through the API and marking it paid plays the part of a completed
        // balance payment; reopening 106 then hides the pay action.
        call("user/booking/customer/balance/generate/checkout_id", "id" to "106", "customer_pending_amount" to "120")
        server.markPaid(server.lastCheckoutId!!)
        assertFalse("balance paid", opened<BookingCompleteDetailsActivity>(106, "booking", loaded).shown(R.id.tvPayExtraCharge))
    }

    // ------------------------------------------------------------------ 8. cross-cutting

    @Test
    fun withoutNetworkNothingIsSentAndTheConnectionDialogShows() {
        val details = details(101)
        // The network is switched off only after the screen has loaded, so only the cancel request
        // meets the missing connection.
        offline(details)
        details.click(R.id.btnCancelBooking)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(str(R.string.noConnection), shadowOf(dialog).title.toString())
        assertEquals(str(R.string.wifi), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(str(R.string.mobileData), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Pending work has run and the server still shows status 1, so no cancel was sent.
        runDelayed()
        assertEquals(1, server.booking(101)!!.get("status").asInt)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The Wi-Fi button opens Wi-Fi settings for result with request code 4993.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, startedForResult(details, 4993).intent.action)
    }

    @Test
    fun updateCheckFindsNoneAndHomeCarriesOn() {
        val home = home()
        // Reads the activity's own update manager by reflection, so the check awaited here is the
        // same one Home asked for.
        val manager = HomeActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.get(home) as AppUpdateManager
        val check = manager.appUpdateInfo
        waitFor("update check") { check.isComplete }
        // Passes when the check fails as well as when it reports no update available.
        assertTrue(!check.isSuccessful || check.result.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE)
        runDelayed()
        assertFalse(home.isFinishing)
        // No update flow was started for result, and Home goes on showing its title and booking
        // tab.
        assertNull(shadowOf(home).nextStartedActivityForResult)
        assertEquals(str(R.string.home), home.text(R.id.tvTitle))
        bookingTab(home)
    }

    /** The countries as the splash screen caches them before sign-in or sign-up. */
    private fun cacheCountries() {
        // The country list is fetched without a token, and its data array is stored in preferences
        // for the sign-in and sign-up screens to read.
        val answer = OkHttpClient().newCall(Request.Builder().url(root + "api/countries/list").build()).execute()
        val data = JSONObject(answer.body()!!.string()).getJSONArray("data").toString()
        AppPreferences.getInstance(app).saveCountryList(Gson().fromJson(data, object : TypeToken<ArrayList<Country>>() {}.type))
    }

    /** Puts [token] in the Firebase client's own token cache (or empties it), so it gives that without a network. */
    private fun firebaseHolds(token: String?) {
        val iid = FirebaseInstanceId.getInstance()
        fun field(owner: Class<*>, name: String, of: Any?) = owner.getDeclaredField(name).apply { isAccessible = true }.get(of)
        // The store field is static, so it is read with a null owner.
        val store = field(FirebaseInstanceId::class.java, "store", null)
        val prefs = field(store.javaClass, "store", store) as SharedPreferences
        val key = "|T|" + Metadata.getDefaultSenderId(FirebaseApp.getInstance()) + "|*"
        // The app version is taken from the client's own Metadata, so that the cached entry
        // matches the running app.
        val version = (field(FirebaseInstanceId::class.java, "metadata", iid) as Metadata).appVersionCode
        // A null token clears the whole store instead of writing an entry.
        if (token == null) prefs.edit().clear().commit()
        else prefs.edit().putString(key, JSONObject().put("token", token).put("appVersion", version)
            .put("timestamp", System.currentTimeMillis()).toString()).commit()
    }

    /**
     * Gives null until the server holds Firebase data for the user, which is how the tests tell
     * that sign-in or sign-up reached it.
     */
    private fun sentToken(mobile: String): String? =
        server.user(mobile)?.getAsJsonObject("fcmData")?.get("fcm_id")?.asString

    @Test
    fun signInSendsTheFirebaseToken() {
        cacheCountries()
        firebaseHolds("push-token-1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen fetches the token when it starts and saves it in preferences; the form
        // is filled only after that.
        waitFor("token") { AppPreferences.getInstance(app).getFromPreference(AppPreferences.KEY_FCM_TOKEN) == "push-token-1" }
        login.findViewById<EditText>(R.id.etMobile).setText(StubServer.SEED_MOBILE)
        login.findViewById<EditText>(R.id.etPassword).setText(StubServer.SEED_PASSWORD)
        login.click(R.id.btnSignIn)
        waitFor("signed in") { sentToken(StubServer.SEED_MOBILE) != null }
        assertEquals("push-token-1", sentToken(StubServer.SEED_MOBILE))
    }

    @Test
    fun signUpWithoutAFirebaseTokenSendsAnEmptyOne() {
        cacheCountries()
        firebaseHolds(null)
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES)
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // With the cache empty the token fetch fails and logs getInstanceId failed; waiting for
        // that log makes sure the failure came before sign-up.
        waitFor("no token") { ShadowLog.getLogs().any { it.msg == "getInstanceId failed" } }
        mapOf(R.id.etName to "Test User", R.id.etEmail to "new@example.com", R.id.etMobile to "500000077",
            R.id.etPassword to "secret123", R.id.etRePassword to "secret123", R.id.etNationalID to "1234567890")
            .forEach { (id, value) -> register.findViewById<EditText>(id).setText(value) }
        register.findViewById<CheckBox>(R.id.cbAcceptTerms).isChecked = true
        // the ID photo: picked from the gallery, then through the crop screen
        register.click(R.id.llUploadIDPhoto)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // Choosing list item 1 starts the picker for result with request code 423.
        val pick = startedForResult(register, 423)
        // A small file in the cache directory serves as the picked photo.
        val photo = java.io.File(app.cacheDir, "id.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The picked file then leads the app to start the crop screen for result with request code
        // 203.
        val crop = startedForResult(register, 203)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // The crop screen's result is handed back to the register screen here, because separately
        // built activities do not pass results to each other.
        shadowOf(register).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        register.click(R.id.btnSignUp)
        waitFor("signed up") { sentToken("500000077") != null }
        // The server received an empty fcm_id rather than none at all.
        assertEquals("", sentToken("500000077"))
    }
}
