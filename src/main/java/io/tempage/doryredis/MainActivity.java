/*
 * The screen and MessengerService talk in two ways. Start, stop and lock commands go out as local
 * broadcasts. A bound Messenger carries registration and unregistration, and through it the
 * service sends back MSG_STDOUT lines for the log view. Status comes back as a local
 * "responseServiceStatus" broadcast. The settings in SharedPreferences "settings" are read at
 * later starts: runMode, wifiLock and wakeLock by the service, and startOnBoot and startOnUpdate
 * by the boot/update receiver. Setup order matters: the binary is installed, the switches are
 * restored, listeners are attached, the receiver is registered, and only then is the service
 * started and bound.
 */
package io.tempage.doryredis;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The main screen: installs the bundled redis-server, starts and binds MessengerService, shows the
 * server's status and output, and saves the settings that the service and the receiver read.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "DORYREDIS";
    private SharedPreferences pref;
    private TextView statusTextView;
    private TextView logTextView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendToService checks it
     * before every send.
     */
    Messenger mService;
    /**
     * Passed as replyTo on every message to the service, so the service can reach this screen's
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Built during construction on the main thread, so it uses the main looper and may touch the
     * views directly.
     */
    class IncomingHandler extends Handler { // Handler of the service's messages.

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessengerService.MSG_STDOUT:
                    // Each message carries one chunk under "stdout", and the "\n" is added here.
                    // Only the view holds the text, so it is lost when the screen is recreated.
                    logTextView.append(msg.getData().getString("stdout") + "\n");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            // Registration can only happen here, once the binder exists. The test sees exactly one
            // entry in mClients after launch.
            sendToService(MessengerService.MSG_REGISTER_CLIENT);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as stopped.
            boolean running = intent.getBooleanExtra("isServerRunning", false);
            statusTextView.setText(running ? R.string.status_running : R.string.status_stopped);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusTextView = findViewById(R.id.statusTextView);
        logTextView = findViewById(R.id.logTextView);
        // Runs before the service is started, so the binary is in place before any start can run
        // it.
        installRedisServer();

        // runMode defaults to 1, so remote access stays off until the switch has been saved as
        // checked and 2 has been stored.
        pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        ((CompoundButton) findViewById(R.id.remoteSwitch)).setChecked(pref.getInt("runMode", 1) == 2);
        ((CompoundButton) findViewById(R.id.wifiLockSwitch)).setChecked(pref.getBoolean("wifiLock", false));
        ((CompoundButton) findViewById(R.id.wakeLockSwitch)).setChecked(pref.getBoolean("wakeLock", false));
        ((CompoundButton) findViewById(R.id.startOnBootSwitch)).setChecked(pref.getBoolean("startOnBoot", false));
        ((CompoundButton) findViewById(R.id.startOnUpdateSwitch)).setChecked(pref.getBoolean("startOnUpdate", false));
        // Listeners are attached only after the five setChecked calls. Otherwise restoring the
        // saved states would fire onCheckedChanged, rewrite prefs and send WIFI/WAKE lock
        // broadcasts at every launch.
        for (int id : new int[]{R.id.remoteSwitch, R.id.wifiLockSwitch, R.id.wakeLockSwitch, R.id.startOnBootSwitch, R.id.startOnUpdateSwitch}) {
            ((CompoundButton) findViewById(id)).setOnCheckedChangeListener(this);
        }
        for (int id : new int[]{R.id.startButton, R.id.stopButton, R.id.opensourceButton}) {
            findViewById(id).setOnClickListener(this);
        }

        // Registered before startService because LocalBroadcastManager does not replay earlier
        // broadcasts. A status sent in answer to the start would otherwise never reach
        // statusTextView.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("responseServiceStatus"));
        Intent serviceIntent = new Intent(this, MessengerService.class);
        // startService keeps the service running after this screen unbinds. bindService on its own
        // would tie the service's life to the binding.
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Sent while still bound so the service can drop this messenger from its clients. If the
        // connection never came up, mService is null and nothing is sent.
        sendToService(MessengerService.MSG_UNREGISTER_CLIENT);
        unbindService(mConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The tests show that on this broadcast the service stops itself only when no server is
        // running. With a running server the service stays up after the screen is gone.
        sendLocalBroadcast("MainActivityOnDestory");
        super.onDestroy();
    }

    /**
     * Copies the APK's redis-server asset to files/bin/redis-server, where the service runs it,
     * when it is not there yet.
     */
    private void installRedisServer() {
        File redis = new File(getFilesDir(), "bin/redis-server");
        // The copy happens once per files directory. Once the file exists, later launches keep it
        // as it is.
        if (redis.exists()) {
            return;
        }
        try {
            redis.getParentFile().mkdirs();
            InputStream in = getAssets().open("redis-server");
            OutputStream out = new FileOutputStream(redis);
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at the end of the asset, which ends the loop. With a non-empty
            // buffer it never returns 0 mid-stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // Without the execute bit the service could not launch the file as a process. The test
            // checks canExecute.
            redis.setExecutable(true);
        } catch (Exception e) {
            // Any failure is only logged, and the screen carries on without a server binary.
            Log.e(TAG, e.toString());
        }
    }

    private void sendToService(int what) {
        if (mService != null) {
            try {
                // Message.obtain reuses a pooled Message. The what code alone tells the service
                // what to do, and replyTo identifies the client.
                Message msg = Message.obtain(null, what);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startButton:
                // Start and stop go by local broadcast, not by the Messenger, so they work even
                // before the service connection is up.
                sendLocalBroadcast("startRedisServer");
                break;
            case R.id.stopButton:
                sendLocalBroadcast("stopRedisServer");
                break;
            case R.id.opensourceButton:
                startActivity(new Intent(this, OpensourceActivity.class));
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One editor per change. apply() at the end writes it asynchronously, so a reader that
        // commits or reads right away sees the in-memory value.
        SharedPreferences.Editor editor = pref.edit();
        switch (buttonView.getId()) {
            case R.id.remoteSwitch:
                // runMode 2 makes the service start the server with protected mode off.
                editor.putInt("runMode", isChecked ? 2 : 1);
                break;
            case R.id.wifiLockSwitch:
                editor.putBoolean("wifiLock", isChecked);
                // The broadcast makes the service take or release the lock now. The saved boolean
                // is what an auto start reads later.
                sendLocalBroadcast(isChecked ? "WIFI_LOCK_ON" : "WIFI_LOCK_OFF");
                break;
            case R.id.wakeLockSwitch:
                editor.putBoolean("wakeLock", isChecked);
                sendLocalBroadcast(isChecked ? "WAKE_LOCK_ON" : "WAKE_LOCK_OFF");
                break;
            case R.id.startOnBootSwitch:
                // Only saved here. MyBroadcastReceiver reads the value on BOOT_COMPLETED.
                editor.putBoolean("startOnBoot", isChecked);
                break;
            case R.id.startOnUpdateSwitch:
                editor.putBoolean("startOnUpdate", isChecked);
                break;
        }
        editor.apply();
    }
}
