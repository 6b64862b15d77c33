/*
 * Acts as a launcher that shows nothing itself. It starts FbWrapper when the int_legacy_new
 * preference is true, and FbFragmentActivity otherwise, including when the preference is unset. It
 * then finishes, so it does not stay in the back stack.
 */
package com.pelnelia.fbwrapper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SplashActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        Intent intent;

        if(sharedPreferences.getBoolean("int_legacy_new",false)) {
            intent = new Intent(this, FbWrapper.class);
        }
        else{
            intent = new Intent(this, FbFragmentActivity.class);
        }

        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        finish();
    }


}
