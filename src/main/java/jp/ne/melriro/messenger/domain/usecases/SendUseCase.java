/*
 * Wraps HttpRequest so callers can issue a POST with a field map and a JSON object, a GET with a
 * JSON payload, or a plain GET whose body comes back as a string, and can cancel requests by tag
 * or all at once. Each send builds its own HttpRequest, attaches a listener, then starts the call.
 * JSON replies go with the caller's request id to JsonProtocolUtils.analyzeResponseJson, and
 * failures reach the caller's onSendError or LoadResponse.onError. The nested interfaces are the
 * callback types; every one except LoadResponse and HttpResponse itself extends HttpResponse. The
 * class has no instance fields, and the request id lives only in each listener closure.
 */
package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;

import java.util.Map;

import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.data.network.HttpRequest;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPリクエストクラス
 * このクラスからHTTPリクエストを送信する
 */

public class SendUseCase {
    private static final String TAG = SendUseCase.class.getSimpleName();
    /**
     * LOG is a compile-time constant that gates every debug log call in this class, so setting it
     * false lets the compiler drop those calls.
     */
    private static final boolean LOG = true;

    /**
     * Handed unchanged as the timeout argument to every postRequest and getRequest call below; its
     * unit is whatever HttpRequest expects.
     */
    private static final int DEFAULT_TIMEOUT = 20000;

    // request tag
    public static final String CHECK_SERVER = "check_server";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String SYNC_CHECK = "sync";
    public static final String TEST_NOTICE = "test";
    public static final String SEND_MESSAGE = "send_message";
    public static final String SEND_FILE = "send_file";
    public static final String SEND_LIVEON = "send_liveon";
    public static final String CHAT_ROOM_CREATE = "chat_room_create";
    public static final String CHAT_ROOM_WITHDRAWAL = "chat_room_withdrawal";
    public static final String CHAT_ROOM_MEMBER_ADD = "chat_room_member_add";
    public static final String CHAT_ROOM_LIST = "chat_room_list";
    public static final String CHAT_ROOM_INFO = "chat_room_info";
    public static final String CHAT_ROOM_UPDATE = "chat_room_update";
    public static final String STATUS_INFO = "status";
    public static final String CHECK_LOGIN = "check_login";
    public static final String CHECK_USER = "check_user";

    public static final String CREATE_ROOM = "create";
    public static final String ENTER_ROOM = "enter_room";

    public static final String REQ_ROOM_MESSAGE = "req_room_message";      // ROOMメッセージ取得
    public static final String REQ_ROOM_INFO    = "req_room_info";         // ROOM情報取得
    public static final String REQ_ROOM_REBUILD = "req_room_rebuild";      // ROOM復旧
    public static final String REQ_ROOM_MEMBER_INFO = "req_room_member_info"; // ROOMメンバー取得

    public static final String MEMBER_CHANGE = "member_change";          // ROOMメンバー変更
    public static final String MEMBER_ADD = "member_add";                // ROOMメンバー追加
    public static final String MEMBER_DELETE = "member_delete";          // ROOMメンバー削除
    public static final String MEMBER_PROHIBIT = "member_prohibit";      // ROOMメンバー発言許可

    public static final String REQUEST_MESSAGE = "message";              // メッセージの履歴をくれ
    public static final String REQUEST_LIST = "member";                  // メンバーリストをくれ
    public static final String REQUEST_MEMBER_REQ = "request";           // 参加メンバーリスト申請
    public static final String REQUEST_MEMBER_DEL = "delete";            // 削除メンバーリスト申請

    //LiveOn Customer Support
    public static final String ONLINE_HELP = "online_help";
    public static final String ONLINE_HELP_C = "online_help_customer";
    public static final String ONLINE_HELP_O = "online_help_operator";

    /**
     * Base error callback shared by all JSON response types; the onError paths in this class
     * always pass null as data.
     */
    public interface HttpResponse {
        void onSendError(String tag, String requestId, int code, String message, String data);
    }

