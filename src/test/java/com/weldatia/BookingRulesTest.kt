/*
 * Checks AppUtils' formatting against the text the booking screens show: server dates are turned
 * into display patterns, hour counts and gaps between dates become day/hour/minute/second text,
 * and amounts are rounded half up. Duration text needs string resources, so an activity is built
 * to read them, and duration() joins the expected text with the same labels.
 */
package com.weldatia

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.weldatia.utils.AppUtils
import java.util.Date

/** The date, duration and amount formatting (AppUtils) that the booking screens show. */
@RunWith(RobolectricTestRunner::class)
class BookingRulesTest {

    /**
     * Built lazily, on first use, so only tests that need resources pay for building an activity.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** "1Days 2Hours ..." as the app joins its labels. */
    private fun duration(days: Int, hours: Int, minutes: Int, seconds: Int) = with(activity) {
        "$days${getString(R.string.days)} $hours${getString(R.string.hours)} $minutes${getString(R.string.minute)} " +
            "$seconds${getString(R.string.second)}"
    }

    @Test
    fun serverDatesAreShownInTheDisplayFormats() {
        assertEquals("20 Jun", AppUtils.convertDateFormat("2025-06-20 14:10:00", AppUtils.serverDateTimeFormat, AppUtils.displayDateFormat))
        assertEquals("20 Jun 2025", AppUtils.convertDateFormat("2025-06-20 14:10:00", AppUtils.serverDateTimeFormat, AppUtils.displayDateFormat2))
        assertEquals("10 Jun, 2025", AppUtils.convertDateFormat("2025-06-10", AppUtils.serverDateFormat, AppUtils.targetDateFormat))
        assertEquals("10 Jun", AppUtils.getDateByDate("2025-06-10"))
        // no date gives nothing, an unreadable one is shown as it came
        assertEquals("", AppUtils.convertDateFormat(null, AppUtils.serverDateTimeFormat, AppUtils.displayDateFormat))
        // The literal text null counts as a missing date, not as an unreadable one.
        assertEquals("", AppUtils.convertDateFormat("null", AppUtils.serverDateTimeFormat, AppUtils.displayDateFormat))
        assertEquals("soon", AppUtils.convertDateFormat("soon", AppUtils.serverDateTimeFormat, AppUtils.displayDateFormat))
    }

    @Test
    fun durationsAreSplitIntoDaysHoursMinutesAndSeconds() {
        // 25.5 hours gives 1 day and 1 hour, and the remaining 0.5 hour gives 30 minutes.
        assertEquals(duration(1, 1, 30, 0), AppUtils.convertHoursToDate(activity, 25.5))
        assertEquals(duration(0, 2, 0, 0), AppUtils.convertHoursToDate(activity, 2.0))
        // 90061000 ms is 90061 s, which is 86400 (1 day) + 3600 (1 hour) + 60 (1 minute) + 1
        // second.
        assertEquals(duration(1, 1, 1, 1), AppUtils.printDifference(activity, Date(0), Date(90061000)))
        // an end before the start counts backwards
        assertEquals(duration(-1, 0, 0, 0), AppUtils.printDifference(activity, Date(86400000), Date(0)))
    }

    @Test
    fun amountsAreRoundedHalfUp() {
        // 1234.5 rounds up to 1235, while 1592.49 stays at 1592 because the tenths digit is below
        // 5.
        assertEquals("1235", AppUtils.convertDoubleToString(1234.5))
        assertEquals("1592", AppUtils.convertDoubleToString(1592.49))
        // Two decimals are kept, so 1.236 becomes 1.24.
        assertEquals(1.24, AppUtils.roundMathValueFromDouble(1.236), 0.0)
        assertEquals(142.5, AppUtils.roundMathValueFromString("142.5"), 0.0)
    }
}
