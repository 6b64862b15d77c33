package com.pelnelia.fbwrapper.facebooklogin;

import android.content.Intent;
import android.os.Bundle;

import com.pelnelia.fbwrapper.SplashActivity;
import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.nam.fbwrapper.pro.R;

/**
 * Shows the login page; once a page that is not the login page loads, the user is signed in and
 * the main screen opens.
 */
public class NewLoginActivity extends BaseActivity {
    static final String LOGIN_URL = "https://m.facebook.com/login.php";

    @Override
    protected void onActivityCreated() {
        setContentView(R.layout.floating_layout);
    }

    @Override
    protected void onWebViewInit(Bundle savedInstanceState) {
        setMobileSiteOptions(true, false, false);
        loadUrl(LOGIN_URL);
    }

    @Override
    public void onPageLoadFinished(String url) {
        if (!url.contains("/login")) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }
}
