/*
 * Builds launch URIs in the scheme named by the collabo_scheme string resource, and prepares
 * strings for the wire: percent-encoding and decoding, and MD5 hex keys for login. The three
 * make*Request methods share one layout: that scheme, the hostname as authority and again as the
 * url parameter, and the caller's scheme and credentials as query parameters, with mode naming the
 * action. The two makeAuthKey overloads differ in inputs, case handling and order of parts, so
 * they produce different keys for the same user. All members are static.
 */
package jp.ne.melriro.messenger.domain.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;

/**
 *  Collabo関連処理用クラス
 */
public class LiveOnUtils {

    private static final boolean LOG = true;
    private static final String TAG = LiveOnUtils.class.getSimpleName();

    private LiveOnUtils() {
    }

    /**
     * スケジュール起動用リクエストURI(生成)
     * @param scheme : 起動スキーマ
     * @param hostname : hostname
     * @param valueUserId : ユーザID
     * @param password : パスワード
     * @param username : ユーザ名
     * @return scheduleリクエスト
     */
    public static Uri makeScheduleRequest(String scheme, String hostname, String valueUserId, String password, String username) {

        // The URI scheme always comes from the resource; the scheme argument only travels as a
        // query value. Uri.Builder percent-encodes each value it appends.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(AppModule.getStr(R.string.collabo_scheme));
        builder.authority(hostname);

        builder.appendQueryParameter("mode", "schedule");
        builder.appendQueryParameter("scheme", scheme);
        builder.appendQueryParameter("url", hostname);
        builder.appendQueryParameter("id", valueUserId);
        builder.appendQueryParameter("pw", password);
        builder.appendQueryParameter("nm", username);

        return builder.build();
    }

    /**
     * 入室用リクエストURI(生成)
     * @param scheme : 起動スキーマ
     * @param hostname : hostname
     * @param roomId : ルームID
     * @param password : ルームpassword
     * @param chatRoomName : Room Name
     * @param url : collabo url
     * @return  collabo入室
     */
    public static Uri makeEnterRequest(String scheme, String hostname, String roomId, String password, String chatRoomName, String url, String type) {

        // Same layout as makeScheduleRequest with mode enter; id and pw carry the room id and room
        // password, and url and type go in as t and r.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(AppModule.getStr(R.string.collabo_scheme));
        builder.authority(hostname);

        builder.appendQueryParameter("mode", "enter");
        builder.appendQueryParameter("scheme", scheme);
        builder.appendQueryParameter("url", hostname);
        builder.appendQueryParameter("id", roomId);
        builder.appendQueryParameter("pw", password);
        builder.appendQueryParameter("nm", chatRoomName);
        builder.appendQueryParameter("t", url);
        builder.appendQueryParameter("r", type);
        return builder.build();
    }

    /**
     * ログイン用リクエストURI(生成)
     * @param scheme : 起動スキーマ
     * @param hostname : hostname
     * @param valueUserId : ユーザID
     * @param password : パスワード
     * @param username : ユーザ名
     * @return ログイン
     */
    public static Uri makeLoginRequest(String scheme, String hostname, String valueUserId, String password, String username) {
        // Identical to makeScheduleRequest except that mode is login.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(AppModule.getStr(R.string.collabo_scheme));
        builder.authority(hostname);

        builder.appendQueryParameter("mode", "login");
        builder.appendQueryParameter("scheme", scheme);
        builder.appendQueryParameter("url", hostname);
        builder.appendQueryParameter("id", valueUserId);
        builder.appendQueryParameter("pw", password);
        builder.appendQueryParameter("nm", username);

        return builder.build();
    }


