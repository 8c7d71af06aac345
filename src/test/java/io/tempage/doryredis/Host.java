/*
 * One Host belongs to one test. The service is created when the Host is built, and launch() must
 * run before tap, text or the await methods, because screen stays null until then. idle() drains
 * the main looper on both sides of a wait on AsyncTask.SERIAL_EXECUTOR, so work the service hands
 * to the background has finished and what it posts back has been delivered. The redis helper talks
 * to a real server process over TCP, so these tests need the bundled binary to run on the test
 * machine.
 */
package io.tempage.doryredis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * Plays the part of Android that Robolectric leaves out: MainActivity's startService and
 * bindService reach one real MessengerService, and the main looper is run on request.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MessengerService> service = Robolectric.buildService(MessengerService.class).create();
    ActivityController<MainActivity> screen;

    /** Launches MainActivity with its full lifecycle and delivers the start it asks for. */
    Host launch() {
        // This has to come before setup(), because MainActivity.onCreate calls bindService.
        // Robolectric then hands this binder to the activity's ServiceConnection when the looper
        // runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.get().onBind(null));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedService returns the intent MainActivity passed to startService. Delivering
        // it with startId 1 is the start that Robolectric does not run by itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Delivers onServiceConnected, so the activity registers as a client before launch
        // returns.
        idle();
        return this;
    }

    /** Runs the main looper, waits for the stops handed to the background, then runs it again. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Semaphore done = new Semaphore(0);
        // The serial executor runs tasks one at a time in order. When this release runs, every
        // task queued earlier has finished. The second idle then delivers what those tasks posted
        // to the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::release);
        done.acquireUninterruptibly();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the screen's log shows the server ready (at most 10 s). */
    void awaitReady() throws InterruptedException {
        // 100 rounds of 100 ms give 10 s. On timeout it returns quietly, and the caller's next
        // assertion fails instead.
        for (int i = 0; i < 100 && !text(R.id.logTextView).contains("Ready to accept connections"); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Runs the main looper until the server process has ended (at most 10 s). */
    void awaitExit() throws InterruptedException {
        // The main looper does not run inside this loop, so it ends early only when currentProcess
        // is cleared from another thread. The idle after it delivers what that thread posted.
        for (int i = 0; i < 100 && service.get().currentProcess != null; i++) {
            Thread.sleep(100);
        }
        idle();
    }

    boolean wifiLockHeld() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount() > 0;
    }

    static boolean wakeLockHeld() {
        // Checks only the most recently created wake lock.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /** Sends one command to the server on 127.0.0.1:6379 and returns its reply as it comes. */
    static String redis(String command) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            // A server that never answers makes the read throw SocketTimeoutException after 5 s
            // instead of hanging the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((command + "\r\n").getBytes());
            byte[] reply = new byte[256];
            // A single read of at most 256 bytes, so a longer reply, or one split across packets,
            // comes back cut short. A closed connection (-1) gives "".
            int n = socket.getInputStream().read(reply);
            return n < 0 ? "" : new String(reply, 0, n);
        }
    }
}
