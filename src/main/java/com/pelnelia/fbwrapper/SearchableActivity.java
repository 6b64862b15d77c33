/*
 * Opens the mobile Facebook search results for the intent's query extra, using the floating
 * layout.
 */
package com.pelnelia.fbwrapper;

import android.net.Uri;
import android.os.Bundle;

import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.nam.fbwrapper.pro.R;

public class SearchableActivity extends BaseActivity {
    String query;

    @Override
    protected void onWebViewInit(Bundle savedInstanceState) {
        // A missing query becomes an empty search; otherwise the query is percent-encoded, so "cat
        // videos" becomes q=cat%20videos.
        loadUrl("http://m.facebook.com/search/top/?q=" + Uri.encode(query != null ? query : ""));
    }

    @Override
    protected void onActivityCreated() {
        setContentView(R.layout.floating_layout);
        query = getIntent().getStringExtra("query");
    }

    @Override
    protected void onResumeActivity() {

    }
}
