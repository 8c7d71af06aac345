/*
 * A manual run, not an assertion test: it uses Host like the tests do but prints the live server
 * output, so the redis-server binary is seen running inside the Robolectric host.
 */
package io.tempage.doryredis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app in its host: launches the main screen, taps Start, prints what the screen's log shows
 * while the server runs for -Dseconds (default 30), then taps Stop and closes the screen.
 * Run with: mvn -q test -Dtest=StartApp -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Host host = new Host().launch();
        host.tap(R.id.startButton);
        int shown = 0;
        // Integer.getInteger reads the system property "seconds". The default of 30 gives 300
        // polls of 100 ms.
        for (int i = 0; i < 10 * Integer.getInteger("seconds", 30); i++) {
            String log = host.text(R.id.logTextView);
            // The log view only grows, so printing from the last length shows each line once.
            System.out.print(log.substring(shown));
            shown = log.length();
            Thread.sleep(100);
            Host.idle();
        }
        host.tap(R.id.stopButton);
        System.out.println(host.text(R.id.statusTextView));
        host.screen.destroy();
        Host.idle();
    }
}
