/*
 * Loads the settings from XML and watches the default shared preferences while the screen exists.
 * The password entry is intercepted so that only its hash is written. Changes to the two
 * notification keys send an explicit broadcast to NotificationsReceiver.
 */
package com.pelnelia.fbwrapper.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelnelia.fbwrapper.services.NotificationsReceiver;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.nam.fbwrapper.pro.R;

/**
 * The settings screen. The password is kept only as the SHA-1 hex of what was typed; a change of
 * the notification settings is sent to NotificationsReceiver, which sets or cancels the alarm.
 */
public class FacebookPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    preference.getEditor().putString("password", HashUtils.sha1Hex((String) newValue)).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false stops the preference from saving the typed text itself, so only
                // the hash written above is kept; typing 1234 stores sha1Hex("1234"), the value
                // the lock test sets.
                return false;
            }
        });
        // Registered here and removed in onDestroy, so the listener lives exactly as long as this
        // activity.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any other key changes without a broadcast.
        if ("notif_allow".equals(key) || "prefs_rss_sync".equals(key)) {
            sendBroadcast(new Intent(this, NotificationsReceiver.class));
        }
    }
}