    /**
     *  HTTP POST Request Moduleインスタンス生成
     *  @param context : 親クラスオブジェクト
     *  @param method : URL(JSON)
     *  @param postJson : マルチパートdataとして送信するデータ
     *  @param tag : リクエストタグ
     *  @param listener    :
     */
    public void sendHttpRequest(final Context context,
                                 final String method,
                                 Map<String,String> postJson,
                                 final String tag,
                                 final String requestId,
                                 final JSONObject postFinalJson,
                                 final HttpResponse listener) {

        // A fresh HttpRequest is made per call, so each request carries its own listener and
        // nothing is shared between calls at this level.
        HttpRequest httpRequest = new HttpRequest();
        
        // The listener is attached before postRequest, the call that starts the request. Inside
        // the callbacks, tag is the value HttpRequest reports back, which shadows this method's
        // tag parameter; requestId is never sent to HttpRequest and comes from this closure.
        httpRequest.setJsonHttpRequestListener(new HttpRequest.JsonHttpRequestListener() {
            @Override
            public void onResponse(String tag, JSONObject postJson) {
                if (LOG) Logger.d(TAG, "sendHttpRequest onResponse() tag = " + tag);
                // Parsing the reply and choosing which listener method to call is left to
                // JsonProtocolUtils; this class never calls the success methods of the response
                // interfaces itself.
                JsonProtocolUtils.analyzeResponseJson(tag, requestId, postJson, listener);
            }

            @Override
            public void onError(String tag, int errCode, String errMsg) {
                if (LOG) Logger.d(TAG, "sendHttpRequest onError() tag = " + tag);
                // Transport errors carry no body, so data is null; with no listener the error is
                // only logged.
                if(listener != null) listener.onSendError(tag, requestId, errCode, errMsg, null);
           }
        });

        // Both the field map and the JSON object are handed on as they are; how they are encoded
        // is decided inside HttpRequest.
        httpRequest.postRequest(context, method, postJson, postFinalJson, tag, DEFAULT_TIMEOUT);
    }

    /**
     *  HTTP GET Request Moduleインスタンス生成
     *  @param context : 親クラスオブジェクト
     *  @param method : URL(JSON)
     *  @param tag : リクエストタグ
     *  @param requestId : リクエストID
     *  @param postJson : 送信するJSONデータ
     */
    public void sendHttpRequest(final Context context, final String method, final String tag,
                                                            final String requestId, final JSONObject postJson, boolean isUtf,
                                                             final HttpResponse listener) {

        HttpRequest httpRequest = new HttpRequest();

        // Same callback wiring as the POST overload; only the final request call differs.
        httpRequest.setJsonHttpRequestListener(new HttpRequest.JsonHttpRequestListener() {
            @Override
            public void onResponse(String tag, JSONObject postJson) {
                if (LOG) Logger.d(TAG, "sendHttpRequest onResponse() tag = " + tag);
                JsonProtocolUtils.analyzeResponseJson(tag, requestId, postJson, listener);
            }

            @Override
            public void onError(String tag, int errCode, String errMsg) {
                if (LOG) Logger.d(TAG, "sendHttpRequest onError() tag = " + tag);
                if(listener != null) listener.onSendError(tag, requestId, errCode, errMsg, null);
            }
        });

        // isUtf is only forwarded; its effect on the request lies in HttpRequest.
        httpRequest.getRequest(context, method, postJson, tag, DEFAULT_TIMEOUT, isUtf);
    }

    /**
     *  通信キャンセル
     */
    public void cancelHttpRequest(String tag) {

        // The instance exists only to issue the cancel; which requests carrying this tag are
        // stopped is decided inside HttpRequest.
        HttpRequest httpRequest = new HttpRequest();

        httpRequest.cancelRequest(tag);
    }

    /**
     *  全通信キャンセル
     */
    public void cancelHttpRequest() {

        // As with the tagged cancel, a new instance only issues the call and the scope of
        // cancelAllRequest is set by HttpRequest.
        HttpRequest httpRequest = new HttpRequest();

        httpRequest.cancelAllRequest();
    }

