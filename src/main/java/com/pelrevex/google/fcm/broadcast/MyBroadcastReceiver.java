/*
 * Forwards each broadcast it gets to the shared static MPaasModule.pushCallback as a successful
 * Result whose data is the intent's deviceID extra, which is null when the extra is absent.
 */
package com.pelrevex.google.fcm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrevex.google.fcm.MPaasModule;
import com.pelrevex.google.fcm.model.Result;

/**
 * Receives the tap on a push that arrived while the app was in the foreground, and hands the
 * push's data (the "deviceID" extra) to the JS push callback.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback registered the broadcast is dropped, not kept for later.
        if (MPaasModule.pushCallback == null) {
            return;
        }
        // invokeAndKeepAlive leaves the JS function callable, so every later broadcast reaches it
        // too.
        MPaasModule.pushCallback.invokeAndKeepAlive(new Result<>(true, "收到推送", intent.getStringExtra("deviceID")));
    }
}
