/*
 * Runs the main screen, which shows the Facebook mobile site in the inherited WebView and adds a
 * navigation drawer, a pins drawer, a floating action toolbar and an ongoing shortcut notification
 * around it. onActivityCreated inflates the layout, wires the listeners and creates pinUrls;
 * onWebViewInit then calls loadPreferences and picks the first page from the launch intent;
 * onResumeActivity rereads the settings and reloads when the base URL changed. Pins live as Gson
 * JSON under the "saved" preference, which pinCurrentPage, removePin and refreshPinsMenu each
 * reread. onPageLoadFinished reapplies the theme CSS and delivers any queued share text, because
 * injected styles and scripts only affect the document that is currently loaded.
 */
package com.pelnelia.fbwrapper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bowyer.app.fabtoolbar.FabToolbar;
import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.pelnelia.fbwrapper.facebooklogin.NewLoginActivity;
import com.pelnelia.fbwrapper.preferences.FacebookPreferences;
import com.pelnelia.fbwrapper.tutorials.AboutActivity;
import com.pelnelia.fbwrapper.tutorials.AppIntro;
import com.pelnelia.fbwrapper.tutorials.ProPrompt;
import com.pelnelia.fbwrapper.tutorials.RatePrompt;
import com.pelnelia.fbwrapper.tutorials.SharePrompt;
import com.pelnelia.fbwrapper.tutorials.VoiceGuide;
import com.pelnelia.fbwrapper.util.AppLogger;
import com.pelnelia.fbwrapper.util.HashUtils;
import com.pelnelia.fbwrapper.util.OrbotHelper;
import com.pelnelia.fbwrapper.webview.FacebookWebViewClient;
import com.nam.fbwrapper.pro.R;

import passcode.PasscodeDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the passcode dialog's listener and as the WebView client's listener, so lock results and
 * page load events come back into this activity.
 */
public class FbWrapper extends BaseActivity implements View.OnLongClickListener, PasscodeDialog.Listener, FacebookWebViewClient.WebViewClientListener {
   private boolean animated;
   /**
    * Read from the "prefs_animation_enable" setting on every call to loadPreferences.
    */
   private Boolean animationEnabled;
   /**
    * Root that every in-app path is appended to, for example baseUrl + "/messages". updateBaseUrl
    * sets it, and onResumeActivity compares old and new values to decide whether to reload.
    */
   private String baseUrl = "https://m.facebook.com";
   FloatingActionButton fab;
   FabToolbar fabToolbar;
   private boolean firstRun = false;
   private NavigationView navigationView;
   /**
    * Maps each pin's MenuItem object to its URL. Pin items all share the same item id, so this
    * object-keyed map is the only way the pins drawer listener can tell them apart.
    */
   private HashMap<MenuItem, String> pinUrls;
   Boolean pinsLoaded = false;
   /**
    * The last pin list parsed by refreshPinsMenu. Its order matches the stored JSON, so a position
    * in this list is also a position in the saved list.
    */
   ArrayList<StringPair> pins;
   /**
    * Obtained in loadPreferences. pinCurrentPage and removePin write through it, so they need
    * loadPreferences to have run first.
    */
   SharedPreferences.Editor prefsEditor;
   private SharedPreferences prefs = null;
   boolean refreshPending = true;
   SwipeRefreshLayout swipeRefresh;
   private boolean stickyBar;
   String theme;
   private Toolbar toolbar;
   private DrawerLayout drawerLayout;
   /**
    * The string "nothing" is the marker for "no text queued". Any other value is written into the
    * message box once the next page finishes loading, and then the field is reset to the marker.
    */
   private String pendingMessage = "nothing";
   String defaultUrl = "https://m.facebook.com";

   private void requestProfileFields() {
      new Bundle().putString("fields", "cover,picture");
   }

