// The uni-app host's part, which no registry serves: builds the page's Activity under Robolectric,
// creates MPaasModule for it and runs the JS calls and device events of a calls file
// (-Dcalls=<file>, example/calls.txt by default), printing what comes back.

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrevex.google.fcm.MPaasModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * RobolectricTestRunner supplies the simulated app, package manager, main looper and notification
 * manager that the commands change and idle() reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() creates, starts and resumes the Activity, so it can show dialogs and request
     * permissions.
     */
    private final PandoraEntry page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
    /**
     * Notifications already printed, in the order seen; idle() prints only ones not in it, and tap
     * fires the last.
     */
    private final List<Notification> shown = new ArrayList<>();
    /**
     * The dialog printed last, so one that stays open prints only once.
     */
    private Dialog lastDialog;
    /**
     * Set by the answer command; while true, idle() grants whatever the page last requested, as
     * the user's reply.
     */
    private boolean allow;

    /** Hands what the module answers to the JS side, here printed as JSON. */
    private final UniJSCallback printer = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            System.out.println("  callback: " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };

    @Test
    public void run() throws Exception {
        MPaasModule module = new MPaasModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        // One command per line: a keyword and an optional argument that runs to the line's end;
        // blank lines and lines starting with # are skipped. For example: subscribeToTopic
        // {"topic": "news"}.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A limit of 2 keeps the argument whole even when, as JSON often does, it contains
            // spaces.
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : null;
            switch (words[0]) {
                case "answer":
                    // answer allow turns granting on, and any other argument or none turns it off,
                    // from the next idle() on.
                    allow = "allow".equals(arg);
                    break;
                case "gms":
                    PackageInfo gms = new PackageInfo();
                    gms.packageName = "com.google.android.gms";
                    // A package named com.google.android.gms is enough for the availability check
                    // in this setup to succeed.
                    shadowOf(app.getPackageManager()).installPackage(gms);
                    break;
                case "background":
                case "foreground":
                    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                    process.processName = app.getPackageName();
                    // The simulated process list becomes this app's process alone, at background
                    // or foreground importance, for code that reads running processes.
                    process.importance = words[0].equals("background")
                            ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                            : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                            .setProcesses(Collections.singletonList(process));
                    break;
                case "push":
                    // With no argument an empty message is pushed, so it has no notification
                    // extras and no data.
                    push(JSON.parseObject(arg == null ? "{}" : arg));
                    break;
                case "tap":
                    if (shown.isEmpty()) {
                        System.out.println("  no notification to tap");
                    } else {
                        // Fires the newest notification's content intent as a tap would; the
                        // idle() that follows prints its effect.
                        shown.get(shown.size() - 1).contentIntent.send();
                    }
                    break;
                default:
                    call(module, words[0], arg);
            }
            // Runs after every command, so posted work finishes and its effects print before the
            // next line.
            idle();
        }
    }

    /**
     * Uses the first public method with this name that carries UniJSMethod, in whatever order
     * getMethods lists them, and fills each parameter by type: a UniJSCallback gets printer and
     * any other parameter gets the argument parsed as a JSONObject. So getToken gets printer
     * alone, and subscribeToTopic {"topic":"news"} gets the parsed object and printer.
     */
    private void call(MPaasModule module, String name, String arg) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == UniJSCallback.class ? printer : JSON.parseObject(arg);
                }
                Object returned = method.invoke(module, args);
                // Non-void methods also print their return value, such as true or false from
                // isNotifyEnabled.
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned: " + returned);
                }
                return;
            }
        }
        System.out.println("  no such method or event, skipped");
    }

    /**
     * Builds the intent the Firebase service receives: title, body and click_action become extras
     * under the notification prefix and every data value becomes a string extra; then the service
     * that resolves for the intent is created and started with it. A message naming a topic this
     * instance has not subscribed to is dropped. For {"title":"Hi","data":{"id":7}} the extras are
     * gcm.notification.title=Hi and id="7".
     */
    private void push(JSONObject message) throws Exception {
        String topic = message.getString("topic");
        if (topic != null && !FirebaseMessaging.getInstance().isSubscribed(topic)) {
            System.out.println("  not delivered: not subscribed to " + topic);
            return;
        }
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (String key : new String[] {"title", "body", "click_action"}) {
            if (message.containsKey(key)) {
                intent.putExtra(RemoteMessage.NOTIFICATION_PREFIX + key, message.getString(key));
            }
        }
        JSONObject data = message.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Needs a service declared for the MESSAGING_EVENT action in this package; without one
        // resolveService returns null and this line throws.
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    /**
     * Grants go in before the looper runs, so a permission answer posted during the command
     * already sees them; queued main-thread work then runs, and only afterwards are started
     * activities, a new dialog and new notifications printed.
     */
    private void idle() {
        if (allow && shadowOf(page).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(shadowOf(page).getLastRequestedPermission().requestedPermissions);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains every start since the last drain, naming the component class, or the action for
        // an implicit intent, then each extra as JSON.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            String target = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            StringBuilder extras = new StringBuilder();
            if (started.getExtras() != null) {
                for (String key : started.getExtras().keySet()) {
                    extras.append(' ').append(key).append('=').append(JSON.toJSONString(started.getExtras().get(key)));
                }
            }
            System.out.println("  started: " + target + extras);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints each dialog once, while it is showing; the cast assumes an AlertDialog.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!shown.contains(notification)) {
                shown.add(notification);
                System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
