/*
 * Shows the mobile or desktop Twitter site in the WebView supplied by BaseActivity, with a
 * toolbar, a navigation drawer and pull-to-refresh. BaseActivity's hooks drive it.
 * onActivityCreated builds the views. onWebViewInit applies preferences and picks the first page.
 * onResumeActivity re-reads preferences and reloads if the site host changed. applyPreferences
 * sets baseUrl and path, and most drawer and menu handlers append to them to form page URLs. The
 * page load callbacks toggle the refresh spinner and inject a stylesheet after each load.
 */
package com.pelnelia.fbwrapper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.pelnelia.fbwrapper.preferences.FacebookPreferences;
import com.pelnelia.fbwrapper.util.AppLogger;
import com.pelnelia.fbwrapper.util.OrbotHelper;
import com.nam.fbwrapper.pro.R;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterWrapper extends BaseActivity {
	Toolbar toolbar;                              
	NavigationView navigationView;
	SwipeRefreshLayout swipeRefresh;
	private DrawerLayout drawerLayout = null;
	private LinearLayout webviewContainer = null;
	
	/**
	 * These are the site root and notification path; setSiteMode rewrites both, and navigation
	 * handlers build URLs as baseUrl plus a suffix.
	 */
	private String baseUrl = "https://m.twitter.com";
	private String path = "/i/connect";
	private SharedPreferences prefs = null;
	
	/**
	 * Reads the twitterdefault.css asset and Base64-encodes it so it fits inside a JavaScript
	 * string literal without escaping quotes or newlines. It then runs a script that decodes it
	 * with atob and appends it to the page head as a style element. Any failure, such as a missing
	 * asset, is printed and otherwise ignored.
	 */
	private void injectCss(String css) {
		try {
    	    InputStream inputStream = getAssets().open("twitterdefault.css");
    	 
    	    // The buffer is sized from available() and filled by a single read call.
    	    byte[] buffer = new byte[inputStream.available()];
    	    inputStream.read(buffer);
    	    inputStream.close();
    	 
    	    // NO_WRAP keeps the encoded text on one line so the javascript: URL stays a single
    	    // statement.
    	    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			webView.loadUrl("javascript:(function() {" +
										"var parent = document.getElementsByTagName('head').item(0);" +
										"var style = document.createElement('style');" +
										"style.type = 'text/css';" +
										"style.innerHTML = window.atob('" + encoded + "');" +
										"parent.appendChild(style)" +
										"})()");
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
	}
	
	/**
	 * Accepts only http and https, ignoring case; a null scheme matches neither.
	 */
	private static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * Only full site without mobile selects the www host with /i/notifications; every other
	 * combination uses m.twitter.com with /i/connect. For example, the "mobile" preference passes
	 * (true, true) and still gets the mobile host. The flags are then forwarded to
	 * setMobileSiteOptions with useFullSite inverted.
	 */
	private void setSiteMode(boolean useFullSite, boolean useMobileVersion) {
		if(useFullSite && !useMobileVersion) {
			baseUrl = "https://www.twitter.com";
			path = "/i/notifications";	
		} else {
			baseUrl = "https://m.twitter.com";
			path = "/i/connect";
		}
		setMobileSiteOptions(useMobileVersion, !useFullSite, false);
	}

	float pullOffset = 0;
	
	private void openDrawer() {
		if(drawerLayout != null) {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}
	
	private void closeDrawer() {
		if(drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}
	
	/**
	 * Reports closed until the layout has been bound in onActivityCreated.
	 */
	private boolean isDrawerOpen() {
		if(drawerLayout != null) {
			return drawerLayout.isDrawerOpen(GravityCompat.START);
		}
		return false;
	}
	
	private void toggleDrawer() {
		if(isDrawerOpen()) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}
	
	/**
	 * Loads the shared preferences lazily and pushes each setting into BaseActivity setters, so
	 * the method can run again on every resume.
	 */
	private void applyPreferences() {
		if(prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}

        boolean openLinksInside = prefs.getBoolean("prefs_open_links_inside", false);
        boolean blockImages = prefs.getBoolean("prefs_block_images", false);

        boolean allowCheckins = prefs.getBoolean("prefs_allow_checkins", false);

        boolean enableProxy = prefs.getBoolean("prefs_enable_proxy",  false);
        String proxyHost = prefs.getString("prefs_proxy_host", null);
        String proxyPort = prefs.getString("prefs_proxy_port", null);

        setAllowCheckins(allowCheckins);
        setAllowAnyDomain(openLinksInside);
        setBlockImages(blockImages);

        // A proxy is set only when it is enabled and both host and port are non-empty. A port that
        // fails to parse, such as "abc", leaves port at -1, and setProxy still receives that
        // value.
        if(enableProxy && !TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
            int port = -1;
            try {
                port = Integer.parseInt(proxyPort);
            } catch (Exception e) {
                e.printStackTrace();
            }

            setProxy(proxyHost, port);

            // See if we can start Orbot
            OrbotHelper helper = new OrbotHelper(this);
            // The user is prompted to start Orbot only when it is installed and Tor is not already
            // running.
            if(helper.isOrbotInstalled()) {
                if(!helper.isTorRunning()) {
                    helper.promptStartOrbot(this);
                }
            }
        }

        // "mobile" maps to (true, true) and "desktop" to (true, false). Any other value, including
        // the default "auto", maps to (false, true), so only "desktop" yields the www host.
        String mobileSite = prefs.getString("prefs_mobile_site", "auto");
        if(mobileSite.equalsIgnoreCase("mobile")) {
            setSiteMode(true, true);
        } else if(mobileSite.equalsIgnoreCase("desktop")) {
            setSiteMode(true, false);
        } else {
            setSiteMode(false, true);
        }

        // Opens the drawer once on first run, then records that it was shown; apply() writes the
        // flag asynchronously.
        boolean done = prefs.getBoolean("drawer_shown_opened", false);
        if(!done) {
            openDrawer();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("drawer_shown_opened", true);
            editor.apply();
        }
	}
	
	private void showAboutDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.menu_about));
		dialog.setMessage(getString(R.string.txt_about));
		dialog.setIcon(R.drawable.ic_settings_black_24dp);
		// The neutral button's empty listener relies on AlertDialog dismissing itself when a
		// button is clicked.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.lbl_dialog_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}	
		});
		dialog.show();
	}
	
	@Override
	protected void onWebViewInit(Bundle savedInstanceState) {
		AppLogger.log("TwitterWrapper", "onWebViewInit()");
		webView.setTag("twitter");
		
		applyPreferences();
		
		boolean loadHome = true;
		
		Intent it = getIntent();
		String subject = it.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
		String content = it.getStringExtra(android.content.Intent.EXTRA_TEXT);
		
		if(content != null && !content.equals("")) {
			if(!content.startsWith("http://") || !content.startsWith("https://")) {
				Matcher link = Pattern.compile("https?:").matcher(content);
				int pos = link.find() ? link.start() : -1;
				if(pos > 0) {
					content = content.substring(pos);
				}
			}
			
			// Both parts are URI-encoded so spaces or ampersands cannot break the query; a missing
			// subject becomes an empty text parameter.
			String sharerUrl = "http://twitter.com/share?text="+ Uri.encode(subject != null ? subject : "") + "&url=" + Uri.encode(content);
			
			AppLogger.log("TwitterWrapper", "Loading the sharer page...");
			
			Uri uri = Uri.parse(sharerUrl);
			loadUrl(uri.toString());
		} else {
			Uri uri = it.getData();
			// Non-web data URIs are discarded, so they fall through to the restore-or-home path.
			if (uri != null && !isWebUri(uri)) {
				uri = null;
			}
			
			if (uri == null) {
				if (savedInstanceState != null) {
					// A missing timestamp reads as -1, which skips restoring.
					long time = savedInstanceState.getLong("_instance_save_state_time", -1);
					if (time > 0) {
						// Check if we need to invalidate these
						long timePassed = System.currentTimeMillis() - time;
						// 1800000 ms is 30 minutes. State saved 10 minutes ago is restored, while
						// older state is ignored and the home page loads instead.
						if (webView != null && timePassed < 1800000L) {
							AppLogger.log("TwitterWrapper", "Restoring the WebView state");
							restoreWebViewState(savedInstanceState);
							
							loadHome = false;
						}
					}
				}
				
				if (loadHome) {
					AppLogger.log("TwitterWrapper", "Loading the init Twitter URL");
					loadUrl(baseUrl);
				}
				
				// Returning here keeps the external-link load below for the case where a web URI
				// was supplied.
				return;
			}
			
			AppLogger.log("TwitterWrapper", "Loading a specific Twitter URL a user clicked on somewhere else");
			
			loadUrl(uri.toString());
		}
	}
	
	// Swallows exceptions thrown while dispatching touch events.
	@Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
        	return super.dispatchTouchEvent(motionEvent);
        } catch(Exception e) {
        	return false;
        }
    }
	
	@Override
	protected void onActivityCreated() {
		AppLogger.log("TwitterWrapper", "onActivityCreated()");
		
		setTheme(R.style.Theme_Twitter);
		setContentView(R.layout.tw_main);
		
		toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Uses the same ARGB color as the refresh spinner below.
        toolbar.setBackground(new ColorDrawable(0xFF55ACEE));

        drawerLayout = findViewById(R.id.layout_main);
        webviewContainer = findViewById(R.id.webview_container);
        
        drawerLayout = findViewById(R.id.layout_main);  
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.openDrawer, R.string.closeDrawer) {

		    @Override
			public void onDrawerOpened(android.view.View drawerView) {
		        super.onDrawerOpened(drawerView);
		    }

		    @Override
			public void onDrawerClosed(android.view.View drawerView) {
		        super.onDrawerClosed(drawerView);
		    }
		};
		  
		// Registering the toggle as the listener and calling syncState keeps the toolbar's drawer
		// icon in step with the drawer state.
		drawerLayout.setDrawerListener(drawerToggle);  
		drawerToggle.syncState();
		
		navigationView = findViewById(R.id.navigation_view);
		// onResume sets this checked item again, so the highlight comes back when the user returns
		// to the activity.
		navigationView.setCheckedItem(R.id.menu_item_twitter);
		
		// The drawer closes before any action runs, and every branch returns true, so each tap
		// counts as handled, including the default toast.
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {  
	        // This method will trigger on item Click of navigation menu  
			@Override  
	        public boolean onNavigationItemSelected(MenuItem menuItem) {  

            // Closing drawer on item click
			closeDrawer();

            //Check to see which item was being clicked and perform appropriate action
            switch (menuItem.getItemId()){

                case R.id.menu_item_newsfeed:
                    loadUrl(baseUrl);
                    return true;

                // Notifications and requests both open baseUrl plus path, which is /i/connect or
                // /i/notifications depending on site mode.
                case R.id.menu_items_notifications:
                    loadUrl(baseUrl + path);
                    return true;
                    
                case R.id.menu_item_discover:
                	loadUrl(baseUrl + "/i/discover");
                	return true;
                
                case R.id.menu_item_profile:
                	loadUrl(baseUrl + "/account");
                	return true;
                
                case R.id.menu_preferences:
                	Intent intent = new Intent(getApplicationContext(), FacebookPreferences.class);
					startActivity(intent);
                	return true;
                
                case R.id.menu_share_this:
        			shareCurrentPage();
                	return true;
                
                case R.id.menu_about:
                	showAboutDialog();
                	return true;
                case R.id.menu_item_facebook:
                    // Leaves this screen by finishing the activity rather than starting a new one.
                    TwitterWrapper.this.finish();
                    return true;
                case R.id.menu_item_twitter:
                	// This is already the current screen, so nothing happens.
                	return true;
                    
                case R.id.menu_googleplus:
                    // Opens the link through ACTION_VIEW in an outside app rather than in the
                    // WebView.
                    Intent share = new Intent(android.content.Intent.ACTION_VIEW);
        		    Uri uri = Uri.parse("https://community.example/communities/000000000000000000000");
        		    share.setData(uri);
        		    startActivity(share);
        		    return true;
                case R.id.menu_item_requests:
                    loadUrl(baseUrl + path);
                    return true;
                    
                case R.id.menu_pages:
                	loadUrl(baseUrl + "/pages/launchpoint");
                	return true;
                	
                case R.id.menu_groups:
                	loadUrl(baseUrl + "/groups/?category=membership");
                	return true;
                	
                case R.id.menu_fbsettings:
                	loadUrl(baseUrl + "/settings");
                	return true;
                	
                case R.id.menu_favorites:
                	loadUrl(baseUrl + "/favorites");
                	return true;
                	
                case R.id.menu_item_search:
                	loadUrl(baseUrl + "/search");
                    return true;
                	
                case R.id.menu_item_messages:
                    loadUrl(baseUrl + "/messages");
                    return true;
                
                // An unexpected thing has happened.  
                default:
                	Toast.makeText(getApplicationContext(), "Something's Wrong", Toast.LENGTH_SHORT).show();
                	return true;  
            }
	        }  
	    });
		
		swipeRefresh = findViewById(R.id.swipe_refresh);
		
		// A pull calls BaseActivity's refresh; onPageLoadFinished stops the spinner.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();	
			}
			
		});
		
		int primary = 0xFF55ACEE;
		swipeRefresh.setColorSchemeColors(primary);
	}
	
	@Override
	protected void onResumeActivity() {
		AppLogger.log("TwitterWrapper", "onResumeActivity()");
		
		// Saves baseUrl so that a site-mode change made in the preferences screen can be detected
		// after applyPreferences rewrites it. Only such a change reloads the home page. The
		// WebView cache, including disk files, is cleared on every resume.
		String oldUrl = baseUrl;
		applyPreferences();
		webView.clearCache(true);
		
		if (!baseUrl.equalsIgnoreCase(oldUrl)) {
			loadUrl(baseUrl);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tw_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer and consumes the key; otherwise the break passes it to the
		// superclass. Menu always toggles the drawer.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if(isDrawerOpen()) {
					closeDrawer();
					return true;
				}
			}
			break;
			case KeyEvent.KEYCODE_MENU: {
				toggleDrawer();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The checks are independent ifs, and the method returns true for every item, matched or
		// not.
		if (menuItem.getItemId() == R.id.action_search) {
	        loadUrl(baseUrl + "/search");
		}
	
		if (menuItem.getItemId() == R.id.action_refresh) {
	        refresh();
	    }
	
		if (menuItem.getItemId() == R.id.action_share) {
	        shareCurrentPage();
	    }
	
	    if (menuItem.getItemId() == R.id.action_exit) {
	        finish();
	    }
	
	    return true;
	}
	
	@Override
	public void onPageLoadFinished(String url) {
		super.onPageLoadFinished(url);
		
		// The stylesheet is injected again after every load because each new page starts without
		// it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String theme = prefs.getString("int_theme", "default");
		injectCss(theme);
		
		// Stops the spinner that onPageLoadStarted showed.
		swipeRefresh.setRefreshing(false);
	}
	
	@Override
	public void onPageLoadStarted(String url) {
		super.onPageLoadStarted(url);
		
		// The spinner shows for every page load, not only for ones started by a pull.
		swipeRefresh.setRefreshing(true);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		navigationView.setCheckedItem(R.id.menu_item_twitter);
	}
}
