package io.tempage.doryredis;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class OpensourceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource);
        TextView tv = findViewById(R.id.opensourceTextView);
        String html = "<strong>Redis</strong> - https://redis.io/<br>Copyright (c) 2006-2015, Salvatore Sanfilippo<br>Three clause BSD license";
        // From API 24 the overload taking a mode flag is used; older versions only offer the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(html));
        }
    }
}
