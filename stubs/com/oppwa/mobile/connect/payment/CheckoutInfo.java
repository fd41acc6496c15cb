// Stand-in for com.oppwa.mobile.connect.payment.CheckoutInfo of the OPPWA mobile payment SDK (not served
// here): only named as a parameter type of ITransactionListener.
package com.oppwa.mobile.connect.payment;

/**
 * No members here, unlike the SDK's class of this name.
 */
public class CheckoutInfo {
}