    public static String urlEncode(String arg) {
        String enc_str = "";

        try {
            // URLEncoder form-encodes first, turning spaces into + and a literal + into %2B, so
            // the later + replacement only hits spaces; the other replacements escape characters
            // URLEncoder leaves bare. No replacement output contains a character replaced later,
            // so their order does not matter. Example: "a b-c.d" becomes "a+b-c.d" and then
            // "a%20b%2dc%2ed"; escapes added here are lower-case hex while URLEncoder's own are
            // upper-case.
            enc_str = URLEncoder.encode(arg, "UTF-8");

            enc_str = enc_str.replace("*", "%2a");
            enc_str = enc_str.replace("-", "%2d");
            enc_str = enc_str.replace("+", "%20");        // 半角スペース
            enc_str = enc_str.replace("_", "%5f");
            enc_str = enc_str.replace(".", "%2e");
            enc_str = enc_str.replace("~", "%7e");

        } catch (UnsupportedEncodingException | NullPointerException e) {
            if (LOG) Logger.d(TAG, e.getMessage());
        }

        return enc_str;
    }

    public static String urlDecode(String arg) {

        try {
            // + decodes to a space, matching the form encoding of urlEncode. A malformed escape
            // such as %zz throws IllegalArgumentException, which is caught, so the argument comes
            // back undecoded.
            arg = URLDecoder.decode(arg,"UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            if (LOG) Logger.d(TAG, e.getMessage());
        }
        return arg;
    }

    /**
     * ログイン用AuthKeyの作成
     * MD5( userid(lower case) + domain + passwd(lower case) )
     * domainは固定文字列
     */
    public static String makeAuthKey(String arg_id, String arg_pw) {
        String ret = "";
        // Id and password are lower-cased with the default locale and turned into bytes with the
        // platform default charset; the three parts are hashed in order as one stream, so the key
        // depends on the exact concatenation.
        byte[] userid = arg_id.toLowerCase().getBytes();
        byte[] domain = "vendor.example".getBytes();           // ドメイン部には常に一定文字列
        byte[] passwd = arg_pw.toLowerCase().getBytes();

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(userid);
            md5.update(domain);
            md5.update(passwd);

            //バイト配列内容をバイナリで文字列として使う
            byte[] digest = md5.digest();
            int[] md5Int = new int[digest.length];
            StringBuilder strBuf = new StringBuilder();
            // Each byte is masked to 0..255 so negative bytes do not produce ffffff prefixes, and
            // values up to 0xf get a leading zero, so every byte yields two characters and the
            // 16-byte digest gives 32 lower-case hex characters. Example: byte -1 becomes 255 and
            // "ff", byte 5 becomes "05".
            for (int i = 0; i < digest.length; i++) {
                md5Int[i] = digest[i] & 0xff;
                if (md5Int[i] <= 0xf) {
                    strBuf.append("0");
                }
                strBuf.append(Integer.toHexString(md5Int[i]));
            }
            ret = strBuf.toString();

        } catch (NoSuchAlgorithmException e) {
            // When MD5 is unavailable the empty string set above is returned.
            Logger.e(TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * ログイン用AuthKeyの作成
     * MD5( userid + password + user_name + time + domain )
     * domainは固定文字列
     */
    public static String makeAuthKey(String arg_id, String arg_pw, String arg_user_name, String arg_time) {

        String ret = "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            String domain = "vendor.example";    //ドメイン部には常に一定文字列

            String login_id     = arg_id;
            String login_pw     = arg_pw;
            String login_name   = arg_user_name;
            String login_time   = arg_time;
            String login_domain = domain;
            // Unlike the two-argument form nothing is lower-cased and the fixed domain comes last,
            // after the time string; a null part is joined as the text "null".
            String all         = login_id + login_pw + login_name + login_time + login_domain;
            byte[] all2 = all.getBytes();

            // One update with the joined bytes gives the same digest as updating part by part.
            md5.update(all2);

            //バイト配列内容をバイナリで文字列として使う
            byte[] digest = md5.digest();
            int[] md5Int  = new int[digest.length];
            StringBuilder strBuf = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Same two-digit hex formatting as the two-argument form.
                md5Int[i] = digest[i] & 0xff;
                if (md5Int[i] <= 0xf) {
                    strBuf.append("0");
                }
                strBuf.append(Integer.toHexString(md5Int[i]));
            }
            ret = strBuf.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Returns the empty string when MD5 is unavailable.
        return ret;
    }
}
