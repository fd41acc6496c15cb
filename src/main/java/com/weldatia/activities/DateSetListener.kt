/*
 * Drives a two-step date-then-time pick for the booking dialog of CarDetailsActivity. When the
 * date is set, it writes the date into the shared Calendar and opens a TimePickerDialog. The
 * chosen time completes the Calendar, and the result is written back to the activity. checkDate
 * picks the target: 0 updates the start fields and clears the end, and any other value updates the
 * end and then compares it with the start. The start must therefore be chosen before the end.
 */
package com.weldatia.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import com.weldatia.R
import com.weldatia.utils.AppUtils
import java.util.Calendar

internal class DateSetListener(private val carActivity:CarDetailsActivity,
                               private val date:Calendar,
                               val checkDate: Int,
                               private val currentDate:Calendar) : DatePickerDialog.OnDateSetListener
{

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int)
    {
        date.set(Calendar.MONTH, monthOfYear)
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        date.set(Calendar.YEAR, year)

        date.set(year, monthOfYear, dayOfMonth)
        // The picker opens at currentDate's hour and minute in 12-hour mode, set by the false
        // argument.
        val timePickerDialog = TimePickerDialog(carActivity.currActivity, object : TimePickerDialog.OnTimeSetListener
        {
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int)
            {
                date.set(Calendar.HOUR_OF_DAY, hourOfDay)
                // Calendar is lenient by default, so an overflow rolls into the hour: picking
                // 10:58 stores 11:03.
                date.set(Calendar.MINUTE, minute+5)



                val dateStr = AppUtils.displayDateFormat2.format(date.time)
                val timeStr = AppUtils.displayTimeFormat.format(date.time)

                if (checkDate == 0) {
                    // date.time returns a new Date, so later changes to the shared Calendar do not
                    // alter the stored start.
                    carActivity.fromDate = date.time
                    carActivity.mySelectedFromDateTime = AppUtils.displayDateTimeFormat1.format(date.time)
                    carActivity.dialogView.findViewById<TextView>(R.id.tvStartDate).text = dateStr
                    carActivity.dialogView.findViewById<TextView>(R.id.tvStartTime).text = timeStr


                    // A new start invalidates any earlier end, so the end fields are blanked for
                    // re-selection.
                    carActivity.dialogView.findViewById<TextView>(R.id.tvEndDate).setText("")
                    carActivity.dialogView.findViewById<TextView>(R.id.tvEndTime).setText("")
                }
                else
                {
                    carActivity.toDate = date.time
                    carActivity.mySelectedToDateTime = AppUtils.displayDateTimeFormat1.format(date.time)

                    carActivity.dialogView.findViewById<TextView>(R.id.tvEndDate).text = dateStr
                    carActivity.dialogView.findViewById<TextView>(R.id.tvEndTime).text = timeStr


                    // fromDate!! requires a start to have been picked first; equal start and end
                    // times count as valid.
                    if (carActivity.fromDate!!.compareTo(carActivity.toDate) <= 0)
                    {
                        carActivity.getCountOfDays()
                    }
                    else
                    {
                        AppUtils.showToast(carActivity.currActivity, carActivity.getString(R.string.select_valid_date_time), true)
                        carActivity.dialogView.findViewById<TextView>(R.id.tvEndDate).setText("")
                        carActivity.dialogView.findViewById<TextView>(R.id.tvEndTime).setText("")
                    }
                }

            }

        },currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false)


        timePickerDialog.show()

    }

}
