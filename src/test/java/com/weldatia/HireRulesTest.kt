/*
 * Checks HireVehicleActivity's day and hour count, booking, offer, tax and total lines, and
 * FilterActivity's preselection, by building both screens under Robolectric against the server at
 * root. Hire cases fetch a vehicle over HTTP and store the language, tax percentage and login in
 * AppPreferences before the activity is built. They then set fromDate and toDate directly and call
 * getCountOfDays instead of going through the pickers. Filter cases pass all eight filter extras,
 * each empty unless given, and read every list back as rows of name and selected flag.
 */
package com.weldatia

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.weldatia.activities.FilterActivity
import com.weldatia.activities.HireVehicleActivity
import com.weldatia.model.Vehicle
import com.weldatia.utils.AppPreferences
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The rules the vehicle jobs rest on: hire arithmetic, day and hour counts, the filter's "All" choices. */
class HireRulesTest : AppTest() {
    /**
     * A getter, so each use reads the current test application rather than one captured when the
     * class was created.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds; the spans below are built from it, so 24 * hour is exactly one
     * day.
     */
    private val hour = 3600_000L

    /** The stand-in's vehicle as CarDetailsActivity hands it on. */
    private fun vehicle(id: Int): Vehicle {
        // The vehicle is fetched by id with a blocking OkHttp call, so it is ready before the
        // activity is built.
        val body = FormBody.Builder().add("id", id.toString()).build()
        val answer = OkHttpClient().newCall(Request.Builder().url(root + "api/vehicles/details").post(body).build()).execute()
        // The body is read as data.vehicle; a missing key or a null body throws here and fails the
        // test.
        val json = JSONObject(answer.body()!!.string()).getJSONObject("data").getJSONObject("vehicle")
        return Gson().fromJson(json.toString(), Vehicle::class.java)
    }

    /** The hire screen for [id], signed in, with the given stored tax percentage. */
    private fun hire(id: Int = 1, tax: String = "15"): HireVehicleActivity {
        // Language and tax percentage are stored before buildActivity. The tax case below shows
        // the stored value is used, and the default of 15 matches the figures asserted in the
        // other cases.
        AppPreferences.getInstance(app).saveInPreference("language", "en")
        AppPreferences.getInstance(app).saveInPreference("tax_percent", tax)
        storeLogin()
        val intent = Intent(app, HireVehicleActivity::class.java).putExtra("vehicle", vehicle(id))
        return Robolectric.buildActivity(HireVehicleActivity::class.java, intent).setup().get()
    }

    /** What the time picker's handler does with a valid end: the count and the amounts follow. */
    private fun HireVehicleActivity.span(millis: Long): HireVehicleActivity {
        // A fixed start keeps the results independent of the current clock; only the difference
        // from toDate matters to the counts.
        val from = Date(1_900_000_000_000L)
        fromDate = from
        toDate = Date(from.time + millis)
        // getCountOfDays recomputes the count and every amount line from the two dates, as the end
        // picker's handler would.
        getCountOfDays()
        return this
    }

    private fun HireVehicleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as not shown.
     */
    private fun HireVehicleActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Day count, booking amount, tax and total in screen order, so one assertion compares all
     * four.
     */
    private fun amounts(h: HireVehicleActivity) =
        listOf(h.text(R.id.tvNoOfDays), h.text(R.id.tvBookingAmount), h.text(R.id.tvTaxAmount), h.text(R.id.tvTotalAmount))

    @Test
    fun underADayBillsHoursAsAFractionOfTheDailyPriceWithoutOffer() {
        // 5 h at 250 a day: 52.08; tax 15% 7.81; security 500
        val h = hire().span(5 * hour + 59 * 60_000L)
        // The 59 minutes are dropped and the hours use a fraction of the day price, 5/24 × 250.
        // The booking line shows SAR 52 while the total adds 52.08 + 7.81 + 500 = 559.89.
        assertEquals(listOf("5 Hours", "SAR 52", "SAR 7.81", "SAR 559.89"), amounts(h))
        assertEquals(false, h.shown(R.id.llOffer))
    }

