package com.weldatia.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.weldatia.model.User;

/**
 * The Application (android:name in the manifest). It offers the application context to code
 * that has no activity at hand, and on a cold start it brings a stored login's token and
 * currency back into AppSession.
 */
public class MyApplication extends Application {

    /** Null only before onCreate has run. */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        AppPreferences prefs = AppPreferences.getInstance(appContext);
        User user = prefs.getUserDetails();
        AppSession.userToken = prefs.getUserToken();
        AppSession.currency = user != null ? user.getCurrency() : "";
    }
}
