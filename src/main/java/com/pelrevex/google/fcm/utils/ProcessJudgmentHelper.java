/*
 * Two static checks: whether the app's own process is anywhere but the foreground, and whether
 * Google Play services is usable, offering the user a fix dialog when the problem is resolvable.
 */
package com.pelrevex.google.fcm.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class ProcessJudgmentHelper {


    public static boolean isRunBackground(Context c) {
        ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly after the package is judged, so any secondary
            // processes with suffixed names are skipped.
            if (appProcess.processName.equals(c.getPackageName())) {
                // Every importance but IMPORTANCE_FOREGROUND counts as background.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return false;
                }else {
                    return true;
                }
            }
        }
        // When no matching process is listed, the app is reported as not in the background.
        return false;
    }

    public static boolean isGooglePlayServicesAvailable(Context c) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(c);
        if (status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                // The cast means c must be an Activity when services are missing, or a
                // ClassCastException is thrown; the request code is 0.
                Dialog localDialog = googleApiAvailability.getErrorDialog((Activity)c, status, 0);
                if(localDialog != null) {
                    localDialog.show();
                }

            }
            // Still false after showing the dialog, so callers must check again once the user
            // acts.
            return false;
        }
        return true;
    }
}
