/*
 * Receives FCM messages and relays their content to the rest of the app as local broadcasts
 * instead of showing anything itself. onMessageReceived turns a data payload into a JSON object
 * sent with type "data". A notification payload that carries a tag becomes {"tag": ...} sent with
 * type "notification", so one message holding both payloads yields two broadcasts, data first.
 * sendBroadCast is the single exit point and uses the same action, extras and package restriction
 * as FirebaseInstanceIDService. Token renewal is only logged here and then passed to the base
 * class.
 */
package jp.ne.melriro.messenger.data.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.RemoteMessage;

import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String	TAG		= FirebaseMessagingService.class.getSimpleName();
    private static final boolean LOG 	= true;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // dataペイロード送信でアプリになにか処理をさせる場合はこの条件に現れるようになる
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "Message Data : " + remoteMessage.getData());
            // Each key/value of the data map becomes a string field of the JSON, e.g. data
            // {"id":"5","kind":"chat"} is broadcast as message {"id":"5","kind":"chat"} with type
            // "data".
            sendBroadCast("data", new JSONObject(remoteMessage.getData()));
        }
        // notificationペイロード送信時の処理時はアプリで特になにもしないのでWebサーバはtagだけを受け取るための対応
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification : " + remoteMessage.getNotification());
            // A notification payload without a tag produces no broadcast at all; only the tag is
            // forwarded, never the title or body.
            if(remoteMessage.getNotification().getTag() != null){
                /** タグ情報がnotificationペイロードに設定されている場合は通知をWebサーバに送信 */
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("tag", remoteMessage.getNotification().getTag());
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage());
                }
                // The JSON holds only the tag, e.g. tag "room1" is broadcast as {"tag":"room1"}
                // with type "notification".
                sendBroadCast("notification", jsonObject);
            }
        }
    }

    /**
     * FCMのメッセージ送信不可時の処理
     */
    @Override
    public void onDeletedMessages() {
        // Runs when pending messages for this device were discarded on the server side; nothing is
        // replayed here, and the event is only logged after the base handling.
        super.onDeletedMessages();
        if(LOG) { Logger.i(TAG, "FCM Deleted Messages."); }
    }

    @Override
    public void onNewToken(String s) {
        // The new token value is neither logged nor broadcast here; only a fixed localized message
        // is written through LogUtil before the base class handles the token.
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_token_reissued), false);
        super.onNewToken(s);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // [START dispatch_job]
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(JobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
        // [END dispatch_job]
    }

    /**
     * Handle time allotted to BroadcastReceivers.
     */
    private void handleNow() {
        if(LOG) { Logger.d(TAG, "Short lived task is done."); }
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        else {
            notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * ブラウザ画面にトークンの受信情報をブロードキャストで送信する
     * @param type 送信情報の種別
     * @param jsonObject 受信したレスポンス
     */
    protected void sendBroadCast(final String type, final JSONObject jsonObject) {
        try {
            // toString(4) pretty-prints with four-space indentation for the debug log only; if it
            // throws, the error is logged and the broadcast still goes out.
            if(LOG) { Logger.d(TAG, "sendBroadCast " + jsonObject.toString(4)); }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        Intent i = new Intent();
        // The payload travels as compact JSON text, so the receiving side must parse the "message"
        // string back into JSON, using "type" ("data", "notification", or "my_token" from the
        // token service) to know which shape to expect.
        i.putExtra("message", jsonObject.toString()); // JSONObjectをStringにしておく
        i.putExtra("type", type);
        i.setAction("UPDATE_ACTION");
        i.setPackage(getPackageName());
        // Because the package was set above, only this app's own receivers get the intent.
        getBaseContext().sendBroadcast(i);
    }

}
