package com.weldatia.utils;

/**
 * What the app holds for the current run: language, device, login token, currency and the
 * checkout that PaymentStatusActivity looks up. Fields and accessors are both public because the
 * screens use both forms. Nothing here is stored; AppPreferences keeps what outlives the process,
 * keeps the token and currency here in step when it saves or clears them, and MyApplication
 * brings them back from it on a cold start.
 */
public class AppSession {

    /** "en" or "ar"; LocalizeActivity sets it from the stored "language" on every screen; English (the default
     *  resources) until a language is chosen. */
    public static String locale = "en";
    public static boolean localeEnglish = true;
    /** The device's ANDROID_ID, set by LocalizeActivity. */
    public static String deviceId = "";
    /** The platform code the server is told: 1 is Android. */
    public static String deviceType = "1";
    /** The kind of account this client signs in: 1 is a customer. */
    public static String account_type = "1";
    /** "" when logged out; APIClient reloads it from AppPreferences while it is shorter than 5. */
    public static String userToken = "";
    public static String currency = "";
    /** The checkout id that the payment screen asks the server about. */
    public static String checkoutID = "";
    /** "1" for a booking's own payment, "2" for a customer balance payment. */
    public static String callFrom = "";

    public static String getLocale() {
        return locale;
    }

    public static void setLocale(String locale) {
        AppSession.locale = locale;
    }

    public static void setLocaleEnglish(boolean localeEnglish) {
        AppSession.localeEnglish = localeEnglish;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        AppSession.deviceId = deviceId;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static String getCurrency() {
        return currency;
    }
}
