/*
 * Checks that OpensourceActivity shows the Redis license notice as exact text, line breaks
 * included. Any change to the wording of that notice fails this test.
 */
package io.tempage.doryredis;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpensourceActivityTest {

    @Test
    public void showsRedisLicenseNotice() {
        // setupActivity runs create, start and resume, so the view holds its final text.
        OpensourceActivity activity = Robolectric.setupActivity(OpensourceActivity.class);
        TextView tv = (TextView) activity.findViewById(R.id.opensourceTextView);
        assertEquals("Redis - https://redis.io/\nCopyright (c) 2006-2015, Salvatore Sanfilippo\nThree clause BSD license",
                tv.getText().toString());
    }
}
