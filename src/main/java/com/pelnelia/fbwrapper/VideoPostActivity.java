/*
 * A subclass of FbWrapper that shows facebook.com inside floating_layout. It replaces the parent's
 * layout and turns off refresh, the options menu, progress updates and resume handling. After each
 * page load it zooms the body to 2.5 and injects desktop.css. It also hides the security and
 * progress views that each load start makes visible.
 */
package com.pelnelia.fbwrapper;

import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.nam.fbwrapper.pro.R;

import java.io.InputStream;

public class VideoPostActivity extends FbWrapper {
	
	/**
	 * Works like TwitterWrapper's stylesheet injection: the asset is read whole, Base64-encoded on
	 * one line, decoded in the page with atob and appended to the head. Here, though, the asset
	 * name comes from the argument.
	 */
	private void injectCss(String theme) {
		try {
    	    InputStream inputStream = getAssets().open(theme);
    	 
    	    byte[] buffer = new byte[inputStream.available()];
    	    inputStream.read(buffer);
    	    inputStream.close();
    	 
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
	
	@Override
	protected void onWebViewInit(Bundle savedInstanceState) {
		// FbWrapper's updateBaseUrl receives these flags before the first page loads.
		updateBaseUrl(true, false, false, false, false);
		loadUrl("https://facebook.com");
	}
	
	// Disable layout refresh.
	@Override
	protected void refresh(){
	
	}
	
	@Override
	protected void onActivityCreated() {
		setContentView(R.layout.floating_layout);
	}
	
	// FbWrapper's resume reads views that the floating layout lacks
	@Override
	protected void onResumeActivity() {}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onPageLoadFinished(String url) {
		// This percent-encoded script sets document.body.style.zoom to 2.5 and runs before the
		// stylesheet is injected.
		loadUrl("javascript:(function()%7Bdocument.body.style.zoom%20%3D%202.5%7D)()");
		injectCss("desktop.css");
		findViewById(R.id.security_floating).setVisibility(View.GONE);
		findViewById(R.id.progressBarFloat).setVisibility(View.GONE);
	}
	
	@Override
	public void onProgressChanged(WebView view, int progress) {}
	
	@Override
	public void onPageLoadStarted(String url) {
		// These views are shown on every load start and hidden again in onPageLoadFinished.
		findViewById(R.id.security_floating).setVisibility(View.VISIBLE);
		findViewById(R.id.progressBarFloat).setVisibility(View.VISIBLE);
	}
	
}
