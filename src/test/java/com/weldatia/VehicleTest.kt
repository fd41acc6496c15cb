/*
 * Drives the vehicle screens under Robolectric against the StubServer held in server. It covers
 * HomeActivity's tabs and paged lists, FilterActivity's choices and results, favourites,
 * CarDetailsActivity, directions, HireVehicleActivity's pickers and amounts, the map picker,
 * checkout and the payment status screen. Each test builds HomeActivity or a details screen, acts
 * on its views, then checks view state, the extras handed between activities and the records
 * StubServer keeps. A screen started for a result is taken from Robolectric's queue of started
 * intents, and its result is handed back with receiveResult. StubServer's vehicle list is read and
 * extended through reflection to supply pages and data the seed lacks.
 */
package com.weldatia

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity
import com.weldatia.activities.CarDetailsActivity
import com.weldatia.activities.CarGalleryActivity
import com.weldatia.activities.FilterActivity
import com.weldatia.activities.HireVehicleActivity
import com.weldatia.activities.HomeActivity
import com.weldatia.activities.LoginActivity
import com.weldatia.activities.MapsActivity
import com.weldatia.activities.PaymentStatusActivity
import com.weldatia.fragments.BookingFragment
import com.weldatia.fragments.FavouriteFragment
import com.weldatia.fragments.HomeFragment
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale
import server.StubServer

class VehicleTest : AppTest() {
    /**
     * A getter, read afresh from the current test application on each use.
     */
    private val prefs get() = AppPreferences.getInstance(RuntimeEnvironment.getApplication())

