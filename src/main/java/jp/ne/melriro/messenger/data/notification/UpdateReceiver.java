/*
 * Forwards every received broadcast's extras Bundle to one static Handler as Message data.
 * registerHandler on any instance replaces that shared Handler for all instances, and while none
 * is set incoming broadcasts are dropped.
 */
package jp.ne.melriro.messenger.data.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 親から送られてくる通知の情報をハンドラに転送
 */
public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateReceiver.class.getSimpleName();
    private static final boolean LOG = true;

    public static Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if(handler != null) {
            Message msg = new Message();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public void registerHandler(Handler handler){
        UpdateReceiver.handler = handler;
    }
}
