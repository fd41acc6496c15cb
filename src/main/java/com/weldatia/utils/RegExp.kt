package com.weldatia.utils

import android.util.Patterns

/**
 * Form checks. Each isValid* answers true for acceptable input; chkEmpty answers true for
 * missing or blank input.
 */
object RegExp {

    /** A mobile number without its dial code: 7 to 15 digits. */
    private val PHONE = Regex("^[0-9]{7,15}$")

    /** At least 6 characters, no spaces. */
    private val PASSWORD = Regex("^\\S{6,}$")

    fun chkEmpty(text: String?): Boolean {
        return text == null || text.trim().isEmpty()
    }

    fun isValidPhone(phone: String): Boolean {
        return PHONE.matches(phone)
    }

    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isValidPASSWORD(password: String): Boolean {
        return PASSWORD.matches(password)
    }
}
