/*
 * Scrapes the newest entry of two mobile-site pages in the background and hands new entries to the
 * service on the main thread. PAGES, LISTS and LAST_KEYS are parallel arrays: index 0 is
 * notifications, index 1 is messages.
 */
package com.pelnelia.fbwrapper.services;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Fetches the notifications and messages pages of the mobile site with the web view's cookies,
 * and has the service post the newest entry of each when it differs from the last one posted.
 */
public class NotificationFetchTask extends AsyncTask<String, Void, String[][]> {
    private static final String[] PAGES = {"/notifications.php", "/messages"};
    private static final String[] LISTS = {"#notifications_list a[href]", "#threadlist_rows a[href]"};
    private static final String[] LAST_KEYS = {"last_notification", "last_message"};

    private final Notifications service;
    private final SharedPreferences preferences;

    public NotificationFetchTask(Notifications service) {
        this.service = service;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(service);
    }

    @Override
    protected String[][] doInBackground(String... params) {
        String base = preferences.getString("facebook_url", "https://m.facebook.com");
        // Sends the web view's cookies for the base URL so the pages load as the signed-in user;
        // with no cookies the header is empty.
        String cookies = CookieManager.getInstance().getCookie(base);
        String[][] newest = new String[PAGES.length][];
        for (int i = 0; i < PAGES.length; i++) {
            try {
                Document page = Jsoup.connect(base + PAGES[i]).header("Cookie", cookies == null ? "" : cookies).get();
                // Only the first matching link is kept; no match or a failed load leaves that slot
                // null, and onPostExecute skips it.
                Element entry = page.selectFirst(LISTS[i]);
                if (entry != null) {
                    newest[i] = new String[]{entry.text(), entry.absUrl("href")};
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newest;
    }

    @Override
    protected void onPostExecute(String[][] newest) {
        for (int i = 0; i < newest.length; i++) {
            if (newest[i] == null) {
                continue;
            }
            // Text and absolute link are joined by a newline: "Liked your post" and ".../n/1" give
            // "Liked your post\n.../n/1". A new link under the same text therefore also counts as
            // new.
            String entry = newest[i][0] + "\n" + newest[i][1];
            if (!entry.equals(preferences.getString(LAST_KEYS[i], null))) {
                // Saved before posting so the next run does not post it again; i == 1 marks a
                // message.
                preferences.edit().putString(LAST_KEYS[i], entry).apply();
                service.showNotification(newest[i][0], i == 1, newest[i][1]);
            }
        }
    }
}
