/*
 * Bridge object that page JavaScript calls to push the profile picture and the request, message
 * and notification badge counts into FbFragmentActivity. JavaScript-interface methods run off the
 * main thread, so each update is posted with runOnUiThread before it touches the activity's views.
 * Count strings that fail to parse are reported as 0, which clears the badge value rather than
 * leaving it stale.
 */
package com.pelnelia.fbwrapper.util;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.pelnelia.fbwrapper.FbFragmentActivity;

public class MetalInterface {

    FbFragmentActivity activity;

    public MetalInterface(Context c) {

        // The cast throws ClassCastException at construction if the context is any other type, so
        // this object can only be created from an FbFragmentActivity.
        activity = (FbFragmentActivity) c;

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showToast(String toast) {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onProfilePicture(final String pictureUrl) {
        try {
            // The catch covers only the posting of the runnable; an exception inside
            // updateProfilePicture happens later on the UI thread and is not caught here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateProfilePicture(pictureUrl);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onRequestsUpdate(String requestCount) {
        try {
            // A null, empty or non-numeric string makes parseInt throw, so the catch posts 0. For
            // example, "3" shows 3 and "3+" shows 0.
            final int count = Integer.parseInt(requestCount);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateRequestsCount(count);
                }
            });
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateRequestsCount(0);
                }
            });

        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onMessagesUpdate(String messageCount) {
        try {
            // Same parse-or-zero handling as requests: "12" updates to 12, and anything
            // unparseable updates to 0.
            final int count = Integer.parseInt(messageCount);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateMessagesCount(count);
                }
            });
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateMessagesCount(0);
                }
            });

        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onNotificationsUpdate(String notificationCount) {
        try {
            // Same pattern as the other counts: a parse failure posts a zero count.
            final int count = Integer.parseInt(notificationCount);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateNotificationsCount(count);
                }
            });
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateNotificationsCount(0);
                }
            });

        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onError() {
        Log.d("Badge Refresh", "Error");
    }

}
