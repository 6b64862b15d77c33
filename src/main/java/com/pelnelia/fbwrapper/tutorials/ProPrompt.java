/*
 * Counts app launches in the "apppro" preferences file and, from the tenth counted launch on,
 * shows a dialog inviting the user to get the pro version. countProLaunch creates a single editor
 * and passes it to showProDialog, so the button listeners write the "dontshowagain_5" flag through
 * the same editor that recorded the count. Once either button sets that flag, the early return
 * stops every later prompt. The dialog can't be cancelled, so a button press is the only way to
 * close it.
 */
package com.pelnelia.fbwrapper.tutorials;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.nam.fbwrapper.pro.R;

public class ProPrompt {
    public static void countProLaunch(final Context context) {


        SharedPreferences prefs = context.getSharedPreferences("apppro", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        // The count is incremented before the threshold test, so a stored 9 becomes 10 and the
        // dialog appears on that call.
        long launch_count = prefs.getLong("pro_count_5", 0);
        launch_count++;
        editor.putLong("pro_count_5", launch_count);


        // Don't show the dialog again if they already have
        if (prefs.getBoolean("dontshowagain_5", false)) return;

        // This key lives in "apppro", so SharePrompt's key of the same name in its "app" file is a
        // separate value.
        Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }



        // The time test adds zero milliseconds, so it passes on any call where the clock is not
        // behind the stored first-launch time.
        if (launch_count >= 10) {
            if (System.currentTimeMillis() >= date_firstlaunch
                    + 0l) {
                showProDialog(context, editor);
            }
        }


        // Until a button sets the flag, the dialog shows on every call that reaches this point,
        // because the count keeps rising past 10.
        editor.commit();
    }

    public static void showProDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title).setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.lbl_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain_5", true);
                        editor.apply();
                        dialog.dismiss();
                        // The store link is chosen from the device's manufacturer and model, as
                        // tested by RatePrompt.isAmazonDevice.
                        if (!RatePrompt.isAmazonDevice()) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=com.example.fbwrapper.pro")));
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.fbwrapper.pro")));
                        }


                    }
                });
                // Declining also sets the flag, so both buttons end all future prompts.
                builder.setNegativeButton(context.getString(R.string.pro_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain_5", true);
                        editor.apply();
                        dialog.dismiss();
                        Toast.makeText(context,R.string.pro_change,Toast.LENGTH_SHORT).show();



                    }
                });

                builder.setMessage(context.getString(R.string.pro_message));
                Dialog aboutDialog = builder.create();
                aboutDialog.show();



    }
}
