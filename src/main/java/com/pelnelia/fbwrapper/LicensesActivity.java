/*
 * Builds its screen in code: one padded TextView holding the licences string resource, inside a
 * ScrollView so long text scrolls.
 */
package com.pelnelia.fbwrapper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nam.fbwrapper.pro.R;

/**
 * Shows the licences of the libraries that the app uses.
 */
public class LicensesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // 32 pixels on each side; setPadding takes raw pixels, not density-independent units.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.licenses);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
