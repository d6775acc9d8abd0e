/*
 * Exposes Firebase Cloud Messaging to uni-app JavaScript: getting the registration token,
 * subscribing to and unsubscribing from topics, checking Google Play services, reading
 * notification permission state, opening settings screens and posting a local test notification.
 * Callback-based methods reply with a Result holding a success flag, a message and, on some paths,
 * data, and return silently when the callback is null. getToken makes sure POST_NOTIFICATIONS is
 * granted before it asks Firebase, and calls itself again after a grant. The static pushCallback
 * holds the last callback passed to onPushMessage and is shared by every module instance.
 */
package com.pelrevex.google.fcm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelrevex.google.fcm.model.Result;
import com.pelrevex.google.fcm.service.MyFirebaseMessagingService;
import com.pelrevex.google.fcm.utils.NotificationUtil;
import com.pelrevex.google.fcm.utils.ProcessJudgmentHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class MPaasModule extends UniModule {


    @UniJSMethod
    public void getToken(final UniJSCallback callback) {
        // Every outcome is reported through the callback, so without one there is nobody to
        // receive the result.
        if (callback == null) {
            return;
        }

        // Returning right after the request means the token fetch waits for the permission answer
        // instead of racing it.
        if (!XXPermissions.isGranted(mUniSDKInstance.getContext(), "android.permission.POST_NOTIFICATIONS")) {
            XXPermissions.with(mUniSDKInstance.getContext() )
                    .permission("android.permission.POST_NOTIFICATIONS"  )
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissionList, boolean allGranted) {
                            // A partial grant ends here, so the JavaScript side gets no reply at
                            // all in that case.
                            if (!allGranted)    return;
                            // Re-enters from the top, where the permission check now passes and
                            // the flow goes on to the token fetch.
                            getToken(callback);
                        }

                        @Override
                        public void onDenied(List<String> permissionList, boolean doNotAskAgain) {
                            // The doNotAskAgain flag is not checked, so a permanent refusal and a
                            // one-time refusal produce the same failure result.
                            callback.invoke(new Result<>(false,"权限未同意"));
                        }
                    });
            return;
        }

        // The listener runs asynchronously after getToken has returned, and on each path it
        // invokes the callback exactly once.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful())    {
                    // The exception message travels as the Result data, and it is null when the
                    // task carries no exception.
                    callback.invoke(  new Result<>(false,"获取token失败",task.getException() != null ? task.getException().getMessage() : null));
                    return;
                }
                String token = task.getResult();
                callback.invoke(  new Result<>(true,"获取token成功",token)) ;
            }
        });
    }


    @UniJSMethod
    public void sendTestNotification( ) {
        // Goes through the same builder as real pushes, so "testDemo" is non-empty and becomes the
        // deviceID extra on the tapped intent.
        MyFirebaseMessagingService.sendNotification(mUniSDKInstance.getContext(), "测试推送", "点击自己发送的推送", "testDemo", "no action");
    }

    @UniJSMethod
    public void subscribeToTopic(JSONObject params, final UniJSCallback callback) {

        if (callback == null) {
            return;
        }

        // Covers both a missing argument and an empty JSON object.
        if  (params == null || params.isEmpty()){
            callback.invoke(new Result<>(false,"参数为空"));
            return;
        }

        // getString yields null when the key is absent, and TextUtils.isEmpty rejects both null
        // and "".
        String topic = params.getString("topic");
        if  (TextUtils.isEmpty(topic)){
            callback.invoke(new Result<>(false,"参数topic为空"));
            return;
        }

        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    callback.invoke(new Result<>(false,"订阅失败",task.getException() != null ? task.getException().getMessage() : null));
                    return;
                }
                callback.invoke(new Result<>(true,"订阅成功")) ;
            }
        });
    }

    @UniJSMethod
    public void unsubscribeFromTopic(JSONObject params, final UniJSCallback callback) {

        if (callback == null) {
            return;
        }

        if  (params == null || params.isEmpty()){
            callback.invoke(new Result<>(false,"参数为空"));
            return;
        }

        String topic = params.getString("topic");
        if  (TextUtils.isEmpty(topic)){
            callback.invoke(new Result<>(false,"参数topic为空"));
            return;
        }

        // Mirrors subscribeToTopic with the same validation, and the result differs only in its
        // messages.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    callback.invoke(new Result<>(false,"取消订阅失败",task.getException() != null ? task.getException().getMessage() : null));
                    return;
                }
                callback.invoke(new Result<>(true,"取消订阅成功")) ;
            }
        });
    }


    @UniJSMethod
    public void isGoolgePlayServiceAvailable(final UniJSCallback callback) {

        if (callback == null) {
            return;
        }

        // Any exception from the check is turned into a failure Result carrying its message, so
        // the JS call still gets an answer.
        try {
            if (ProcessJudgmentHelper.isGooglePlayServicesAvailable(mUniSDKInstance.getContext())) {
                callback.invoke(new Result<>(true,"谷歌服务可用")) ;
            } else {
                Log.e("测试", "谷歌服务不可用");
                callback.invoke(new Result<>(false,"谷歌服务不可用")) ;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("测试", "谷歌服务异常");
            callback.invoke(new Result<>(false,"谷歌服务异常", e.getMessage())) ;
        }
    }

    // 通知权限
    @UniJSMethod(uiThread = false)
    public boolean isNotifyEnabled( ){
       // Returns its boolean directly to JavaScript rather than through a callback.
       return NotificationUtil.isNotifyEnabled( mUniSDKInstance.getContext() );
    }

    //APP权限
    @UniJSMethod(uiThread = false)
    public boolean isAppOpsEnabled(){
        return NotificationUtil.getAppOps( mUniSDKInstance.getContext() );
    }

    // 通知设置页
    @UniJSMethod(uiThread = true)
    public void goNotifySetting()  {
       NotificationUtil.goNotifySetting( mUniSDKInstance.getContext() );
    }

    // 悬浮窗权限设置页
    @UniJSMethod
    public void goAppOpsSetting()  {
        // No package URI is attached, so the intent targets only the generic overlay-permission
        // settings action.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        mUniSDKInstance.getContext().startActivity(intent);
    }



    /**
     * Static, so it outlives the module instance that set it and is overwritten by each
     * registration.
     */
    public static UniJSCallback pushCallback;

    @UniJSMethod
    public void onPushMessage(UniJSCallback callback) {

        if  (callback == null)   return;

        pushCallback = callback;
    }


}
