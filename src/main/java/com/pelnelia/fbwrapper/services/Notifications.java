/*
 * Runs as a started background service: every start command launches a new NotificationFetchTask
 * with this service as its context, and asks to be restarted if killed. showNotification posts one
 * of two notification kinds, messages or general, chosen by its boolean flag. The flag picks the
 * notification id, the PendingIntent request codes and the page that the "all notifications"
 * action opens, so each kind replaces only its own earlier notification. Tapping the body opens
 * FbWrapper at the URL passed in.
 */
package com.pelnelia.fbwrapper.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelnelia.fbwrapper.FbWrapper;
import com.nam.fbwrapper.pro.R;

public class Notifications extends Service {
    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command, including a redelivery after a sticky restart, starts a separate
        // fetch task; START_STICKY asks the system to recreate the service if its process is
        // killed.
        new NotificationFetchTask(this).execute(new String[0]);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final void showNotification(String Message, Boolean messages, String logIntentUrl) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(Message))
                        .setSmallIcon(R.drawable.ic_notifications_white_24dp)
                        .setContentText(Message)
                        .setContentTitle(getString(R.string.app_name_new))
                        .setTicker(Message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);

        Intent resultIntent = new Intent(this, FbWrapper.class);
        if (!messages) {
            resultIntent.putExtra("notifUrl", "https://m.facebook.com/notifications");
        } else {
            resultIntent.putExtra("notifUrl", "https://m.facebook.com/messages");
        }
        resultIntent.setAction(Intent.ACTION_VIEW);
        Intent logIntent = new Intent(this, FbWrapper.class);
        logIntent.putExtra("notifUrl", logIntentUrl);
        logIntent.setAction(Intent.ACTION_VIEW);
        // Flags 0 keeps any extras already stored for this request code, which does no harm here
        // because each kind always carries the same fixed URL; codes 3 and 4 stay apart from the
        // content intents' 1 and 2.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), messages ? 4 : 3, resultIntent, 0);
        mBuilder.addAction(0, getString(R.string.all_notifications), resultPendingIntent);
        // FLAG_UPDATE_CURRENT keeps the extra in step with the latest logIntentUrl; each kind has
        // its own request codes, so a message does not change the links of a shown notification.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, messages ? 2 : 1, logIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification note = mBuilder.build();
        // With this flag, reposting under the same id updates the shown notification without
        // sounding or vibrating again.
        note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Messages use id 0 and other notifications id 1, so at most one of each is shown and a
        // newer one replaces the older.
        if (messages) {
            mNotificationManager.notify(0, note);
        } else {
            mNotificationManager.notify(1, note);
        }
    }
}
