/*
 * Shows a single slide for the voice feature, and its button opens the system voice assistant.
 * init does not call super.init, so the preference fields stay null, and both exit methods are
 * overridden so that neither touches them.
 */
package com.pelnelia.fbwrapper.tutorials;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnelia.fbwrapper.LayoutFragment;
import com.nam.fbwrapper.pro.R;

public class VoiceGuide extends AppIntro {
    @Override
    public void init(Bundle savedInstanceState) {

        addSlide(LayoutFragment.newInstance(R.layout.intro_voice));


    }

    @Override
    public void getStarted(View v) {
        // If no app handles the voice-assist action, startActivity throws, and a toast is shown
        // instead of crashing.
        try {
            startActivity(new Intent("android.intent.action.VOICE_ASSIST"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_voice_assistant, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDonePressed() {
        finish();
    }




}
