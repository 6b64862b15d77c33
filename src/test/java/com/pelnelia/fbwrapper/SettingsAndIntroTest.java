/*
 * Exercises the intro and guide slides, the rate, share and pro prompts with their launch
 * counters, the Amazon device check, the settings screen, login and licences. Each test presets
 * preferences (default or named files) or launches a screen. It then checks what was started
 * through Screens.next, what dialogs appeared through ShadowDialog, or what ended up in
 * preferences. getStarted and slides both reach the AppIntro ViewPager: getStarted jumps to a
 * slide without animation and then clicks the button labelled "Get started".
 */
package com.pelnelia.fbwrapper;

import static com.pelnelia.fbwrapper.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RatingBar;

import com.nam.fbwrapper.pro.R;
import com.pelnelia.fbwrapper.facebooklogin.NewLoginActivity;
import com.pelnelia.fbwrapper.preferences.FacebookPreferences;
import com.pelnelia.fbwrapper.services.NotificationsReceiver;
import com.pelnelia.fbwrapper.tutorials.AboutActivity;
import com.pelnelia.fbwrapper.tutorials.AppIntro;
import com.pelnelia.fbwrapper.tutorials.ProPrompt;
import com.pelnelia.fbwrapper.tutorials.RatePrompt;
import com.pelnelia.fbwrapper.tutorials.SharePrompt;
import com.pelnelia.fbwrapper.tutorials.VoiceGuide;
import com.pelnelia.fbwrapper.util.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndIntroTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Shows the slide at index and taps its get-started button. */
    private static void getStarted(android.app.Activity intro, int index) {
        ((ViewPager) intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager)).setCurrentItem(index, false);
        // The page change is posted to the looper, so it is drained before the button is searched
        // for.
        idle();
        // A slide without a "Get started" button makes find return null and this line throw.
        find(intro.getWindow().getDecorView(), Button.class, b -> "Get started".contentEquals(b.getText())).performClick();
    }

    private static int slides(android.app.Activity intro) {
        return ((ViewPager) intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager)).getAdapter().getCount();
    }

    @Test
    public void intro_onFirstRun_getStartedOrDoneEndsIt_doneOpensLogin() {
        // No first_run flag is stored, so the main screen is expected to start AppIntro.
        start(FbWrapper.class, new Intent());
        assertEquals(AppIntro.class.getName(), next().getComponent().getClassName());
        // next() yields only an intent, so the intro is built separately to be driven.
        AppIntro intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        assertEquals(4, slides(intro));
        // Index 3 is the last of the four slides.
        getStarted(intro, 3);
        assertTrue(intro.isFinishing());
        // Reading with default true means a false result proves first_run was written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("first_run", true));

        // Clearing preferences restores the first-run state so the done button path starts fresh.
        prefs().clear().commit();
        intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(NewLoginActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("first_run", true));
    }

    @Test
    public void aboutAndVoiceGuide_getStartedOpenLicencesAndVoiceAssist() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(2, slides(about));
        // Index 1 is the second and last of the two About slides.
        getStarted(about, 1);
        assertEquals(LicensesActivity.class.getName(), next().getComponent().getClassName());
        VoiceGuide voice = Robolectric.buildActivity(VoiceGuide.class).setup().get();
        getStarted(voice, 0);
        assertEquals("android.intent.action.VOICE_ASSIST", next().getAction());
        // From here on, startActivity throws when no activity resolves the intent, so the second
        // tap takes the no-assistant path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        getStarted(voice, 0);
        assertEquals(voice.getString(R.string.no_voice_assistant), ShadowToast.getTextOfLatestToast());
        voice.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(voice.isFinishing());
    }

    @Test
    public void prompts_rateAfterFive_shareAfterFifteen_proAfterTen() {
        returningUser();
        // Counters are preset so that this one launch brings up both the rating and the share
        // prompt.
        app().getSharedPreferences("apprater_1", 0).edit().putLong("new_launch_1", 5).commit();
        app().getSharedPreferences("app", 0).edit().putLong("share_count_1", 14).commit();
        start(FbWrapper.class, new Intent());
        // The rating prompt is the first platform AlertDialog shown; five stars and the positive
        // button are expected to open the store page.
        AlertDialog rating = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        find(rating.getWindow().getDecorView(), RatingBar.class, r -> true).setRating(5);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.nam.fbwrapper.pro", next().getDataString());
        // The share prompt is a support-library dialog; reduce keeps the last one shown.
        android.support.v7.app.AlertDialog share = (android.support.v7.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.support.v7.app.AlertDialog).reduce((a, b) -> b).get();
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent sharer = next();
        assertEquals(SubPageActivity.class.getName(), sharer.getComponent().getClassName());
        assertTrue(sharer.getStringExtra("url").contains("sharer.php"));

        // The pro counter starts at 9, so the single countProLaunch below is the tenth and shows
        // the prompt.
        app().getSharedPreferences("apppro", 0).edit().putLong("pro_count_5", 9).commit();
        ProPrompt.countProLaunch(Robolectric.buildActivity(LicensesActivity.class).setup().get());
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        ((android.support.v7.app.AlertDialog) pro).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button is expected to store dontshowagain_5 so the prompt is not shown
        // again.
        assertTrue(app().getSharedPreferences("apppro", 0).getBoolean("dontshowagain_5", false));
    }

    @Test
    public void promptCounters_countUpToTheirTurn_andStopOnceAnswered() {
        Context screen = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        // Seven calls, yet the stored count stops at 5 and exactly two dialogs were recorded.
        for (int i = 0; i < 7; i++) {
            RatePrompt.countRateLaunch(app());
        }
        assertEquals(5, app().getSharedPreferences("apprater_1", 0).getLong("new_launch_1", 0));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Forgetting recorded dialogs lets the share checks see only what the share counter shows.
        ShadowDialog.reset();
        SharedPreferences share = app().getSharedPreferences("app", 0);
        // Fourteen calls show nothing; the fifteenth shows the prompt.
        for (int i = 0; i < 14; i++) {
            SharePrompt.countShareLaunch(screen);
        }
        assertNull(ShadowDialog.getLatestDialog());
        SharePrompt.countShareLaunch(screen);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once share_dontshow_1 is set, a further call must not count: the total stays at 15.
        share.edit().putBoolean("share_dontshow_1", true).commit();
        SharePrompt.countShareLaunch(screen);
        assertEquals(15, share.getLong("share_count_1", 0));
        // The first counted launch also stores a positive first-launch timestamp.
        assertTrue(share.getLong("date_firstlaunch", 0) > 0);
    }

    @Test
    public void isAmazonDevice_matchesKindles() {
        // Triples of manufacturer, model and expected result: the manufacturer matches in any
        // case, but a lower-case "kftt", a non-Amazon maker and a non-Kindle model must not match.
        String[][] devices = {{"Amazon", "KFTT", "true"}, {"amazon", "Kindle Fire", "true"}, {"Amazon", "kftt", "false"},
                {"Google", "KF1", "false"}, {"Amazon", "Echo", "false"}};
        for (String[] device : devices) {
            ShadowBuild.setManufacturer(device[0]);
            ShadowBuild.setModel(device[1]);
            assertEquals(device[0] + device[1], Boolean.parseBoolean(device[2]), RatePrompt.isAmazonDevice());
        }
    }

    @Test
    public void settings_changeEveryKey_keepThePasswordHashed_andTellTheReceiver() throws Exception {
        FacebookPreferences settings = Robolectric.buildActivity(FacebookPreferences.class).setup().get();
        // Every key must be present on the screen, since findPreference returns null for a missing
        // one.
        String[] keys = {"prefs_mobile_site", "int_theme", "prefs_sticky", "int_material", "prefs_fullscreen", "prefs_block_images",
                "prefs_allow_checkins", "prefs_open_links_custom", "prefs_open_links_inside", "prefs_enable_proxy", "prefs_proxy_host",
                "prefs_proxy_port", "security_enable", "password", "metal_bar", "notif_allow", "prefs_rss_sync", "int_legacy_new",
                "prefs_animation", "prefs_animation_enable", "facebook_url", "update_url"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
        EditTextPreference password = (EditTextPreference) settings.findPreference("password");
        ListAdapter list = settings.getPreferenceScreen().getRootAdapter();
        // Finds the password row in the root adapter and clicks it by position, which opens its
        // dialog so getDialog below is non-null.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) == password) {
                settings.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
        password.getEditText().setText("1234");
        ((AlertDialog) password.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stored value must be the SHA-1 hex of what was typed, not the text itself.
        assertEquals(HashUtils.sha1Hex("1234"), PreferenceManager.getDefaultSharedPreferences(app()).getString("password", null));

        // Written straight to preferences while the settings screen is still open; the first
        // recorded broadcast must target NotificationsReceiver.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notif_allow", true).commit();
        assertEquals(NotificationsReceiver.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void login_loadsTheLoginPage_thenOpensTheMainScreen() {
        NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        assertEquals("https://m.facebook.com/login.php", url(login));
        // A login.php URL with a query string must leave the login screen open.
        loaded(login, "https://m.facebook.com/login.php?next=1");
        assertFalse(login.isFinishing());
        // Reaching home.php is expected to start SplashActivity and finish the login screen.
        loaded(login, "https://m.facebook.com/home.php");
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void licences_showTheLibraries() {
        LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        // The first TextView containing "Gson" is expected to be the one that also lists the other
        // libraries.
        String text = find(licences.getWindow().getDecorView(), android.widget.TextView.class, t -> t.getText().toString().contains("Gson")).getText().toString();
        assertTrue(text.contains("AppIntro") && text.contains("jsoup") && text.contains("Support Library"));
    }
}
