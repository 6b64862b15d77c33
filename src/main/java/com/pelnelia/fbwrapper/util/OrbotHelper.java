/*
 * Checks whether the Orbot package is installed and whether its tor process is running, and offers
 * to start it. The installed check asks PackageManager for the package info, and the running check
 * searches for the tor binary's process. promptStartOrbot shows a yes/no dialog, and only "yes"
 * sends the start intent.
 */
package com.pelnelia.fbwrapper.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nam.fbwrapper.pro.R;

public class OrbotHelper {


    private Context context = null;

    /**
     * This context is used only by isPackageInstalled; promptStartOrbot uses its own Activity
     * argument.
     */
    public OrbotHelper(Context context) {
        this.context = context;
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only the lookup matters: a NameNotFoundException means not installed, and the
            // returned info is discarded.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This parameter shadows the context field because startActivityForResult needs an Activity;
     * the result comes back to it with request code 8010 (FragmentActivity takes only 16-bit codes).
     */
    public void promptStartOrbot(final Activity context) {
        android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(
                context);
        alertbox.setTitle(R.string.start_orbot_);
        alertbox.setMessage(R.string.orbot_not_running_start_it_question);

        alertbox.setPositiveButton(R.string.lbl_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {


                        // setAction replaces the action given to the constructor, so the intent
                        // carries only the START_TOR action and no explicit target.
                        Intent intent = new Intent("org.torproject.android");
                        intent.setAction("org.torproject.android.START_TOR");
                        context.startActivityForResult(intent, 8010);

                    }
                });

        // The empty listener still closes the dialog, since AlertDialog buttons dismiss it by
        // default.
        alertbox.setNegativeButton(R.string.lbl_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                });

        alertbox.show();

    }

    public boolean isTorRunning() {

        // A process ID of -1 is treated as "not found", so any other value counts as running.
        return (ProcessUtils.findProcessId(
                "/data/data/org.torproject.android/app_bin/tor") != -1);
    }

    public boolean isOrbotInstalled() {
        return isPackageInstalled("org.torproject.android");
    }

}
