/*
 * Events only reach the Android log; Firebase Analytics uploads them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Firebase Analytics SDK, which no registry here serves: each event is only
 * written to the log; nothing is sent anywhere.
 */
public class FirebaseAnalytics {

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
