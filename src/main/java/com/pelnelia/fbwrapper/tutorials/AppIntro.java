package com.pelnelia.fbwrapper.tutorials;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelnelia.fbwrapper.LayoutFragment;
import com.pelnelia.fbwrapper.facebooklogin.NewLoginActivity;
import com.nam.fbwrapper.pro.R;

public class AppIntro extends com.github.paolorotolo.appintro.AppIntro {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Empty override with no super call: back does nothing here or in subclasses, so getStarted
     * and onDonePressed are the only ways out.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void init(Bundle savedInstanceState) {

        addSlide(LayoutFragment.newInstance(R.layout.intro_2));
        addSlide(LayoutFragment.newInstance(R.layout.intro2_2));
        addSlide(LayoutFragment.newInstance(R.layout.intro3_2));
        addSlide(LayoutFragment.newInstance(R.layout.intro4));



        // getStarted and onDonePressed both use editor, so a subclass that skips super.init must override both.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
    }

    public void getStarted(View v) {

        editor.putBoolean("first_run", false);
        editor.apply();
        finish();
    }

    @Override
    public void onDonePressed() {

        editor.putBoolean("first_run", false);
        editor.apply();

        // overridePendingTransition only affects this transition if it comes right after
        // startActivity.
        startActivity(new Intent(this, NewLoginActivity.class));
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);

        finish();
    }



}
