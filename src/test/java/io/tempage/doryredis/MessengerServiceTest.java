/*
 * Exercises MessengerService through the same local broadcasts and start intents the app uses:
 * status answers, a server ended from outside, auto start with saved lock settings, teardown, a
 * stop that does not block the main thread, and a sticky restart.
 */
package io.tempage.doryredis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessengerServiceTest {

    private final Host host = new Host();

    @After
    public void stopServer() {
        host.service.destroy();
        Host.idle();
    }

    /**
     * Idling after each broadcast lets the receiver run and any background stop finish before the
     * next step.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(action));
        Host.idle();
    }

    private void autoStart(boolean locks) {
        // commit() writes synchronously, so the settings are on disk before onStartCommand reads
        // them.
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("wifiLock", locks).putBoolean("wakeLock", locks).commit();
        // The intent carries autoStart, as MyBroadcastReceiver sends it. startId 2 follows the 1
        // that launch used.
        host.service.withIntent(new Intent(host.app, MessengerService.class).putExtra("autoStart", true)).startCommand(0, 2);
        Host.idle();
    }

    @Test
    public void statusRequestIsAnswered() {
        host.launch();
        final List<Boolean> statuses = new ArrayList<Boolean>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaulting to true means a reply with no extra shows up as running and breaks
                // the expected list.
                statuses.add(intent.getBooleanExtra("isServerRunning", true));
            }
        }, new IntentFilter("responseServiceStatus"));
        broadcast("requestServiceStatus");
        broadcast("startRedisServer");
        broadcast("requestServiceStatus");
        broadcast("stopRedisServer");
        // The start reports its own stop, then running; each request is answered in between.
        assertEquals(Arrays.asList(false, false, true, true), statuses.subList(0, 4));
    }

    @Test
    public void serverShutDownByClientReportsStopped() throws Exception {
        host.launch().tap(R.id.startButton);
        host.awaitReady();
        // The server closes the connection on SHUTDOWN NOSAVE, so the reply is usually "".
        Host.redis("SHUTDOWN NOSAVE");
        host.awaitExit();
        assertEquals("Server is stopped", host.text(R.id.statusTextView));
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void autoStartRunsServerAndTakesLocksThatSettingsName() {
        host.launch();
        autoStart(false);
        // The process exists right after idle, so auto start needs no screen tap or broadcast.
        assertNotNull(host.service.get().currentProcess);
        assertFalse(host.wifiLockHeld() || Host.wakeLockHeld());
        broadcast("stopRedisServer");
        autoStart(true);
        assertNotNull(host.service.get().currentProcess);
        assertTrue(host.wifiLockHeld() && Host.wakeLockHeld());
        broadcast("stopRedisServer");
    }

    @Test
    public void destroyStopsServerAndReleasesLocks() {
        host.launch();
        broadcast("startRedisServer");
        broadcast("WIFI_LOCK_ON");
        broadcast("WAKE_LOCK_ON");
        Process server = host.service.get().currentProcess;
        host.service.destroy();
        Host.idle();
        assertFalse(server.isAlive());
        assertFalse(host.wifiLockHeld() || Host.wakeLockHeld());
    }

    @Test
    public void stopOfSlowServerLeavesMainThreadFree() throws Exception {
        host.launch();
        broadcast("startRedisServer");
        Process server = host.service.get().currentProcess;
        // SIGSTOP freezes the server so it cannot exit when told to stop. Any wait on it would
        // then block the thread that waits.
        Runtime.getRuntime().exec("kill -STOP " + server.pid()).waitFor();
        long start = System.currentTimeMillis();
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("stopRedisServer"));
        // Only the main looper is run, not the serial executor, so took measures just the main
        // thread's share of the stop.
        shadowOf(Looper.getMainLooper()).idle();
        long took = System.currentTimeMillis() - start;
        // SIGCONT comes before the assertion, so the @After can still end the server if the
        // assertion fails.
        Runtime.getRuntime().exec("kill -CONT " + server.pid()).waitFor();
        assertTrue(took < 2000);
    }

    @Test
    public void stickyRestartWithNullIntentStartsNothing() {
        host.launch();
        // A null intent with START_FLAG_RETRY is what Android delivers when it restarts a sticky
        // service. It must not start a server.
        assertEquals(Service.START_STICKY, host.service.get().onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertNull(host.service.get().currentProcess);
    }
}
