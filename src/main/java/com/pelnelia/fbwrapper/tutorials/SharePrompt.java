/*
 * Counts launches in the "app" preferences file and, from the fifteenth counted launch on, shows a
 * dialog asking the user to share the app. The editor created in countShareLaunch is handed to
 * showShareDialog, whose buttons write the "share_dontshow_1" flag through it. Once that flag is
 * set, the early return prevents all later prompts. The dialog message is linkified so that links
 * in the share text can be tapped.
 */
package com.pelnelia.fbwrapper.tutorials;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.pelnelia.fbwrapper.SubPageActivity;
import com.nam.fbwrapper.pro.R;

public class SharePrompt {
    public static void countShareLaunch(final Context context) {


        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // The count is incremented before the test, so a stored 14 becomes 15 and the dialog
        // appears on that call.
        long launch_count = prefs.getLong("share_count_1", 0);
        launch_count++;
        editor.putLong("share_count_1", launch_count);


        // Don't show the dialog again if they already have
        if (prefs.getBoolean("share_dontshow_1", false)) return;

        // If nothing is stored yet, the current time is saved as the first launch; later calls
        // read the value saved on the first counted call.
        Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }


        // The added delay is zero, so only the count of 15 controls when the dialog appears.
        if (launch_count >= 15) {
            if (System.currentTimeMillis() >= date_firstlaunch
                    + 0l) {
                showShareDialog(context, editor);
            }
        }


        // The count and first-launch time are written here, before any button press. The listeners
        // later use apply on the same editor to write only the flag.
        editor.commit();
    }

    public static void showShareDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title).setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.dialog_share), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("share_dontshow_1", true);
                editor.apply();
                dialog.dismiss();
                // setClass makes the intent explicit, so the view action and URI go to
                // SubPageActivity rather than a browser. The same URL is also passed in the "url"
                // extra.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://m.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fbit.ly%2F2JpXG3X&_rdr")).setClass(context,SubPageActivity.class)
                    .putExtra("url","https://m.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fbit.ly%2F2JpXG3X&_rdr"));


            }
        });
        builder.setNegativeButton(context.getString(R.string.lbl_dialog_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("share_dontshow_1", true);
                editor.apply();
                dialog.dismiss();


            }
        });

        // Linkify.ALL marks web, email, phone and map text in the message as clickable spans.
        final SpannableString s =
                new SpannableString(context.getString(R.string.share_dialog));
        Linkify.addLinks(s, Linkify.ALL);

        builder.setMessage(s);
        Dialog shareDialog = builder.create();
        shareDialog.show();

        ((TextView)shareDialog.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());



    }
}
