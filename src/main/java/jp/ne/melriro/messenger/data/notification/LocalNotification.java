/*
 * Posts short-lived status-bar notifications and removes them again. showNotification makes sure
 * the channel exists on Android O and later, then builds the notification from the title, text and
 * the user's SettingInfo (ticker, priority, sound, vibration). It posts the notification under the
 * caller's tag with the fixed NOTIFICATION_ID and schedules its removal on the main thread after
 * DISPLAY_TIME milliseconds. Since tag plus the shared ID identifies a notification, callers
 * address individual notifications by tag, while deleteAllNotification clears every notification
 * of the app.
 */
package jp.ne.melriro.messenger.data.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;

/**
 * 通知バーへの通知の画面表示・非表示の管理
 */
public class LocalNotification {

    private static final String	TAG			 			= LocalNotification.class.getSimpleName();
    private static final boolean LOG 						= true;
    /**
     * Every notification uses this same ID, so the tag alone tells them apart; posting again with
     * an existing tag replaces that notification.
     */
    public static final int NOTIFICATION_ID 				= 0;					/** 通知識別ID */
    private static final int DISPLAY_TIME					= 4500;					/** 通知画面表示自動非表示待機時間　*/

    private NotificationManager m_notificationManager;		/** 通知画面の表示・非表示管理 */

    public LocalNotification(Context context){
        m_notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 通知画面表示関連の設定テンプレートと非表示処理
     * @param channelId 通知チャンネルID
     * @param channelName 通知チャンネル名
     * @param notificationTag 通知タグ
     * @param title 通知タイトル
     * @param content 表示する内容
     * @param pendingIntent 画面切替設定
     * @param settingInfo 表示設定
     */
    public void showNotification(final String channelId, final String channelName, final String notificationTag, final String title, final String content, final PendingIntent pendingIntent, final SettingInfo settingInfo){

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channelId given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // チャネルが存在するか確認します。チャネルがすでに存在する場合、NULLでないオブジェクトを返します。
            if (m_notificationManager.getNotificationChannel(channelId) == null) {
                // 通知チャンネルがない場合は、そのチャンネルを作成します
                createNotificationChanel(channelId, channelName);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppModule.getContext(), channelId);
        builder.setColor(AppModule.getColorCode(R.color.colorPrimary)); /** 通知アイコンの背景色 */
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setContentTitle(title); /** 通知タイトル */
        builder.setContentText(content); /** 通知内容 */

        // Ticker text and raised priority are applied only when the notification setting is on;
        // otherwise the notification is still posted, just without them.
        if(settingInfo.isNotification()){
            builder.setTicker(content);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_MAX);
            } else {
                builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            }
        }

        /** アラーム・バイブレーション設定 */
        if(settingInfo.isAlarm() && settingInfo.isVibration()) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if(settingInfo.isAlarm()) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if(settingInfo.isVibration()) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {
            builder.setVibrate(new long[]{0, 0, 0, 0});
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /** ロック画面での表示設定 */
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        // A null pendingIntent leaves the notification without a tap action.
        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        /** 通知をタップしたら通知の選択状態を自動解除 */
        builder.setAutoCancel(true);

        /** 設定・判定から通知画面の表示 */
        m_notificationManager.notify(notificationTag, NOTIFICATION_ID, builder.build());

        /** 4.5秒後に通知を消す */
        final Handler handler = new Handler(Looper.getMainLooper());
        // The delayed cancel is keyed by tag only, so it also removes a newer notification with
        // the same tag: tag "A" posted at 0 ms and again at 3000 ms disappears at 4500 ms, 1.5 s
        // after the second post.
        handler.postDelayed(() -> {
            deleteNotification(notificationTag);
        }, DISPLAY_TIME);
    }

    /**
     * 指定された通知（通知タグとIDが一致)を削除
     * @param notificationTag タグ設定されている通知
     */
    public void deleteNotification(final String notificationTag) {
        /** 指定された通知（通知タグとIDが一致)を削除 */
        m_notificationManager.cancel(notificationTag, NOTIFICATION_ID);
    }

    /**
     * すべてのアプリ設定の通知を削除
     */
    public void deleteAllNotification() {
        /** アプリ設定の通知をすべて削除すべて削除 */
        m_notificationManager.cancelAll();
    }

    /**
     * Oreo以降の通知チャンネル作成
     */
    public void createNotificationChanel(String channelId, String channelName) {
        Logger.d(TAG, "createNotificationChannel channelId:" + channelId + " channelName:" + channelName);
        /** API26以降での通知 **/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            // On first creation the channel gets default importance with vibration, lights and the
            // theme light color; for an existing ID these settings are skipped, and the platform
            // then only updates user-visible fields such as the name.
            if (m_notificationManager.getNotificationChannel(channelId) == null) {
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setLightColor(AppModule.getColorCode(R.color.theme_dark));
            }

            /** 通知チャンネルを登録する **/
            m_notificationManager.createNotificationChannel(channel);
        }
    }

}
