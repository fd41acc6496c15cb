package com.weldatia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.weldatia.activities.FilterActivity
import com.weldatia.activities.HomeActivity
import com.weldatia.fragments.HomeFragment
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

class VehicleTest : AppTest() {
    private val prefs get() = AppPreferences.getInstance(RuntimeEnvironment.getApplication())

    /** HomeActivity in English, signed in or as a guest, with its first list page shown. */
    private fun home(signedIn: Boolean = false, extras: Intent.() -> Unit = {}): HomeActivity {
        prefs.saveInPreference("language", "en")
        if (signedIn) AppSession.currency = storeLogin().currency
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).apply(extras)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    private fun HomeActivity.tab(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!
    private fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.recycler)
    private fun count(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /** The row at [position], scrolled into view. */
    private fun row(rv: RecyclerView, position: Int): View {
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
        val field = StubServer::class.java.getDeclaredField("vehicles").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val list = field.get(server) as MutableList<JsonObject>
        repeat(n) { i -> list.add(list[0].deepCopy().apply { addProperty("id", 100 + i) }) }
    }

    @Test
    fun homeTabListsVehiclesPagesOnScrollAndRefreshes() {
        addVehicles(6)
        val fragment = home().tab() as HomeFragment
        val rv = fragment.list()
        waitFor("first page") { count(rv) == 10 }
        val camry = row(rv, 0)
        assertEquals("Toyota Camry GLE 2022", camry.text(R.id.tvVehicleName))
        assertEquals(" 250", camry.text(R.id.tvBookingCost))
        assertEquals("10% off on 7 days booking", camry.text(R.id.tvDiscount))
        assertEquals(" 12 Trips", camry.text(R.id.tvHiredBy))
        assertEquals(4.5f, camry.findViewById<RatingBar>(R.id.rbVehicle).rating)
        assertEquals(View.VISIBLE, camry.findViewById<View>(R.id.llVerified).visibility)
        assertEquals(View.VISIBLE, camry.findViewById<View>(R.id.tvHireNow).visibility)
        val sunny = row(rv, 4)
        assertEquals(View.VISIBLE, sunny.findViewById<View>(R.id.llNotAvailable).visibility)
        assertEquals(View.GONE, sunny.findViewById<View>(R.id.tvHireNow).visibility)
        assertEquals(View.GONE, row(rv, 2).findViewById<View>(R.id.tvDiscount).visibility)

        rv.scrollBy(0, 100000)
        waitFor("second page") { count(rv) == 12 }
        rv.scrollBy(0, 100000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(12, count(rv))

        fragment.onRefresh()
        assertEquals(0, count(rv))
        waitFor("page 1 again") { count(rv) == 10 }
        assertEquals(false, fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }

    @Test
    fun filterAppliesExactlyTheChosenFiltersFromPageOne() {
        val home = home()
        val fragment = home.tab() as HomeFragment
        waitFor("list") { count(fragment.list()) == 6 }
        fragment.requireView().findViewById<View>(R.id.btnFilter).performClick()
        val request = shadowOf(home).peekNextStartedActivityForResult()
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
        assertEquals(listOf("All", "Camry", "Land Cruiser"), (0..2).map { row(rvModel, it).text(R.id.tvName) })
        rowWith(rvModel, "Camry").performClick()
        rowWith(filter.findViewById(R.id.rvFuelType), "Petrol").performClick()
        rowWith(filter.findViewById(R.id.rvEngineType), "Automatic").performClick()
        rowWith(filter.findViewById(R.id.rvPickupType), "Pick").performClick()
        filter.findViewById<EditText>(R.id.etPerDayPrice).setText("300")
        filter.findViewById<RatingBar>(R.id.ratingReq).rating = 4f
        filter.findViewById<View>(R.id.btnApply).performClick()

        assertTrue(filter.isFinishing)
        val result = shadowOf(filter).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        assertEquals(mapOf("cityID" to "2", "brandID" to "1", "categoryID" to "11", "fuelTypeID" to "1", "engineTypeID" to "1",
            "pickTypeID" to "1", "price" to "300", "ratingValue" to "4.0"),
            result.extras!!.keySet().associateWith { result.getStringExtra(it) })
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result)
        waitFor("filtered list") { count(fragment.list()) == 1 }
        assertEquals("Toyota Camry GLE 2022", row(fragment.list(), 0).text(R.id.tvVehicleName))
    }
}
