/*
 * Handles the system locale-change broadcast by registering the three notification channels again,
 * with titles read from string resources, so their names follow the new language. Other broadcast
 * actions are ignored.
 */
package jp.ne.melriro.messenger.data.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.notification.LocalNotification;

public class LocaleChangeReceiver extends BroadcastReceiver {
    private static final String TAG = LocaleChangeReceiver.class.getName();
    private static final boolean LOG = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            if (LOG) Logger.i(TAG, "ACTION_LOCALE_CHANGED is received");
            // 言語変更時 通知設定とりなおし
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from API 26, hence the version check. Titles
                // come from AppModule.getStr, which uses the context stored in AppModule.onCreate
                // rather than the receiver's context.
                LocalNotification notification = new LocalNotification(context.getApplicationContext());
                String title;
                title = AppModule.getStr(R.string.fcm_notification_chanel_message);
                notification.createNotificationChanel("channel_message", title);

                title = AppModule.getStr(R.string.fcm_notification_chanel_conf);
                notification.createNotificationChanel("channel_web_conf", title);

                title = AppModule.getStr(R.string.fcm_notification_chanel_logoout);
                notification.createNotificationChanel("channel_logout", title);
            }
        }
    }
}
