package io.tempage.doryredis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();

    /**
     * Destroying the service after every test keeps a server from outliving its test and frees
     * port 6379 for the next one.
     */
    @After
    public void stopServer() {
        host.service.destroy();
        Host.idle();
    }

    @Test
    public void launchInstallsServerBindsServiceAndShowsStatus() {
        host.launch();
        assertTrue(new File(host.app.getFilesDir(), "bin/redis-server").canExecute());
        // The single client is the activity's messenger, registered in onServiceConnected during
        // launch.
        assertEquals(1, host.service.get().mClients.size());
        assertEquals("Server is stopped", host.text(R.id.statusTextView));
    }

    @Test
    public void startRunsServerAndStopEndsIt() throws Exception {
        host.launch().tap(R.id.startButton);
        host.awaitReady();
        assertEquals("+PONG\r\n", Host.redis("PING"));
        // CONFIG GET replies with a two-element array, name then value. With runMode left at 1,
        // the value is "yes".
        assertTrue(Host.redis("CONFIG GET protected-mode").endsWith("\nyes\r\n"));
        assertEquals("Server is running", host.text(R.id.statusTextView));
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The rawQuery uses a LIKE pattern, so any stored line containing the ready message
        // matches.
        try (LogDbHelper log = new LogDbHelper(host.app); Cursor c = log.getReadableDatabase().rawQuery(
                "SELECT date FROM RedisLog WHERE log LIKE ?", new String[]{"%Ready to accept connections%"})) {
            assertTrue(c.moveToFirst());
            // The date is epoch milliseconds, so a row written during this run is less than 60 000
            // ms old.
            assertTrue(System.currentTimeMillis() - c.getLong(0) < 60000);
        }

        // The Process is held before stopping. The service may clear its field, but isAlive can
        // still be asked of the old process.
        Process server = host.service.get().currentProcess;
        host.tap(R.id.stopButton);
        // It is already dead right after tap, because Host.idle waited for the background stop to
        // finish.
        assertFalse(server.isAlive());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Server is stopped", host.text(R.id.statusTextView));
        // A second stop with no server running must leave the status at stopped and throw nothing.
        host.tap(R.id.stopButton);
        assertEquals("Server is stopped", host.text(R.id.statusTextView));
    }

    @Test
    public void remoteSwitchTurnsProtectedModeOff() throws Exception {
        // The switch only saves runMode, so it has to be tapped before the start that reads it.
        host.launch().tap(R.id.remoteSwitch);
        host.tap(R.id.startButton);
        host.awaitReady();
        assertTrue(Host.redis("CONFIG GET protected-mode").endsWith("\nno\r\n"));
        host.tap(R.id.stopButton);
    }

    @Test
    public void switchesSaveSettingsAndTakeAndReleaseLocks() {
        host.launch();
        SharedPreferences pref = host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A fresh test starts with empty prefs, so each tap turns its switch from unchecked to
        // checked.
        for (int id : new int[]{R.id.wifiLockSwitch, R.id.wakeLockSwitch, R.id.startOnBootSwitch, R.id.startOnUpdateSwitch}) {
            host.tap(id);
        }
        assertTrue(host.wifiLockHeld() && Host.wakeLockHeld());
        assertTrue(pref.getBoolean("wifiLock", false) && pref.getBoolean("wakeLock", false));
        assertTrue(pref.getBoolean("startOnBoot", false) && pref.getBoolean("startOnUpdate", false));
        host.tap(R.id.wifiLockSwitch);
        host.tap(R.id.wakeLockSwitch);
        assertFalse(host.wifiLockHeld() || Host.wakeLockHeld());
        assertFalse(pref.getBoolean("wifiLock", true) || pref.getBoolean("wakeLock", true));
    }

    @Test
    public void leavingScreenStopsServiceOnlyWhenNoServerRuns() throws Exception {
        host.launch().tap(R.id.startButton);
        host.awaitReady();
        // The destroy unregisters the client and sends MainActivityOnDestory, but a running server
        // keeps the service alive.
        host.screen.destroy();
        Host.idle();
        assertTrue(host.service.get().mClients.isEmpty());
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());

        // The second launch reuses the same service controller and binds again. With nothing
        // running, the next destroy makes the service stop itself.
        host.launch().tap(R.id.stopButton);
        host.screen.destroy();
        Host.idle();
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }
}
