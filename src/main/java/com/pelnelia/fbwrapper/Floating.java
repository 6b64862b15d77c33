/*
 * Shows one web page in the floating layout, taking its URL from the launching intent's data and
 * falling back to the mobile Facebook home page. When the security_enable preference is on, a
 * non-cancellable passcode dialog opens and the security_floating overlay covers the page. The
 * dialog calls back into this class: the entered text is hashed and checked against the stored
 * hash, a match unlocks and hides the overlay, and cancelling finishes the activity.
 */
package com.pelnelia.fbwrapper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.nam.fbwrapper.pro.R;

import passcode.PasscodeDialog;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Floating extends BaseActivity implements PasscodeDialog.Listener {
    String url;

    @Override
    protected void onWebViewInit(Bundle savedInstanceState) {
        setMobileSiteOptions(true, false, false);
        // url is the field set in onActivityCreated, so that method must run before this one.
        loadUrl(url);
    }

    @Override
    protected void onActivityCreated() {
        setContentView(R.layout.floating_layout);
        try
        {
            // An intent without a data URI makes getData() return null, and the toString call then
            // throws the exception caught below.
            url = getIntent().getData().toString();
        }
        catch (NullPointerException nue)
        {
            url="http://m.facebook.com";
        }

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);

        boolean securityEnabled=prefs.getBoolean("security_enable",false);

        if (securityEnabled){
            new PasscodeDialog.Builder()
                    .setActivity(this)
                    .setTitle("Metal")
                    .setMaxLength(42)
                    .setCancelable(false)
                    .show();
            findViewById(R.id.security_floating).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResumeActivity() {
    }

    @Override
    public void onPasscodeEntered(PasscodeDialog lock, String input) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String storedPasswordHash = preferences.getString("password", null);
        try {
            // The input is turned into a SHA-1 hex string and compared with the password
            // preference; a missing preference reads as null, so equals returns false and the
            // check fails.
            lock.onPasscodeChecked(HashUtils.sha1Hex(input).equals(storedPasswordHash));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onStageChanged(PasscodeDialog lock, PasscodeDialog.Stage operationType) {

    }

    @Override
    public void onUnlocked() {
        Snackbar.make(webView,R.string.str_welcome,Snackbar.LENGTH_LONG).show();

        findViewById(R.id.security_floating).setVisibility(View.GONE);
    }

    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
