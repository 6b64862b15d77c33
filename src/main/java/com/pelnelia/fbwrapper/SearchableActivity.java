package com.pelnelia.fbwrapper;

import android.os.Bundle;

import com.pelnelia.fbwrapper.activity.BaseActivity;
import com.nam.fbwrapper.pro.R;

public class SearchableActivity extends BaseActivity {
    String query;

    @Override
    protected void onWebViewReady(Bundle savedInstanceState) {
        loadNewPage("http://m.facebook.com/search/top/?q=" + query);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.floating_layout);
        query = getIntent().getStringExtra("query");
    }

    @Override
    protected void setupExtras() {

    }
}
