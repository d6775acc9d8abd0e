/*
 * Static helpers over whatever Context is passed in: two read the current permission state and one
 * opens the system's notification settings page for this app. Nothing is cached, so each call
 * reflects the settings at that moment.
 */
package com.pelrevex.google.fcm.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtil {

    // 通知权限
    public static boolean isNotifyEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // 悬浮窗权限
    public static boolean getAppOps(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports a refused op as a mode instead of throwing; only MODE_ALLOWED
        // counts, so default, ignored and errored modes all give false.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                context.getApplicationInfo().uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    // 通知设置页
    public static void goNotifySetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package extra makes the settings open on this app's page rather than on a general
        // list.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }
}
