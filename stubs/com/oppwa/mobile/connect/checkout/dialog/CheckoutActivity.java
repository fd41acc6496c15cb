// Stand-in for com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity of the OPPWA mobile payment
// SDK (not served here). It shows no card form and charges nothing: it hands back the way a redirect
// payment does, by opening the shopper result URL (com.weldatia://result, which PaymentStatusActivity
// handles and where the server is asked for the checkout's status, and answers unpaid), then finishes
// with the SDK's RESULT_CANCELED (101): no transaction was made.
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CheckoutActivity extends Activity {

    public static final String EXTRA_SHOPPER_RESULT_URL =
            "com.oppwa.mobile.connect.checkout.dialog.SHOPPER_RESULT_URL";

    // The SDK's result codes are 100 (transaction made), 101 (cancelled) and 102 (error); the callers test the numbers.
    private static final int RESULT_CANCELED_CHECKOUT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String shopperResultUrl = getIntent().getStringExtra(EXTRA_SHOPPER_RESULT_URL);
        if (shopperResultUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopperResultUrl)));
        }
        setResult(RESULT_CANCELED_CHECKOUT);
        finish();
    }
}
