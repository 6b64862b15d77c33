/*
 * Drives the notification service under Robolectric against a loopback HTTP server that serves
 * fake pages. A boot broadcast should schedule a repeating alarm whose interval follows the sync
 * setting, and each service run should post one notification per new entry. The helpers read the
 * alarm and notification managers of the shared test application. boot() sends the broadcast and
 * then drains the main looper through Screens.idle. Preferences written through Screens.prefs are
 * the service's input, with facebook_url pointed at the server so every request stays on loopback.
 */
package com.pelnelia.fbwrapper;

import static com.pelnelia.fbwrapper.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelnelia.fbwrapper.services.Notifications;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void notifications_fromBootToTheNewestEntriesPosted() throws Exception {
        // Running async tasks inline on the calling thread lets their results be posted before
        // idle() returns; otherwise the background fetch could still be pending when the
        // assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Pairs of file name and body; the notifications list holds two links, newest first, and
        // only the first is expected to be posted.
        HttpServer server = serve("notifications.php", "<div id=notifications_list><a href=/story/2>Ann liked your photo</a><a href=/story/1>old</a></div>",
                "messages", "<div id=threadlist_rows><a href=/messages/read/?tid=5>Bob: lunch?</a></div>");
        prefs().putBoolean("notif_allow", true).putString("prefs_rss_sync", "30m").putString("facebook_url", base(server)).commit();
        boot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // "30m" becomes 30 × 60000 = 1,800,000 ms.
        assertEquals(30 * 60000, alarm.interval);
        assertEquals(Notifications.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Starting the service with the alarm's saved intent reproduces what happens when the
        // alarm fires; startCommand takes flags 0 and start id 1.
        Robolectric.buildService(Notifications.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        idle();
        // The notification list is posted under id 1 and messages under id 0, as the two lookups
        // assume.
        Notification news = shadowOf(notifications()).getNotification(1);
        assertEquals("Ann liked your photo", text(news));
        // The relative href /story/2 is expected to be resolved against the served base URL.
        assertEquals(base(server) + "/story/2", shadowOf(news.contentIntent).getSavedIntent().getStringExtra("notifUrl"));
        Notification message = shadowOf(notifications()).getNotification(0);
        assertEquals("Bob: lunch?", text(message));
        assertEquals(base(server) + "/messages/read/?tid=5", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("notifUrl"));
        // The action buttons are expected to point at fixed m.facebook.com pages rather than the
        // served base URL.
        assertEquals("https://m.facebook.com/notifications", shadowOf(news.actions[0].actionIntent).getSavedIntent().getStringExtra("notifUrl"));
        assertEquals("https://m.facebook.com/messages", shadowOf(message.actions[0].actionIntent).getSavedIntent().getStringExtra("notifUrl"));
        server.stop(0);
    }

    @Test
    public void nothingNew_nothingPosted() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A directory kept in hand, rather than Screens.serve, lets the page be rewritten between
        // runs while the same server keeps serving it.
        File pages = Files.createTempDirectory("pages").toFile();
        Files.write(new File(pages, "messages").toPath(), new byte[0]);
        Files.write(new File(pages, "notifications.php").toPath(), "<div id=notifications_list><a href=/s/1>Ann</a></div>".getBytes());
        // Port 0 lets the system pick a free port, and base() reads the bound port back.
        HttpServer server = pageserver.PageServer.start(pages, 0);
        prefs().putString("facebook_url", base(server)).commit();
        // The service is started directly rather than through an alarm, so notif_allow and the
        // interval are not needed here.
        Robolectric.buildService(Notifications.class).create().startCommand(0, 1);
        idle();
        assertEquals(1, shadowOf(notifications()).size());
        // Clearing the posted notifications means the next size check counts only what the second
        // run posts.
        notifications().cancelAll();
        // Same page as before: the already-seen entry must not be posted again.
        Robolectric.buildService(Notifications.class).create().startCommand(0, 2);
        idle();
        assertEquals(0, shadowOf(notifications()).size());
        // A new entry /s/2 replaces the old one, so the third run should post it under id 1.
        Files.write(new File(pages, "notifications.php").toPath(), "<div id=notifications_list><a href=/s/2>Cy</a></div>".getBytes());
        Robolectric.buildService(Notifications.class).create().startCommand(0, 3);
        idle();
        assertEquals("Cy", text(shadowOf(notifications()).getNotification(1)));
        server.stop(0);
    }

    @Test
    public void interval_followsTheSetting_defaultsToAnHour_offCancels() {
        // In SharedPreferences, putString with null is equivalent to remove, so the last case
        // tests the unset default.
        String[] values = {"debug", "5m", "30m", "1h", "3h", "6h", "12h", "1d", "5d", null};
        // Matches values by index, e.g. "debug" → 1 minute, "5d" → 5 × 1440 = 7200, unset → 60.
        long[] minutes = {1, 5, 30, 60, 180, 360, 720, 1440, 7200, 60};
        for (int i = 0; i < values.length; i++) {
            prefs().putBoolean("notif_allow", true).putString("prefs_rss_sync", values[i]).commit();
            boot();
            // String.valueOf turns the null case into "null" for the failure message.
            assertEquals(String.valueOf(values[i]), minutes[i] * 60000, alarms().getNextScheduledAlarm().interval);
        }
        // Turning notifications off and rebooting must leave no alarm scheduled.
        prefs().putBoolean("notif_allow", false).commit();
        boot();
        assertNull(alarms().getNextScheduledAlarm());
    }
}
