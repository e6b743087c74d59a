/*
 * Foreground service that keeps an ongoing call notification in the status bar. onCreate stores
 * the NotificationManager and immediately builds and posts the notification through
 * startForeground. On Android O and later it first creates a high-importance channel whose id must
 * match the one given to the builder. onDestroy removes the notification using the same id.
 */
package com.sytenix.janussdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

/**
 * @Description: 通话通知服务 后台通话
 */
public class JanusNotificationService extends Service {
    private NotificationManager notificationManager;
    /**
     * The notification id reuses a string resource id, so startForeground and cancel in onDestroy
     * refer to the same notification.
     */
    private int NOTIFICATION = R.string.notification_live_start;
    private static final String TAG = "NotificationService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must equal the one passed to setChannelId below, or the notification
            // is posted to a channel that was never created.
            String CHANNEL_ID = "通话";
            CharSequence name = "通话功能";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            //配置通知渠道的属性
            notificationChannel.enableLights(true);
            //设置通知出现时的闪烁（如果 android 设备支持的话）
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            //设置锁定屏幕上显示此频道的通知
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }

        }

        // A tap brings the app back, as its launcher icon does.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE exists only from M onward, so older versions pass 0 for the flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification;
        Notification.Builder builder = new Notification.Builder(this);
        builder.setTicker("正在通话") //表示通知刚出现时（尚未拉开通知栏）顶部显示的文字
                .setContentTitle(getText(R.string.notification_live_start)) //通知内容的第一行文字内容
                .setContentIntent(pendingIntent) //通知点击时触发的intent
                .setContentText("正在运行"); //通知内容的第二行文字内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判断sdk版本
            builder.setChannelId("通话");
        }
        notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all while the call
        // runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(NOTIFICATION, notification);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having set the field, and cancels the same id that was passed to
        // startForeground.
        notificationManager.cancel(NOTIFICATION);
    }
}
