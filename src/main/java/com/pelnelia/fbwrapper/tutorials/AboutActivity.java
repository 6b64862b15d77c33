package com.pelnelia.fbwrapper.tutorials;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnelia.fbwrapper.LayoutFragment;
import com.pelnelia.fbwrapper.LicensesActivity;
import com.nam.fbwrapper.pro.R;

public class AboutActivity extends AppIntro {
    /**
     * Does not call super.init, so preferences and editor stay null; getStarted and onDonePressed are overridden
     * below, so neither uses them.
     */
    @Override
    public void init(Bundle savedInstanceState) {

        addSlide(LayoutFragment.newInstance(R.layout.intro_about));
        addSlide(LayoutFragment.newInstance(R.layout.intro4));

    }

    @Override
    public void getStarted(View v) {
        startActivity(new Intent(this, LicensesActivity.class));

    }

    @Override
    public void onDonePressed() {
        finish();
    }




}
