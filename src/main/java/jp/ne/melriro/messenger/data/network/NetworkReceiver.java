/*
 * Listens for connectivity-change broadcasts, works out whether a network is up and whether it is
 * Wi-Fi or mobile, and forwards changes to a NetworkChangeListener. networkName remembers the last
 * reported network, so a repeated broadcast for the same network does not fire onConnect again. A
 * disconnect clears it, so the next connection is always reported. Each transition is also written
 * to the app log through LogUtil with a localized label.
 */
package jp.ne.melriro.messenger.data.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkReceiver.class.getSimpleName();
    private static final boolean LOG = true;

    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";


    private NetworkChangeListener listener;
    /**
     * Null means no connection has been reported yet or the last event was a disconnect.
     */
    private String networkName;

    public NetworkReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        // Any other action is ignored and leaves networkName unchanged.
        if (intent.getAction().contentEquals(CONNECTIVITY_CHANGE)) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return;
            }

            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // From API level 29 (Android 10) on, connection state and type come from NetworkUtils
            // and the name is only WIFI or mobile. Older versions ask getActiveNetworkInfo.
            if (currentApiVersion >= android.os.Build.VERSION_CODES.Q) {
                if (NetworkUtils.isNetworkConnected(context)) {
                    String name = "";
                    if (NetworkUtils.isWifiNetwork(context)) {
                        name = "WIFI";
                    } else {
                        name = "mobile";
                    }
                    if (LOG) { Logger.d(TAG, "Network connected. >>> " + name); }

                    if (networkName == null || ! networkName.equals(name)) {
                        onConnectNetwork(name);
                    }

                } else {
                    // Unlike onConnect, onDisconnect fires on every such broadcast, even when the
                    // receiver has already reported a disconnect.
                    onDisconnectNetwork();
                    return;
                }

            } else {
                // A null active network means there is no network at all.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    onDisconnectNetwork();
                    return;
                }

                // An active network that is not connected produces no callback and leaves
                // networkName unchanged.
                if (networkInfo.isConnected()) {
                    // Extra info, when present, is used as the name. A switch between two networks
                    // of the same type with different extra info therefore still counts as a new
                    // connection.
                    String name = networkInfo.getExtraInfo();
                    if (TextUtils.isEmpty(name)) {
                        if (NetworkUtils.isWifiNetwork(context)) {
                            name = "WIFI";
                        } else {
                            name = "mobile";
                        }
                    }
                    if (LOG) { Logger.d(TAG, "Network connected. >>> " + name); }

                    if (networkName == null || ! networkName.equals(name)) {
                        onConnectNetwork(name);
                    }
                }
            }
        }
    }

    private void onConnectNetwork(String name) {
        // The log label is chosen from the current Wi-Fi state, not from the name argument.
        String netName = "";
        if (NetworkUtils.isWifiNetwork(AppModule.getContext())) {
            netName = AppModule.getStr(R.string.log_value_wifi);
        } else {
            netName = AppModule.getStr(R.string.log_value_mobile);
        }
        LogUtil.writeLog(
                Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_connect_network, netName), false);

        networkName = name;

        if (listener != null) {
            listener.onConnect();
        }
    }

    private void onDisconnectNetwork() {
        if (LOG) { Logger.d(TAG, "Network disconnect. >>> " + networkName); }
        LogUtil.writeLog(
                Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_disconnect_network), false);

        networkName = null;

        if (listener != null) {
            listener.onDisconnect();
        }
    }

    public interface NetworkChangeListener {
        void onConnect();
        void onDisconnect();
    }
}
