// Stand-in for com.oppwa.mobile.connect.checkout.meta.CheckoutSettings of the OPPWA mobile payment SDK
// (not served here): the shopper result URL and the intent that opens the stand-in checkout screen
// (CheckoutActivity), which charges nothing.
package com.oppwa.mobile.connect.checkout.meta;

import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Connect;

import java.util.Set;

public class CheckoutSettings {

    private String shopperResultUrl;

    /** The stand-in shows no card form and calls no provider, so id, brands and mode are not kept. */
    public CheckoutSettings(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
    }

    public String getShopperResultUrl() {
        return shopperResultUrl;
    }

    public void setShopperResultUrl(String shopperResultUrl) {
        this.shopperResultUrl = shopperResultUrl;
    }

    public Intent createCheckoutActivityIntent(Context context) {
        Intent intent = new Intent(context, CheckoutActivity.class);
        intent.putExtra(CheckoutActivity.EXTRA_SHOPPER_RESULT_URL, shopperResultUrl);
        return intent;
    }
}
