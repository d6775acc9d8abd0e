/*
 * Drives MPaasModule through Robolectric: each test calls a module method with a callback that
 * records every Result, then runs the main looper and checks the newest Result, the notifications
 * posted, the activities started or the dialog shown. A user's permission answer is given by
 * granting in the simulated app between the request and the looper run. Pushes are delivered by
 * starting MyFirebaseMessagingService with an intent carrying the extras a Firebase message would
 * have. The static pushCallback is cleared before each test, so a registration from one test
 * cannot answer in the next.
 */
package com.pelrevex.google.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelrevex.google.fcm.model.Result;
import com.pelrevex.google.fcm.service.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class MPaasModuleTest {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test, so page, module and results start fresh each
     * time.
     */
    private final PandoraEntry page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
    private final MPaasModule module = new MPaasModule();
    private final List<Result<?>> results = new ArrayList<>();
    /**
     * The cast assumes every answer is a Result; anything else fails the test with a
     * ClassCastException.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add((Result<?>) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };

    @Before
    public void createModule() {
        module.mUniSDKInstance = new UniSDKInstance(page);
        MPaasModule.pushCallback = null;
    }

    /**
     * Runs all queued main-thread work first, because some answers arrive only from posted
     * callbacks, then returns the newest Result; with no Result at all it throws
     * IndexOutOfBoundsException.
     */
    private Result<?> reply() {
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    private void assertReply(boolean success, String msg) {
        Result<?> result = reply();
        assertEquals(msg, result.getMsg());
        assertEquals(success, result.isSuccess());
    }

    /**
     * Makes this app's only process IMPORTANCE_SERVICE, which ranks below foreground.
     */
    private void goBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds the message as the service receives it: the data is always id=7 as a string, and
     * title and body extras are added only when title is non-null, so body may still be null or
     * empty on its own. The tap tests expect that data back as the JSON text {"id":"7"}.
     */
    private void push(String title, String body) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("id", "7");
        if (title != null) {
            intent.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        }
        // startCommand reaches onMessageReceived directly, so any notification exists as soon as
        // this returns and needs no looper run.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void getTokenGivesTheTokenOnceNotificationsAreAllowed() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        module.getToken(callback);
        // The token task is already complete, so getResult() reads the same token the module
        // handed back.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), reply().getData());
    }

    @Test
    public void getTokenAsksForThePermissionFirst() {
        // Nothing is granted yet, so the answer produced when assertReply runs the looper is a
        // denial.
        module.getToken(callback);
        assertReply(false, "权限未同意");

        module.getToken(callback);
        // The second call must have asked for POST_NOTIFICATIONS; granting it before assertReply
        // runs the looper means the posted answer already sees the grant.
        assertEquals(POST_NOTIFICATIONS, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertReply(true, "获取token成功");
    }

    @Test
    public void sendTestNotificationPostsIt() {
        module.sendTestNotification();
        // No looper run is needed: the notification is there as soon as sendTestNotification
        // returns.
        Notification notification = notifications().get(0);
        assertEquals("测试推送", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击自己发送的推送", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheTopics() {
        module.subscribeToTopic(JSON.parseObject("{\"topic\": \"news\"}"), callback);
        assertReply(true, "订阅成功");
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("news"));

        // The /topics/ prefix names the same topic as the plain name, so this removes news.
        module.unsubscribeFromTopic(JSON.parseObject("{\"topic\": \"/topics/news\"}"), callback);
        assertReply(true, "取消订阅成功");
        assertFalse(FirebaseMessaging.getInstance().isSubscribed("news"));
    }

    @Test
    public void topicCallsCheckTheirInput() {
        module.subscribeToTopic(new JSONObject(), callback);
        // The empty object, the empty topic and the invalid name each get their own message, in
        // this order.
        assertReply(false, "参数为空");
        module.subscribeToTopic(JSON.parseObject("{\"topic\": \"\"}"), callback);
        assertReply(false, "参数topic为空");
        module.subscribeToTopic(JSON.parseObject("{\"topic\": \"no spaces\"}"), callback);
        assertReply(false, "订阅失败");
        // results.get(2) is the third answer, the invalid-name failure, whose data carries error
        // text that names the topic.
        assertTrue(results.get(2).getData().toString().contains("no spaces"));

        // A null argument counts as no parameters, and an object without topic as an empty topic.
        module.unsubscribeFromTopic(null, callback);
        assertReply(false, "参数为空");
        module.unsubscribeFromTopic(JSON.parseObject("{\"other\": 1}"), callback);
        assertReply(false, "参数topic为空");
        module.unsubscribeFromTopic(JSON.parseObject("{\"topic\": \"no spaces\"}"), callback);
        assertReply(false, "取消订阅失败");
    }

    @Test
    public void playServicesCheckShowsTheErrorDialogWhenMissing() {
        // No com.google.android.gms package is installed yet, so the check fails and its error
        // dialog must be showing.
        module.isGoolgePlayServiceAvailable(callback);
        assertReply(false, "谷歌服务不可用");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing the package alone turns the same check into success.
        shadowOf(app.getPackageManager()).installPackage(gms);
        module.isGoolgePlayServiceAvailable(callback);
        assertReply(true, "谷歌服务可用");
    }

    @Test
    public void permissionChecksFollowTheSettings() {
        // Both checks start true in the simulated app, so each turns false only after its shadow
        // setting changes.
        assertTrue(module.isNotifyEnabled());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(module.isNotifyEnabled());

        assertTrue(module.isAppOpsEnabled());
        // MODE_ERRORED for this app's uid and package is what checkOpNoThrow then reports, so the
        // check gives false.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(module.isAppOpsEnabled());
    }

    @Test
    public void settingsPagesStart() {
        module.goNotifySetting();
        // getNextStartedActivity removes what it returns, so the read below sees the overlay
        // settings start and not this one again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        module.goAppOpsSetting();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void tappedPushInTheForegroundReachesThePushCallback() throws Exception {
        // The process state is left as the simulator starts it, unlike the background test, and
        // the tap's answer carries the pushed data as JSON text.
        module.onPushMessage(callback);
        push("Order", "Shipped");
        notifications().get(0).contentIntent.send();
        assertEquals("{\"id\":\"7\"}", reply().getData());
    }

    @Test
    public void pushInTheBackgroundIsShownAndTapOpensTheEntry() throws Exception {
        goBackground();
        push("Order", "Shipped");
        Notification notification = notifications().get(0);
        assertEquals("Order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shipped", notification.extras.getString(Notification.EXTRA_TEXT));

        // In the background the tap starts PandoraEntry with the pushed data in the deviceID extra
        // instead of answering a callback.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"id\":\"7\"}", started.getStringExtra("deviceID"));
    }

    @Test
    public void pushWithoutTitleOrBodyPostsNothing() {
        // A missing title, an empty body and an empty title each post nothing.
        push(null, null);
        push("Order", "");
        push("", "Shipped");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void emptyTitleFallsBackToTheAppName() {
        // Calling sendNotification directly skips the message path that drops an empty title, so
        // the app name fills the title.
        MyFirebaseMessagingService.sendNotification(app, "", "Shipped", "", null);
        assertEquals(app.getString(R.string.app_name), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
