/*
 * Turns incoming FCM messages into system notifications through a static builder that MPaasModule
 * also calls for its test notification. onMessageReceived serializes the data map to JSON, drops
 * messages lacking a notification title or body, and passes title, body, JSON and click action to
 * sendNotification. That method picks the tap target. When isRunBackground reports true, it builds
 * an activity PendingIntent from prepareIntent. Otherwise it sends a broadcast to
 * MyBroadcastReceiver under a package-scoped action. The current millisecond time, cast to int,
 * serves as the request code, so successive notifications normally get separate PendingIntents
 * rather than updating one another's extras.
 */
package com.pelrevex.google.fcm.service;

import android.app.ActivityOptions;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrevex.google.fcm.R;
import com.pelrevex.google.fcm.broadcast.MyBroadcastReceiver;
import com.pelrevex.google.fcm.utils.ProcessJudgmentHelper;

import io.dcloud.PandoraEntry;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * 有推送消息时调用
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Left empty when there is no data, so the non-empty checks in sendNotification add no
        // deviceID extra.
        String messageMapJson = "";
        // The data payload is sent on as JSON. It travels in the dataJson argument and ends up as
        // the "deviceID" intent extra.
        if (!message.getData().isEmpty()) {
            messageMapJson = JSON.toJSONString(message.getData());
        }

        // Data-only messages, and notifications missing a title or body, post nothing here, even
        // though their data was already serialized.
        if (message.getNotification() == null ||
                TextUtils.isEmpty(message.getNotification().getTitle()) ||
                TextUtils.isEmpty(message.getNotification().getBody())) {
            return;
        }
        // May be null, and it is passed through unchanged to prepareIntent.
        String action = message.getNotification().getClickAction();
        sendNotification(MyFirebaseMessagingService.this,
                message.getNotification().getTitle(),
                message.getNotification().getBody(), messageMapJson, action);
    }

    @Override
    public void onNewToken(String token) {
        // The token is only logged; nothing here stores or forwards it.
        Log.e("测试", "onNewToken =" + token);
    }


    //function desc:发送推送信息
    public static void sendNotification(Context context, String title, String body, String dataJson, String action) {
        String channelId = context.getResources().getString(R.string.default_notification_channel_id);
        String channelName = context.getResources().getString(R.string.default_notification_channel_name);

        // derive the notification ID from the current time
        long messageId = System.currentTimeMillis();
        // 创建点击消息后执行的PendingIntent
        PendingIntent pendingIntent;
        if (ProcessJudgmentHelper.isRunBackground(context)) {
            Intent intent = prepareIntent(context, action);
            // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing instance at the
            // top of the task instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (dataJson != null && !dataJson.isEmpty()) {
                intent.putExtra("deviceID", dataJson);
            }
            // On Android 14 and later, the options bundle allows the PendingIntent to start the
            // activity from the background, and the intent is immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions activityOptions = ActivityOptions.makeBasic();
                activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                pendingIntent = PendingIntent.getActivity(context, (int) messageId, intent, flags, activityOptions.toBundle());
            } else {
                // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is
                // added only from that level.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                pendingIntent = PendingIntent.getActivity(context, (int) messageId, intent, flags);
            }

        } else {
            // An explicit component plus an action derived from the package name means only this
            // receiver handles the tap.
            Intent intent = new Intent(context, MyBroadcastReceiver.class);
            intent.setAction( context.getPackageName() + ".MY_CUSTOM_ACTION");
            if (dataJson != null && !dataJson.isEmpty()) {
                intent.putExtra("deviceID", dataJson);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, (int) messageId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Below Android 12 the broadcast is also one-shot, so it can fire only once.
                pendingIntent = PendingIntent.getBroadcast(context, (int) messageId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;


        // Notification channels are required from Android 8. Creating one with an existing id is
        // allowed, which is why it runs on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        if (title != null && !title.isEmpty()) {
            notificationBuilder.setContentTitle(title);
        } else {
            // Falls back to the app name, so a notification always shows a title.
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        }

        if (body != null && !body.isEmpty()) {
            notificationBuilder.setContentText(body);
        }
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder.setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        // The id is also the PendingIntent request code.
        notificationManager.notify((int) messageId, notificationBuilder.build());
    }


    /**
     * Chooses the launch target. If isRunBackground reports true, it uses the uni-app entry
     * activity. Otherwise it uses an implicit intent built from the click action.
     */
    public static Intent prepareIntent(Context context, String action) {
        Intent prepareIntent;
        // 应用前台 or 后台
        if (ProcessJudgmentHelper.isRunBackground(context)) {
            // 应用后台准备窗口
            prepareIntent = new Intent(context, PandoraEntry.class);
        } else {
            // 应用前台使用 action 指定的页面
            prepareIntent = new Intent(action);
        }
        return prepareIntent;
    }
}
