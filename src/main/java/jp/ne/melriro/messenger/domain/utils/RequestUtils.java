/*
 * Builds the request URLs the app sends to its login, sync, data and presence servers. Data-server
 * requests share one pattern: the server URL plus the pre_mob_url resource, then an '&'-joined
 * query of event code, lowercased id, auth key, session and device address ending in
 * "padding=padding". SecurityUtils.encryptWithBLOWFISH turns that query into the single req
 * parameter, and if it returns null the builder returns null. Presence-server requests instead
 * append the presence_url resource and a plain query keyed by mode. isOverRequest, makePostRequest
 * and makePostReqParam let a caller measure a built URL and resend it as a POST body.
 */
package jp.ne.melriro.messenger.domain.utils;

import java.util.HashMap;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.ConferenceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUtils {

    private static final String TAG = "RequestUtils";
    
    /**
     * Compile-time debug switch. While it is true, every builder logs its server URL through
     * Logger.d, most also log the user id, and several log the session.
     */
    private static final boolean LOG = true;

    private RequestUtils() {
    }

    /**
     * ログインのリクエストを作成
     * 
     * @param loginSvrUrl ログイン用のサーバーのURL
     * @param userId ユーザーID
     * @param userPass ユーザーパスワード
     * @param userName ユーザーの名前
     * @param gcm gcmトークン
     * @return 出来上がったLoginRequest
     */
    public static String makeLoginRequest(final String loginSvrUrl, final String userId,
            final String userPass, final String userName, final String gcm, final String macAddress, final Map<String, String> requestOptionMap) {
        if (LOG) {
            Logger.d(TAG, "makeLoginRequest url = " + loginSvrUrl + " id = " + userId + " name = " + userName);
        }
        // pre_mob_url is appended directly after the caller's server URL with no separator added
        // between them.
        final StringBuilder requestUrl = new StringBuilder(loginSvrUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));

        // Field order is id (URL-encoded, then lowercased), device address, auth key from
        // makeAuthKey(userId, userPass), user name, event code 0, push token, os code 1, app name,
        // app version and options. OPTIONS is appended without URL encoding: a missing key appends
        // the text "null", and a null map throws NullPointerException.
        String tempUrl = "id=" + LiveOnUtils.urlEncode(userId).toLowerCase() + "&" + "localhost=" + LiveOnUtils.urlEncode(macAddress) + "&" + "auth_key="
                + LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass)) + "&" + "username=" + LiveOnUtils.urlEncode(userName) 
                + "&" + "event=" + 0
                + "&" + "token=" + LiveOnUtils.urlEncode(gcm)
                + "&" + "os=" + 1
                + "&app=" + LiveOnUtils.urlEncode(AppModule.getStr(R.string.http_param_app)) 
                + "&appver=" + LiveOnUtils.urlEncode(AppModule.getVersionName())
                + "&options=" + requestOptionMap.get("OPTIONS")
                + "&padding=padding";
        // The whole query, padding included, is encrypted as one string. A null result makes the
        // method return null rather than a URL without its req parameter.
        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl); 

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        // The final form is loginSvrUrl + pre_mob_url + "?req=" + encrypted text. The encrypted
        // text is appended as returned, with no further encoding here.
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }
    
    /**
     * 同期のリクエストを作成
     * 
     * @param syncSvrUrl 同期用のサーバーのURL
     * @param userId ユーザーID
     * @param userPass ユーザーパスワード
     * @return 出来上がったSyncRequest
     */
    public static String makeSyncRequest(final String syncSvrUrl, final String userId,
                final String userPass, final String session, final String gcm, final String macAddress) {
        if (LOG) {
            Logger.d(TAG, "makeSyncRequest url = " + syncSvrUrl + " id = " + userId);
        }
        final StringBuilder requestUrl = new StringBuilder(syncSvrUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));


        // Sync uses the fixed event code 20 and carries the push token. Unlike login, it has no
        // user name, os, app name or options fields.
        final String tempUrl = new StringBuilder("event=")
                .append(20).append("&")
                .append("id=").append(LiveOnUtils.urlEncode(userId).toLowerCase()).append("&")
                .append("auth_key=").append(LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass))).append("&")
                .append("session=").append(LiveOnUtils.urlEncode(session)).append("&")
                .append("token=").append(LiveOnUtils.urlEncode(gcm)).append("&")
                .append("localhost=").append(LiveOnUtils.urlEncode(macAddress)).append("&")
                .append("appver=").append(LiveOnUtils.urlEncode(AppModule.getVersionName())).append("&")
                .append("padding=padding").toString();

        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl);

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }

        /**
     * ユーザーIDに対応したデータを返す
     * 
     * @param syncSvrUrl データを取得するために使われるURL
     * @param userId ログインID
     * @param userPass ログインするときに使われるパス
     * @param session ログインしたときに生成されるセッションID
     * @param macAddress 端末のアドレス
     * @return 出来上がったリクエスト
     */
    public static String makeGetDataRequest(final int requestType, final String syncSvrUrl, final String userId,
            final String userPass, final String session, final String macAddress) {
        if (LOG) {
            Logger.d(TAG, "makeGetDataRequest url = " + syncSvrUrl + " id = " + userId + " session = " + session);
        }
        final StringBuilder requestUrl = new StringBuilder(syncSvrUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));

        // The event code comes from the caller, so this one builder serves several fetches, and no
        // code is checked here. No push token is sent.
        final String tempUrl = new StringBuilder("event=").append(requestType).append("&")
                .append("id=").append(LiveOnUtils.urlEncode(userId).toLowerCase()).append("&")
                .append("auth_key=").append(LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass))).append("&")
                .append("session=").append(LiveOnUtils.urlEncode(session)).append("&")
                .append("localhost=").append(LiveOnUtils.urlEncode(macAddress)).append("&")
                .append("appver=").append(LiveOnUtils.urlEncode(AppModule.getVersionName())).append("&")
                .append("padding=padding").toString();

        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl);

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }

    public static String makeNormalRequest(final int requestType, final String sServerUrl, 
                final String userId, final String userPass, final String session, 
                final String macAddress, final JSONObject json_data) {
        if (LOG) {
            Logger.d(TAG, "makeNormalRequest event = " + String.valueOf(requestType) + "url = " + sServerUrl + " id = " + userId + " session = " + session);
        }
        final StringBuilder requestUrl = new StringBuilder(sServerUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));

        // Same layout as makeGetDataRequest plus json_data, appended through the object's toString
        // without URL encoding, so the raw JSON text is part of what gets encrypted. A null object
        // appends "null".
        final String tempUrl = new StringBuilder("event=").append(requestType).append("&")
                .append("id=").append(LiveOnUtils.urlEncode(userId).toLowerCase()).append("&")
                .append("auth_key=").append(LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass))).append("&")
                .append("session=").append(LiveOnUtils.urlEncode(session)).append("&")
                .append("localhost=").append(LiveOnUtils.urlEncode(macAddress)).append("&")
                .append("appver=").append(LiveOnUtils.urlEncode(AppModule.getVersionName())).append("&")
                .append("json_data=").append(json_data).append("&")
                .append("padding=padding").toString();

        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl);

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }

    public static String makeNormalRequest(final int requestType, final String sServerUrl, 
                final String userId, final String userPass, final String session, 
                final String macAddress, final JSONArray json_data) {
        if (LOG) {
            Logger.d(TAG, "makeNormalRequest event = " + String.valueOf(requestType) + " url = " + sServerUrl + " id = " + userId + " session = " + session);
        }
        final StringBuilder requestUrl = new StringBuilder(sServerUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));

        // Identical to the JSONObject overload apart from the payload type. The array's toString
        // text is appended unencoded in the same place.
        final String tempUrl = new StringBuilder("event=").append(requestType).append("&")
                .append("id=").append(LiveOnUtils.urlEncode(userId).toLowerCase()).append("&")
                .append("auth_key=").append(LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass))).append("&")
                .append("session=").append(LiveOnUtils.urlEncode(session)).append("&")
                .append("localhost=").append(LiveOnUtils.urlEncode(macAddress)).append("&")
                .append("appver=").append(LiveOnUtils.urlEncode(AppModule.getVersionName())).append("&")
                .append("json_data=").append(json_data).append("&")
                .append("padding=padding").toString();

        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl);

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }

    /**
     * クライアント送信先へ送るメッセージのリクエストを作成
     * 
     * @param syncSvrUrl データ格納サーバ
     * @param userId 自分のID
     * @param userPass パス
     * @param session セッションID
     * @param gcm GCMトークン
     * @param macAddress 端末のアドレス
     * @param json_data リクエストするメッセージ
     * @return 出来上がったMessageRequest
     */
    public static String makeTestNoticeRequest(final String syncSvrUrl, final String userId,
                    final String userPass, final String session, final String gcm, final String macAddress, final JSONObject json_data) {
        if (LOG) {
            Logger.d(TAG, "makeTestNoticeRequest url = " + syncSvrUrl + " id = " + userId + " session = " + session);
        }
        final StringBuilder requestUrl = new StringBuilder(syncSvrUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));

        // Fixed event code 22, combining the token field of makeSyncRequest with the json_data
        // payload of makeNormalRequest.
        final String tempUrl = new StringBuilder("event=").append(22).append("&")
                .append("id=").append(LiveOnUtils.urlEncode(userId).toLowerCase()).append("&")
                .append("auth_key=").append(LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass))).append("&")
                .append("session=").append(LiveOnUtils.urlEncode(session)).append("&")
                .append("token=").append(LiveOnUtils.urlEncode(gcm)).append("&")
                .append("localhost=").append(LiveOnUtils.urlEncode(macAddress)).append("&")
                .append("appver=").append(LiveOnUtils.urlEncode(AppModule.getVersionName())).append("&")
                .append("json_data=").append(json_data).append("&")
                .append("padding=padding").toString();

        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl);

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }

        /**
     * ログアウトのリクエストを作成
     * @param syncSvrUrl ログアウトの時に使われるURL
     * @param userId ユーザーのID
     * @param userPass ユーザーのパス
     * @param session セッションID
     * @param macAddress 端末のアドレス
     * @return 出来上がったLogoutReqeust
     */
    public static String makeLogoutRequest(final String syncSvrUrl, final String userId,
        final String userPass, final String session,
        final String macAddress) {
        if (LOG) {
            Logger.d(TAG, "makeLogoutRequest url = " + syncSvrUrl + " id = " + userId + " session = " + session);
        }
        final StringBuilder requestUrl = new StringBuilder(syncSvrUrl);

        requestUrl.append(AppModule.getStr(R.string.pre_mob_url));


        // Logout uses event code 99 and the same fields as makeGetDataRequest, with no token or
        // payload.
        final String tempUrl = new StringBuilder("event=").append(99).append("&")
                .append("id=").append(LiveOnUtils.urlEncode(userId).toLowerCase()).append("&")
                .append("auth_key=").append(LiveOnUtils.urlEncode(LiveOnUtils.makeAuthKey(userId, userPass))).append("&")
                .append("session=").append(LiveOnUtils.urlEncode(session)).append("&")
                .append("localhost=").append(LiveOnUtils.urlEncode(macAddress)).append("&")
                .append("appver=").append(LiveOnUtils.urlEncode(AppModule.getVersionName())).append("&")
                .append("padding=padding").toString();

        final String request = SecurityUtils.encryptWithBLOWFISH(tempUrl);

        if (request == null) {
            return null;
        }

        requestUrl.append("?");
        requestUrl.append("req").append("=").append(request);

        return requestUrl.toString();
    }

    /**
     * 会議室作成リクエストを作成
     * 
     * @param presenceSvrUrl プレゼンスサーバーのURL
     * @param userId 自分のID
     * @param userName 自分の名前
     * @param conf 会議の情報
     * @return 出来上がったルーム作成リクエスト
     */
    public static String makeCreateConfRequest(final String presenceSvrUrl, final String userId, final String userName, final ConferenceInfo conf) {

        if (LOG) {
            Logger.d(TAG, "makeCreateRoomRequest url = " + presenceSvrUrl + " id = " + userId);
        }

        // Presence URLs are built in plain text, without the encryption step, so this builder and
        // those below never return null.
        final StringBuilder url = new StringBuilder(presenceSvrUrl);

        url.append(AppModule.getStr(R.string.presence_url));
        url.append("?");
        url.append("mode").append("=").append("create");
        url.append("&");
        url.append("user_id").append("=").append(LiveOnUtils.urlEncode(userId).toLowerCase());
        url.append("&");
        url.append("user_name").append("=").append(LiveOnUtils.urlEncode(userName));
        url.append("&");
        // The room name is always the app_name resource, not a value from the caller.
        url.append("room_name").append("=").append(LiveOnUtils.urlEncode(AppModule.getStr(R.string.app_name)));
        url.append("&");
        url.append("max").append("=").append(conf.getMax());
        url.append("&");
        url.append("sampling").append("=").append(conf.getSampling());
        url.append("&");
        url.append("encrypt").append("=").append(conf.getEncrypt());
        url.append("&");
        // The key is makeAuthKey over userId, sampling, encrypt and max in that order, which
        // differs from the order of those parameters in the URL. The key is appended without URL
        // encoding, and a null conf throws NullPointerException at getMax.
        url.append("key").append("=").append(LiveOnUtils.makeAuthKey(userId, String.valueOf(conf.getSampling()), String.valueOf(conf.getEncrypt()), String.valueOf(conf.getMax())));
        return url.toString();
    }

    /**
     * Enters an existing conference by its numeric id, sending only the lowercased user id and the
     * URL-encoded name besides the mode; no key is included.
     */
    public static String makeEnterConfRequest(final String presenceSvrUrl, final String userId, final String userName, final int id) {
        if (LOG) {
            Logger.d(TAG, "makeEnterConfRequest url = " + presenceSvrUrl + " id = " + userId + " roomId = " + id);
        }
        final StringBuilder url = new StringBuilder(presenceSvrUrl);
        url.append(AppModule.getStr(R.string.presence_url));
        url.append("?");
        url.append("mode").append("=").append("enter");
        url.append("&");
        url.append("user_id").append("=").append(LiveOnUtils.urlEncode(userId).toLowerCase());
        url.append("&");
        url.append("user_name").append("=").append(LiveOnUtils.urlEncode(userName));
        url.append("&");
        url.append("id").append("=").append(id);
        return url.toString();
    }

    /**
     * The key is derived from myUserKey, not a password. All three user ids are URL-encoded and
     * then lowercased before being added as user_id, src_user_id and dst_user_id.
     */
    public static String makeCheckUserRequest(final String presenceSvrUrl, final String myUserId,
            final String myUserKey, final String parentUserId, final String childUserId) {
        if (LOG) {
            Logger.d(TAG, "makeCheckUserRequest");
        }
        final StringBuilder url = new StringBuilder(presenceSvrUrl);
        url.append(AppModule.getStr(R.string.presence_url));
        url.append("?");
        url.append("mode").append("=").append("checkuser");
        url.append("&");
        url.append("user_id").append("=").append(LiveOnUtils.urlEncode(myUserId).toLowerCase());
        url.append("&");
        url.append("key").append("=").append(LiveOnUtils.makeAuthKey(myUserId, myUserKey));
        url.append("&");
        url.append("src_user_id").append("=").append(LiveOnUtils.urlEncode(parentUserId).toLowerCase());
        url.append("&");
        url.append("dst_user_id").append("=").append(LiveOnUtils.urlEncode(childUserId).toLowerCase());
        return url.toString();
    }

    /**
     * Sends mode checklogin with the lowercased id and the auth key of userId and userPass, and
     * nothing else.
     */
    public static String makeCheckLoginRequest(final String presenceSvrUrl, final String userId, final String userPass) {
        if (LOG) {
            Logger.d(TAG, "makePresenceRequest url = " + presenceSvrUrl + " id = " + userId);
        }

        final StringBuilder url = new StringBuilder(presenceSvrUrl);
        url.append(AppModule.getStr(R.string.presence_url));
        url.append("?");
        url.append("mode").append("=").append("checklogin");
        url.append("&");
        url.append("user_id").append("=").append(LiveOnUtils.urlEncode(userId).toLowerCase());
        url.append("&");
        url.append("key").append("=").append(LiveOnUtils.makeAuthKey(userId, userPass));

        return url.toString();
    }

    /**
     * The key comes from makeAuthKey(userId, userPass), the same way as in makeCheckLoginRequest.
     */
    public static String makeForwardRequest(final String presenceSvrUrl, final String userId, final String userPass, final String user_name, final String forward ) {
        if (LOG) {
            Logger.d(TAG, "makeForwardRequest url = " + presenceSvrUrl);
        }

        final StringBuilder url = new StringBuilder(presenceSvrUrl);
        url.append(AppModule.getStr(R.string.presence_url));
        url.append("?");
        url.append("mode").append("=").append("forward");
        url.append("&");
        url.append("user_id").append("=").append(LiveOnUtils.urlEncode(userId).toLowerCase());
        url.append("&");
        url.append("key").append("=").append(LiveOnUtils.makeAuthKey(userId, userPass));
        url.append("&");
        // user_name is URL encoded but not lowercased. forward is appended raw, with no URL encoding and no lowercasing.
        url.append("user_name").append("=").append(LiveOnUtils.urlEncode(user_name));
        url.append("&");
        url.append("forward").append("=").append(forward);
        return url.toString();
    }

    /**
     * プレゼンスサーバーへオンラインヘルプの情報を取得する為のリクエストを作成
     * 
     * @param presenceSvrUrl プレゼンスサーバーのURL
     * @return 出来上がったオンラインヘルプリクエスト
     */
    public static String makeOnlineHelpRequest(final String presenceSvrUrl) {
        if (LOG) {
            Logger.d(TAG, "makeOnlineHelpRequest url = " + presenceSvrUrl);
        }

        final StringBuilder url = new StringBuilder(presenceSvrUrl);
        url.append(AppModule.getStr(R.string.presence_url));
        url.append("?");
        url.append("mode").append("=").append("online_help_mobile_android");
        // Chooses the help language from the device locale. Japanese gives lang=ja, any Chinese
        // locale gives lang=cn, and every other language falls back to lang=en, so exactly one
        // lang parameter is added.
        String lang = AppModule.getLocale().getLanguage();
        if (lang.equals("ja")) {
            url.append("&");
            url.append("lang").append("=").append("ja");
        } else if (lang.equals("zh")) {
            url.append("&");
            url.append("lang").append("=").append("cn");
            
        } else {
            url.append("&");
            url.append("lang").append("=").append("en");
        }

        return url.toString();
    }

    /**
     * Returns a copy of the given text with nothing appended. A null argument throws
     * NullPointerException in the StringBuilder constructor.
     */
    public static String makeCheckServerRequest(final String presence) {
        if (LOG) {
            Logger.d(TAG, "makeCheckServerRequest url = " + presence);
        }
        final StringBuilder url = new StringBuilder(presence);
        return url.toString();
    }

    /**
     * リクエストのデータ数を見て受け付けられるかどうかを返す
     * @param request
     * @return サイズを超えている場合true それ以外はfalse
     */
    public static boolean isOverRequest(final String request) {
        // Measures bytes in the platform default charset, which on Android is UTF-8, so multibyte
        // characters count several bytes each.
        final byte[] requestByte = request.getBytes();

        if (LOG) {
            Logger.d(TAG, "isOverRequest requestByte = " + String.valueOf(requestByte.length));
        }

        // The limit is inclusive: a request of exactly 8190 bytes returns true, and 8189 returns
        // false.
        if (requestByte.length >= 8190) {
            return true;
        } else {
            return false;
        }
    }

        /**
     * post用のURLを作成する
     * @param url URL
     * @return 作成したURL
     */
    public static String makePostRequest(final String url) {
        if (LOG) {
            Logger.d(TAG, "makeOnlineHelpRequest url = " + url);
        }

        // Rebuilds only the endpoint part of an encrypted GET request (base URL plus pre_mob_url),
        // with no query.
        final StringBuilder bUrl = new StringBuilder(url);
        bUrl.append(AppModule.getStr(R.string.pre_mob_url));

        return bUrl.toString();
    }

    /**
     * post用のリクエストを作成する
     * @param url
     * @return
     */
    public static Map<String,String> makePostReqParam(final String url) {
        final String REQ = "req";
        final Map<String,String> map = new HashMap<String,String>();
        // Takes everything after the first "req" plus one more character, the '='. For example,
        // "...?req=ABC" gives "ABC". The first occurrence in the whole string is used, so this
        // relies on "req" not appearing earlier in the URL.
        map.put(REQ, url.substring(url.indexOf(REQ) + REQ.length() + 1));
        return map;
    }


}
