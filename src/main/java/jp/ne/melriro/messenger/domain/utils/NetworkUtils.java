/*
 * Answers connectivity questions through ConnectivityManager and finds a device IPv4 address as a
 * string. getIpAddress first requires isNetworkConnected. It then uses isWifiNetwork to choose
 * between the WifiManager address and a scan of all network interfaces. Each check takes a
 * capability-based path on newer API levels and the NetworkInfo path below them. A missing
 * connection yields null, while lookup failures are logged through Logger and yield an empty
 * string.
 */
package jp.ne.melriro.messenger.domain.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Enumeration;

import jp.ne.melriro.messenger.Logger;

/**
 * {@summary ネットワーク関連クラス}
 */
public class NetworkUtils
{
    private NetworkUtils()
    {
        // ignore
    }

    // 定数宣言
    /** ログ用 TAG */
    private static final String TAG = NetworkUtils.class.getSimpleName();

    /** ローカルループバックアドレス */
    private static final String LOCAL_LOOPBACK_ADDR = "127.0.0.1";

    /** 不正なアドレス(0.0.0.0) */
    private static final String INVALID_ADDR = "0.0.0.0";

    // デバッグログ出力設定
    private static final boolean LOG = true;

    /**
     * 端末に設定されているIPアドレスを取得する
     *
     * @param context コンテキスト
     * @return IPアドレス文字列 (ネットワーク未接続の場合はnull)
     */
    public static String getIpAddress(Context context) {
        // Null means no connection. The Wi-Fi path can also return null when no WifiManager
        // exists, and either path returns an empty string when no address can be read.
        if (!isNetworkConnected(context)) {
            // 接続されていない場合はnullを返却
            return null;
        }

        String ipAddress = "";
        // Every case not recognised as Wi-Fi falls through to the interface scan.
        if (isWifiNetwork(context)) {
            // Wi-Fi接続時
            ipAddress = getWifiIPAddress(context);
        } else {
            // モバイルネットワークの場合はモバイル網のアドレスを取得
            ipAddress = getMobileIPAddress() ;
        }

        return ipAddress;
    }

    /**
     * ネットワークに接続されているかを判定
     *
     * @param context コンテキスト
     * @return true:ネットワークに接続されている。false:ネットワークに接続されていない。
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        // From API 29 the device counts as connected when any known network has the VALIDATED
        // capability, meaning the system has confirmed working connectivity on it. Networks that
        // report no capabilities are skipped.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // Android 10(Q/29) 以降
            Network[] allNetwork = manager.getAllNetworks();
            for (Network network : allNetwork) {
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
                if (networkCapabilities == null) {
                    continue;
                }

                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true;
                }
            }
        } else {
            // Android 10(API Level 29) 未満
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Below API 29 only the active network is consulted.
            if (info != null && info.isConnected()) {
                // 接続状態
                return true;
            }
        }

        // WiFi、モバイルデータどちらもUPしていない場合は接続されていないとする
        return false;
    }

    /**
     * WI-FIネットワークに接続されているかを判定
     *
     * @param context コンテキスト
     * @return true:WI-FIに接続されている。false:WI-FIに接続されていない。
     */
    public static boolean isWifiNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 28 any known network with a Wi-Fi transport counts, whether or not it is the
        // default network.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            // Android 9 ( API 28 ) 以降
            Network[] allNetwork = manager.getAllNetworks();
            for (Network network : allNetwork) {
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
                if (networkCapabilities == null) {
                    continue;
                }

                if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // WIFI接続
                    return true;
                }
            }
        } else {
            // Android 8.1 ( API 27 ) 以前
            @SuppressWarnings("deprecation")
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Older versions compare the active network's type name with the literal WIFI.
            if (info != null && "WIFI".equals(info.getTypeName())) {
                // WIFI接続
                return true;
            }
        }

        return false;
    }

    /**
     * モバイルネットワークに設定されているIPアドレス(IPv4/ローカル以外)を取得する
     *
     * @return ipアドレス
     */
    private static String getMobileIPAddress() {
        try {
            Enumeration<NetworkInterface> interfaceEnum;
            interfaceEnum = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means no interfaces were found, which is logged and reported as
            // an empty string.
            if (interfaceEnum == null) {
                Logger.e(TAG, "Failed to get mobile interface.");
                return "";
            }

            while(interfaceEnum.hasMoreElements()) {
                // インターフェイスループ
                NetworkInterface inetFaces = interfaceEnum.nextElement();
                Enumeration<InetAddress> addressEnum = inetFaces.getInetAddresses();
                while (addressEnum.hasMoreElements()) {
                    // インターフェイスに設定されたアドレスループ
                    InetAddress address = addressEnum.nextElement();
                    if (address instanceof Inet4Address) {
                        // IPv4の場合は 127.0.0.1, 0.0.0.0以外であればIPアドレスとみなす
                        String ipAddress = address.getHostAddress();
                        if (!LOCAL_LOOPBACK_ADDR.equals(ipAddress)
                                && !INVALID_ADDR.equals(ipAddress)) {
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as the SocketException getNetworkInterfaces can throw, ends the
            // search with an empty string.
            if (LOG) {
                Logger.e(TAG, "Exception occurred >>> " + e.getMessage());
            }
            return "";
        }

        // Reached when no interface has a usable IPv4 address.
        return "";
    }

    /**
     * 無線LAN(WI-FI)接続時に設定されているIPアドレスを返却する。
     *
     * @param context コンテキスト
     * @return WI-FIのIPアドレス。
     */
    @SuppressLint("MissingPermission")
    private static String getWifiIPAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return null;
        }
        WifiInfo info = manager.getConnectionInfo();

        // リトルエンディアン環境ではバイト順を反転してからアドレスに変換する
        int ipAddress = info.getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        // toByteArray returns big-endian two's-complement bytes. 0xC0A80105 is negative as an int
        // and gives exactly the four bytes C0 A8 01 05, which read back as 192.168.1.5. A value
        // whose high byte is zero, such as 0, gives fewer than four bytes.
        byte[] ipByteAddress = BigInteger.valueOf(ipAddress).toByteArray();
        String ipAddressString;
        try {
            // getByAddress rejects arrays that are not 4 or 16 bytes long with
            // UnknownHostException, so such values end in an empty string.
            ipAddressString = InetAddress.getByAddress(ipByteAddress).getHostAddress();
        } catch (UnknownHostException e) {
            Logger.e(TAG, "Wi-Fi Unable to get host address.");
            ipAddressString = "";
        }

        return ipAddressString;
    }
}
