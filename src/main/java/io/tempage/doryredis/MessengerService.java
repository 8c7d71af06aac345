/*
 * Runs a redis-server binary from the app's files directory as a child process under a foreground
 * service, and keeps its output and run state visible to the rest of the app. startRedisServer
 * spawns the process and three threads: one reads the merged stdout and stderr into a queue, one
 * drains the queue into the RedisLog table and to every registered Messenger client, and one waits
 * for the process to exit. Control arrives as local broadcasts (start, stop, status, lock toggles)
 * and as Messenger registrations from bound clients. Status goes out as a "responseServiceStatus"
 * broadcast whose isServerRunning flag is simply whether currentProcess is non-null. onCreate must
 * run first, as it sets redisPath, logDb and both locks that every other path uses.
 */
package io.tempage.doryredis;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MessengerService extends Service {

    /**
     * Values of msg.what: clients send the register and unregister codes with replyTo set, and the
     * service sends MSG_STDOUT carrying one output line under the "stdout" key.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_VALUE = 3;
    static final int MSG_INIT = 4;
    static final int MSG_STDOUT = 5;
    private static final String TAG = "DORYREDIS";
    /**
     * Carries output lines from the reader thread to the queue thread; it is unbounded, so put
     * never blocks the reader.
     */
    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    /**
     * Opened in onCreate and closed in onDestroy only after the server has been stopped.
     */
    private SQLiteDatabase logDb;


    private String redisPath;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Non-null exactly while a server started here is considered running; cleared by the process
     * thread on exit and by stopRedisServer, which is what lets a later start go ahead.
     */
    Process currentProcess;
    Thread processThread;
    Thread stdoutThread;
    Thread queueThread;
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
    /**
     * Created with the service, so messages run on the main thread; mClients is also read and
     * trimmed by the queue thread, so both change it only while holding its lock.
     */
    class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    synchronized (mClients) {
                        mClients.add(msg.replyTo);
                    }
                    broadcastServiceStatus();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    broadcastServiceStatus();
                    break;
                case MSG_SET_VALUE:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void broadcastServiceStatus() {
        Intent brocastIntent = new Intent("responseServiceStatus");
        brocastIntent.putExtra("isServerRunning", (currentProcess != null));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(brocastIntent);
    }

    /**
     * Does nothing when currentProcess is already set, so repeated start broadcasts spawn only one
     * server; any failure along the way is logged and swallowed.
     */
    private void startRedisServer(final String redisPath) {
        try {
            if (currentProcess == null) {
                // Stops any redis-server still listed by ps, such as one outliving an earlier
                // instance of the service, before a new one is spawned.
                stopRedisServer(); // ensure server stop
                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Dory - Redis Server")
                .setContentText("server is running")
                .setContentIntent(pendingIntent)
                .build();
                // Uses notification id 1; stopForeground(true) in the process thread and in
                // stopRedisServer removes it again.
                startForeground(1, notification);

                // Bound to the calling thread's looper, the main thread for broadcasts and
                // onStartCommand, so the exit callback posted by processThread runs there.
                final Handler handler = new Handler();
                List<String> cmd = new ArrayList<String>();
                cmd.add(redisPath);
                SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                // Missing setting counts as 1; only mode 2 adds the protected-mode argument, any
                // other value starts the binary with no arguments.
                int runMode = pref.getInt("runMode", 1);
                if (runMode == 2) {
                    cmd.add("--protected-mode no");
                }
                ProcessBuilder pb = new ProcessBuilder(cmd);   // Create new process
                Map<String, String> env = pb.environment();    // use a custom env
                env.put("HOME", getFilesDir().getPath());      // change home directory
                env.put("TMPDIR", getCacheDir().getPath());      // change tmp directory
                // The working directory is the app files directory, so relative paths the server
                // uses resolve inside app-private storage.
                pb.directory(new File(getFilesDir().getPath()));  // change wd directory
                // One reader then drains both streams, so neither pipe can fill up and stall the
                // child.
                pb.redirectErrorStream(true);                  // redirect stderr to stdout
                currentProcess = pb.start();                   // start process
                Utils.getPid(currentProcess);
                final BufferedReader stdout = new BufferedReader(new InputStreamReader(currentProcess.getInputStream()));

                stdoutThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String line;
                            while (true) {
                                // readLine returns null once the child closes its output, which
                                // ends this thread.
                                line = stdout.readLine();
                                if (line == null) break;
                                queue.put(line);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                queueThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String line;
                            while (true) {
                                // take blocks until a line is queued; the interrupt sent by
                                // stopRedisServer raises InterruptedException, caught below, which
                                // ends the loop.
                                line = queue.take();
                                if (line == null) break;
                                Log.i(TAG, line);
                                ContentValues values = new ContentValues();
                                values.put("date", (new Date()).getTime());
                                values.put("log", line);
                                // insert returns the new row id, or -1 if the insert failed; the
                                // next line logs either.
                                long insertedIndex = logDb.insert("RedisLog", null, values);
                                Log.i(TAG, "LogDb:" + String.valueOf(insertedIndex));
                                synchronized (mClients) {
                                    // Walks backward so removing a dead client does not skip one:
                                    // with clients A, B, C and B failing at index 1, C shifts to
                                    // index 1, which has already been visited.
                                    for (int i=mClients.size()-1; i>=0; i--) {
                                        try {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("stdout", line);
                                            Message msg = Message.obtain(null, MSG_STDOUT);
                                            msg.setData(bundle);
                                            mClients.get(i).send(msg);
                                        } catch (RemoteException e) {
                                            // A RemoteException means the client's process is
                                            // gone, so it is dropped rather than retried on every
                                            // later line.
                                            mClients.remove(i);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                // Waits for exit, then joins the reader so all output is queued before the server
                // is marked not running; on the main thread the notification goes and the stop is
                // reported.
                processThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Returns when the child exits; an interrupt from stopRedisServer
                            // throws instead and skips the cleanup below.
                            currentProcess.waitFor();
                            stdoutThread.join();
                            currentProcess = null; // set server not running
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopForeground(true);
                                    broadcastServiceStatus();
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
                stdoutThread.setDaemon(false);
                queueThread.setDaemon(false);
                processThread.setDaemon(false);
                // The reader starts before processThread, so the join there waits for it rather
                // than returning at once on an unstarted thread.
                stdoutThread.start();
                queueThread.start();
                processThread.start();
                // Reports running, since currentProcess was set above.
                broadcastServiceStatus();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service after killing it;
        // nothing is started then.
        if (intent == null) {
            Log.e(TAG, "intent was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));
        } else {
            // Only intents carrying autoStart, as sent by the boot and update receiver, start the
            // server here; the wifi and wake lock settings are applied only on this path.
            if (intent.getBooleanExtra("autoStart", false)) {
                startRedisServer(redisPath);
                SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
                if (pref.getBoolean("wifiLock", false) && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
                if (pref.getBoolean("wakeLock", false) && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }
        }
        // Asks the system to recreate the service if it is killed, which produces the null-intent
        // case handled above.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        // The binary is expected under bin in the files directory; nothing here checks that it
        // exists.
        redisPath = getFilesDir().getPath() + "/bin/redis-server";
        LogDbHelper dbHelper = new LogDbHelper(getApplicationContext());
        logDb = dbHelper.getWritableDatabase();
        // The partial wake lock keeps the CPU running with the screen off and the high-performance
        // wifi lock keeps wifi up; neither is acquired here, only on request.
        mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DORYREDIS");
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DORYREDIS");

        // Each action is handled by mMessageReceiver; registering through LocalBroadcastManager
        // means only senders in this app's process reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("startRedisServer");
        filter.addAction("stopRedisServer");
        filter.addAction("MainActivityOnDestory");
        filter.addAction("requestServiceStatus");
        filter.addAction("WIFI_LOCK_ON");
        filter.addAction("WIFI_LOCK_OFF");
        filter.addAction("WAKE_LOCK_ON");
        filter.addAction("WAKE_LOCK_OFF");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no start or stop broadcast arrives once teardown has begun.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The wait for the server to exit runs off the main thread, in turn with other stops;
        // the log database is closed after it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                stopRedisServer();
                logDb.close();
            }
        });
        // Locks are released at once on the main thread, not after the queued stop finishes.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Synchronized, as stops handed to the background may overlap the one a start runs.
     */
    private synchronized void stopRedisServer() {
        // Stays -1 unless ps reports exactly one matching process.
        int pid = -1;
        try {
            // ps with a name argument prints a header line followed by one row per matching
            // process.
            Process p = Runtime.getRuntime().exec(new String[]{"ps", "redis-server"});
            BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            ArrayList<String> lines = new ArrayList<String>();
            while( (line = stdout.readLine()) != null) {
                lines.add(line);
            }
            p.destroy();
            // Two lines means a header plus a single match; with no match or several, pid stays -1
            // and the kill loop is skipped.
            if (lines.size() == 2) {
                lines.remove(0);
                // The second column is the pid: a row like "user 4567 ..." splits into "user",
                // "4567", and so on, giving 4567.
                pid = Integer.parseInt(lines.get(0).split("\\s+")[1]);
            }
            if (pid != -1) {
                // Up to 100 rounds: kill -0 exits 0 while the pid exists, kill -2 sends SIGINT,
                // then a 100 ms sleep, so it gives up after roughly ten seconds plus command time.
                for(int i=0; i<100; i++) {
                    Process p1 = Runtime.getRuntime().exec(new String[]{"kill", "-0", String.valueOf(pid)});
                    p1.waitFor();
                    p1.destroy();
                    if (p1.exitValue() == 0) {
                        Process p2 = Runtime.getRuntime().exec(new String[]{"kill", "-2", String.valueOf(pid)});
                        p2.waitFor();
                        p2.destroy();
                        Thread.sleep(100);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        try {
            // Runs even if the server is still alive after the loop.
            stopForeground(true);
            if (stdoutThread != null) {
                if (stdoutThread.isAlive()) {
                    stdoutThread.interrupt();
                }
            }
            if (processThread != null) {
                if (processThread.isAlive()) {
                    processThread.interrupt();
                }
            }
            if (queueThread != null) {
                if (queueThread.isAlive()) {
                    // Pending lines are dropped so nothing more is logged or sent to clients after
                    // the stop; the interrupt then wakes the blocked take.
                    queue.clear();
                    queueThread.interrupt();
                }
            }
            try {
                // When no pid was found or the pid check exits non-zero, the child started here is
                // also ended through its Process handle.
                String[] cmd = {"kill", "-0", String.valueOf(pid)};
                Process p = Runtime.getRuntime().exec(cmd);
                p.waitFor();
                p.destroy();
                if (pid == -1 || p.exitValue() != 0) {
                    if (currentProcess != null) {
                        currentProcess.destroy();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            stdoutThread = null;
            processThread = null;
            // Cleared unconditionally, so the status sent next reports not running and a later
            // start is allowed.
            currentProcess = null;
            broadcastServiceStatus();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this Messenger and must send MSG_REGISTER_CLIENT with replyTo set
        // before they receive any output lines.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Runs on the main thread, so startRedisServer and the lock calls run there, while stops are
     * handed to the serial executor.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("startRedisServer")) {
                startRedisServer(redisPath);
            } else if (intent.getAction().equals("stopRedisServer")) {
                // Off the main thread, as the server may take seconds to exit.
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        stopRedisServer();
                    }
                });
            } else if (intent.getAction().equals("requestServiceStatus")) {
                broadcastServiceStatus();
            } else if (intent.getAction().equals("MainActivityOnDestory")) {
                // The service ends with the activity only when no server is running; otherwise it
                // stays up in the foreground.
                if (currentProcess == null) {
                    stopSelf();
                }
            }else if (intent.getAction().equals("WIFI_LOCK_ON")) {
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            }else if (intent.getAction().equals("WIFI_LOCK_OFF")) {
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
            }else if (intent.getAction().equals("WAKE_LOCK_ON")) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }else if (intent.getAction().equals("WAKE_LOCK_OFF")) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    };
}