    /** HomeActivity in English, signed in (storing the login also gives the session its currency) or as a guest. */
    private fun home(signedIn: Boolean = false): HomeActivity {
        // English is stored before the activity is built, so the texts asserted below are the
        // English ones.
        prefs.saveInPreference("language", "en")
        if (signedIn) storeLogin()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * The fragment currently in the tab container; it throws when none is attached.
     */
    private fun HomeActivity.tab(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!
    private fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.recycler)
    /**
     * Zero while no adapter is set, so a wait can start before the list is wired up.
     */
    private fun count(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /** The row at [position], scrolled into view. */
    private fun row(rv: RecyclerView, position: Int): View {
        // Scrolling alone does not bind the row, so the wait covers the layout pass that creates
        // its holder.
        rv.scrollToPosition(position)
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowWith(rv: RecyclerView, text: String): View =
        (0 until count(rv)).map { row(rv, it) }.first { it.findViewById<TextView>(R.id.tvName).text == text }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Copies of the first seeded vehicle under new ids, so that the list has more than one page. */
    private fun addVehicles(n: Int) {
        // vehicles is private to StubServer, so it is read by reflection and changed in place.
        val field = StubServer::class.java.getDeclaredField("vehicles").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val list = field.get(server) as MutableList<JsonObject>
        // Each copy is a deep copy of the first record with id 100 + i, so the copies and the
        // original never share objects.
        repeat(n) { i -> list.add(list[0].deepCopy().apply { addProperty("id", 100 + i) }) }
    }

    @Test
    fun homeTabListsVehiclesPagesOnScrollAndRefreshes() {
        // Six seeded vehicles plus six copies make 12: a first page of 10 and a second page of 2.
        addVehicles(6)
        val fragment = home().tab() as HomeFragment
        val rv = fragment.list()
        // A page holds ten rows.
        waitFor("first page") { count(rv) == 10 }
        val camry = row(rv, 0)
        assertEquals("Toyota Camry GLE 2022", camry.text(R.id.tvVehicleName))
        // The price and the trip count carry a leading space.
        assertEquals(" 250", camry.text(R.id.tvBookingCost))
        assertEquals("10% off on 7 days booking", camry.text(R.id.tvDiscount))
        assertEquals(" 12 Trips", camry.text(R.id.tvHiredBy))
        assertEquals(4.5f, camry.findViewById<RatingBar>(R.id.rbVehicle).rating)
        assertEquals(View.VISIBLE, camry.findViewById<View>(R.id.llVerified).visibility)
        assertEquals(View.VISIBLE, camry.findViewById<View>(R.id.tvHireNow).visibility)
        val sunny = row(rv, 4)
        // An unavailable vehicle shows its badge and has no Hire Now.
        assertEquals(View.VISIBLE, sunny.findViewById<View>(R.id.llNotAvailable).visibility)
        assertEquals(View.GONE, sunny.findViewById<View>(R.id.tvHireNow).visibility)
        // Row 2 has no offer, so its offer line is hidden.
        assertEquals(View.GONE, row(rv, 2).findViewById<View>(R.id.tvDiscount).visibility)

        // One large scroll reaches the end of the list and asks for the next page.
        rv.scrollBy(0, 100000)
        waitFor("second page") { count(rv) == 12 }
        // A second scroll at the end must not ask again. The idle, sleep and idle give any stray
        // request time to arrive before the count is checked.
        rv.scrollBy(0, 100000)
        idle()
        Thread.sleep(300)
        idle()
        assertEquals("all 12 shown: no third page", 12, count(rv))

        fragment.onRefresh()
        // Refresh empties the list at once, before page 1 is fetched again.
        assertEquals(0, count(rv))
        waitFor("page 1 again") { count(rv) == 10 }
        // The refresh spinner is stopped once the page is back.
        assertEquals(false, fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
        // rebound rows keep nothing of an earlier row: each shows its own offer line and stars
        val offers = listOf(true, true, false, true, false, true) + List(4) { true }
        val stars = listOf(4.5f, 4f, 0f, 3.5f, 3f, 5f) + List(4) { 4.5f }
        // Walking down and then back up makes the list rebind recycled holders in both directions.
        for (i in (0 until 10) + (9 downTo 0)) {
            val r = row(rv, i)
            assertEquals("offer of row $i", offers[i], r.findViewById<View>(R.id.tvDiscount).visibility == View.VISIBLE)
            assertEquals("stars of row $i", stars[i], r.findViewById<RatingBar>(R.id.rbVehicle).rating)
        }
    }

    @Test
    fun filterAppliesExactlyTheChosenFiltersFromPageOne() {
        val home = home()
        val fragment = home.tab() as HomeFragment
        // Without added vehicles, the six seeded ones fit on one page.
        waitFor("list") { count(fragment.list()) == 6 }
        fragment.requireView().findViewById<View>(R.id.btnFilter).performClick()
        val request = requestFor(home, FilterActivity::class.java)
        // The filter screen is started for a result with request code 1234.
        assertEquals(1234, request.requestCode)
        val filter = next<FilterActivity>(home)
        val rvCity = filter.findViewById<RecyclerView>(R.id.rvCity)
        val rvBrand = filter.findViewById<RecyclerView>(R.id.rvBrand)
        val rvModel = filter.findViewById<RecyclerView>(R.id.rvCategory)
        waitFor("cities and brands") { count(rvCity) == 5 && count(rvBrand) == 5 }
        rowWith(rvCity, "Jeddah").performClick()
        rowWith(rvBrand, "Toyota").performClick()
        waitFor("Toyota's models") { count(rvModel) == 3 }
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.llCategory).visibility)
        // Choosing Toyota shows its model list: All, then its two models.
        assertEquals(listOf("All", "Camry", "Land Cruiser"), (0..2).map { row(rvModel, it).text(R.id.tvName) })
        rowWith(rvModel, "Camry").performClick()
        rowWith(filter.findViewById(R.id.rvFuelType), "Petrol").performClick()
        rowWith(filter.findViewById(R.id.rvEngineType), "Automatic").performClick()
        rowWith(filter.findViewById(R.id.rvPickupType), "Pick").performClick()
        // A price beyond the range puts the seek bar at its maximum of 5000.
        filter.findViewById<EditText>(R.id.etPerDayPrice).setText("99999999999")
        assertEquals(5000, filter.findViewById<SeekBar>(R.id.sbPricePerDay).progress)
        filter.findViewById<EditText>(R.id.etPerDayPrice).setText("300")
        filter.findViewById<RatingBar>(R.id.ratingReq).rating = 4f
        filter.findViewById<View>(R.id.btnApply).performClick()

        assertTrue(filter.isFinishing)
        val result = shadowOf(filter).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The result holds exactly these eight keys as strings: the ids of the chosen rows, the
        // typed price and the rating as "4.0".
        assertEquals(mapOf("cityID" to "2", "brandID" to "1", "categoryID" to "11", "fuelTypeID" to "1", "engineTypeID" to "1",
            "pickTypeID" to "1", "price" to "300", "ratingValue" to "4.0"),
            result.extras!!.keySet().associateWith { result.getStringExtra(it) })
        // Hands the result to HomeActivity as a return from the filter screen would.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result)
        // Only one vehicle matches every chosen filter.
        waitFor("filtered list") { count(fragment.list()) == 1 }
        assertEquals("Toyota Camry GLE 2022", row(fragment.list(), 0).text(R.id.tvVehicleName))
    }

    @Test
    fun filterWithNoMatchShowsTheEmptyStateClearResetsAllAndCloseCloses() {
        // 6 + 16 = 22 vehicles, so there are pages of 10 and 20 with two vehicles left over.
        addVehicles(16)
        val home = home(signedIn = true)
        val fragment = home.tab() as HomeFragment
        waitFor("list") { count(fragment.list()) == 10 }
        // Declared with var so that the later openFilter calls can replace both the request and
        // the screen.
        var (request, filter) = openFilter(home, fragment)
        // For a signed-in user the city list is that user's country's cities.
        waitFor("the user's country's cities and the brands") { count(filter.findViewById(R.id.rvCity)) == 5 && count(filter.findViewById(R.id.rvBrand)) == 5 }
        rowWith(filter.findViewById(R.id.rvBrand), "Toyota").performClick()
        waitFor("Toyota's models") { count(filter.findViewById(R.id.rvCategory)) == 3 }
        rowWith(filter.findViewById(R.id.rvCategory), "Land Cruiser").performClick()
        // Both rows are looked up before either tap, so the Ford tap lands on a row view from
        // before All rebuilt the list.
        val (all, ford) = rowWith(filter.findViewById(R.id.rvBrand), "All") to rowWith(filter.findViewById(R.id.rvBrand), "Ford")
        all.performClick()
        ford.performClick() // a second tap before the list is laid out again is ignored
        assertEquals("All hides the old brand's models", View.GONE, filter.findViewById<View>(R.id.llCategory).visibility)
        // A fresh lookup finds Ford's row as it is now, and this tap counts.
        rowWith(filter.findViewById(R.id.rvBrand), "Ford").performClick()
        rowWith(filter.findViewById(R.id.rvPickupType), "Pick").performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        // Changing the brand drops the model chosen under Toyota.
        assertEquals("another brand starts with no model", "", shadowOf(filter).resultIntent.getStringExtra("categoryID"))
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        val empty = fragment.requireView().findViewById<View>(R.id.ll_empty)
        // No vehicle is both a Ford and a pick-up, so the empty state is shown.
        waitFor("empty state") { empty.visibility == View.VISIBLE }
        assertEquals(0, count(fragment.list()))
        assertEquals("No data found", fragment.requireView().text(R.id.tv_empty))

        openFilter(home, fragment).let { request = it.first; filter = it.second }
        // The reopened screen is given the applied filters, so Ford is preselected and its models,
        // All and one more, load.
        waitFor("Ford's models, preselected brand") { count(filter.findViewById(R.id.rvCategory)) == 2 }
        filter.findViewById<View>(R.id.btnClear).performClick()
        assertTrue(filter.isFinishing)
        val cleared = shadowOf(filter).resultIntent
        // Clear finishes with all eight keys present and empty.
        assertEquals(listOf("", "", "", "", "", "", "", ""), listOf("cityID", "brandID", "categoryID", "fuelTypeID", "engineTypeID",
            "pickTypeID", "price", "ratingValue").map { cleared.getStringExtra(it) })
        // Whatever result code Clear set is handed back unchanged.
        shadowOf(home).receiveResult(request.intent, shadowOf(filter).resultCode, cleared)
        waitFor("whole list again") { count(fragment.list()) == 10 }
        assertEquals(View.GONE, empty.visibility)
        // after filter changes, one scroll to the end asks for the next page once
        fragment.list().scrollBy(0, 100000)
        waitFor("page 2") { count(fragment.list()) == 20 }
        // After the page arrives, a pause shows that no second request follows the same scroll:
        // the count stays at 20.
        idle(); Thread.sleep(300); idle()
        assertEquals(20, count(fragment.list()))

        openFilter(home, fragment).let { request = it.first; filter = it.second }
        // The cross closes the screen with RESULT_CANCELED.
        filter.findViewById<View>(R.id.ivCross).performClick()
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
    }

    @Test
    fun tabsSwitchKeepTheirStateOnRetapAndBackGoesHomeThenExits() {
        val home = home(signedIn = true)
        // Home is the tab shown at start.
        val first = home.tab()
        assertTrue(first is HomeFragment)
        home.findViewById<View>(R.id.llFav).performClick()
        idle()
        val fav = home.tab()
        assertTrue(fav is FavouriteFragment)
        assertEquals("Favorite", home.text(R.id.tvTitle))
        home.findViewById<View>(R.id.llFav).performClick()
        idle()
        // Tapping the current tab again keeps the same fragment instance instead of creating a new
        // one.
        assertSame(fav, home.tab())
        home.findViewById<View>(R.id.llBooking).performClick()
        idle()
        assertTrue(home.tab() is BookingFragment)
        assertEquals("Booking", home.text(R.id.tvTitle))

        // Back from another tab returns to Home without finishing; back on Home finishes the
        // activity.
        home.onBackPressed()
        idle()
        assertTrue(home.tab() is HomeFragment)
        assertEquals("Home", home.text(R.id.tvTitle))
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun heartAddsAndRemovesFavouritesAndTheFavouritesTabPagesAndRemovesRows() {
        // Sixteen vehicles fill a first page of 10.
        addVehicles(10)
        val home = home(signedIn = true)
        val rv = home.tab().list()
        waitFor("first page") { count(rv) == 10 }
        // For user 1, vehicle 1 starts unliked and vehicle 2 liked.
        assertEquals(R.drawable.ic_unlike, heart(row(rv, 0)))
        assertEquals(R.drawable.like2, heart(row(rv, 1)))
        row(rv, 0).findViewById<View>(R.id.ivFav).performClick()
        // The server records the change before the heart is redrawn, so both are waited for.
        waitFor("vehicle 1 added") { 1 in server.favourites(1) }
        waitFor("row 0 liked") { heart(row(rv, 0)) == R.drawable.like2 }
        row(rv, 1).findViewById<View>(R.id.ivFav).performClick()
        waitFor("vehicle 2 removed") { 2 !in server.favourites(1) }
        waitFor("row 1 unliked") { heart(row(rv, 1)) == R.drawable.ic_unlike }

        (100..109).forEach { favourite(it) }
        home.findViewById<View>(R.id.llFav).performClick()
        idle()
        val favRv = home.tab().list()
        waitFor("first favourites page") { count(favRv) == 10 }
        assertEquals(R.drawable.like2, heart(row(favRv, 0)))
        favRv.scrollBy(0, 100000)
        waitFor("second favourites page") { count(favRv) == 12 }
        // After paging, the top row is vehicle 6, a Ford.
        assertEquals("Ford", row(favRv, 0).text(R.id.tvBrandName))
        var removedAt = -1
        // Records where a removal was announced, showing the adapter removed a single row rather
        // than reloading the whole list.
        favRv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { removedAt = positionStart }
        })
        row(favRv, 0).findViewById<View>(R.id.ivFav).performClick()
        // Unliking in the Favourites tab drops the row at position 0, so twelve rows become
        // eleven.
        waitFor("row removed") { count(favRv) == 11 && removedAt == 0 }
        assertFalse(6 in server.favourites(1))
    }

    @Test
    fun guestIsAskedToLogInForTheHeartAndTheUserTabs() {
        val home = home()
        // No login is stored, so the user is a guest.
        val rv = home.tab().list()
        waitFor("list") { count(rv) == 6 }
        row(rv, 0).findViewById<View>(R.id.ivFav).performClick()
        // For a guest the heart asks for login instead of calling the server.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please login to continue.", dialog.findViewById<TextView>(R.id.tvLoginConfirm).text.toString())
        dialog.findViewById<View>(R.id.tv_yes).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // User 1's favourites are unchanged by the guest's tap.
        assertTrue(server.favourites(1) == listOf(2, 6))
        home.findViewById<View>(R.id.llFav).performClick()
        idle()
        // The Favourites tab is refused for a guest: Home stays, and the login dialog shows.
        assertTrue(home.tab() is HomeFragment)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        row(rv, 0).performClick()
        val details = next<CarDetailsActivity>(home)
        waitFor("details") { details.findViewById<View>(R.id.btnHireNow).visibility == View.VISIBLE }
        // Hire Now asks a guest to log in as well.
        details.findViewById<View>(R.id.btnHireNow).performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please login to continue.", prompt.findViewById<TextView>(R.id.tvLoginConfirm).text.toString())
        prompt.findViewById<View>(R.id.tv_yes).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
    }

    @Test
    fun carDetailsInArabicShowTheArabicFieldsAndTheBannerFromTheRight() {
        // Arabic is stored and the vehicle is passed with only its id, so every shown field comes
        // from the details fetched for id 1.
        prefs.saveInPreference("language", "ar")
        val details = Robolectric.buildActivity(CarDetailsActivity::class.java,
            Intent().putExtra("vehicle", com.weldatia.model.Vehicle().apply { id = 1 })).setup().get()
        waitFor("details") { details.text(R.id.tvCarBrand) == "تويوتا" }
        assertEquals("كامري جي إل إي 2022", details.text(R.id.tvCategoryAndModelYear))
        assertEquals("أبيض", details.text(R.id.tvColorName))
        assertEquals("الرياض,جدة", details.text(R.id.tvCity))
        // In Arabic the banner starts on its last page, index 2 of 3.
        assertEquals(2, details.findViewById<ViewPager>(R.id.vpBanner).currentItem)
    }

    @Test
    fun carDetailsShowBannerFieldsFeaturesDocumentsCommentsGalleryAndPhoto() {
        // Ten features are added to vehicle 1's record so that the feature list needs View More.
        stubVehicle(1).add("features", com.google.gson.JsonArray().apply {
            repeat(10) { i -> add(JsonObject().apply { addProperty("name", "ميزة $i"); addProperty("en_name", "Feature $i"); addProperty("image", "f.png") }) }
        })
        val home = home()
        val rv = home.tab().list()
        waitFor("list") { count(rv) == 6 }
        // Tapping a row's image opens a popup with the picture instead of the details.
        row(rv, 0).findViewById<View>(R.id.ivVehicle).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertNotNull(popup.contentView.findViewById<ImageView>(R.id.image))
        popup.dismiss()

        row(rv, 0).performClick()
        val details = next<CarDetailsActivity>(home)
        waitFor("details") { details.text(R.id.tvCarBrand) == "Toyota" }
        assertEquals("Camry GLE 2022", details.text(R.id.tvCategoryAndModelYear))
        assertEquals("A comfortable, economical sedan for getting around the city.", details.text(R.id.tvDescription))
        assertEquals("White", details.text(R.id.tvColorName))
        assertEquals("14 KM/L", details.text(R.id.tvMilage))
        assertEquals("Riyadh,Jeddah", details.text(R.id.tvCity))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.llVerified).visibility)
        assertEquals(10, count(details.findViewById(R.id.rvCarFeatures)))
        val viewMore = details.findViewById<View>(R.id.btnViewMore)
        assertEquals(View.VISIBLE, viewMore.visibility)
        val features = details.findViewById<View>(R.id.rvCarFeatures)
        // The collapsed height is 300 pixels. View More turns its arrow by 180 and lets the list
        // wrap its content.
        assertEquals("starts collapsed", 300, features.layoutParams.height)
        viewMore.performClick()
        assertEquals(180f, viewMore.rotation)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, features.layoutParams.height)
        assertEquals(2, count(details.findViewById(R.id.rvDocuments)))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.llComment).visibility)
        assertEquals(2, count(details.findViewById(R.id.rvComments)))

        val pager = details.findViewById<ViewPager>(R.id.vpBanner)
        // There are three banner pages; on the first, Previous is hidden and Next is shown.
        assertEquals(3, pager.adapter!!.count)
        val previous = details.findViewById<View>(R.id.btnPrevious)
        val nextButton = details.findViewById<View>(R.id.btnNext)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(previous.visibility, nextButton.visibility))
        nextButton.performClick()
        // the pager scrolls smoothly: each drawn frame (computeScroll) moves it on
        waitFor("second banner") { runDelayed(); pager.computeScroll(); pager.currentItem == 1 && previous.visibility == View.VISIBLE }
        previous.performClick()
        waitFor("first banner") { runDelayed(); pager.computeScroll(); pager.currentItem == 0 && previous.visibility == View.GONE }
        // Picks a resumed fragment that holds ivBanner; tapping it opens the gallery with all
        // three pictures.
        val banner = details.supportFragmentManager.fragments.first { it.isResumed && it.view?.findViewById<View>(R.id.ivBanner) != null }
        banner.requireView().findViewById<View>(R.id.ivBanner).performClick()
        val gallery = next<CarGalleryActivity>(details)
        assertEquals(3, gallery.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun directionsAskForGpsAndPermissionThenOpenMapsFromHereToThePickupPoint() {
        val details = details(1)
        val track = details.findViewById<View>(R.id.ivTrack)
        val manager = details.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS off, the track icon shows a dialog and starts nothing.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        track.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, shadowOf(details).nextStartedActivity)

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS on but no location permission, permission is requested with code 102.
        track.performClick()
        assertEquals(102, shadowOf(details).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The simulated fix becomes the start of the route.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.7; longitude = 46.7 })
        track.performClick()
        val maps = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // The route runs from the simulated fix to vehicle 1's pickup coordinates.
        assertEquals("http://maps.google.com/maps?saddr=24.7,46.7&daddr=24.7136,46.6753", maps.dataString)
    }

    /**
     * AddressGeocoder replaces Geocoder's lookups for this test only, so the map can name its
     * centre.
     */
    @Test
    @Config(shadows = [AddressGeocoder::class])
    fun hirePicksDatesShowsTheAmountsAndTakesTheDropPointFromTheMap() {
        val details = details(2, signedIn = true)
        details.findViewById<View>(R.id.btnHireNow).performClick()
        // Hire Now first needs the security amount accepted; until then it shows an error text and
        // a toast and opens nothing.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.tvSecurityAmtError).visibility)
        assertEquals("Please accept the security amount", toast())
        details.findViewById<CheckBox>(R.id.checkbox).performClick()
        details.findViewById<View>(R.id.btnHireNow).performClick()
        val hire = next<HireVehicleActivity>(details)
        idle()

        hire.findViewById<View>(R.id.btnPayNow).performClick()
        // Pay Now with no dates is refused.
        assertEquals("Please select the start and end dates", toast())
        hire.findViewById<View>(R.id.llDateTo).performClick()
        // The end picker will not open before a start is chosen.
        assertEquals("Please select the start date first", toast())
        val start = Calendar.getInstance().apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }
        pick(R.id.llDateFrom, start, hire)
        // An end at 9:00 on the start's day is before the 10:00 start, so it is refused and the
        // end stays empty.
        pick(R.id.llDateTo, (start.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 9) }, hire)
        assertEquals("Please select a valid date and time", toast())
        assertEquals("", hire.text(R.id.tvEndDate))
        hire.findViewById<View>(R.id.btnPayNow).performClick()
        assertEquals("Please select the start and end dates", toast()) // the refused end is not kept
        pick(R.id.llDateTo, (start.clone() as Calendar).apply { add(Calendar.DATE, 5); set(Calendar.HOUR_OF_DAY, 16) }, hire)
        // 5 days 6 hours at 600 a day: 3000 + 150 = 3150, 8% off for 5 days (252), 15% tax on 2898 (434.7), security 1500
        assertEquals("5 Day, 6 Hours", hire.text(R.id.tvNoOfDays))
        assertEquals("SAR 3150", hire.text(R.id.tvBookingAmount))
        assertEquals("8.0% off on 5 days booking", hire.text(R.id.tvDiscount))
        assertEquals("SAR 252.0", hire.text(R.id.tvDiscountAmount))
        assertEquals("Tax (15.0%)", hire.text(R.id.tvTaxPercentage))
        assertEquals("SAR 434.7", hire.text(R.id.tvTaxAmount))
        assertEquals("SAR 1500", hire.text(R.id.tvSecurityAmount))
        // 3150 − 252 = 2898, and 2898 + 434.7 + 1500 = 4832.7.
        assertEquals("SAR 4832.7", hire.text(R.id.tvTotalAmount))
        assertEquals("picked times are whole minutes", listOf(0L, 0L), listOf(hire.fromDate!!.time % 60000, hire.toDate!!.time % 60000))
        // Picking the start again clears the chosen end.
        pick(R.id.llDateFrom, start, hire)
        // The reset makes the check below read the toast from this tap and not the earlier one
        // with the same text.
        org.robolectric.shadows.ShadowToast.reset()
        hire.findViewById<View>(R.id.btnPayNow).performClick()
        assertEquals("Please select the start and end dates", toast()) // a new start needs a new end

        // Drop is chosen by default, so the drop location field is shown.
        assertTrue(hire.findViewById<android.widget.RadioButton>(R.id.rbDrop).isChecked)
        assertEquals(View.VISIBLE, hire.findViewById<View>(R.id.llDropLocation).visibility)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = hire.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.75; longitude = 46.65 })
        val address = hire.findViewById<EditText>(R.id.etAddressDesc)
        // Tapping the address opens MapsActivity for a result with code 101.
        address.performClick()
        val request = requestFor(hire, MapsActivity::class.java)
        assertEquals(101, request.requestCode)
        val map = next<MapsActivity>(hire)
        // The map names its centre through AddressGeocoder.
        waitFor("map centre geocoded") { map.text(R.id.etCurrentLocation) == "King Fahd Rd, Riyadh" }
        for (screen in listOf(details, hire, map))
            // All three screens show the platform's back arrow drawable.
            assertEquals(R.drawable.abc_ic_ab_back_material, shadowOf(screen.findViewById<ImageView>(R.id.ivBack).drawable).createdFromResId)
        map.findViewById<View>(R.id.btnConfirmAdd).performClick()
        // Confirm returns the centre's coordinates, here the simulated fix's latitude of 24.75.
        assertEquals(24.75, shadowOf(map).resultIntent.getDoubleExtra("latitude", 0.0), 1e-9)
        shadowOf(hire).receiveResult(request.intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        // The returned place fills the drop address.
        assertEquals("King Fahd Rd, Riyadh", address.text.toString())

        // Location is refused when the map is built, so the map waits for the permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val asking = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // An answer for code 102 with 0, PackageManager.PERMISSION_GRANTED, makes the map set
        // itself up.
        asking.onRequestPermissionsResult(102, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        waitFor("map set up once allowed") { asking.text(R.id.etCurrentLocation) == "King Fahd Rd, Riyadh" }
    }

    @Test
    fun payPlacesTheBookingAndTheStatusScreenShowsFailedThenPaid() {
        // Vehicle 1 costs 250 a day, and details stores a tax of 15.
        val details = details(1, signedIn = true)
        details.findViewById<CheckBox>(R.id.checkbox).performClick()
        details.findViewById<View>(R.id.btnHireNow).performClick()
        val hire = next<HireVehicleActivity>(details)
        val start = Calendar.getInstance().apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }
        pick(R.id.llDateFrom, start, hire)
        // Two days, from 10:00 to 10:00.
        pick(R.id.llDateTo, (start.clone() as Calendar).apply { add(Calendar.DATE, 2) }, hire)
        hire.findViewById<View>(R.id.btnPayNow).performClick()
        // Waits for the app to have handled the stand-in's checkout id, not just for the stand-in to make it.
        waitFor("checkout id") { server.lastCheckoutId != null && AppSession.checkoutID == server.lastCheckoutId }
        // Checkout is started for a result with code 242.
        assertEquals(242, requestFor(hire, CheckoutActivity::class.java).requestCode)
        // The booking just placed is user 1's booking with the highest id.
        val booking = server.bookings(1).maxByOrNull { it["id"].asInt }!!
        assertEquals(1, booking["user_vehicle_id"].asInt)
        // no_of_days and total_amount are sent as strings.
        assertEquals("2", booking["no_of_days"].asString)
        // 2 days at 250 = 500, no offer under 3 days, 15% tax 75, security 500
        assertEquals("1075.0", booking["total_amount"].asString)
        val checkoutId = server.lastCheckoutId!!
        assertEquals(checkoutId, AppSession.checkoutID)
        val checkout = next<CheckoutActivity>(hire)
        // The checkout screen starts the result URI, which the app's intent filter resolves to
        // PaymentStatusActivity.
        val back = shadowOf(checkout).nextStartedActivity
        assertEquals("com.weldatia://result", back.dataString)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(back, 0)!!
        assertEquals(PaymentStatusActivity::class.java.name, target.activityInfo.name)

        // Before the server marks the checkout paid, the status reads Payment Failed.
        val failed = Robolectric.buildActivity(PaymentStatusActivity::class.java, back).setup().get()
        waitFor("failed status") { failed.text(R.id.tvPaymentStatus) == "Payment Failed" }

        server.markPaid(checkoutId)
        // A new status screen built after markPaid reads the paid state, the amount and the
        // booking code.
        val paid = Robolectric.buildActivity(PaymentStatusActivity::class.java, back).setup().get()
        waitFor("paid status") { paid.text(R.id.tvPaymentStatus) == "Payment Successful" }
        assertEquals("SAR 1075.0", paid.text(R.id.tvAmount))
        assertEquals("# " + booking["booking_code"].asString, paid.text(R.id.tvBookingID))
        paid.findViewById<View>(R.id.btnMyBooking).performClick()
        // My Booking opens HomeActivity on the booking tab, while Back to Home opens it on the
        // home tab.
        assertTrue(next<HomeActivity>(paid).tab() is BookingFragment)
        val again = Robolectric.buildActivity(PaymentStatusActivity::class.java, back).setup().get()
        again.findViewById<View>(R.id.btnBackToHome).performClick()
        assertTrue(next<HomeActivity>(again).tab() is HomeFragment)
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the home tab's filter button: the request HomeActivity made and the filter screen. */
    private fun openFilter(home: HomeActivity, fragment: HomeFragment): Pair<org.robolectric.shadows.ShadowActivity.IntentForResult, FilterActivity> {
        // Taps Filter and checks the request code before taking the started screen.
        fragment.requireView().findViewById<View>(R.id.btnFilter).performClick()
        val request = requestFor(home, FilterActivity::class.java)
        assertEquals(1234, request.requestCode)
        return request to next<FilterActivity>(home)
    }

    /** The app's toasts carry their own TextView (AppUtils.showToast) or plain text (Toast.makeText). */
    private fun toast(): String? = ShadowToast.getLatestToast()?.let { (it.view as? TextView)?.text?.toString() } ?: ShadowToast.getTextOfLatestToast()

    /** The last start of [cls] as the for-result record (Robolectric keeps one list for all activities). */
    private fun requestFor(from: Activity, cls: Class<*>): org.robolectric.shadows.ShadowActivity.IntentForResult {
        // Keeps the last matching start and skips other activities' entries.
        var last: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        while (true) {
            // Each call drains the queue, so a record can be read only once; with no match the
            // test fails naming the class.
            val r = shadowOf(from).nextStartedActivityForResult ?: return last ?: error("${cls.simpleName} not started")
            if (r.intent.component?.className == cls.name) last = r
        }
    }

    /**
     * Runs the main looper's pending tasks now.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * The resource id the heart was drawn from: ic_unlike or like2.
     */
    private fun heart(row: View) = shadowOf(row.findViewById<ImageView>(R.id.ivFav).drawable).createdFromResId

    /** The stand-in's own record of a vehicle, to give it data the seed lacks. */
    private fun stubVehicle(id: Int): JsonObject {
        val field = StubServer::class.java.getDeclaredField("vehicles").apply { isAccessible = true }
        // Throws when no record has that id. The object returned is the server's own record, so
        // changes to it show in later answers.
        @Suppress("UNCHECKED_CAST") return (field.get(server) as List<JsonObject>).first { it["id"].asInt == id }
    }

    /** Adds a favourite for the signed-in user straight on the stand-in. */
    private fun favourite(id: Int) {
        // Posted straight to the server with the session's bearer token; the response is closed
        // unread.
        val body = FormBody.Builder().add("id", id.toString()).build()
        OkHttpClient().newCall(Request.Builder().url(root + "api/vehicles/favorites/add")
            .header("Authorization", "Bearer " + AppSession.userToken).post(body).build()).execute().close()
    }

    /** Car details of vehicle [id], opened from its row on the home tab. */
    private fun details(id: Int, signedIn: Boolean = false): CarDetailsActivity {
        // Tax 15 is stored before the screens are built, so the hire amounts use 15%.
        prefs.saveInPreference("tax_percent", "15")
        val home = home(signedIn)
        val rv = home.tab().list()
        waitFor("list") { count(rv) == 6 }
        // Rows follow the seeded order, so the vehicle with a given id sits at row id − 1.
        row(rv, id - 1).performClick()
        val details = next<CarDetailsActivity>(home)
        // Hire Now shows once the details have arrived.
        waitFor("details") { details.findViewById<View>(R.id.btnHireNow).visibility == View.VISIBLE }
        return details
    }

    /** Picks a date and then a time in the pickers that [field] opens. */
    private fun pick(field: Int, at: Calendar, screen: Activity) {
        // The field opens a date picker, and confirming the date opens the time picker.
        screen.findViewById<View>(field).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the time picker appear before it is looked up.
        idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}

/** Geocoder whose reverse lookups find one street address (the built-in shadow's list is per instance). */
@Implements(Geocoder::class)
class AddressGeocoder {
    /**
     * maxResults is ignored: every lookup gives the one street address, placed at the coordinates
     * asked for.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.ENGLISH).apply { setAddressLine(0, "King Fahd Rd, Riyadh"); this.latitude = latitude; this.longitude = longitude })
}
