package com.weldatia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldatia.model.Country;
import com.weldatia.model.Slider;
import com.weldatia.model.User;

import java.util.ArrayList;

/**
 * What outlives the process, in one SharedPreferences file: the signed-in user (as Gson JSON)
 * and token, the cached country and slide lists, and plain string settings such as "language",
 * "FIRST_TIME", "tax_percent" and the FCM token.
 */
public class AppPreferences {

    public static final String KEY_FCM_TOKEN = "fcm_token";

    private static final String PREFS_NAME = "weldatia_prefs";
    private static final String KEY_USER_DETAILS = "user_details";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_COUNTRY_LIST = "country_list";
    private static final String KEY_SLIDER_LIST = "slider_list";

    private static AppPreferences mInstance;

    private final Context appContext;
    private final SharedPreferences mPrefs;
    private final Gson gson = new Gson();

    private AppPreferences(Context appContext) {
        this.appContext = appContext;
        this.mPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context; a new application (process) gets a new one. The
     * application's own context is taken first, so a caller not yet attached (ChangePasswordActivity
     * asks from its constructor) is not asked for one.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        Context appContext = MyApplication.appContext;
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (mInstance == null || mInstance.appContext != appContext) {
            mInstance = new AppPreferences(appContext);
        }
        return mInstance;
    }

    /** The stored user, or null when nobody is signed in. */
    public User getUserDetails() {
        String json = mPrefs.getString(KEY_USER_DETAILS, null);
        return json == null ? null : gson.fromJson(json, User.class);
    }

    /** Also the session's currency, so prices show it however the user signed in. */
    public void saveUserDetails(User user) {
        mPrefs.edit().putString(KEY_USER_DETAILS, gson.toJson(user)).apply();
        AppSession.currency = user.getCurrency();
    }

    public void clearUserDetails() {
        mPrefs.edit().remove(KEY_USER_DETAILS).apply();
    }

    /** The stored token, "" when logged out. */
    public String getUserToken() {
        return mPrefs.getString(KEY_USER_TOKEN, "");
    }

    /** The session's copy of the token follows the stored one, on save and on clear. */
    public void saveUserToken(String token) {
        mPrefs.edit().putString(KEY_USER_TOKEN, token).apply();
        AppSession.userToken = token;
    }

    public void clearUserToken() {
        mPrefs.edit().remove(KEY_USER_TOKEN).apply();
        AppSession.userToken = "";
    }

    /** The cached countries, or null when none were cached. */
    public ArrayList<Country> getCountryList() {
        String json = mPrefs.getString(KEY_COUNTRY_LIST, null);
        return json == null ? null : gson.<ArrayList<Country>>fromJson(json, new TypeToken<ArrayList<Country>>() {}.getType());
    }

    public void saveCountryList(ArrayList<Country> countryList) {
        mPrefs.edit().putString(KEY_COUNTRY_LIST, gson.toJson(countryList)).apply();
    }

    /** The cached slides, or null when none were cached. */
    public ArrayList<Slider> getSliderList() {
        String json = mPrefs.getString(KEY_SLIDER_LIST, null);
        return json == null ? null : gson.<ArrayList<Slider>>fromJson(json, new TypeToken<ArrayList<Slider>>() {}.getType());
    }

    public void saveSliderList(ArrayList<Slider> sliderList) {
        mPrefs.edit().putString(KEY_SLIDER_LIST, gson.toJson(sliderList)).apply();
    }

    /** A stored login (user and token) is what lets the app skip the login screen. */
    public boolean isAutoLogin() {
        return getUserDetails() != null && !getUserToken().isEmpty();
    }

    /** The stored string, "" when nothing is stored under the key. */
    public String getFromPreference(String key) {
        return mPrefs.getString(key, "");
    }

    public void saveInPreference(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
