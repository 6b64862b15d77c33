/*
 * WebViewClient that forwards page starts and finishes to one listener. For each link it decides
 * whether the web view loads it or another screen or app does. Its two flags are set through
 * BaseActivity and read on every link.
 */
package com.pelnelia.fbwrapper.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnelia.fbwrapper.SubPageActivity;

/**
 * Reports page starts and finishes to its listener and routes links: a page on the wrapped sites,
 * or any page when any domain is allowed, stays in the view; another opens in SubPageActivity when
 * custom links are on, else in the browser.
 */
public class FacebookWebViewClient extends WebViewClient {
    /**
     * Domains whose pages stay in the view; a host matches one of them exactly or as a subdomain.
     */
    private static final String[] OWN_HOSTS = {"facebook.com", "fbcdn.net", "fb.com", "twitter.com"};

    private final WebViewClientListener listener;
    private boolean openLinksCustom;
    private boolean allowAnyDomain;

    public interface WebViewClientListener {
        void onPageLoadStarted(String url);

        void onPageLoadFinished(String url);
    }

    public FacebookWebViewClient(WebViewClientListener listener) {
        this.listener = listener;
    }

    public void setOpenLinksCustom(boolean openLinksCustom) {
        this.openLinksCustom = openLinksCustom;
    }

    public void setAllowAnyDomain(boolean allowAnyDomain) {
        this.allowAnyDomain = allowAnyDomain;
    }

    /**
     * Case-insensitive: "M.FB.COM" matches by the dot suffix and "facebook.com" matches exactly.
     * "notfacebook.com" fails because the suffix needs the leading dot, and null never matches.
     */
    public static boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        for (String own : OWN_HOSTS) {
            if (host.equalsIgnoreCase(own) || host.toLowerCase().endsWith("." + own)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Only http and https count as web; mailto:, tel: and other schemes always go to
        // ACTION_VIEW below, whatever the flags.
        boolean web = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        if (web && (allowAnyDomain || isOwnHost(uri.getHost()))) {
            return false;
        }
        Intent intent;
        if (web && openLinksCustom) {
            intent = new Intent(view.getContext(), SubPageActivity.class).putExtra("url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            // A link that no installed app can open throws here. The exception is logged and true
            // is still returned, so the web view does not load the link.
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onPageLoadStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageLoadFinished(url);
    }
}
