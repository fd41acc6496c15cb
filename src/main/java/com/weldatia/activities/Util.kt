package com.weldatia.activities

import android.widget.TextView
import java.util.Calendar

/**
 * Date picking for CarDetailsActivity's booking dialog: a picked date is handed on to
 * DateSetListener, which asks for the time and fills the dialog's start or end fields.
 */
class Util {

    fun datePickerDialogListener(
        carActivity: CarDetailsActivity,
        date: Calendar,
        textView: TextView,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
        checkDate: Int
    ) {
        DateSetListener(carActivity, date, checkDate, Calendar.getInstance())
            .onDateSet(null, year, monthOfYear, dayOfMonth)
    }
}
