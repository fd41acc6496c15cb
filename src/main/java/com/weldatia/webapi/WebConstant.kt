package com.weldatia.webapi

/**
 * Where the server lives. The root comes from the system property "weldatia.server" (default
 * "http://127.0.0.1:8080/", the server stand-in on this machine) and is read on every use, so it
 * can be changed while the app runs. The API is under "<root>api/", pictures under
 * "<root>images/" and country flags under "<root>flags/".
 */
object WebConstant {

    private val SERVER_ROOT: String
        get() = System.getProperty("weldatia.server", "http://127.0.0.1:8080/")

    val API_URL: String
        get() = SERVER_ROOT + "api/"

    val IMAGE_PATH_URL: String
        get() = SERVER_ROOT + "images/"

    val country_Flag_Path: String
        get() = SERVER_ROOT + "flags/"

    /** paymentType values of PaymentStatusListener.sendPaymentData. */
    const val PAYMENT_TYPE_SUCCESSFUL = 1
    const val PAYMENT_TYPE_FAILFUIRE = 2
}