    @Test
    fun dayCountsTruncateAndOffersFollowTheLargestThresholdReached() {
        // One screen is reused for all four spans, so each call must also clear what the previous
        // span showed, such as the offer row.
        val h = hire()
        h.span(24 * hour)
        // Exactly 24 hours is one day with no hours part: 250, plus 15% tax of 37.5, plus security
        // 500 gives 787.5.
        assertEquals(listOf("1 Day", "SAR 250", "SAR 37.5", "SAR 787.5"), amounts(h))
        assertEquals(false, h.shown(R.id.llOffer))

        // 3 days 45 min: minutes are dropped; the 3-day offer takes 5% (37.5) before tax
        h.span(72 * hour + 45 * 60_000L)
        // The reduced 750 − 37.5 = 712.5 is what is taxed. 15% gives 106.875, shown as 106.88, and
        // 712.5 + 106.88 + 500 = 1319.38.
        assertEquals(listOf("3 Day", "SAR 750", "SAR 106.88", "SAR 1319.38"), amounts(h))
        assertEquals("5.0% off on 3 days booking", h.text(R.id.tvDiscount))
        assertEquals("SAR 37.5", h.text(R.id.tvDiscountAmount))

        // 7 days 23 h: the 7-day offer (10%) wins over the 3-day one
        h.span((7 * 24 + 23) * hour)
        // The 23 hours add 23/24 × 250 ≈ 239.58, about 1989.58 in all, which is shown as 1990. 10%
        // off leaves about 1790.62, taxed at 268.59, and adding 500 gives 2559.21.
        assertEquals(listOf("7 Day, 23 Hours", "SAR 1990", "SAR 268.59", "SAR 2559.21"), amounts(h))
        assertEquals("10.0% off on 7 days booking", h.text(R.id.tvDiscount))

        // back to 2 days: no offer is left
        h.span(48 * hour)
        // Below both offer thresholds the offer row is hidden again: 500 + 75 + 500 = 1075.
        assertEquals(listOf("2 Day", "SAR 500", "SAR 75.0", "SAR 1075.0"), amounts(h))
        assertEquals(false, h.shown(R.id.llOffer))
    }

    @Test
    fun taxComesFromTheStoredPercentage() {
        // A stored "5" is shown as 5.0% and taxes 250 at 12.5, so 250 + 12.5 + 500 = 762.5.
        val h = hire(tax = "5").span(24 * hour)
        assertEquals("Tax (5.0%)", h.text(R.id.tvTaxPercentage))
        assertEquals(listOf("1 Day", "SAR 250", "SAR 12.5", "SAR 762.5"), amounts(h))
    }

    /** Each list's rows: the name and whether it is drawn selected. */
    private fun rows(rv: RecyclerView): List<Pair<String, Boolean>> = (0 until rv.adapter!!.itemCount).map { i ->
        rv.scrollToPosition(i)
        // Idling the main looper lets the scroll lay out and bind the row, so
        // findViewHolderForAdapterPosition does not return null.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val name = rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tvName)
        // A row counts as selected when its name's background was created from btn_red_bg.
        name.text.toString() to (shadowOf(name.background).createdFromResId == R.drawable.btn_red_bg)
    }

    private fun filter(vararg ids: Pair<String, String>): FilterActivity {
        AppPreferences.getInstance(app).saveInPreference("language", "en")
        val intent = Intent(app, FilterActivity::class.java)
        // All eight keys are first put as empty strings, the form the screen gets when nothing is
        // chosen; given pairs then replace them.
        listOf("cityID", "brandID", "categoryID", "fuelTypeID", "pickTypeID", "engineTypeID", "price", "ratingValue")
            .forEach { intent.putExtra(it, "") }
        ids.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(FilterActivity::class.java, intent).setup().get()
    }

    @Test
    fun emptyIdsSelectAllAndGivenIdsArePreselected() {
        val all = filter()
        // Both lists hold five rows once their data has arrived, the All row included.
        waitFor("cities and brands") { all.findViewById<RecyclerView>(R.id.rvBrand).adapter!!.itemCount == 5 &&
            all.findViewById<RecyclerView>(R.id.rvCity).adapter!!.itemCount == 5 }
        for (list in listOf(R.id.rvCity, R.id.rvBrand, R.id.rvFuelType, R.id.rvEngineType, R.id.rvPickupType)) {
            val rows = rows(all.findViewById(list))
            // With empty ids the first row of each list is All, and it is the only row drawn
            // selected.
            assertEquals(("All" to true), rows[0])
            assertEquals(emptyList<Pair<String, Boolean>>(), rows.drop(1).filter { it.second })
        }
        // With no brand chosen, the model list stays hidden.
        assertEquals(View.GONE, all.findViewById<View>(R.id.llCategory).visibility)
        // An empty price shows 10 in the price field.
        assertEquals("10", all.findViewById<TextView>(R.id.etPerDayPrice).text.toString())

        val given = filter("cityID" to "3", "brandID" to "2", "categoryID" to "22", "fuelTypeID" to "2", "pickTypeID" to "2",
            "engineTypeID" to "2", "price" to "400", "ratingValue" to "3.5")
        val rvModel = given.findViewById<RecyclerView>(R.id.rvCategory)
        // The model list fills only after the preselected brand's models arrive: All plus two
        // models.
        waitFor("Hyundai's models") { rvModel.adapter!!.itemCount == 3 }
        val chosen = listOf(R.id.rvCity, R.id.rvBrand, R.id.rvCategory, R.id.rvFuelType, R.id.rvEngineType, R.id.rvPickupType)
            .map { id -> rows(given.findViewById(id)).filter { it.second }.map { it.first } }
        // Each list has exactly one selected row, and it is the one whose id was passed in.
        assertEquals(listOf(listOf("Dammam"), listOf("Hyundai"), listOf("Tucson"), listOf("Diesel"), listOf("Manual"), listOf("Drop")), chosen)
        assertEquals("400", given.findViewById<TextView>(R.id.etPerDayPrice).text.toString())
        // The rating string "3.5" shows as 3.5 stars.
        assertEquals(3.5f, given.findViewById<android.widget.RatingBar>(R.id.ratingReq).rating)
    }
}
