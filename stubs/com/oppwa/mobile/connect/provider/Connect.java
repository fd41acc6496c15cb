// Stand-in for com.oppwa.mobile.connect.provider.Connect of the OPPWA mobile payment SDK (not served
// here). Only its ProviderMode, which CheckoutSettings takes; the stand-in checkout charges in neither mode.
package com.oppwa.mobile.connect.provider;

public final class Connect {

    public enum ProviderMode {
        TEST,
        LIVE
    }

    private Connect() {
    }
}