   /**
    * Lists pin titles in stored order, so the tapped position which is exactly the index that
    * removePin deletes from the saved JSON list. It relies on this.pins having been filled by
    * refreshPinsMenu.
    */
   private void showRemovePinDialog() {
      this.navigationView.setCheckedItem(R.id.menu_item_facebook);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Remove a pin");
      new ItemAdapter(this, R.layout.dialog_text, this.pins);
      builder.setNegativeButton(this.getString(R.string.lbl_dialog_close), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      // With no pins, a snackbar is shown in place of an empty dialog.
      if(this.pins.size() > 0) {
         ArrayList<CharSequence> titles = new ArrayList<>();
         for(StringPair pin : this.pins) {
            titles.add(pin.getValue());
         }

         builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               FbWrapper.this.removePin(which);
            }
         });
         builder.show();
      } else {
         Snackbar.make(this.webView, R.string.dialog_error_pins, Snackbar.LENGTH_LONG).show();
      }

   }

   /**
    * Called only on first run when FeatureFlags is enabled. It is not cancelable, so the user has
    * to choose either the settings button or OK.
    */
   private void showProWelcomeDialog() {
      this.navigationView.setCheckedItem(R.id.menu_item_facebook);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(R.string.pro_theme));
      builder.setCancelable(false);
      builder.setPositiveButton(this.getString(R.string.pro_open_settings), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            FbWrapper.this.startActivity(new Intent(FbWrapper.this, FacebookPreferences.class));
            dialog.dismiss();
         }
      });
      builder.setNegativeButton(this.getString(R.string.lbl_dialog_ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      builder.setMessage(this.getString(R.string.pro_welcome));
      builder.show();
   }

   /**
    * Joins the lines with no separator. For example, a body of "{" followed by a line
    * "\"available\":false}" becomes "{\"available\":false}", which JSON parsing still accepts. It
    * reads with the platform default charset and closes the stream once readLine returns null.
    */
   private String readStream(InputStream stream) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      String result = "";

      while(true) {
         String line = reader.readLine();
         if(line == null) {
            if(stream != null) {
               stream.close();
            }

            return result;
         }

         result = result + line;
      }
   }

   /**
    * Mobile without the alternate flag goes to the m host; otherwise zero wins over onion, and
    * everything else falls back to the m host. For example, "basic" passes mobile=true,
    * alternate=true, zero=false and onion=false, so it reaches the last branch. The three site
    * flags are then handed to setMobileSiteOptions.
    */
   protected void updateBaseUrl(boolean useMobile, boolean useAlternateSite, boolean useBasic, boolean useZero, boolean useOnion) {
      String url;
      if(useMobile && !useAlternateSite) {
         url = "https://m.facebook.com";
      } else if(useZero) {
         url = "https://0.facebook.com";
      } else if(useOnion) {
         url = "https://facebookcorewwwi.onion";
      } else {
         url = "https://m.facebook.com";
      }

      this.baseUrl = url;
      this.setMobileSiteOptions(useMobile, useAlternateSite, useBasic);
   }

   /**
    * A page whose title is exactly "Facebook" is refused, because that title does not name the
    * page. Otherwise the method appends (url, title) to the stored list, saves the list
    * asynchronously with apply() and rebuilds the pins drawer. Nothing checks for duplicates, so
    * pinning the same page twice stores two entries.
    */
   private void pinCurrentPage(String url) {
      Snackbar snackbar;
      if(this.webView.getTitle().equals("Facebook")) {
         snackbar = Snackbar.make(this.webView, R.string.lbl_fail_pin, Snackbar.LENGTH_LONG);
      } else {
         String saved = this.prefs.getString("saved", "none");
         Type type = (new TypeToken<ArrayList<StringPair>>() {}).getType();
         ArrayList<StringPair> savedPins;
         if(!saved.equals("none")) {
            savedPins = (new Gson()).fromJson(saved, type);
         } else {
            savedPins = new ArrayList<>();
         }

         savedPins.add(new StringPair(url, this.webView.getTitle()));
         String json = (new Gson()).toJson(savedPins);
         this.prefsEditor.putString("saved", json);
         this.prefsEditor.apply();
         this.refreshPinsMenu();
         snackbar = Snackbar.make(this.webView, this.getString(R.string.lbl_pinned) + " " + this.webView.getTitle(), Snackbar.LENGTH_LONG);
      }

      snackbar.show();
   }

   /**
    * For the dark, light and amoled themes, injects the matching stylesheet and paints both the
    * toolbar and the coordinator layout. Any other name only colours the toolbar with the primary
    * colour and injects no CSS. Injected styles live in the current document, which is why
    * onPageLoadFinished calls this after every load.
    */
   private void applyTheme(String themeName) {
      switch(themeName) {
         case "dark":
            this.injectCss("facebookdark.css");
            this.toolbar.setBackground(new ColorDrawable(0xFF212121));
            this.findViewById(R.id.overview_coordinator_layout).setBackgroundDrawable(new ColorDrawable(0xFF212121));
            break;
         case "light":
            this.injectCss("default.css");
            this.toolbar.setBackground(new ColorDrawable(0xFFF3F3F3));
            this.findViewById(R.id.overview_coordinator_layout).setBackgroundDrawable(new ColorDrawable(0xFFF3F3F3));
            break;
         case "amoled":
            this.injectCss("facebookamoled.css");
            this.toolbar.setBackground(new ColorDrawable(Color.BLACK));
            this.findViewById(R.id.overview_coordinator_layout).setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            break;
         default:
            this.toolbar.setBackground(new ColorDrawable(this.getResources().getColor(R.color.blue_primary)));
            break;
      }

   }

   /**
    * Type 1 comes from a long press on the FAB and shows the main menu; any other value shows the
    * FAB toolbar menu. Each id is tested on its own rather than with else-if. Returning false
    * leaves the event open to other handling.
    */
   private void showFabMenu(int type) {
      PopupMenu popupMenu = new PopupMenu(this, this.fab);
      int menuRes;
      if(type == 1) {
         menuRes = R.menu.menu_main;
      } else {
         menuRes = R.menu.menu_fab_toolbar;
      }

      popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            if(item.getItemId() == R.id.action_search) {
               FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/search");
            }

            if(item.getItemId() == R.id.action_refresh) {
               FbWrapper.this.refresh();
            }

            if(item.getItemId() == R.id.action_share) {
               FbWrapper.this.shareCurrentPage();
            }

            if(item.getItemId() == R.id.action_upload) {
               FbWrapper.this.startActivity(new Intent(FbWrapper.this, VideoPostActivity.class));
            }

            if(item.getItemId() == R.id.action_most_recent) {
               FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/home.php?sk=h_chr");
            }

            if(item.getItemId() == R.id.action_top_stories) {
               FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/home.php?sk=h_nor");
            }

            if(item.getItemId() == R.id.action_exit) {
               FbWrapper.this.finish();
            }

            if(item.getItemId() == R.id.action_jump) {
               FbWrapper.this.jumpToTop();
            }

            return false;
         }
      });
      popupMenu.show();
   }

   // Loads a stylesheet from the assets and appends it to the page head
   private void injectCss(String fileName) {
      // Any failure, such as a missing asset, is printed and swallowed, so the page simply stays
      // unstyled.
      try {
         InputStream stream = this.getAssets().open(fileName);
         byte[] buffer = new byte[stream.available()];
         stream.read(buffer);
         stream.close();
         // The CSS is base64-encoded so that quotes or line breaks in it cannot end the JavaScript
         // string literal. window.atob turns it back into text inside the page.
         String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
         this.webView.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/css';style.innerHTML = window.atob('"
               + encoded + "');parent.appendChild(style)})()");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rereads the list from preferences rather than using this.pins, so the stored order decides
    * which entry goes. Unlike pinCurrentPage it saves with commit(), which writes synchronously
    * before the drawer is rebuilt.
    */
   private void removePin(int index) {
      String saved = this.prefs.getString("saved", "none");
      Type type = (new TypeToken<ArrayList<StringPair>>() {}).getType();
      ArrayList<StringPair> savedPins;
      if(!saved.equals("none")) {
         savedPins = (new Gson()).fromJson(saved, type);
      } else {
         savedPins = new ArrayList<>();
      }

      savedPins.remove(index);
      String json = (new Gson()).toJson(savedPins);
      this.prefsEditor.putString("saved", json);
      this.prefsEditor.commit();
      this.refreshPinsMenu();
   }

   /**
    * Expects an object with a boolean "available" and, when that is true, a string "link". A
    * missing key makes getBoolean or getString throw JSONException, which checkForUpdate catches
    * and turns into result 0.
    */
   private void handleUpdateJson(String json) throws JSONException {
      JSONObject update = new JSONObject(json);
      if(update.getBoolean("available")) {
         this.showUpdateNotification(update.getString("link"));
      }

   }

   /**
    * Opens the link with a VIEW intent placed on a back stack built from this activity's parents.
    * The fixed notification id 10 means a later check replaces the earlier notification instead of
    * adding a second one.
    */
   private void showUpdateNotification(String link) {
      NotificationCompat.Builder builder = (new NotificationCompat.Builder(this)).setSmallIcon(R.drawable.ic_people_white_24dp)
            .setContentTitle("An update to Metal is available").setContentText("Update now").setDefaults(Notification.DEFAULT_ALL);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(FbWrapper.class);
      stackBuilder.addNextIntent(intent);
      builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
      ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(10, builder.build());
   }

   /**
    * One listener serves all six toolbar buttons by switching on the view id. call opens the
    * navigation drawer (START), pins opens the pins drawer (END), close collapses the toolbar back
    * into the FAB, menu shows popup type 2 and to_top scrolls up; search_layout has no action.
    */
   private void setupFabListeners() {
      View.OnClickListener listener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            switch(view.getId()) {
               case R.id.call:
                  FbWrapper.this.openDrawer();
                  break;
               case R.id.close:
                  FbWrapper.this.fabToolbar.contractFab();
                  return;
               case R.id.menu:
                  FbWrapper.this.showFabMenu(2);
                  return;
               case R.id.pins:
                  FbWrapper.this.drawerLayout.openDrawer(GravityCompat.END);
                  return;
               case R.id.search_layout:
                  break;
               case R.id.to_top:
                  FbWrapper.this.jumpToTop();
                  return;
               default:
                  return;
            }

         }
      };
      this.findViewById(R.id.call).setOnClickListener(listener);
      this.findViewById(R.id.pins).setOnClickListener(listener);
      this.findViewById(R.id.menu).setOnClickListener(listener);
      this.findViewById(R.id.to_top).setOnClickListener(listener);
      this.findViewById(R.id.search_layout).setOnClickListener(listener);
      this.findViewById(R.id.close).setOnClickListener(listener);
   }

   /**
    * drawerLayout is only set in onActivityCreated, so these helpers check for null and do nothing
    * before that.
    */
   private void openDrawer() {
      if(this.drawerLayout != null) {
         this.drawerLayout.openDrawer(GravityCompat.START);
      }

   }

   private void closeDrawer() {
      if(this.drawerLayout != null) {
         this.drawerLayout.closeDrawer(GravityCompat.START);
      }

   }

   /**
    * Only the START (navigation) drawer is considered; an open pins drawer on the END side counts
    * as closed.
    */
   private boolean isDrawerOpen() {
      if(this.drawerLayout != null) {
         return this.drawerLayout.isDrawerOpen(GravityCompat.START);
      }

      return false;
   }

   private void toggleDrawer() {
      if(this.isDrawerOpen()) {
         this.closeDrawer();
      } else {
         this.openDrawer();
      }
   }

   /**
    * Runs from both onWebViewInit and onResumeActivity, so every resume rereads and reapplies all
    * settings. It uses toolbar, fab and navigationView, which requires onActivityCreated to have
    * run first. The first_run flag is only read here; when it is set, firstRun tells
    * onResumeActivity to refresh once.
    */
   private void loadPreferences() {
      if(this.prefs == null) {
         this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
      }

      if(this.prefs.getBoolean("first_run", true)) {
         if(FeatureFlags.isEnabled()) {
            this.showProWelcomeDialog();
         }

         this.firstRun = true;
         this.startActivity(new Intent(this.getApplicationContext(), AppIntro.class));
      }

      (new Handler()).postDelayed(new Runnable() {
         @Override
         public void run() {
            FbWrapper.this.requestProfileFields();
         }
      }, 200L);
      boolean openLinksCustom = this.prefs.getBoolean("prefs_open_links_custom", true);
      boolean allowCheckins = this.prefs.getBoolean("prefs_allow_checkins", false);
      this.animated = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_animation", false);
      boolean blockImages = this.prefs.getBoolean("prefs_block_images", false);
      boolean proxyEnabled = this.prefs.getBoolean("prefs_enable_proxy", false);
      String proxyHost = this.prefs.getString("prefs_proxy_host", null);
      String proxyPort = this.prefs.getString("prefs_proxy_port", null);
      Boolean securityEnabled = this.prefs.getBoolean("security_enable", false);
      this.animationEnabled = this.prefs.getBoolean("prefs_animation_enable", true);
      boolean fullscreen = this.prefs.getBoolean("prefs_fullscreen", false);
      this.stickyBar = this.prefs.getBoolean("prefs_sticky", false);
      this.theme = this.prefs.getString("int_theme", "default");
      this.setAllowCheckins(allowCheckins);
      this.setAllowAnyDomain(false);
      this.setBlockImages(blockImages);
      this.setOpenLinksCustom(openLinksCustom);
      this.setFullscreen(fullscreen);
      // In fullscreen the toolbar is hidden and the FAB becomes the way in. The pins header is
      // sized to 44 dp, plus the status bar height on API 21 and above. For example, at 480 dpi
      // with a 72 px status bar the height is 132 + 72 = 204 px.
      if(fullscreen) {
         this.toolbar.setVisibility(View.GONE);
         ViewGroup.LayoutParams layoutParams = ((NavigationView)this.findViewById(R.id.navigation_pins)).getHeaderView(0).getLayoutParams();
         int height;
         if(Build.VERSION.SDK_INT >= 21) {
            height = this.dpToPx(44) + this.getStatusBarHeight();
         } else {
            height = this.dpToPx(44);
         }

         layoutParams.height = height;
         this.fab.setVisibility(View.VISIBLE);
      } else {
         // With the toolbar shown, the pins header takes the action bar height (plus the status
         // bar on API 21 and above), so it lines up with the toolbar.
         this.toolbar.setVisibility(View.VISIBLE);
         int height;
         if(Build.VERSION.SDK_INT >= 21) {
            height = this.getStatusBarHeight() + this.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
         } else {
            height = this.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
         }

         ((NavigationView)this.findViewById(R.id.navigation_pins)).getHeaderView(0).getLayoutParams().height = height;
         this.fab.setVisibility(View.GONE);
      }

      if(Build.VERSION.SDK_INT < 21) {
         TextView headerText = ((NavigationView)this.findViewById(R.id.navigation_pins)).getHeaderView(0).findViewById(R.id.textView8);
         RelativeLayout.LayoutParams headerTextParams = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
         headerTextParams.setMargins(0, this.dpToPx(10), 0, 0);
         headerText.setLayoutParams(headerTextParams);
      }

      // The proxy is applied only when it is enabled and both host and port are non-empty. A port
      // that does not parse stays -1 and is still passed to setProxy. After that, if the helper
      // reports that its app is installed but not running, the user is prompted to start it.
      if(proxyEnabled && !TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
         int port = -1;

         try {
            port = Integer.parseInt(proxyPort);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.setProxy(proxyHost, port);
         OrbotHelper orbotHelper = new OrbotHelper(this);
         if(orbotHelper.isOrbotInstalled() && !orbotHelper.isTorRunning()) {
            orbotHelper.promptStartOrbot(this);
         }
      }

      String siteMode = this.prefs.getString("prefs_mobile_site", "auto");
      boolean useMobile;
      boolean useAlternateSite;
      boolean useBasic;
      boolean useZero;
      boolean useOnion;
      // The comparisons ignore case. "mobile", "desktop", "auto" and any unknown value all give
      // plain mobile; only zero, basic and onion set other flags.
      if(!siteMode.equalsIgnoreCase("mobile") && !siteMode.equalsIgnoreCase("desktop")) {
         if(siteMode.equalsIgnoreCase("zero")) {
            useMobile = false;
            useAlternateSite = true;
            useBasic = false;
            useZero = true;
            useOnion = false;
         } else if(siteMode.equalsIgnoreCase("basic")) {
            useMobile = true;
            useAlternateSite = true;
            useBasic = true;
            useZero = false;
            useOnion = false;
         } else if(siteMode.equalsIgnoreCase("onion")) {
            useMobile = true;
            useAlternateSite = true;
            useBasic = false;
            useZero = false;
            useOnion = true;
         } else {
            useMobile = true;
            useAlternateSite = false;
            useBasic = false;
            useZero = false;
            useOnion = false;
         }
      } else {
         useMobile = true;
         useAlternateSite = false;
         useBasic = false;
         useZero = false;
         useOnion = false;
      }

      this.updateBaseUrl(useMobile, useAlternateSite, useBasic, useZero, useOnion);
      // drawer_shown_opened makes the navigation drawer open by itself only on the first launch;
      // the flag is stored at once so later resumes skip it.
      this.prefsEditor = this.prefs.edit();
      if(!this.prefs.getBoolean("drawer_shown_opened", false)) {
         this.openDrawer();
         this.prefsEditor.putBoolean("drawer_shown_opened", true);
         this.prefsEditor.apply();
      }

      this.applyToolbarTheme();
      this.refreshPinsMenu();
      // Because this method runs on every resume, an enabled lock is shown again each time. The
      // overlay hides the content until onUnlocked removes it. If showing the dialog throws, the
      // overlay is hidden so the screen is not left covered with no way to unlock.
      if(securityEnabled) {
         // Show the lock dialog and cover the content until it is unlocked
         try {
            new PasscodeDialog.Builder().setActivity(this).setCancelable(false).setTitle("Metal").setMaxLength(42).show();
            this.findViewById(R.id.security_overlay).setVisibility(View.VISIBLE);
         } catch (Exception e) {
            this.findViewById(R.id.security_overlay).setVisibility(View.GONE);
         }
      }

      Menu menu = this.navigationView.getMenu();
      // When the flag is set, the upgrade entry is removed. Otherwise Math.random() * 2 lies in
      // [0, 2), and the int cast gives index 0 or 1, which picks one of the two titles at random.
      if(FeatureFlags.isEnabled()) {
         menu.removeItem(R.id.pro_item);
      } else {
         int index = (int)(Math.random() * 2.0D);
         menu.findItem(R.id.pro_item).setTitle(new int[]{R.string.pro_support, R.string.upgrade}[index]);
      }

   }

   // Rebuilds the pins drawer from the JSON stored under "saved"
   private void refreshPinsMenu() {
      // With saved JSON present, the menu is cleared and each pin is added with group 0, id 0 and
      // order 2, so pins can only be told apart through pinUrls. A URL containing "messages" gets
      // the message icon. menu_pins, holding the add and remove entries, is then inflated after
      // the pins.
      NavigationView pinsView = this.findViewById(R.id.navigation_pins);
      Menu menu = pinsView.getMenu();
      String saved = this.prefs.getString("saved", "none");
      Type type = (new TypeToken<ArrayList<StringPair>>() {}).getType();
      if(!saved.equals("none")) {
         this.pins = (new Gson()).fromJson(saved, type);
         menu.clear();
         pinsView.getMenu().clear();

         for(int i = 0; i < this.pins.size(); ++i) {
            String url = this.pins.get(i).getKey();
            Log.d("d", this.pins.get(i).getValue() + url);
            MenuItem item = menu.add(0, 0, 2, this.pins.get(i).getValue());
            this.addPinUrl(item, url);
            int iconRes;
            if(url.contains("messages")) {
               iconRes = R.drawable.ic_message_white_24dp;
            } else {
               iconRes = R.drawable.ic_keyboard_arrow_right_black_24dp;
            }

            item.setIcon(iconRes);
         }

         pinsView.inflateMenu(R.menu.menu_pins);
      } else {
         this.pins = new ArrayList<>();
      }

      MenuItem lastItem = menu.getItem(menu.size() - 1);
      lastItem.setTitle(lastItem.getTitle());
   }

   /**
    * optionsMenu is null until onCreateOptionsMenu runs, so an early call only applies the page
    * theme. Once the menu exists, the toolbar and menu icons are tinted black on the light theme
    * and white on all others.
    */
   private void applyToolbarTheme() {
      this.applyTheme(this.theme);
      if(this.optionsMenu != null) {
         int color;
         if(this.theme.equals("light")) {
            color = Color.BLACK;
         } else {
            color = Color.WHITE;
         }

         ToolbarTinter.tint(this.toolbar, color, this);
         MenuTinter.forMenu(this.optionsMenu).tint(color).apply(this);
      }

   }

   private void openAboutScreen() {
      this.startActivity(new Intent(this.getApplicationContext(), AboutActivity.class));
   }

   private Menu optionsMenu;


   /**
    * Returns null for any item that is not a pin; both drawer listeners take null to mean "no pin
    * URL to load".
    */
   public String getPinUrl(MenuItem item) {
      return this.pinUrls.get(item);
   }

   /**
    * Picks the first page in this order: a create_note action loads home and queues the shared
    * text; an image type opens the upload page and keeps the intent for the file chooser; shared
    * text opens the sharer; a "query" extra opens search; a web notifUrl loads without returning;
    * a web data URI loads; saved state younger than 30 minutes (1,800,000 ms) is restored;
    * otherwise home. The image branch loads a fixed http address on the m host rather than
    * baseUrl.
    */
   @Override
   protected void onWebViewInit(Bundle savedInstanceState) {
      AppLogger.log("FbWrapper", "onWebViewInit()");
      this.webView.setTag("legacy");
      this.loadPreferences();
      this.showNotificationBar();
      Intent intent = this.getIntent();
      String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
      String notifUrl = intent.getStringExtra("notifUrl");
      if(intent.getAction().toLowerCase().contains("create_note")) {
         this.loadUrl(this.baseUrl);
         this.pendingMessage = sharedText != null ? sharedText : "nothing";
         return;
      }

      if(intent.getType() != null && intent.getType().contains("image")) {
         this.loadUrl("http://m.facebook.com/photos/upload");
         this.uploadIntent = intent;
         return;
      }

      boolean loadInitialUrl = true;
      if(sharedText != null && !sharedText.equals("")) {
         // Cuts any text before the first "http:" or "https:". For example, "Look: https:…"
         // matches at index 6, so the first six characters are dropped. A match at index 0 leaves
         // the text unchanged.
         if(!sharedText.startsWith("http://") || !sharedText.startsWith("https://")) {
            Matcher link = Pattern.compile("https?:").matcher(sharedText);
            int linkStart = link.find() ? link.start() : -1;
            if(linkStart > 0) {
               sharedText = sharedText.substring(linkStart);
            }
         }

         // Both the text and the subject are URI-encoded before they go into the query; a null
         // subject becomes an empty string.
         String sharerUrl = String.format(this.baseUrl + "/sharer.php?&u=%s&t=%s", Uri.encode(sharedText), Uri.encode(subject != null ? subject : ""));
         AppLogger.log("FbWrapper", "Loading the sharer page...");
         this.loadUrl(Uri.parse(sharerUrl).toString());
         return;
      }

      String query = intent.getStringExtra("query");
      if(query != null) {
         Log.d(query, query);
         this.loadUrl(Uri.parse(this.baseUrl + "/search/top/?q=" + Uri.encode(query)).toString());
         return;
      }

      // This branch does not return, so a web data URI below can still replace the page, and saved
      // state is no longer restored because loadInitialUrl is now false.
      if(notifUrl != null && isWebUrl(notifUrl)) {
         this.loadUrl(notifUrl);
         loadInitialUrl = false;
      }

      if(intent.getData() != null && isWebUrl(intent.getData().toString())) {
         AppLogger.log("FbWrapper", "Loading a specific Facebook URL a user clicked on somewhere else");
         this.loadUrl(intent.getData().toString());
         return;
      }

      if(savedInstanceState != null) {
         long savedTime = savedInstanceState.getLong("_instance_save_state_time", -1L);
         if(savedTime > 0L) {
            long elapsed = System.currentTimeMillis() - savedTime;
            if(this.webView != null && elapsed < 1800000L) {
               AppLogger.log("FbWrapper", "Restoring the WebView state");
               this.restoreWebViewState(savedInstanceState);
               loadInitialUrl = false;
            }
         }
      }

      if(loadInitialUrl) {
         AppLogger.log("FbWrapper", "Loading the init Facebook URL");
         this.loadUrl(this.baseUrl);
      }

      if(this.stickyBar) {
         this.injectCss("fixedbar.css");
      }

      this.toolbar.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FbWrapper.this.jumpToTop();
         }
      });
   }

   /**
    * Filled by refreshPinsMenu for every pin it adds; pinUrls must already exist, and it is
    * created in onActivityCreated.
    */
   public void addPinUrl(MenuItem item, String url) {
      this.pinUrls.put(item, url);
   }

   /**
    * Accepts only http and https, ignoring case. Schemes such as javascript: or intent:, and
    * strings with no scheme, are rejected.
    */
   private boolean isWebUrl(String url) {
      String scheme = Uri.parse(url).getScheme();
      return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
   }

   @Override
   public void onStageChanged(PasscodeDialog dialog, PasscodeDialog.Stage stage) {
   }

   /**
    * Compares the SHA-1 hex of the entered code with the stored "password" value. If nothing is
    * stored, the comparison with null is false, so unlocking fails. If hashing throws, the dialog
    * receives no result at all.
    */
   @Override
   public void onPasscodeEntered(PasscodeDialog dialog, String password) {
      String storedPassword = this.prefs.getString("password", null);

      try {
         dialog.onPasscodeChecked(HashUtils.sha1Hex(password).equals(storedPassword));
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

   }

   /**
    * Scales by densityDpi / 160 and rounds; for example, 44 dp at 320 dpi gives 44 × 2 = 88 px.
    */
   public int dpToPx(int dp) {
      return Math.round(dp * (this.getResources().getDisplayMetrics().densityDpi / 160.0F));
   }

   /**
    * Removes the overlay that loadPreferences showed together with the passcode dialog.
    */
   @Override
   public void onUnlocked() {
      Snackbar.make(this.drawerLayout, R.string.str_welcome, Snackbar.LENGTH_LONG).show();
      this.findViewById(R.id.security_overlay).setVisibility(View.GONE);
   }

   @Override
   public void onCancelled() {
      this.finish();
   }

   /**
    * Starts the update check on a background thread, then sets the theme before setContentView,
    * because a theme must be in place before the layout is inflated. Dark and amoled share one
    * style, and other values keep the default. Creating pinUrls here, before onWebViewInit calls
    * loadPreferences, lets refreshPinsMenu record the pins.
    */
   @Override
   protected void onActivityCreated() {
      AppLogger.log("FbWrapper", "onActivityCreated()");
      (new FbWrapper.UpdateCheckTask()).execute(new String[0]);
      String themeName = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("int_theme", "default");
      switch(themeName) {
         case "dark":
         case "amoled":
            this.setTheme(R.style.Theme_Dark);
            break;
         case "light":
            this.setTheme(R.style.Theme_Tinfoil);
            break;
         default:
            break;
      }

      this.setContentView(R.layout.main_layout);
      this.toolbar = this.findViewById(R.id.toolbar);
      this.setSupportActionBar(this.toolbar);
      this.drawerLayout = this.findViewById(R.id.layout_main);
      ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.openDrawer, R.string.closeDrawer) {
         @Override
         public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
         }

         @Override
         public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
         }
      };
      this.drawerLayout.setDrawerListener(drawerToggle);
      drawerToggle.syncState();
      this.navigationView = this.findViewById(R.id.navigation_view);
      this.navigationView.setCheckedItem(R.id.menu_item_facebook);
      this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
         // Loads the item's pin URL if it has one, closes the drawer, then acts on the item id.
         // Most cases return true; messages and the facebook item fall through to the final return
         // true. Settings open 250 ms later on a posted Handler task.
         @Override
         public boolean onNavigationItemSelected(MenuItem item) {
            String url = FbWrapper.this.getPinUrl(item);
            if(url != null) {
               FbWrapper.this.loadUrl(url);
            }

            FbWrapper.this.closeDrawer();
            switch(item.getItemId()) {
               case R.id.menu_about:
                  FbWrapper.this.openAboutScreen();
                  return true;
               case R.id.menu_fbsettings:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/bookmarks");
                  return true;
               case R.id.menu_googleplus:
                  FbWrapper.this.startActivity((new Intent(Intent.ACTION_VIEW)).setData(Uri.parse("https://community.example/metal")));
                  return true;
               case R.id.menu_groups:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/groups/?category=membership");
                  return true;
               case R.id.menu_item_facebook:
                  break;
               case R.id.menu_item_messages:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/messages");
                  break;
               case R.id.menu_item_newsfeed:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl);
                  return true;
               case R.id.menu_item_profile:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/me");
                  return true;
               case R.id.menu_item_requests:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/findfriends");
                  return true;
               case R.id.menu_item_search:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/search");
                  return true;
               case R.id.menu_item_twitter:
                  FbWrapper.this.startActivity(new Intent(FbWrapper.this, TwitterWrapper.class));
                  FbWrapper.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                  return true;
               case R.id.menu_items_notifications:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/notifications.php");
                  return true;
               case R.id.menu_on_day:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/onthisday");
                  return true;
               case R.id.menu_online:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/buddylist");
                  return true;
               case R.id.menu_pages:
                  FbWrapper.this.loadUrl(FbWrapper.this.baseUrl + "/pages/launchpoint");
                  return true;
               case R.id.menu_preferences:
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        FbWrapper.this.startActivity(new Intent(FbWrapper.this, FacebookPreferences.class));
                     }
                  }, 250L);
                  return true;
               case R.id.menu_share_this:
                  FbWrapper.this.shareCurrentPage();
                  return true;
               case R.id.menu_translate:
                  FbWrapper.this.startActivity((new Intent(Intent.ACTION_VIEW)).setData(Uri.parse("https://translate.example")));
                  return true;
               case R.id.menu_voice:
                  FbWrapper.this.startActivity(new Intent(FbWrapper.this, VoiceGuide.class));
                  return true;
               case R.id.pro_item:
                  FbWrapper.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.metal.pro")));
                  return true;
               default:
                  return true;
            }

            return true;
         }
      });
      // Tapping the drawer header opens the login screen.
      this.navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FbWrapper.this.startActivity(new Intent(FbWrapper.this.getApplicationContext(), NewLoginActivity.class));
         }
      });
      this.pinUrls = new HashMap<>();
      this.swipeRefresh = this.findViewById(R.id.swipe_refresh);
      // A pull-to-refresh reloads the page; onPageLoadStarted and onPageLoadFinished drive the
      // spinner after that.
      this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public void onRefresh() {
            FbWrapper.this.refresh();
            FbWrapper.this.refreshPending = true;
         }
      });
      this.swipeRefresh.setColorSchemeResources(R.color.blue_primary);
      this.fab = this.findViewById(R.id.fab);
      this.fabToolbar = this.findViewById(R.id.fabtoolbar);
      this.fabToolbar.setFab(this.fab);
      // A tap expands the FAB into its toolbar, while a long press (set below) opens popup type 1.
      this.fab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FbWrapper.this.fabToolbar.expandFab();
         }
      });
      this.setupFabListeners();
      this.fab.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            FbWrapper.this.showFabMenu(1);
            return true;
         }
      });
      // Counts this launch toward the rate and share prompts, and toward the upgrade prompt only
      // when FeatureFlags is off.
      RatePrompt.countRateLaunch(this);
      SharePrompt.countShareLaunch(this);
      if(!FeatureFlags.isEnabled()) {
         ProPrompt.countProLaunch(this);
      }

      ((NavigationView)this.findViewById(R.id.navigation_pins)).setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
         // All work is posted 250 ms later, and false is returned so the tapped item is not kept
         // as selected. Pins load through getPinUrl, while the add and remove entries are matched
         // by id.
         @Override
         public boolean onNavigationItemSelected(final MenuItem item) {
            (new Handler()).postDelayed(new Runnable() {
               @Override
               public void run() {
                  String url = FbWrapper.this.getPinUrl(item);
                  if(url != null) {
                     FbWrapper.this.loadUrl(url);
                  }

                  FbWrapper.this.drawerLayout.closeDrawer(GravityCompat.END);
                  switch(item.getItemId()) {
                     case R.id.pins_add:
                        FbWrapper.this.pinCurrentPage(FbWrapper.this.webView.getUrl());
                        return;
                     case R.id.pins_remove:
                        FbWrapper.this.showRemovePinDialog();
                        return;
                     default:
                        return;
                  }
               }
            }, 250L);
            return false;
         }
      });
   }

   public void showNotificationBar() {
      // Enabled by default. It builds an ongoing notification with id 11, using a layout that
      // depends on the API level, and four buttons that each open Floating on a different page.
      // All four PendingIntents use request code 0, but their intents differ in data, so each
      // button keeps its own target.
      if(this.prefs.getBoolean("metal_bar", true)) {
         RemoteViews views;
         if(Build.VERSION.SDK_INT >= 21) {
            views = new RemoteViews(this.getPackageName(), R.layout.notification);
         } else {
            views = new RemoteViews(this.getPackageName(), R.layout.notif_light);
         }

         if(FeatureFlags.isEnabled()) {
            views.setTextViewText(R.id.textView_bar, "Metal Pro Bar");
         }

         Intent notificationsIntent = new Intent(this.getApplicationContext(), Floating.class);
         notificationsIntent.setData(Uri.parse("http://m.facebook.com/notifications"));
         notificationsIntent.setAction(Intent.ACTION_VIEW);
         views.setOnClickPendingIntent(R.id.button_notifications, PendingIntent.getActivity(this, 0, notificationsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         Intent messagesIntent = new Intent(this.getApplicationContext(), Floating.class);
         messagesIntent.setData(Uri.parse("http://m.facebook.com/messages"));
         messagesIntent.setAction(Intent.ACTION_VIEW);
         views.setOnClickPendingIntent(R.id.button_messages, PendingIntent.getActivity(this, 0, messagesIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         Intent requestsIntent = new Intent(this.getApplicationContext(), Floating.class);
         requestsIntent.setData(Uri.parse("http://m.facebook.com/findfriends"));
         requestsIntent.setAction(Intent.ACTION_VIEW);
         views.setOnClickPendingIntent(R.id.button_requests, PendingIntent.getActivity(this, 0, requestsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         Intent newsIntent = new Intent(this.getApplicationContext(), Floating.class);
         newsIntent.setData(Uri.parse("http://m.facebook.com/"));
         newsIntent.setAction(Intent.ACTION_VIEW);
         views.setOnClickPendingIntent(R.id.button_news, PendingIntent.getActivity(this, 0, newsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(11, new NotificationCompat.Builder(this)
               .setSmallIcon(R.drawable.ic_notifications_white_24dp).setContent(views).setOngoing(true).build());
      }

   }

   /**
    * Saves the old base URL before loadPreferences recomputes it. For example, switching the site
    * mode from auto to zero changes the host, which triggers a reload. The first resume after the
    * intro refreshes once and then clears firstRun.
    */
   @Override
   protected void onResumeActivity() {
      AppLogger.log("FbWrapper", "onResumeActivity()");
      String previousUrl = this.baseUrl;
      this.loadPreferences();
      if(!this.baseUrl.equalsIgnoreCase(previousUrl)) {
         this.loadUrl(this.baseUrl);
      }

      if(this.fabToolbar != null) {
         this.fabToolbar.hide();
      }

      if(this.firstRun) {
         this.refresh();
         this.firstRun = false;
      }

   }

   /**
    * Looks up the platform's status_bar_height dimension and returns 0 when the identifier is not
    * found.
    */
   public int getStatusBarHeight() {
      int identifier = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
      if(identifier > 0) {
         return this.getResources().getDimensionPixelSize(identifier);
      }

      return 0;
   }

   /**
    * Request code 1 finishing with RESULT_OK rebuilds the activity, so theme and layout are set up
    * again from current settings.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(requestCode == 1 && resultCode == RESULT_OK) {
         this.recreate();
      }

   }

   /**
    * Keeps the menu so applyToolbarTheme can tint it later. On the light theme the tint is applied
    * here directly, because the menu did not exist when the theme was first applied.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_main, menu);
      this.optionsMenu = menu;
      if(this.optionsMenu != null && this.theme.equals("light")) {
         ToolbarTinter.tint(this.toolbar, Color.BLACK, this);
         MenuTinter.forMenu(menu).tint(Color.BLACK).apply(this);
      }

      return true;
   }

   /**
    * The menu key toggles the navigation drawer. Back closes an open navigation drawer before it
    * is passed on. Other keys go to the superclass.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if(keyCode != KeyEvent.KEYCODE_BACK) {
         if(keyCode == KeyEvent.KEYCODE_MENU) {
            this.toggleDrawer();
            return true;
         }
      } else if(this.isDrawerOpen()) {
         this.closeDrawer();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onLongClick(View view) {
      Toast.makeText(this, this.getPinUrl((MenuItem) view), Toast.LENGTH_SHORT).show();
      return false;
   }

   /**
    * Each id is checked on its own and the method returns true in every case. action_save opens
    * the pins drawer on the END side.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == R.id.action_refresh) {
         this.refresh();
      }

      if(item.getItemId() == R.id.action_share) {
         this.shareCurrentPage();
      }

      if(item.getItemId() == R.id.action_most_recent) {
         this.loadUrl(this.baseUrl + "/home.php?sk=h_chr");
      }

      if(item.getItemId() == R.id.action_top_stories) {
         this.loadUrl(this.baseUrl + "/home.php?sk=h_nor");
      }

      if(item.getItemId() == R.id.action_exit) {
         this.finish();
      }

      if(item.getItemId() == R.id.action_jump) {
         this.jumpToTop();
      }

      if(item.getItemId() == R.id.action_upload) {
         this.startActivity(new Intent(this.getApplicationContext(), VideoPostActivity.class));
      }

      if(item.getItemId() == R.id.action_save) {
         this.drawerLayout.openDrawer(GravityCompat.END);
      }

      return true;
   }

   /**
    * Stops the spinner and then reapplies styles, because each new document loses injected CSS.
    * The material stylesheet is added only with FeatureFlags on, "int_material" set and basic site
    * mode. The WebView is made visible 500 ms later, and cookies are synced.
    */
   @Override
   public void onPageLoadFinished(String url) {
      this.swipeRefresh.setRefreshing(false);
      if(FeatureFlags.isEnabled() && this.prefs.getBoolean("int_material", false) && this.prefs.getString("prefs_mobile_site", "auto").equalsIgnoreCase("basic")) {
         this.injectCss("classicmaterial.css");
      }

      this.applyTheme(this.theme);
      if(this.stickyBar) {
         this.injectCss("fixedbar.css");
      }

      (new Handler()).postDelayed(new Runnable() {
         @Override
         public void run() {
            FbWrapper.this.webView.setVisibility(View.VISIBLE);
         }
      }, 500L);
      CookieSyncManager.createInstance(this.getApplicationContext());
      CookieSyncManager.getInstance().sync();
      if(!this.pendingMessage.equals("nothing")) {
         // The message is passed base64-encoded so it cannot break out of the script
         String encodedMessage = Base64.encodeToString(this.pendingMessage.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
         // decodeURIComponent(escape(atob(...))) turns the UTF-8 bytes back into text. For
         // example, "é" is sent as bytes C3 A9; atob gives two characters, escape makes "%C3%A9",
         // and decodeURIComponent yields "é".
         this.webView.loadUrl("javascript:(function(){document.getElementsByName('xc_message')[0].innerHTML=decodeURIComponent(escape(window.atob('"
               + encodedMessage + "')));})()");
         this.pendingMessage = "nothing";
      }

      // While a shared image is waiting, a percent-encoded script clicks the first element with a
      // fixed class name, and the openFileChooser overrides then supply the image.
      if(this.uploadIntent != null) {
         this.webView.loadUrl("javascript:(function()%7Bdocument.getElementsByClassName(%22_5rpp%22)%5B0%5D.click()%7D)()");
      }

   }

   @Override
   public void onPageLoadStarted(String url) {
      super.onPageLoadStarted(url);
      this.swipeRefresh.setRefreshing(true);
   }

   /**
    * A second stop signal for the spinner, taken from load progress reaching 100.
    */
   @Override
   public void onProgressChanged(WebView view, int progress) {
      if(progress == 100) {
         this.swipeRefresh.setRefreshing(false);
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   public void onResume() {
      super.onResume();
      if(this.navigationView != null) {
         this.navigationView.setCheckedItem(R.id.menu_item_facebook);
      }
   }

   /**
    * When a shared image is waiting, its EXTRA_STREAM URI is handed straight to the page and the
    * intent is cleared, so the next chooser request falls back to the default picker.
    */
   @Override
   public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
      Log.d("CHRomcLIENT", "fir3e");
      if(this.uploadIntent != null) {
         Log.d("FbWrapper", this.uploadIntent.getAction());
         callback.onReceiveValue(this.uploadIntent.getParcelableExtra(Intent.EXTRA_STREAM));
         this.uploadIntent = null;
      } else {
         super.openFileChooser(callback, acceptType, capture);
      }

   }

   /**
    * Same as the single-URI variant, but wrapped in an array; returning true claims the request.
    */
   @Override
   public boolean openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
      Log.d("CHRomcLIENT", "fir4e");
      if(this.uploadIntent != null) {
         Log.d("FbWrapper", this.uploadIntent.getAction());
         callback.onReceiveValue(new Uri[]{this.uploadIntent.getParcelableExtra(Intent.EXTRA_STREAM)});
         this.uploadIntent = null;
         return true;
      } else {
         return super.openFileChooser(callback, params);
      }
   }

   private Intent uploadIntent;

   // Checks a remote file for an available update and notifies the user
   public class UpdateCheckTask extends AsyncTask {
      /**
       * The URL comes from the "update_url" setting or a built-in default. The result is 1 for
       * HTTP 200 even when no update is offered, and 0 for any other status. Any exception,
       * including JSON errors from handleUpdateJson, is logged and gives 0.
       */
      protected Integer checkForUpdate(String... params) {
         try {
            HttpURLConnection connection = (HttpURLConnection)new URL(PreferenceManager.getDefaultSharedPreferences(FbWrapper.this).getString("update_url", "https://updates.example/metal2.html")).openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            Integer status;
            if(connection.getResponseCode() == 200) {
               try(InputStream stream = new BufferedInputStream(connection.getInputStream())) {
                  String response = FbWrapper.this.readStream(stream);
                  FbWrapper.this.handleUpdateJson(response);
               }
               status = 1;
            } else {
               status = 0;
            }

            connection.disconnect();
            return status;
         } catch (Exception e) {
            Log.d("s", e.toString());
            return 0;
         }
      }

      protected void onUpdateResult(Integer result) {
      }

      /**
       * execute(new String[0]) passes a String array as the varargs, so the cast to String[]
       * holds.
       */
      @Override
      protected Object doInBackground(Object[] params) {
         return this.checkForUpdate((String[])params);
      }

      /**
       * Runs on the UI thread and passes the 0 or 1 result to onUpdateResult.
       */
      @Override
      protected void onPostExecute(Object result) {
         this.onUpdateResult((Integer)result);
      }
   }

}
