// Stand-in for XXPermissions: asks the system through the Activity, then answers on the main
// thread from what is granted by then.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private static final int REQUEST_CODE = 1025;

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(final OnPermissionCallback callback) {
        final Activity activity = (Activity) context;
        // Requests even when every permission is already granted; the real library then answers
        // onGranted at once without asking.
        activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> granted = new ArrayList<>();
                List<String> denied = new ArrayList<>();
                boolean doNotAskAgain = true;
                for (String permission : permissions) {
                    if (isGranted(activity, permission)) {
                        granted.add(permission);
                    } else {
                        denied.add(permission);
                        doNotAskAgain &= !activity.shouldShowRequestPermissionRationale(permission);
                    }
                }
                if (denied.isEmpty()) {
                    callback.onGranted(granted, true);
                    return;
                }
                if (!granted.isEmpty()) {
                    callback.onGranted(granted, false);
                }
                callback.onDenied(denied, doNotAskAgain);
            }
        });
    }
}
