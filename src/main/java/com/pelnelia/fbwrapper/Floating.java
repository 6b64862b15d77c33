package com.pelnelia.fbwrapper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.a.a.a.g;
import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.nam.fbwrapper.pro.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Floating extends BaseActivity implements g.b_2 {
    String url;

    @Override
    protected void onWebViewInit(Bundle savedInstanceState) {
        setMobileSiteOptions(true, false, false);
        loadUrl(url);
    }

    @Override
    protected void onActivityCreated() {
        setContentView(R.layout.floating_layout);
        try
        {
            url = getIntent().getData().toString();
        }
        catch (NullPointerException nue)
        {
            url="http://m.facebook.com";
        }

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);

        Boolean secureMsgr=Boolean.valueOf(prefs.getBoolean("security_enable",false));

        if (secureMsgr){
            new g.a_2()
                    .a(this)
                    .a("Metal")
                    .a(42)
                    .a(false)
                    .a();
            findViewById(R.id.security_floating).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResumeActivity() {
    }

    @Override
    public void a(g lock, String input) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String storedPasswordHash = preferences.getString("password", null);
        try {
            lock.k(HashUtils.sha1Hex(input).equals(storedPasswordHash));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void a(g lock, g.c_2 operationType) {

    }

    @Override
    public void f_() {
        Snackbar.make(webView,R.string.str_welcome,0).show();

        findViewById(R.id.security_floating).setVisibility(View.GONE);
    }

    @Override
    public void g_() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
