/*
 * Checks the manifest-registered receiver: for BOOT_COMPLETED and MY_PACKAGE_REPLACED, it starts
 * MessengerService with autoStart only when the setting for that action is on. Prefs carry over
 * between calls within a test, so each call sets just the key it names.
 */
package io.tempage.doryredis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the system's broadcast to the receiver that the manifest registers. */
    private Intent startedBy(String action, String setting, boolean on) {
        // commit() rather than apply(), so the receiver sees the new value when it runs during the
        // idle.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(setting, on).commit();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns and gives null when none is left.
        // Each call therefore sees only the start its own broadcast caused.
        return shadowOf(app).getNextStartedService();
    }

    private void assertAutoStart(Intent started) {
        assertEquals(MessengerService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("autoStart", false));
    }

    @Test
    public void bootStartsServiceOnlyWhenStartOnBootIsOn() {
        assertAutoStart(startedBy("android.intent.action.BOOT_COMPLETED", "startOnBoot", true));
        assertNull(startedBy("android.intent.action.BOOT_COMPLETED", "startOnBoot", false));
    }

    @Test
    public void updateStartsServiceOnlyWhenStartOnUpdateIsOn() {
        assertAutoStart(startedBy("android.intent.action.MY_PACKAGE_REPLACED", "startOnUpdate", true));
        assertNull(startedBy("android.intent.action.MY_PACKAGE_REPLACED", "startOnUpdate", false));
        // startOnUpdate is still false from the line above, so this proves startOnBoot has no
        // effect on the update action.
        assertNull(startedBy("android.intent.action.MY_PACKAGE_REPLACED", "startOnBoot", true));
    }
}
