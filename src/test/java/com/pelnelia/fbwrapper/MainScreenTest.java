/*
 * Robolectric tests of the main screens, driven through the helpers imported from Screens. Each
 * test sets preferences and starts FbWrapper, a subclass or SubPageActivity. It then simulates
 * page loads, clicks or page callbacks. Finally it checks the URL reported by url(), drawer and
 * menu state, stored preferences, posted notifications or the next started activity. Tests that
 * need real HTTP start a local server and stop it at the end.
 */
package com.pelnelia.fbwrapper;

import static com.pelnelia.fbwrapper.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nam.fbwrapper.pro.R;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.pelnelia.fbwrapper.util.MetalInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import pageserver.PageServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Every test starts from the state returningUser() prepares.
     */
    @Before
    public void setUp() {
        returningUser();
    }

    /**
     * Reads the badge text that FbFragmentActivity.showCount writes into the drawer item's action
     * view.
     */
    private static String count(FbWrapper screen, int item) {
        NavigationView drawer = (NavigationView) screen.findViewById(R.id.navigation_view);
        return ((TextView) drawer.getMenu().findItem(item).getActionView()).getText().toString();
    }

    @Test
    public void countsAndPicture_showWhatThePageReports() throws Exception {
        FbFragmentActivity screen = start(FbFragmentActivity.class, new Intent());
        loaded(screen, "https://m.facebook.com/");
        // Once a page has finished, the badge script must be the latest load.
        assertEquals(FbFragmentActivity.BADGE_SCRIPT, url(screen));
        // Gets the object registered as "Metal" and calls it directly, as the page script would.
        MetalInterface page = (MetalInterface) shadowOf(web(screen)).getJavascriptInterface("Metal");
        page.onRequestsUpdate("3");
        // "3+" is not a plain number, and the check below expects the messages badge to show "0".
        page.onMessagesUpdate("3+");
        page.onNotificationsUpdate("12");
        // Lets any UI work posted by the interface run before the badges are read.
        idle();
        assertEquals("3", count(screen, R.id.menu_item_requests));
        assertEquals("0", count(screen, R.id.menu_item_messages));
        assertEquals("12", count(screen, R.id.menu_items_notifications));

        // Serves the drawable folder on a free port (0) so the picture download reads a real PNG
        // over HTTP.
        HttpServer server = PageServer.start(new File("src/main/res/drawable-xhdpi"), 0);
        ImageView picture = (ImageView) ((NavigationView) screen.findViewById(R.id.navigation_view))
                .getHeaderView(0).findViewById(R.id.profile_picture);
        // Kept so the change can be detected, since the download finishes on a background thread.
        Drawable placeholder = picture.getDrawable();
        page.onProfilePicture(base(server) + "/ic_people_white_24dp.png");
        waitFor(() -> picture.getDrawable() != placeholder);
        server.stop(0);
    }

    @Test
    public void siteMode_loadsItsBaseUrl_withItsUserAgent() {
        // Rows are the preference value, the expected base URL and a substring of the user agent.
        // Mobile is in MOBILE_AGENT, X11 in DESKTOP_AGENT and Nokia in BASIC_AGENT, so "zero" must
        // pick the desktop agent.
        String[][] modes = {{"auto", "https://m.facebook.com", "Mobile"}, {"mobile", "https://m.facebook.com", "Mobile"},
                {"desktop", "https://m.facebook.com", "Mobile"}, {"zero", "https://0.facebook.com", "X11"},
                {"basic", "https://m.facebook.com", "Nokia"}, {"onion", "https://facebookcorewwwi.onion", "Mobile"}};
        for (String[] mode : modes) {
            prefs().putString("prefs_mobile_site", mode[0]).commit();
            FbWrapper screen = start(FbWrapper.class, new Intent());
            // The mode name is the assertion message, so a failure names its row.
            assertEquals(mode[0], mode[1], url(screen));
            assertTrue(mode[0], web(screen).getSettings().getUserAgentString().contains(mode[2]));
        }
    }

    @Test
    public void drawerItems_loadTheirPages_orOpenTheirScreens() {
        FbWrapper screen = start(FbWrapper.class, new Intent());
        NavigationView drawer = (NavigationView) screen.findViewById(R.id.navigation_view);
        // Each menu id with the path expected after the base URL; the news feed's empty path means
        // the base URL itself.
        Object[][] pages = {{R.id.menu_item_messages, "/messages"}, {R.id.menu_items_notifications, "/notifications.php"},
                {R.id.menu_item_requests, "/findfriends"}, {R.id.menu_item_profile, "/me"}, {R.id.menu_item_search, "/search"},
                {R.id.menu_groups, "/groups/?category=membership"}, {R.id.menu_pages, "/pages/launchpoint"},
                {R.id.menu_on_day, "/onthisday"}, {R.id.menu_online, "/buddylist"}, {R.id.menu_fbsettings, "/bookmarks"},
                {R.id.menu_item_newsfeed, ""}};
        for (Object[] page : pages) {
            drawer.getMenu().performIdentifierAction((Integer) page[0], 0);
            assertEquals("https://m.facebook.com" + page[1], url(screen));
        }
        // Items that start another activity, given by class name under com.pelnelia.fbwrapper.
        Object[][] screens = {{R.id.menu_preferences, "preferences.FacebookPreferences"}, {R.id.menu_about, "tutorials.AboutActivity"},
                {R.id.menu_voice, "tutorials.VoiceGuide"}, {R.id.menu_item_twitter, "TwitterWrapper"}};
        for (Object[] item : screens) {
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            // Runs posted work so the start is recorded before next() reads it.
            idle();
            assertEquals("com.pelnelia.fbwrapper." + item[1], next().getComponent().getClassName());
        }
        // Clicking the drawer header opens the login screen.
        drawer.getHeaderView(0).performClick();
        assertEquals("com.pelnelia.fbwrapper.facebooklogin.NewLoginActivity", next().getComponent().getClassName());
    }

    @Test
    public void incomingIntents_loadTheirPages() {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look https://a.example/?a&b");
        assertEquals("https://m.facebook.com/sharer.php?&u=https%3A%2F%2Fa.example%2F%3Fa%26b&t=", url(start(FbWrapper.class, share)));
        assertEquals("https://m.facebook.com/search/top/?q=cats", url(start(FbWrapper.class, new Intent().putExtra("query", "cats"))));
        // A notification URL and a VIEW intent's data are both loaded unchanged.
        assertEquals("https://m.facebook.com/notifications", url(start(FbWrapper.class, new Intent().putExtra("notifUrl", "https://m.facebook.com/notifications"))));
        assertEquals("https://m.facebook.com/groups/1", url(start(FbWrapper.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/groups/1")))));

        // A note first loads the base URL; only after that page finishes does a load follow that
        // carries xc_message and the encoded note text.
        FbWrapper note = start(FbWrapper.class, new Intent("com.google.android.gms.actions.CREATE_NOTE").putExtra(Intent.EXTRA_TEXT, "dear <b>"));
        assertEquals("https://m.facebook.com", url(note));
        loaded(note, "https://m.facebook.com/");
        assertTrue(url(note).contains("xc_message") && url(note).contains("ZGVhciA8Yj4="));
        // Without note text, the finished page triggers no xc_message load.
        note = start(FbWrapper.class, new Intent("com.google.android.gms.actions.CREATE_NOTE"));
        loaded(note, "https://m.facebook.com/");
        assertFalse(url(note).contains("xc_message"));

        Uri image = Uri.parse("content://media/1");
        FbWrapper upload = start(FbWrapper.class, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
        // The image share opens the upload page over http, not https.
        assertEquals("http://m.facebook.com/photos/upload", url(upload));
        loaded(upload, "http://m.facebook.com/photos/upload");
        // Finishing that page must trigger a load containing _5rpp.
        assertTrue(url(upload).contains("_5rpp"));
        Uri[][] chosen = new Uri[1][];
        // Called with null params, the chooser must answer at once with the shared image instead
        // of starting an intent.
        assertTrue(upload.openFileChooser(uris -> chosen[0] = uris, null));
        assertEquals(image, chosen[0][0]);
    }

    @Test
    public void pins_areSavedListedOpenedAndRemoved() {
        FbWrapper screen = start(FbWrapper.class, new Intent());
        Menu pins = ((NavigationView) screen.findViewById(R.id.navigation_pins)).getMenu();
        // With no pins saved, remove shows a message instead of a list.
        pins.performIdentifierAction(R.id.pins_remove, 0);
        idle();
        assertTrue(shows(screen.getWindow().getDecorView(), "You have no pins to remove"));

        // Pushes the history entry "Facebook" with no page loaded; adding a pin then writes no
        // saved key.
        shadowOf(web(screen)).pushEntryToHistory("Facebook");
        pins.performIdentifierAction(R.id.pins_add, 0);
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).contains("saved"));

        String group = "https://m.facebook.com/messages/1";
        screen.loadUrl(group);
        pins.performIdentifierAction(R.id.pins_add, 0);
        idle();
        // Pins are stored as a JSON array of key/value objects, and here both fields are the page
        // URL.
        assertEquals("[{\"key\":\"" + group + "\",\"value\":\"" + group + "\"}]",
                PreferenceManager.getDefaultSharedPreferences(screen).getString("saved", null));
        // The first pin appears at index 2 of the pin menu.
        assertEquals(group, pins.getItem(2).getTitle().toString());
        // Moves to another page so that tapping the pin below has to load the pinned URL again.
        screen.loadUrl("https://m.facebook.com/me");
        ((MenuBuilder) pins).performItemAction(pins.getItem(2), 0);
        idle();
        assertEquals(group, url(screen));

        pins.performIdentifierAction(R.id.pins_remove, 0);
        idle();
        // The remove dialog lists the pins. Clicking row 0 leaves the saved key as an empty array
        // rather than removing it.
        android.support.v7.app.AlertDialog remove = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        remove.getListView().performItemClick(null, 0, 0);
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(screen).getString("saved", null));
    }

    /**
     * Base64 of an asset file; the theme checks look for this text inside the injected URL.
     */
    private static String css(String asset) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File("src/main/assets", asset).toPath()));
    }

    @Test
    public void themes_colourTheToolbar_andInjectTheirCss() throws Exception {
        // Rows are the theme value, its CSS asset and the expected background as ARGB hex.
        String[][] themes = {{"dark", "facebookdark.css", "FF212121"}, {"amoled", "facebookamoled.css", "FF000000"},
                {"light", "default.css", "FFF3F3F3"}};
        for (String[] theme : themes) {
            prefs().putString("int_theme", theme[0]).commit();
            FbWrapper screen = start(FbWrapper.class, new Intent());
            // 0xFF212121 is 4280361249, above Integer.MAX_VALUE, so Integer.parseInt would throw.
            // Parsing as long and casting gives the same bits as the int -14606047 that
            // ColorDrawable returns.
            int colour = (int) Long.parseLong(theme[2], 16);
            assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor());
            assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.overview_coordinator_layout).getBackground()).getColor());
            loaded(screen, "https://m.facebook.com/");
            // Both the main screen and a SubPageActivity must inject the theme's CSS after a
            // finished page.
            assertTrue(theme[0], url(screen).contains(css(theme[1])));
            SubPageActivity page = start(SubPageActivity.class, new Intent().putExtra("url", "https://m.facebook.com/me"));
            loaded(page, "https://m.facebook.com/me");
            assertTrue(theme[0], url(page).contains(css(theme[1])));
        }
        // After the loop the theme is light, whose toolbar text must be black.
        Toolbar toolbar = (Toolbar) start(FbWrapper.class, new Intent()).findViewById(R.id.toolbar);
        assertEquals(Color.BLACK, find(toolbar, TextView.class, v -> true).getCurrentTextColor());

        // The default theme gives the blue toolbar, and prefs_sticky adds fixedbar.css.
        prefs().putString("int_theme", "default").putBoolean("prefs_sticky", true).putBoolean("int_material", true)
                .putString("prefs_mobile_site", "basic").commit();
        FbWrapper screen = start(FbWrapper.class, new Intent());
        assertEquals(screen.getResources().getColor(R.color.blue_primary),
                ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor());
        // Loads about:blank, then fires onPageFinished by hand, so a URL containing the CSS can
        // only come from the finish handler.
        screen.loadUrl("about:blank");
        shadowOf(web(screen)).getWebViewClient().onPageFinished(web(screen), "https://m.facebook.com/");
        assertTrue(url(screen).contains(css("fixedbar.css")));
    }

    @Test
    public void floatingButtonAndMenus_runTheirActions() {
        prefs().putBoolean("prefs_fullscreen", true).commit();
        FbWrapper screen = start(FbWrapper.class, new Intent());
        View fab = screen.findViewById(R.id.fab);
        View bar = screen.findViewById(R.id.fabtoolbar);
        DrawerLayout drawers = (DrawerLayout) screen.findViewById(R.id.layout_main);
        // The button and its toolbar swap visibility: clicking the button shows the bar, and close
        // hides it again.
        fab.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
        screen.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        screen.findViewById(R.id.call).performClick();
        // frames() runs before each drawer check, so the drawer has finished opening when
        // isDrawerOpen is read.
        frames(screen);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        screen.findViewById(R.id.pins).performClick();
        frames(screen);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        // Scrolled to 500 first, so that to_top's reset to 0 is visible.
        web(screen).scrollTo(0, 500);
        screen.findViewById(R.id.to_top).performClick();
        assertEquals(0, web(screen).getScrollY());

        // Popup item ids with the path each must load.
        Object[][] pages = {{R.id.action_search, "/search"}, {R.id.action_most_recent, "/home.php?sk=h_chr"},
                {R.id.action_top_stories, "/home.php?sk=h_nor"}};
        for (Object[] page : pages) {
            fab.performLongClick();
            tapPopupItem((Integer) page[0]);
            assertEquals("https://m.facebook.com" + page[1], url(screen));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
            // The search row sends action_jump as its second action, and the other rows send their
            // own id again. Either way the URL must still be the page chosen from the popup.
            screen.onOptionsItemSelected(new RoboMenuItem((Integer) page[0] == R.id.action_search ? R.id.action_jump : (Integer) page[0]));
            assertEquals("https://m.facebook.com" + page[1], url(screen));
        }
        // One action_refresh per row gives three reloads; the menu button's refresh makes four.
        assertEquals(3, shadowOf(web(screen)).getReloadInvocations());
        screen.findViewById(R.id.menu).performClick();
        tapPopupItem(R.id.action_refresh);
        assertEquals(4, shadowOf(web(screen)).getReloadInvocations());
        fab.performLongClick();
        tapPopupItem(R.id.action_share);
        // The next start is a chooser whose wrapped intent carries the current URL, as
        // BaseActivity.shareCurrentPage builds it.
        assertEquals(url(screen), next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        fab.performLongClick();
        tapPopupItem(R.id.action_upload);
        assertEquals(VideoPostActivity.class.getName(), next().getComponent().getClassName());
        drawers.closeDrawers();
        // action_save opens the end drawer, which holds the pins.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        frames(screen);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        fab.performLongClick();
        tapPopupItem(R.id.action_exit);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lock_opensOnlyForTheRightPasscode_andCancelCloses() throws Exception {
        // The passcode is stored as its SHA-1 hex, the same form FacebookPreferences writes.
        prefs().putBoolean("security_enable", true).putString("password", HashUtils.sha1Hex("1234")).commit();
        FbWrapper screen = start(FbWrapper.class, new Intent());
        View overlay = screen.findViewById(R.id.security_overlay);
        // A wrong code keeps both the dialog and the overlay; the right one dismisses both.
        assertTrue(typePasscode("9999").isShowing());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(typePasscode("1234").isShowing());
        assertEquals(View.GONE, overlay.getVisibility());

        FbWrapper cancelled = start(FbWrapper.class, new Intent());
        // Cancelling the lock dialog finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void updateCheck_notifiesOnlyWhenAvailable() throws Exception {
        // Runs AsyncTasks inline, so the update check completes within start().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");
        // Two JSON answers: one not available, and one available with a link.
        HttpServer server = serve("none.html", "{\"available\":false,\"link\":\"x\"}",
                "metal2.html", "{\"available\":true,\"link\":\"https://example.org/metal.apk\"}");
        prefs().putString("update_url", base(server) + "/none.html").commit();
        start(FbWrapper.class, new Intent());
        // Notification 10 is posted only for the available answer, and its content intent opens
        // that answer's link.
        assertNull(shadowOf(notifications).getNotification(10));
        prefs().putString("update_url", base(server) + "/metal2.html").commit();
        start(FbWrapper.class, new Intent());
        server.stop(0);
        List<Intent> opened = shadowOf(shadowOf(notifications).getNotification(10).contentIntent).getSavedIntents().length > 0
                ? Arrays.asList(shadowOf(shadowOf(notifications).getNotification(10).contentIntent).getSavedIntents()) : null;
        assertEquals("https://example.org/metal.apk", opened.get(opened.size() - 1).getDataString());
    }

    @Test
    public void notificationBar_isOngoing_andItsButtonsOpenFloating() {
        start(FbWrapper.class, new Intent());
        // Notification 11 is the ongoing bar.
        Notification bar = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification")).getNotification(11);
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflates the bar's RemoteViews into a real view so its buttons can be clicked.
        View shown = bar.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        int[] buttons = {R.id.button_notifications, R.id.button_messages, R.id.button_requests, R.id.button_news};
        String[] pages = {"notifications", "messages", "findfriends", ""};
        for (int i = 0; i < buttons.length; i++) {
            shown.findViewById(buttons[i]).performClick();
            Intent opened = next();
            assertEquals(Floating.class.getName(), opened.getComponent().getClassName());
            assertEquals("http://m.facebook.com/" + pages[i], opened.getDataString());
        }
    }

    @Test
    public void scrolling_hidesTheButtonDown_showsItUp_contentUnderTheBar() {
        FbWrapper screen = start(FbWrapper.class, new Intent());
        View content = screen.findViewById(R.id.swipe_refresh);
        // The content uses PatchedScrollingViewBehaviour and starts exactly at the bottom of the
        // toolbar's parent, so it sits below the bar rather than behind it.
        assertTrue(((CoordinatorLayout.LayoutParams) content.getLayoutParams()).getBehavior() instanceof PatchedScrollingViewBehaviour);
        int barBottom = ((View) screen.findViewById(R.id.toolbar).getParent()).getBottom();
        assertTrue(barBottom > 0 && content.getTop() == barBottom);

        prefs().putBoolean("prefs_fullscreen", true).commit();
        screen = start(FbWrapper.class, new Intent());
        CoordinatorLayout coordinator = (CoordinatorLayout) screen.findViewById(R.id.overview_coordinator_layout);
        content = screen.findViewById(R.id.swipe_refresh);
        View fab = screen.findViewById(R.id.fab);
        // In fullscreen, a nested scroll of 40 down must hide the button as INVISIBLE, and 40 up
        // must show it again.
        assertTrue(coordinator.onStartNestedScroll(content, content, View.SCROLL_AXIS_VERTICAL));
        coordinator.onNestedScroll(content, 0, 40, 0, 0);
        idle();
        assertEquals(View.INVISIBLE, fab.getVisibility());
        coordinator.onNestedScroll(content, 0, -40, 0, 0);
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
