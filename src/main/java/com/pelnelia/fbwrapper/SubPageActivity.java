/*
 * Hosts a secondary web page with a toolbar, pull-to-refresh and a theme, choosing what to open
 * from the launching intent: a new note, a viewed link, an image upload, shared text, a search
 * action or a query. onActivityCreated builds the views, reads the theme and keeps the
 * preferences; onWebViewInit then works out the URL and loads it. Each finished load reapplies the
 * theme, fills in note text, starts the image upload, or closes on the dialog close URL. A
 * passcode dialog covers the page when security is enabled and more than five minutes have passed
 * since the last pause.
 */
package com.pelnelia.fbwrapper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.nam.fbwrapper.pro.R;

import passcode.PasscodeDialog;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubPageActivity extends BaseActivity implements PasscodeDialog.Listener {

    /**
     * Theme name from the int_theme preference; it is reapplied after every finished load because
     * injected styles belong to the page document.
     */
    String theme = "default";
    Boolean initialised = true;
    Toolbar toolbar;
    String url;
    /**
     * Set only when the launching intent has an image type; while it is non-null, each finished
     * load clicks the upload control.
     */
    private Intent imageIntent = null;
    private SharedPreferences preferences;

    /**
     * The value "nothing" marks that there is no note text to put into the page.
     */
    private String noteText = "nothing";
    private String defaultUrl = "http://m.facebook.com";
    private String searchAction = "com.nam.fbwrapper.SubPageActivity.ACTION_SEARCH";
    String homeUrl = "http://m.facebook.com";
    private SwipeRefreshLayout swipeRefresh;


    /**
     * The light, dark and amoled themes inject a CSS asset and colour both the toolbar and the
     * webview container. Any other name, including "default", only colours the toolbar with
     * blue_primary and injects no CSS.
     */
    private void applyTheme(String nextTheme) {


        switch (nextTheme) {
            case "light":
                injectCss("default.css");
                toolbar.setBackground(new ColorDrawable(0xffB6B6B6));

                findViewById(R.id.webview_container).setBackground(new ColorDrawable(0xffB6B6B6));

                break;
            case "dark":
                injectCss("facebookdark.css");
                toolbar.setBackground(new ColorDrawable(0xff212121));

                findViewById(R.id.webview_container).setBackground(new ColorDrawable(0xff212121));

                break;
            case "amoled":
                injectCss("facebookamoled.css");
                toolbar.setBackground(new ColorDrawable(Color.BLACK));

                findViewById(R.id.webview_container).setBackground(new ColorDrawable(Color.BLACK));

                break;
            default:
                toolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.blue_primary)));
                break;

        }

    }

    private void injectCss(String path) {
        try {

            InputStream inputStream = getAssets().open(path);
            // The asset is read into a buffer sized by available() and Base64-encoded without line
            // breaks, so it fits in one single-quoted JavaScript string that window.atob decodes
            // in the page. Any failure, such as a missing asset, is printed and no style is added.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);


            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onWebViewInit(Bundle savedInstanceState) {
        webView.setTag("sub");

        // Later steps overwrite url in turn: the query extra wins over the search action, which
        // wins over shared text and the url extra. Note and image intents return early.
        url = defaultUrl;

        webView.setInitialScale(100);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        setMobileSiteOptions(true, false, false);

        Intent data = getIntent();
        String sub = data.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = data.getStringExtra(Intent.EXTRA_TEXT);

        if (data.getAction() != null) {
            // Any action containing create_note, in any letter case, loads the home page and keeps
            // the text for onPageLoadFinished to write into the xc_message field.
            if (data.getAction().toLowerCase().contains("create_note")) {
                url = defaultUrl;



                noteText = text != null ? text : "nothing";
                loadUrl(url);
                return;
            } else if (data.getAction().toLowerCase().contains("view")) {

                // Any other action containing "view", such as android.intent.action.VIEW, takes
                // the intent's data URI.
                url = data.getData().toString();

            }
        }

        // A MIME type containing "image" opens the upload page and returns before any extras or
        // shared text are read.
        if (data.getType() != null && data.getType().contains("image")) {
            url = "http://m.facebook.com/photos/upload";

            imageIntent = data;
            loadUrl(url);
            return;
        }


        if (data.getStringExtra("url") != null) {
            url = data.getStringExtra("url");

            setMobileSiteOptions(true, false, false);
        }

        if (url.contains("sharer")) {
            setMobileSiteOptions(true, true, false);
        }

        if (text != null && !text.equals("")) {
            setMobileSiteOptions(true, true, false);
            if (!text.startsWith("http://") || !text.startsWith("https://")) {
                Matcher link = Pattern.compile("https?:").matcher(text);
                int startIndex = link.find() ? link.start() : -1;
                if (startIndex > 0) {
                    text = text.substring(startIndex);
                }
            }

            // The text and the subject (or an empty subject) are percent-encoded into the u and t
            // parameters of sharer.php.
            url = Uri.parse(String.format(defaultUrl + "/sharer.php?&u=%s&t=%s", Uri.encode(text), Uri.encode(sub != null ? sub : ""))).toString();
        }

        if (data.getAction() != null) {
            if (data.getAction().equals(searchAction)) {


                url = "https://m.facebook.com/search/";


            }
        }

        String query = data.getStringExtra("query");
        if (query != null) {
            Log.d(query, query);


            url = Uri.parse(defaultUrl + "/search/top/?q=" + Uri.encode(query)).toString();
        }


        if (url != null)
            loadUrl(url);

    }


    @Override
    protected void onActivityCreated() {
        setContentView(R.layout.layout_sub);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");

        // applyTheme below reads this field, so it has to be assigned first.
        this.toolbar = findViewById(R.id.toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);


        toolbar.setTitle("Loading");

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        theme = shared_pref.getString("int_theme", "default");
        applyTheme(theme);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SubPageActivity.this.refresh();
            }
        });


        // onResume and onPasscodeEntered read these preferences, so they must be set before either
        // runs.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

    }

    @Override
    protected void onResumeActivity() {

    }


    /**
     * The home button, shown as a close icon, finishes the activity; false is returned for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        switch (i.getItemId()) {



            case android.R.id.home:
                this.finish();


                break;


        }
        return false;
    }

    /**
     * Records the pause time in MetalApp for the five-minute check in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MetalApp) getApplication()).setLastPauseTime(System.currentTimeMillis());
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        url = webView.getUrl();

        if (view.getTitle() == null)
            return;
        // A title of error.html marks the error page and is shown as a connection message; a null
        // title leaves the toolbar unchanged.
        if (!view.getTitle().equals("error.html"))
            toolbar.setTitle(view.getTitle());
        else
            toolbar.setTitle("Network Connection Issue");

    }

    @Override
    public void onResume() {
        super.onResume();
        boolean securityEnabled = preferences.getBoolean("security_enable", false);
        if (securityEnabled) {
            try {
                MetalApp app = (MetalApp) getApplication();
                // 300000 ms is five minutes: after a four-minute pause the page resumes without a
                // dialog, while after six minutes the dialog and the security_overlay appear.
                if (System.currentTimeMillis() - app.getLastPauseTime() > 300000) {
                    new PasscodeDialog.Builder()
                            .setActivity(this)
                            .setTitle("Metal")
                            .setMaxLength(42)
                            .setCancelable(false)
                            .show();
                    findViewById(R.id.security_overlay).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // If anything above throws, the overlay is hidden and no dialog is shown.
                findViewById(R.id.security_overlay).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageLoadFinished(String url) {
        findViewById(R.id.webview).setVisibility(View.VISIBLE);

        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().sync();
        applyTheme(theme);
        // the shared text is quoted as a JavaScript string; '%' is escaped since javascript: URLs are percent-decoded
        if (!noteText.equals("nothing"))
            webView.loadUrl("javascript:(function(){document.getElementsByName('xc_message')[0].innerHTML=" + JSONObject.quote(noteText).replace("%", "%25") + ";})()");


        swipeRefresh.setRefreshing(false);

        if (imageIntent != null) {
            // While imageIntent is set, every finished load clicks the first element with class
            // _5rpp.
            webView.loadUrl("javascript:(function()%7Bdocument.getElementsByClassName(%22_5rpp%22)%5B0%5D.click()%7D)()");
        }

        // Here url is the method parameter, not the field, so the check uses the URL that has just
        // finished loading.
        if (url.contains("https://www.facebook.com/dialog/return/close")) {
            finish();
        }


    }

    @Override
    public void onPageLoadStarted(String url) {
        super.onPageLoadStarted(url);
        // The refresh spinner runs from the start of each load until onPageLoadFinished turns it
        // off.
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void onPasscodeEntered(PasscodeDialog lock, String input) {
        // Same check as in the floating activity: the SHA-1 hex of the input must equal the
        // password preference, and a missing preference fails.
        String storedPasswordHash = preferences.getString("password", null);
        try {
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
        findViewById(R.id.security_overlay).setVisibility(View.GONE);
    }

    @Override
    public void onCancelled() {
        finish();
    }
}
