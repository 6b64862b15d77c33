package com.pelnelia.fbwrapper.tutorials;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.nam.fbwrapper.pro.R;

import rating.RatingDialog;

/**
 * Counts launches in the "apprater_1" file and shows a rating dialog once five have been stored.
 */
public class RatePrompt {
    public static void countRateLaunch(final Context context) {


        SharedPreferences prefs = context.getSharedPreferences("apprater_1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();



        // Stored values 0 to 4 are incremented. A stored 5 shows the dialog on the sixth call, and
        // from then on it shows on every call because the counter is no longer written.
        if (prefs.getLong("new_launch_1", 0) >= 5) {


            showRateDialog(context, editor);
        } else {
            editor.putLong("new_launch_1", prefs.getLong("new_launch_1", 0) + 1);
            editor.commit();
        }


        editor.commit();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        // The editor parameter is not used here. Devices matched by isAmazonDevice get no dialog.
        if (!RatePrompt.isAmazonDevice()) {
            new RatingDialog(context, "support@helpdesk.example").setMessage("Thanks for using Metal, please update your rating")
                    .setTitle(context.getString(R.string.dialog_title)).setCancelable(true)
                    .setGoodRating(4)
                    .show(0);


        }
    }


    public static boolean isAmazonDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The manufacturer and "Kindle Fire" tests ignore case, but the "KF" prefix test is
        // case-sensitive.
        if (manufacturer.equalsIgnoreCase("Amazon")
                && (model.equalsIgnoreCase("Kindle Fire") || model.startsWith("KF"))) {
            return true;
        }
        return false;
    }


}
