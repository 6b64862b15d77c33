/*
 * Turns what a page script reports into drawer badges and a header picture. onWebViewInit
 * registers a MetalInterface as "Metal" before FbWrapper's setup runs, so the interface exists for
 * any page that setup loads. Every finished page then loads BADGE_SCRIPT, whose calls go through
 * MetalInterface to the update methods here. Counts are written straight into the drawer, while
 * the picture is fetched on an AsyncTask.
 */
package com.pelnelia.fbwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnelia.fbwrapper.util.MetalInterface;
import com.nam.fbwrapper.pro.R;

import java.io.InputStream;
import java.net.URL;

/**
 * The main screen: FbWrapper's, with the request, message and notification counts beside their
 * drawer entries and the profile picture in the drawer header, as each page reports them to
 * MetalInterface.
 */
public class FbFragmentActivity extends FbWrapper {
    // Reads the badges and the profile picture of the mobile site and hands them to MetalInterface
    static final String BADGE_SCRIPT = "javascript:(function(){"
            + "function count(id){var e=document.querySelector('#'+id+' [data-sigil=count]');return e?e.textContent:'0';}"
            + "Metal.onRequestsUpdate(count('requests_jewel'));"
            + "Metal.onMessagesUpdate(count('messages_jewel'));"
            + "Metal.onNotificationsUpdate(count('notifications_jewel'));"
            + "var p=document.querySelector('img.profpic');if(p){Metal.onProfilePicture(p.src);}"
            + "})()";

    @Override
    protected void onWebViewInit(Bundle savedInstanceState) {
        this.webView.addJavascriptInterface(new MetalInterface(this), "Metal");
        super.onWebViewInit(savedInstanceState);
    }

    @Override
    public void onPageLoadFinished(String url) {
        super.onPageLoadFinished(url);
        // Loaded as a javascript: URL, the script runs in the current page without navigating
        // away, after FbWrapper has handled the finish.
        this.webView.loadUrl(BADGE_SCRIPT);
    }

    /**
     * Looks the drawer up on each call and expects the item's action view to be a TextView; a
     * count of 12 is shown as "12".
     */
    private void showCount(int itemId, int count) {
        NavigationView drawer = this.findViewById(R.id.navigation_view);
        ((TextView) drawer.getMenu().findItem(itemId).getActionView()).setText(String.valueOf(count));
    }

    public void updateRequestsCount(int count) {
        this.showCount(R.id.menu_item_requests, count);
    }

    public void updateMessagesCount(int count) {
        this.showCount(R.id.menu_item_messages, count);
    }

    public void updateNotificationsCount(int count) {
        this.showCount(R.id.menu_items_notifications, count);
    }

    public void updateProfilePicture(String pictureUrl) {
        final ImageView picture = ((NavigationView) this.findViewById(R.id.navigation_view))
                .getHeaderView(0).findViewById(R.id.profile_picture);
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... urls) {
                // Download and decoding run off the main thread; any exception, such as a bad URL
                // or a failed read, returns null.
                try (InputStream stream = new URL(urls[0]).openStream()) {
                    return BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap keeps the picture already shown; BitmapFactory also returns null
                // for data it cannot decode.
                if (bitmap != null) {
                    picture.setImageBitmap(bitmap);
                }
            }
        }.execute(pictureUrl);
    }
}
