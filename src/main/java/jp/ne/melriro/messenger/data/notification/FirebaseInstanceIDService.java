/*
 * Reacts to FCM token refreshes by reading the current token and broadcasting it inside the app as
 * JSON. onTokenRefresh fetches the token and hands it to sendBroadCast. That method wraps the
 * token under the key "my_token" and sends an "UPDATE_ACTION" intent with "message" and "type"
 * extras, the same shape FirebaseMessagingService uses for its own broadcasts.
 */
package jp.ne.melriro.messenger.data.notification;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.ne.melriro.messenger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * dataペイロードを動作させる場合、FCMのトークン取得のアプリへの更新通知受信時に、
 * ブラウザ表示中の画面に送信トークンを送信する(おまじない)
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String	TAG					= FirebaseInstanceIDService.class.getSimpleName();
    private static final boolean LOG 				= true;

    /**
     * トークン情報の更新通知受信時の処理
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        /** デバッグ時のログ処理 */
        Logger.i(TAG, "Refreshed token: " + refreshedToken);
        sendBroadCast(refreshedToken);
    }

    /**
     * ブラウザ画面に「my_token」を送信する
     * @param refreshedToken 受信したトークン値
     */
    private void sendBroadCast(String refreshedToken) {
        Logger.i(TAG, "fcm token send activity  token:" + refreshedToken);

        // A null token becomes "" because org.json's put removes the key for a null value, so
        // receivers would otherwise get "{}" with no "my_token" field.
        if(refreshedToken == null){
            refreshedToken = "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("my_token", refreshedToken);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        Intent i = new Intent();
        i.putExtra("message", jsonObject.toString()); // JSONObjectをStringにしておく
        i.putExtra("type", "my_token");
        i.setAction("UPDATE_ACTION");
        // Setting the package limits delivery to receivers inside this app, so the token is not
        // broadcast to other apps.
        i.setPackage(getPackageName());
        getBaseContext().sendBroadcast(i);
    }
}