    /**
     * Plain GET for text: the reply arrives as bytes through the byte listener rather than as
     * JSON, and no request id or JsonProtocolUtils step is involved.
     */
    public void sendHttpRequest(final Context context, final String method, final String tag, final LoadResponse listener) {

        HttpRequest httpRequest = new HttpRequest();

        httpRequest.setByteHttpRequestListener(new HttpRequest.ByteHttpRequestListener() {
            @Override
            public void onResponse(String tag, byte[] data) {
                if (LOG) Logger.d(TAG, "sendHttpRequest onResponse() tag = " + tag + " data = " + (data != null ? data.toString() : ""));
                if(listener != null)
                    if(data == null) {
                        // A successful reply with no bytes becomes an error with code -4001, so a
                        // LoadResponse receives either onData with a non-null string or onError.
                        listener.onError(tag, -4001, "data == null");
                    } else {
                        // The bytes are decoded with the platform default charset, since no
                        // charset is given to the String constructor.
                        listener.onData(tag, new String(data));
                    }
            }

            @Override
            public void onError(String tag, int errCode, String errMsg) {
                if (LOG) Logger.d(TAG, "sendHttpRequest onError() tag = " + tag);
                if(listener != null) listener.onError(tag, errCode, errMsg);
            }
        });

        // This overload sends no JSON payload and no isUtf flag.
        httpRequest.getRequest(context, method, tag, DEFAULT_TIMEOUT);
    }

    // 文字列データ取得用レスポンス
    public interface LoadResponse {
        void onData(String tag, String data);
        void onError(String tag, int code, String message);
    }

    /**
     * Each interface below adds one success callback to HttpResponse, so one object implementing
     * it can be passed as the listener to the JSON overloads and still receive onSendError.
     */
    public interface SyncResponse extends HttpResponse {
        void onSyncResponse(String tag, String requestId, int status, int latestTalkTime,
                            int latestAddressTime, int latestRequestTime, int latestDeleteRequestTime,
                            String newtworkVersion, int enableSSL, int latestChatRoomTime,
                            int chatRoomNum, int latestAnnouncementTime);
    }

    public interface TestNoticeResponse extends HttpResponse {
        void onTestNoticeResponse(int status, String requestId, String message);
    }

    public interface LogoutResponse extends HttpResponse {
        void onLogoutResponse(String tag, String requestId, int status, String message);
    }

    public interface LoginResponse extends HttpResponse {
        void onLoginResponse(String tag, String requestId, int status, String message);
    }

    public interface NormalReqResponse extends HttpResponse {
        void onNormalReqResponse(String tag, String requestId, String chatRoomID, int status, String message);
    }

    public interface MemberReqResponse extends HttpResponse {
        void onMemberReqResponse(String tag, int totalNum, JSONArray jsonList, String message);
    }

    public interface MessageReqResponse extends HttpResponse {
        void onMessageReqResponse(String tag, int totalNum, JSONArray jsonList, String message);
    }

    public interface RequestReqResponse extends HttpResponse {
        void onRequestReqResponse(String tag, int totalNum, JSONArray jsonList, String message);
    }

    public interface DeleteReqResponse extends HttpResponse {
        void onDeleteReqResponse(String tag, int totalNum, JSONArray jsonList, String message);
    }

    public interface ChatRoomInfoResponse extends HttpResponse {
        void onChatRoomInfoReqResponse(String tag, String requestId, int totalNum, JSONArray jsonList, String message);
    }

    public interface ChatRoomMemberInfoResponse extends HttpResponse {
        void onChatRoomMemberInfoReqResponse(String tag, String requestId, int status, JSONArray jsonList, String message);
    }

    public interface ChatRoomMessageResponse extends HttpResponse {
        void onChatRoomMessageReqResponse(String tag, String requestId, int totalNum, JSONArray jsonList, String message);
    }

    public interface ChatRoomRebuildResponse extends HttpResponse {
    	void onChatRoomRebuildReqResponse(String tag, String requestId, int status, JSONArray jsonList, String message);
    }
}
