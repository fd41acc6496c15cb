/*
 * Callback for reporting a booking's amount, optional Transaction and integer payment type.
 */
package com.weldatia.listener

import com.oppwa.mobile.connect.provider.Transaction

interface PaymentStatusListener {
    fun sendPaymentData(
        booking: String,
        amount: String,
        transaction: Transaction?,
        paymentType: Int
    )
}
