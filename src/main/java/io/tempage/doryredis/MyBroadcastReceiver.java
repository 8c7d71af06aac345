/*
 * Starts the server service after device boot or after this app is updated, each only when its own
 * setting is on, and records an analytics event for the trigger and another when an auto-start is
 * actually requested.
 */
package io.tempage.doryredis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BOOT_COMPLETED");
            mFirebaseAnalytics.logEvent("app_boot", bundle);
            SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The setting is read from the same "settings" preferences the service uses; a missing
            // key counts as false, so nothing starts by default.
            if(pref.getBoolean("startOnBoot", false)) {
                Intent serviceIntent = new Intent(context, MessengerService.class);
                // autoStart is what makes onStartCommand start the server and apply the saved lock
                // settings; without it the service would only be created.
                serviceIntent.putExtra("autoStart", true);
                context.startService(serviceIntent);

                Bundle bundle1 = new Bundle();
                bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startOnBoot");
                mFirebaseAnalytics.logEvent("app_boot", bundle1);
            }
        }
        // Same flow for an app update, gated by startOnUpdate and logged under "app_update".
        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MY_PACKAGE_REPLACED");
            mFirebaseAnalytics.logEvent("app_update", bundle);
            SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if(pref.getBoolean("startOnUpdate", false)) {
                Intent serviceIntent = new Intent(context, MessengerService.class);
                serviceIntent.putExtra("autoStart", true);
                context.startService(serviceIntent);

                Bundle bundle1 = new Bundle();
                bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startOnUpdate");
                mFirebaseAnalytics.logEvent("app_update", bundle1);
            }
        }

    }
}
