/*
 * Sets up a WebView for subclasses and routes its callbacks back to them. onCreate first runs the
 * subclass's layout step and then finds the web view. It turns on JavaScript and DOM storage and
 * installs a FacebookWebViewClient that reports page starts and finishes to this activity. A
 * chrome client forwards progress, location prompts and file choosers, and only after that does
 * onCreate call onWebViewInit. The protected setters change web settings or the client later. File
 * chooser results come back through onActivityResult to whichever callback is pending.
 */
package com.pelnelia.fbwrapper.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnelia.fbwrapper.webview.FacebookWebViewClient;
import com.nam.fbwrapper.pro.R;

/**
 * The base of every screen that shows a site: the subclass builds its layout in
 * onActivityCreated(), which must hold R.id.webview; the web view is then set up and handed to
 * onWebViewInit(Bundle). onResumeActivity() runs on each resume.
 */
public abstract class BaseActivity extends AppCompatActivity implements FacebookWebViewClient.WebViewClientListener {
    /**
     * Request code checked in onActivityResult; both chooser styles share it.
     */
    private static final int FILE_CHOOSER = 2;
    private static final String MOBILE_AGENT = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0 Mobile Safari/537.36";
    private static final String DESKTOP_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0 Safari/537.36";
    private static final String BASIC_AGENT = "Nokia6300/2.0 (05.00) Profile/MIDP-2.0 Configuration/CLDC-1.1";

    protected WebView webView;
    protected WebSettings webSettings;
    private FacebookWebViewClient webViewClient;
    private boolean allowCheckins;
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filesCallback;

    protected abstract void onActivityCreated();

    protected abstract void onWebViewInit(Bundle savedInstanceState);

    protected void onResumeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the lookup below: it sets the content view, and without R.id.webview in
        // it webView is null and the next line throws.
        onActivityCreated();
        webView = findViewById(R.id.webview);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webViewClient = new FacebookWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                BaseActivity.this.onProgressChanged(view, progress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Answers the asking origin from allowCheckins. The last argument is false, so the
                // answer is not retained and the prompt comes again next time.
                callback.invoke(origin, allowCheckins, false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return BaseActivity.this.openFileChooser(callback, params);
            }

            // Called by WebViews older than Android 5
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                BaseActivity.this.openFileChooser(callback, acceptType, capture);
            }
        });
        // Called last, once the clients and settings exist, so subclasses can load pages and
        // change settings in it.
        onWebViewInit(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's history in the same bundle for restoreWebViewState, and records
        // the save time in milliseconds under its own key.
        webView.saveState(outState);
        outState.putLong("_instance_save_state_time", System.currentTimeMillis());
    }

    protected void restoreWebViewState(Bundle savedInstanceState) {
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view's history first; only with no history left does the activity's
        // default back handling run.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    protected void refresh() {
        webView.reload();
    }

    protected void shareCurrentPage() {
        // Shares the current URL as plain text through a chooser titled with the page title.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        startActivity(Intent.createChooser(share, webView.getTitle()));
    }

    protected void jumpToTop() {
        webView.scrollTo(0, 0);
    }

    protected void setBlockImages(boolean blockImages) {
        // Both settings flip together: true stops network images and automatic loading, false
        // allows both.
        webSettings.setBlockNetworkImage(blockImages);
        webSettings.setLoadsImagesAutomatically(!blockImages);
    }

    protected void setAllowCheckins(boolean allowCheckins) {
        // The field is read by the geolocation prompt in onCreate, and the setting enables
        // location in the page, so both follow the one flag.
        this.allowCheckins = allowCheckins;
        webSettings.setGeolocationEnabled(allowCheckins);
    }

    /**
     * Both link flags live in the client and are checked on every link in
     * shouldOverrideUrlLoading.
     */
    protected void setOpenLinksCustom(boolean openLinksCustom) {
        webViewClient.setOpenLinksCustom(openLinksCustom);
    }

    protected void setAllowAnyDomain(boolean allowAnyDomain) {
        webViewClient.setAllowAnyDomain(allowAnyDomain);
    }

    protected void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // The web view and the app's own connections go through this proxy
    protected void setProxy(String host, int port) {
        // Sets http.proxyHost, http.proxyPort, https.proxyHost and https.proxyPort as JVM system
        // properties; port 8080, for example, is stored as the string "8080". These are
        // process-wide and stay set until changed.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    // Picks the user agent: the basic site's, the mobile site's, or else the desktop site's
    protected void setMobileSiteOptions(boolean useMobile, boolean useAlternateSite, boolean useBasic) {
        // Basic takes precedence: useBasic true gives the basic agent even when useMobile is true,
        // and both false give the desktop agent.
        webSettings.setUserAgentString(useBasic ? BASIC_AGENT : useMobile ? MOBILE_AGENT : DESKTOP_AGENT);
    }

    @Override
    public void onPageLoadStarted(String url) {
    }

    @Override
    public void onPageLoadFinished(String url) {
    }

    public void onProgressChanged(WebView view, int progress) {
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER);
    }

    /**
     * Keeps the multi-URI callback and starts the intent built from the page's chooser parameters;
     * returning true tells the web view the callback will be answered.
     */
    public boolean openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filesCallback = callback;
        startActivityForResult(params.createIntent(), FILE_CHOOSER);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER) {
            return;
        }
        // A cancelled pick or missing data gives null, which is still delivered, because each
        // callback handed over by the web view must get an answer.
        Uri result = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(result);
        }
        if (filesCallback != null) {
            // The multi-URI callback gets either a one-element array or null.
            filesCallback.onReceiveValue(result == null ? null : new Uri[]{result});
        }
        // Clearing both means a later result is never sent to a callback that has already been
        // answered.
        fileCallback = null;
        filesCallback = null;
    }
}
