/*
 * Robolectric tests that start each wrapper screen with a given intent and preferences, then check
 * the address its web view loads, the views it shows and the intents it fires. The static helpers
 * from Screens (start, url, web, loaded, prefs, typePasscode, next, idle) carry every check:
 * preferences are committed before the screen starts, because each screen reads them as it is
 * created. Some tests start a screen again after changing a preference to check the other branch.
 * Dialog state is kept by ShadowAlertDialog across starts inside one test, so it is reset where a
 * later check must see only a new dialog.
 */
package com.pelnelia.fbwrapper;

import static com.pelnelia.fbwrapper.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nam.fbwrapper.pro.R;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.pelnelia.fbwrapper.util.ProcessUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one begins from the state returningUser prepares rather
        // than from what an earlier test left behind.
        returningUser();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void floating_loadsTheLink_orTheHomePage() {
        // With a view intent the given link loads as it is; with an empty intent the screen falls
        // back to the plain http home address.
        assertEquals("https://m.facebook.com/messages", url(start(Floating.class, view("https://m.facebook.com/messages"))));
        assertEquals("http://m.facebook.com", url(start(Floating.class, new Intent())));
    }

    @Test
    public void search_loadsTheResults() {
        // The search query becomes the q parameter of the top-results page, so "cats" gives
        // ?q=cats.
        assertEquals("http://m.facebook.com/search/top/?q=cats",
                url(start(SearchableActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cats"))));
    }

    @Test
    public void lock_inFloatingAndSubPage() throws Exception {
        prefs().putBoolean("security_enable", true).putString("password", HashUtils.sha1Hex("1234")).commit();
        Floating floating = start(Floating.class, new Intent());
        // A wrong code leaves the dialog showing; only the stored SHA-1 of "1234" opens the lock.
        assertTrue(typePasscode("0000").isShowing());
        typePasscode("1234");
        assertEquals(View.GONE, floating.findViewById(R.id.security_floating).getVisibility());

        ((MetalApp) RuntimeEnvironment.getApplication()).setLastPauseTime(System.currentTimeMillis() - 6 * 60000);
        SubPageActivity away = start(SubPageActivity.class, new Intent().putExtra("url", "https://m.facebook.com/me"));
        assertEquals(View.VISIBLE, away.findViewById(R.id.security_overlay).getVisibility());
        typePasscode("1234");
        assertEquals(View.GONE, away.findViewById(R.id.security_overlay).getVisibility());
        // Clears the dialog recorded by the earlier unlock, so the null check below can only see a
        // dialog raised by the start that follows.
        ShadowAlertDialog.reset();
        ((MetalApp) RuntimeEnvironment.getApplication()).setLastPauseTime(System.currentTimeMillis());
        start(SubPageActivity.class, new Intent().putExtra("url", "https://m.facebook.com/me"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void subPage_loadsWhatItIsGiven_andCloses() {
        SubPageActivity page = start(SubPageActivity.class, new Intent().putExtra("url", "https://m.facebook.com/me"));
        assertEquals("https://m.facebook.com/me", url(page));
        // One progress event comes from a different web view and one reaches 100 on the page's own
        // view; after them the toolbar title is the loaded address.
        shadowOf(web(page)).getWebChromeClient().onProgressChanged(new WebView(page), 10);
        shadowOf(web(page)).getWebChromeClient().onProgressChanged(web(page), 100);
        assertEquals("https://m.facebook.com/me", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        Uri[] chosen = new Uri[1];
        page.openFileChooser(uri -> chosen[0] = uri, "image/*", "");
        Uri photo = Uri.parse("content://media/7");
        // Feeds a result back to the chooser activity the page started; the picked content URI
        // must reach the callback passed to openFileChooser.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0]);
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());

        assertEquals("https://m.facebook.com/groups/2", url(start(SubPageActivity.class, view("https://m.facebook.com/groups/2"))));
        // From shared text only the link is kept and percent-encoded into the u parameter, and t
        // stays empty.
        assertEquals("http://m.facebook.com/sharer.php?&u=https%3A%2F%2Fa.example%2Fx&t=", url(start(SubPageActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see https://a.example/x"))));
        assertEquals("http://m.facebook.com/photos/upload", url(start(SubPageActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"))));
        assertEquals("https://m.facebook.com/search/", url(start(SubPageActivity.class,
                new Intent("com.nam.fbwrapper.SubPageActivity.ACTION_SEARCH"))));
        SubPageActivity note = start(SubPageActivity.class, new Intent("com.google.android.gms.actions.CREATE_NOTE").putExtra(Intent.EXTRA_TEXT, "50% \"off\""));
        loaded(note, "http://m.facebook.com/");
        // The note text is written into the page by a script URL: "%" becomes "%25" and each quote
        // is escaped with a backslash, so 50% "off" ends as 50%25 \"off\".
        assertTrue(url(note).endsWith("innerHTML=\"50%25 \\\"off\\\"\";})()"));
        SubPageActivity empty = start(SubPageActivity.class, new Intent("com.google.android.gms.actions.CREATE_NOTE"));
        loaded(empty, "http://m.facebook.com/");
        // Without note text no script naming xc_message is run.
        assertFalse(url(empty).contains("xc_message"));
        // Loading the dialog-return address counts as the end of the share, and the page finishes.
        loaded(note, "https://www.facebook.com/dialog/return/close#_=_");
        assertTrue(note.isFinishing());
    }

    @Test
    public void videoPost_showsTheDesktopSiteZoomed() throws Exception {
        VideoPostActivity video = start(VideoPostActivity.class, new Intent());
        assertEquals("https://facebook.com", url(video));
        loaded(video, "https://facebook.com/");
        // Reads desktop.css from the source assets, so the test must run from the project root;
        // the injected script must carry the file's exact Base64 text.
        assertTrue(url(video).contains(java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/assets/desktop.css")))));
        assertEquals(View.GONE, video.findViewById(R.id.progressBarFloat).getVisibility());
    }

    @Test
    public void twitter_homeBySiteMode_drawerMenusAndSharing() {
        TwitterWrapper twitter = start(TwitterWrapper.class, new Intent());
        assertEquals("https://m.twitter.com", url(twitter));
        NavigationView drawer = (NavigationView) twitter.findViewById(R.id.navigation_view);
        // Item ids and paths are paired by index: each drawer item must load the mobile site plus
        // the path at the same position.
        int[] items = {R.id.menu_items_notifications, R.id.menu_item_discover, R.id.menu_item_profile, R.id.menu_item_messages, R.id.menu_favorites};
        String[] pages = {"/i/connect", "/i/discover", "/account", "/messages", "/favorites"};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals("https://m.twitter.com" + pages[i], url(twitter));
        }
        twitter.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals("https://m.twitter.com/search", url(twitter));
        loaded(twitter, "https://m.twitter.com/search");
        // After the search page loads, a script that decodes Base64 with atob is run in it.
        assertTrue(url(twitter).contains("atob"));
        drawer.getMenu().performIdentifierAction(R.id.menu_preferences, 0);
        assertEquals("com.pelnelia.fbwrapper.preferences.FacebookPreferences", next().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.menu_item_facebook, 0);
        assertTrue(twitter.isFinishing());

        // In desktop mode the host becomes www and notifications load /i/notifications, not the
        // mobile /i/connect.
        prefs().putString("prefs_mobile_site", "desktop").commit();
        twitter = start(TwitterWrapper.class, new Intent());
        ((NavigationView) twitter.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_items_notifications, 0);
        assertEquals("https://www.twitter.com/i/notifications", url(twitter));
        // The subject goes into text and the link into url, each percent-encoded, so "a&b" becomes
        // a%26b.
        assertEquals("http://twitter.com/share?text=a%26b&url=https%3A%2F%2Fa.example%2Fx", url(start(TwitterWrapper.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see https://a.example/x").putExtra(Intent.EXTRA_SUBJECT, "a&b"))));
        // Text holding only a link gives an empty text and the whole link encoded, "&" included.
        assertEquals("http://twitter.com/share?text=&url=https%3A%2F%2Fa.example%2F%3Fa%26b", url(start(TwitterWrapper.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://a.example/?a&b"))));
    }

    @Test
    public void links_stayOpenInASubPageOrInTheBrowser() {
        FbWrapper screen = start(FbWrapper.class, new Intent());
        WebView web = web(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Site pages and image-host addresses stay in the web view; another web link opens a
        // SubPageActivity with the address in its "url" extra.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/me"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://scontent.xx.fbcdn.net/a.jpg"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/story"));
        Intent opened = next();
        assertEquals(SubPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://news.example/story", opened.getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example"));
        // A mailto link is handed out as a plain ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next().getAction());

        // With custom link opening off, the same link goes out as a view intent whose data is the
        // link.
        prefs().putBoolean("prefs_open_links_custom", false).commit();
        client = shadowOf(web(start(FbWrapper.class, new Intent()))).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/story"));
        assertEquals("https://news.example/story", next().getDataString());

        prefs().putBoolean("prefs_open_links_inside", true).commit();
        client = shadowOf(web(start(TwitterWrapper.class, new Intent()))).getWebViewClient();
        // With links kept inside on, the Twitter screen lets the web view load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://news.example/story"));
    }

    @Test
    public void webView_backImagesFullscreenProxyAndOrbot() throws Exception {
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = "org.torproject.android";
        // Installs a fake package under the Tor client's name so the screen offers to start it
        // once the proxy is on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(orbot);
        prefs().putBoolean("prefs_block_images", true).putBoolean("prefs_fullscreen", true).putBoolean("prefs_enable_proxy", true)
                .putString("prefs_proxy_host", "localhost").putString("prefs_proxy_port", "9050").commit();
        FbWrapper screen = start(FbWrapper.class, new Intent());
        assertTrue(web(screen).getSettings().getBlockNetworkImage());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Proxy settings end up as JVM-wide system properties; the port set here is read back from
        // https.proxyPort.
        assertEquals("9050", System.getProperty("https.proxyPort"));
        // The hosts are cleared at once because these properties outlive the test and would route
        // later network use in the same JVM through the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("https.proxyHost");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start Orbot?", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work is posted to the main looper, so it is run before the started intent
        // is checked.
        idle();
        assertEquals("org.torproject.android.START_TOR", next().getAction());

        // The first NUL-separated field of /proc/self/cmdline is the path of the running java
        // binary, which findProcessId must find with an id above zero; this needs a Linux /proc.
        String java = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline")), "UTF-8").split("\0")[0];
        assertTrue(ProcessUtils.findProcessId(java) > 0);
        // No tor process runs under test, so the lookup gives -1.
        assertEquals(-1, ProcessUtils.findProcessId("/data/data/org.torproject.android/app_bin/tor"));

        shadowOf(web(screen)).setCanGoBack(true);
        screen.onBackPressed();
        // With history to go back to, back goes back once in the web view instead of leaving the
        // screen.
        assertEquals(1, shadowOf(web(screen)).getGoBackInvocations());
    }

    @Test
    public void savedState_isRestoredUnderThirtyMinutes() {
        Bundle state = new Bundle();
        // A state saved 29 minutes ago is restored, so the fresh screen loads nothing.
        state.putLong("_instance_save_state_time", System.currentTimeMillis() - 29 * 60000);
        FbWrapper restored = Robolectric.buildActivity(FbWrapper.class, new Intent(Intent.ACTION_VIEW)).create(state).get();
        assertNull(url(restored));
        state.putLong("_instance_save_state_time", System.currentTimeMillis() - 31 * 60000);
        // At 31 minutes the state counts as stale and the home page is loaded again.
        FbWrapper stale = Robolectric.buildActivity(FbWrapper.class, new Intent(Intent.ACTION_VIEW)).create(state).get();
        assertEquals("https://m.facebook.com", url(stale));
        Bundle saved = new Bundle();
        Robolectric.buildActivity(FbWrapper.class, new Intent(Intent.ACTION_VIEW)).setup().saveInstanceState(saved);
        // Saving state stamps the current time; a stamp less than a minute old shows it is written
        // on each save.
        assertTrue(System.currentTimeMillis() - saved.getLong("_instance_save_state_time") < 60000);
    }
}
