// Stand-in for com.oppwa.mobile.connect.payment.PaymentParams of the OPPWA mobile payment SDK (not
// served here): the checkout id a Transaction was made for.
package com.oppwa.mobile.connect.payment;

public class PaymentParams {

    /**
     * Only the checkout id is held; the SDK's PaymentParams also holds a payment brand.
     */
    private final String checkoutId;

    public PaymentParams(String checkoutId) {
        this.checkoutId = checkoutId;
    }

    public String getCheckoutId() {
        return checkoutId;
    }
}
