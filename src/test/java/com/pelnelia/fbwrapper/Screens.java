/*
 * Static helpers, imported by the Robolectric tests, that start screens, advance the main looper
 * and inspect what screens show or load. start runs an activity through its lifecycle and then
 * idles. web, url and loaded read the WebView's shadow and report page loads to its client. serve
 * and base stand up a loopback page server, while find and shows search view trees, which
 * tapPopupItem and typePasscode use to act on the top window or dialog. Most helpers that act call
 * idle afterwards so posted work runs before the caller asserts.
 */
package com.pelnelia.fbwrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nam.fbwrapper.pro.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import pageserver.PageServer;

/** Starts screens as Android does and reads what their web views were handed. */
final class Screens {
    /**
     * Each call returns a fresh editor on the default preferences, and nothing is stored until the
     * caller commits.
     */
    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** A returning user: intro seen, drawer shown, no update server reachable. */
    static void returningUser() {
        prefs().putBoolean("first_run", false).putBoolean("drawer_shown_opened", true)
                .putString("update_url", "http://localhost:1/none").commit();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // FbWrapper and its subclasses get ACTION_VIEW when the intent has no action; an intent
        // that already has one keeps it, and other screens are untouched.
        if (intent.getAction() == null && FbWrapper.class.isAssignableFrom(screen)) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        // setup() takes the activity through create, start, post-create, resume and visible in
        // that order.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static WebView web(Activity activity) {
        // Returns null on a screen without R.id.webview.
        return (WebView) activity.findViewById(R.id.webview);
    }

    static String url(Activity activity) {
        // The shadow records the last argument given to loadUrl; no page is fetched.
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** The page finished loading, as the web view reports it. */
    static void loaded(Activity activity, String url) {
        // The shadow WebView never loads pages, so the client's onPageFinished is called by hand;
        // this throws if the screen set no client.
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), url);
        idle();
    }

    static void idle() {
        // The paused looper advances its clock by one second and runs what falls due, so a task
        // posted with a two-second delay needs two calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets animations that move on each drawn frame, such as the drawers', run to their end. */
    static void frames(Activity activity) {
        // Each round runs due tasks and then forces a draw pass onto a 1×1 bitmap, giving
        // frame-driven animations three steps to finish.
        for (int i = 0; i < 3; i++) {
            idle();
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    static Intent next() {
        // Takes the oldest recorded startActivity intent off the queue, or null if none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about five seconds plus looper idles), then asserts,
        // so a condition that never holds fails rather than hangs.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Serves the given files (name, content, name, content, …) on loopback; returns the base URL. */
    static HttpServer serve(String... files) throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        // Arguments are read in name and content pairs, so an odd count throws on the last name.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(folder, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
        }
        return PageServer.start(folder, 0);
    }

    static String base(HttpServer server) {
        // Uses the port actually bound, which matters because serve asks for port 0.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Whether a view under root shows the given text. */
    static boolean shows(View root, String text) {
        // contentEquals compares characters, so styled text matches too, but only the whole text
        // matches.
        return find(root, TextView.class, v -> text.contentEquals(v.getText())) != null;
    }

    static <V extends View> V find(View root, Class<V> type, Predicate<V> test) {
        // Depth-first and root first: returns the first match in child order, or null when nothing
        // matches.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the item of the popup menu that shows last on screen. */
    static void tapPopupItem(int id) {
        // Reads, by reflection, the root views of every open window; the last added is taken as
        // the popup, being the topmost.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // The first ListView in that window holds the menu items; a window without one makes the
        // loop throw.
        ListView list = find(windows.get(windows.size() - 1), ListView.class, v -> true);
        for (int i = 0; i < list.getCount(); i++) {
            // Every item with the id is clicked, and a null view is passed because the click
            // handling needs only the position.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** Types a passcode into the lock dialog that shows last and presses unlock. */
    static AlertDialog typePasscode(String passcode) {
        // The most recent android.app.AlertDialog shown is taken as the lock dialog, and its first
        // EditText receives the passcode.
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        find(lock.getWindow().getDecorView(), EditText.class, v -> true).setText(passcode);
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return lock;
    }
}
