package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.ConferenceInfo;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LiveOnUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import jp.ne.melriro.messenger.presentation.monitor.UrlEventMonitor;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use cases for a logged-in session: sync, message fetch, sending and conference start/enter/end.
 * Public operations first check isLogin() and report -4006 through the callback when there is no
 * session. Each server reply is passed to the monitor, when one is set, before the caller's
 * callback.
 *
 * Issues chat-room requests and the FCM test notice through sendUseCase. Each request method
 * reports back through SendCallback. The callback may be null, in which case results are only
 * logged.
 *
 * Holds the login session state (login info, member list, message list) and reports results
 * through SendCallback, whose tag names the operation, such as "logout" or "check_server".
 *
 * Drives the data requests made during and after login. Every request is built from the current
 * loginInfo (URL, ID, password, session ID) plus the device IP address, so loginInfo must be set
 * before any send method runs.
 *
 * Sends member, message and web-conference requests for the logged-in user and keeps the member
 * and message lists in step with the results. Each response is reported to the monitor, when one
 * is set, and to the caller through SendCallback.
 *
 * Runs login and server requests for the session held in loginInfo. It is its own update listener,
 * which it passes to AppModule.getUpdateUseCase.
 *
 * Handles the server's responses to the requests of a login session. It merges each payload into
 * the held login, member and message data, saves what changed, and reports to the monitor and to
 * the per-request SendCallback.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {

    /**
     * Log tag for Logger calls; it is the simple class name, so it follows any rename of the
     * class.
     */
    private final static String TAG = LoginUseCase.class.getSimpleName();
    /**
     * Compile-time switch for the debug traces written as "if (LOG) Logger.d(...)"; Logger.d calls
     * without that guard, and every LogUtil.writeLog call, are not affected by it.
     */
    private final static boolean LOG = true;

    /** 通信処理クラス */
    private SendUseCase sendUseCase;

    /**
     * Update driver that calls back onUpdate and onStateChanged on this object. logout stops it
     * and sets the field to null, and changeLoginMode fetches it again from AppModule, so code
     * that uses it between those points checks for null first.
     */
    private UpdateUseCase updateUseCase;

    /**
     * Persistence for login data, related login data (the status map from the login check), member
     * list, message list, settings and saved login inputs. It is created once in the constructor
     * with null as its second argument.
     */
    private RepositoryManager repositoryManager;
    /** コンテキスト */
    private Context context;
    /** ログイン情報 */
    private LoginInfo loginInfo;
    /** メンバー一覧情報 */
    private MemberListInfo memberListInfo;
    /** メッセージ一覧情報 */
    private MessageListInfo messageListInfo;
    /**
     * Inputs of the current or last login attempt. login creates it, processLoginResponse reads
     * isSaved to store or remove it under the server URL, or clears it on a failed login code, and
     * updateUserInfo replaces it with the stored entry for the current URL.
     */
    private LoginInputInfo m_loginInputInfo;
    /** ログイン状態監視クラス */
    private LoginStateMonitor monitor;

    /**
     * Timestamp sent as test_code by the last sendFcmTest. analyzeTestNotice compares the code
     * carried by an event-22 push with it, and only an equal, non-empty value switches the session
     * to login mode 0.
     */
    private String fcmTestCode;

//============================== インターフェース ==============================//

    public interface LoginCallback {
        /**
         * ログイン入力チェックエラー
         * @param errCode エラーコード
         */
        void onInputError(int errCode);

        /**
         * サーバーとの通信エラー
         * @param errCode エラーコード
         */
        void onLoginError(int errCode);

        /**
         * ログイン成功
         * @param loginInfo ログイン情報
         */
        void onLoginSuccess(LoginInfo loginInfo);
    }

    /**
     * リクエスト送信結果コールバック
     */
    public interface SendCallback {
        /**
         * 成功
         *
         * @param tag リクエストタグ
         */
        void onSuccess(String tag);

        /**
         * エラー
         *
         * @param tag       リクエストタグ
         * @param errorCode エラーコード
         */
        void onError(String tag, int errorCode);
    }

    /**
     * Result of enterWebConf: a Uri built by LiveOnUtils on success, or an error code, which is
     * -4006 without a session, -4001 for a talk room missing from messageListInfo, or the code of
     * the server reply or transport failure.
     */
    public interface LiveOnCallback {
        void onSuccess(Uri uri);

        void onError(int error);
    }

    /**
     * Wires the collaborators, then restores loginInfo from storage or creates it, replaces the
     * FCM token with the current one and saves, applies a stored sync interval, and finally
     * reapplies the saved login mode when a session survived. The order matters: the update use
     * case must exist before setInterval and changeLoginMode use it, and loginInfo must be set
     * before isLogin is called.
     */
    public LoginUseCase(Context context, LoginStateMonitor mon) {
        this.context = context;
        this.monitor = mon;
        this.sendUseCase = new SendUseCase();
        // Registers this object as the update listener, so each update tick reaches onUpdate and
        // from there syncServer.
        this.updateUseCase = AppModule.getUpdateUseCase(this);
        // The repository is the source for everything loaded below; nothing is read from storage
        // before this line.
        this.repositoryManager = new RepositoryManager(context, null);

        // A previous session's data, including ID, password, session ID and login mode, comes back
        // here; null means nothing was stored yet.
        loginInfo = repositoryManager.loadLoginData();

        // The token can be absent when the device has not received one yet; sendFcmTest and
        // checkNotificationToken test it with TextUtils.isEmpty before relying on it.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();

        if (loginInfo == null) {
            // First run: the default server URL and the current token are the starting values, so
            // request builders always have a base URL even before the user picks one.
            loginInfo = new LoginInfo(AppModule.getStr(R.string.default_url), fcmToken, 1);

        } else {
            // A stored but empty URL also falls back to the default, for the same reason; a
            // non-empty stored URL is kept as it is.
            if (TextUtils.isEmpty(loginInfo.getUrl())) {
                loginInfo.setUrl(AppModule.getStr(R.string.default_url));
            }
            // The stored token is overwritten whether or not it changed, so the next sync and
            // login requests carry the token the device has now.
            loginInfo.setFcmToken(fcmToken);
        }

        // Saved straight away so the refreshed token and URL are persisted and the monitor, when
        // one is set, receives onChangeLoginInfo.
        saveLoginInfo();

        // The status map saved by the last login check; it holds server settings such as the sync
        // interval, read here by key.
        Map<String, String> relatedLoginInfo = repositoryManager.loadRelatedLoginData();
        if (relatedLoginInfo != null) {
            String updateInterval = relatedLoginInfo.get("PRESENCE_MOBILE_SYNC_MODE_TIME");
            // The interval is stored as text; for example "30" calls setInterval(30), while "abc"
            // throws NumberFormatException, which is only logged and leaves the interval
            // unchanged. An empty or missing value skips the call.
            if (!TextUtils.isEmpty(updateInterval)) {
                try {
                    updateUseCase.setInterval(Integer.parseInt(updateInterval));
                } catch (NumberFormatException e) {
                    Logger.d(TAG, e.getMessage());
                }
            }
        }

        // Only a surviving session restores its mode, which starts auto update for mode 1 or stops
        // it for mode 0; changeLoginMode would also return early without a session.
        if (isLogin()) {
            changeLoginMode(loginInfo.getLoginMode());
        }

    }

    /**
     * Returns the live object, not a copy, so callers see later changes made by this class.
     */
    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * Reads storage on each call instead of caching, so it reflects the map most recently saved by
     * saveRelatedLogin.
     */
    public Map<String, String> getRelatedLoginData() {
        return repositoryManager.loadRelatedLoginData();
    }

    /**
     * Loads the member list on first use through getMemberListInfo and returns the user info it
     * holds, so the result is the logged-in user as stored or as created from loginInfo.
     */
    public UserInfo getUserInfo() {
        if (memberListInfo == null) {
            memberListInfo = getMemberListInfo();
        }

        return memberListInfo.getUserInfo();
    }

    /**
     * Lazy load: the stored member list, or when storage has none a fresh list holding only the
     * user built from loginInfo's ID and name. Once set it is returned without reloading, until
     * updateMemberListInfo or a merge replaces it.
     */
    public MemberListInfo getMemberListInfo() {
        if (memberListInfo == null) {
            memberListInfo = repositoryManager.loadMemberData();

            if (memberListInfo == null) {
                UserInfo userInfo = new UserInfo(loginInfo.getId(), loginInfo.getName());
                memberListInfo = new MemberListInfo(userInfo, true, null, true, null, true);
            }
        }

        return memberListInfo;
    }

    /**
     * Lazy load keyed by URL plus ID; for example URL "S" and ID "u1" give the key "Su1", so each
     * account on each server has its own stored history. saveMessageListInfo writes under the same
     * key.
     */
    public MessageListInfo getMessageListInfo() {
        if (messageListInfo == null) {
            messageListInfo = repositoryManager.loadMessageData(loginInfo.getUrl() + loginInfo.getId());

            if (messageListInfo == null) {
                // Nothing stored yet for this URL and ID: an empty list is used and is written
                // only by a later save.
                messageListInfo = new MessageListInfo();

            } else {
                // When the server setting PRESENCE_IM_SAVE_DISABLE is exactly "Y", the loaded
                // history is replaced by an empty list; the stored copy is not changed at this
                // point, only on the next save.
                Map<String, String> relatedLoginInfo = repositoryManager.loadRelatedLoginData();
                if (relatedLoginInfo != null) {
                    String noSaveIM = relatedLoginInfo.get("PRESENCE_IM_SAVE_DISABLE");
                    if ("Y".equals(noSaveIM)) {
                        messageListInfo = new MessageListInfo();
                    }
                }
            }
        }

        return messageListInfo;
    }

    public SettingInfo getSettingInfo() {
        return repositoryManager.loadSettingData();
    }

    /**
     * A session exists only when ID, password and session ID are all non-null. Only null is
     * tested, so empty strings still count as present; loginInfo.clear on the error paths is what
     * ends a session here.
     */
    public boolean isLogin() {
        return loginInfo.getId() != null && loginInfo.getPassword() != null
                && loginInfo.getSessionId() != null;
    }

    /**
     * Two-step login: a check_login request with ID and password, then, when the server's presence
     * flags allow it, the real login request. Input errors are reported to onInputError before any
     * request; later failures go to onLoginError, and success is reported only after
     * processLoginResponse has also fetched the member list.
     */
    public void login(final String id, final String password, String name, final boolean storeLoginInfo,
                      final LoginCallback callback) {
        if (LOG) Logger.d(TAG, "login()");

        // checkLoginInput's three parameters receive id, password and name in that order, so an
        // empty id yields -5001, an over-long password -5002 and an empty name -5007, which the
        // next lines turn into success.
        int error = checkLoginInput(id, password, name);
        // -5007: the name is taken from the id
        if (error == -5007) {
            error = 0;
            name = id;
        }

        // Any remaining non-zero code stops here, before loginInfo or the stored data are touched,
        // and the callback may be null.
        if (error != 0) {
            if (callback != null) callback.onInputError(error);
            return;
        }

        // Credentials go into loginInfo before any request. The login request's send error and a
        // non-zero login code clear loginInfo again, while a failed check_login leaves these
        // values in place.
        loginInfo.setId(id);
        loginInfo.setPassword(password);
        loginInfo.setName(name);

        // Loads the history for this URL and ID before the session starts, so later message merges
        // have a list; setTalkRoomVisibility(1, false) is then applied to it.
        MessageListInfo messageListInfo = getMessageListInfo();
        if (messageListInfo != null) {
            messageListInfo.setTalkRoomVisibility(1, false);
        }

        // Kept for processLoginResponse, which stores or removes it under the server URL according
        // to storeLoginInfo.
        m_loginInputInfo = new LoginInputInfo(id, password, name, storeLoginInfo);

        // The check request uses the current loginInfo URL, so changeAccessUrl must have run
        // before login when another server is wanted.
        String url = RequestUtils.makeCheckLoginRequest(loginInfo.getUrl(), id, password);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_check_login_web_conf), false);

        // The name may have been replaced by the id above; this copy is needed because the
        // callback can only capture an effectively final variable.
        final String finalName = name;
        sendUseCase.sendHttpRequest(context, url, "check_login", new SendUseCase.LoadResponse() {
            @Override
            public void onData(String tag, String response) {
                if (LOG) Logger.d(TAG, "login check onData tag = " + tag + " data = " + response);

                // In this class a value of 1 from analyzeAcquireInfoResult means success; any
                // other value ends the attempt and is passed to onLoginError unchanged.
                int result = PresenceUtils.analyzeAcquireInfoResult(tag, response);

                if (result != 1) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                            AppModule.getStr(R.string.log_err_check_login_web_conf, result), false);
                    if (callback != null) callback.onLoginError(result);
                    return;
                }

                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_check_login_web_conf_success), false);

                // The reply is read as a key/value map; the keys used below are PRESENCE,
                // PRESENCE_MOBILE and COMPANYCODE, and the whole map is also passed to the login
                // request.
                HashMap<String, String> statusInfo = PresenceUtils.convertInfoToMap(response);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_common, LogUtil.makeCommonLogMsg(statusInfo)), false);

                // Checked in order: PRESENCE must be "Y", else -3009; then PRESENCE_MOBILE must be
                // "Y", else -3010. A missing key counts as not "Y".
                if (!"Y".equals(statusInfo.get("PRESENCE"))) {
                    if (callback != null) callback.onLoginError(-3009);
                    return;
                }

                if (!"Y".equals(statusInfo.get("PRESENCE_MOBILE"))) {
                    if (callback != null) callback.onLoginError(-3010);
                    return;
                }

                // The whole status map is saved; later reads of PRESENCE_MOBILE_SYNC_MODE_TIME,
                // PRESENCE_IM_SAVE_DISABLE and the member_list_change_disable option come from it.
                saveRelatedLogin(statusInfo);

                String companyCode = statusInfo.get("COMPANYCODE");
                // The company code is stored and saved before the login request, and member-add
                // JSON reads it later from loginInfo.
                loginInfo.setCompanyCode(companyCode);
                saveLoginInfo();

                // The device IP address is part of this and every later request built from
                // loginInfo.
                String ipAddress = NetworkUtils.getIpAddress(context);

                // The login URL carries ID, password, name, token, IP and the status map; a null
                // result is reported as -4005, and in that case loginInfo is not cleared.
                String url = RequestUtils.makeLoginRequest(loginInfo.getUrl(), id, password,
                        finalName, loginInfo.getFcmToken(), ipAddress, statusInfo);

                if (url == null) {
                    if (callback != null) callback.onLoginError(-4005);
                    return;
                }

                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_login, 0), false);

                // Sent with isRetry true and no presence value; the reply arrives either as
                // onLoginResponse with the result code or as onSendError.
                send(url, "login", null, true, new SendUseCase.LoginResponse() {
                    @Override
                    public void onLoginResponse(String userId, String sessionId, int code, String prsVer) {
                        if (LOG) Logger.d(TAG, "onLoginResponse userId = " + userId + " sessionId = " + sessionId + " code = " + code);

                        // processLoginResponse decides the rest: it stores the session ID, fetches
                        // members and reports success or error to the same callback.
                        processLoginResponse(sessionId, code, prsVer, callback);
                    }

                    @Override
                    public void onSendError(String tag, String sessionId, int errCode, String errMsg, String version) {
                        if (LOG) Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg);

                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                                AppModule.getStr(R.string.log_err_req_send, 0, errCode), false);

                        // A transport failure of the login request forgets credentials and
                        // session, so isLogin is false, and saves that state before the error is
                        // reported.
                        loginInfo.clear();
                        saveLoginInfo();

                        if (callback != null) callback.onLoginError(errCode);
                    }
                });
            }

            @Override
            public void onError(String tag, int errCode, String num) {
                if (LOG) Logger.d(TAG, "login check error  errCode = " + errCode);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                        AppModule.getStr(R.string.log_err_check_login_web_conf, errCode), false);
                // A failed check_login transport reports the code only; loginInfo keeps the ID,
                // password and name set above.
                if (callback != null) callback.onLoginError(errCode);
            }
        });
    }

    /**
     * Asks the server what changed. On code 0 it calls sendCallback.onSuccess first and then
     * starts one fetch per counter above zero; these fetches get null callbacks, so their results
     * reach only the monitor and storage. With isRetry true a failing code from the retry set
     * calls syncServer once more with isRetry false; otherwise the error reaches sendCallback.
     */
    public void syncServer(final boolean isRetry, final SendCallback sendCallback) {
        if (LOG) Logger.d(TAG, "syncServer()");
        // The true passed here is the send-level flag given to SendUseCase, separate from this
        // method's own isRetry, which only controls the code-based retry below.
        sendSyncServer(true, new SendUseCase.SyncResponse() {
            @Override
            public void onSyncResponse(String userId, String sessionId, int updateList, int updateReq, int updateDel, int updateIm, int code, String prsVer,
                                       int updateChatRoomMemberInfo, int updateChatRoomInfo, int updateChatRoomMessage, int updateChatRoomRebuild) {
                if (LOG) Logger.d(TAG, "onSyncResponse code = " + code);
                if (LOG) Logger.d(TAG, "onSyncResponse updateList = " + updateList + " updateReq = " + updateReq +
                        " updateDel = " + updateDel + " updateMessage = " + updateIm +
                        " updateMember = " + updateChatRoomMemberInfo +
                        " updateRoom = " + updateChatRoomInfo +
                        " updateRoomMessage = " + updateChatRoomMessage +
                        " updateRebuild = " + updateChatRoomRebuild +
                        "code = " + code + " prsVer = " + prsVer);

                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 20, code), false);

                // The session may have ended while the request was out, for example through
                // logout; then success is reported and the reply is not processed.
                if (!isLogin()) {
                    if (sendCallback != null) sendCallback.onSuccess("sync");
                    return;
                }

                if (monitor != null) {
                    // The monitor receives the member and message counters and the code on every
                    // reply that arrives during a session, whether the code is 0 or not.
                    monitor.onStateChanged("sync updateList : " + updateList + " updateMessage : " + updateIm,
                            null, code);
                }

                if (code == 0) {
                    // The reply's session ID and server version are adopted before any follow-up
                    // request is built, so those requests carry the newest session ID.
                    updateSessionInfo(sessionId, prsVer);

                    if (sendCallback != null) {
                        sendCallback.onSuccess("sync");
                    }

                    // The follow-ups are started one after another without waiting for each other;
                    // for example updateList 2 and updateIm 1 start a member fetch without a sync
                    // check and a message fetch without a sync.
                    if (updateList > 0) {
                        requestMemberList(true, null, false);
                    }
                    if (updateReq > 0) {
                        sendRequestListReq(true, null);
                    }
                    if (updateDel > 0) {
                        sendDeleteListReq(true, null);
                    }
                    // isNotification is true only in login mode 1, the mode in which
                    // changeLoginMode starts auto update.
                    if (updateIm > 0) {
                        requestMessage(true, null, false,
                                getLoginInfo().getLoginMode() == 1);
                    }
                    if (updateChatRoomMemberInfo > 0) {
                        sendChatRoomMemberInfoReq(true, null);
                    }
                    if (updateChatRoomInfo > 0) {
                        sendChatRoomInfoReq(true, null);
                    }
                    if (updateChatRoomMessage > 0) {
                        sendChatRoomMessageReq(true, null,
                                getLoginInfo().getLoginMode() == 1);
                    }
                    if (updateChatRoomRebuild > 0) {
                        sendChatRoomRebuildReq(true, null);
                    }

                } else {
                    // handlePreMobError calls this callback's onError before its version check and
                    // its code switch, so the retry below is started before any other handling of
                    // that code.
                    handlePreMobError("sync", null, code, prsVer, new SendCallback() {
                        @Override
                        public void onSuccess(String tag) {

                        }

                        @Override
                        public void onError(String tag, int errCode) {

                            // these error codes are retried once
                            if (isRetry) {
                                switch (errCode) {
                                    case 211:
                                    case 299:
                                    case 399:
                                    case 201:
                                    case 202:
                                    case 203:
                                    case 204:
                                    case 301:
                                    case 302:
                                    case 303:
                                    case 351:
                                    case 352:
                                    case 353:
                                        // The retry passes isRetry false, so a second failure with
                                        // a code from this set goes to sendCallback instead of
                                        // retrying again.
                                        syncServer(false, sendCallback);
                                        return;

                                    default:
                                        break;
                                }
                            }

                            // Codes outside the retry set, or any code on the second try, end here
                            // with the "sync" tag.
                            if (sendCallback != null) {
                                sendCallback.onError(tag, errCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSendError(String tag, String sessionId, int errCode, String errMsg, String version) {
                if (LOG) Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 20, errCode),
                        false);

                // Transport failures skip handlePreMobError, so they never cause a logout or a
                // mode change from this method.
                if (monitor != null) {
                    monitor.onStateChanged(tag, null, errCode);
                }

                if (sendCallback != null) {
                    sendCallback.onError(tag, errCode);
                }
            }
        });
    }

    /**
     * With mustSyncCheck false it fetches the member list at once. With true it syncs first and
     * fetches members, pending add requests and deletions only where their counters are above
     * zero. On the sync path sendCallback can be called more than once, since each started fetch
     * reports to it and the deletion branch adds its own success.
     */
    public void requestMemberList(final boolean isRetry, final SendCallback sendCallback, boolean mustSyncCheck) {
        if (LOG) Logger.d(TAG, "requestMemberList");

        // Without a session the error is logged and reported as -4006 with the "member" tag, and
        // no request is sent.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 1, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("member", -4006);
            }

            return;
        }

        if (mustSyncCheck) {
            // The sync here passes false to SendUseCase; this method's isRetry is used for the
            // fetches and for the code-based retry.
            sendSyncServer(false, new SendUseCase.SyncResponse() {
                @Override
                public void onSyncResponse(String tag, String userId, int updateList, int updateReq, int updateDel, int updateIm, int code, String prsVer,
                                           int updateChatRoomMemberInfo, int updateChatRoomInfo, int updateChatRoomMessage, int updateChatRoomRebuild) {
                    if (LOG) Logger.d(TAG, "onSyncResponse code = " + code);

                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 1, code),
                            false);

                    if (monitor != null) {
                        // The monitor hears the sync code under the "member" tag, not "sync".
                        monitor.onStateChanged("member", null, code);
                    }

                    if (code == 0) {
                        if (updateList > 0) {
                            sendMemberListReq(isRetry, sendCallback);
                        }

                        if (updateReq > 0) {
                            sendRequestListReq(isRetry, sendCallback);
                        }

                        // onSuccess is sent from here only when no deletions are pending; for
                        // example updateList 1, updateReq 0 and updateDel 0 start the member fetch
                        // and report success at once, before that fetch answers.
                        if (updateDel > 0) {
                            sendDeleteListReq(isRetry, sendCallback);
                        } else {
                            if (sendCallback != null) {
                                sendCallback.onSuccess("member");
                            }
                        }

                    } else {
                        // The failure goes through handlePreMobError under the "sync" tag; the
                        // caller later receives it under "member".
                        handlePreMobError("sync", null, code, prsVer, new SendCallback() {
                            @Override
                            public void onSuccess(String tag) {

                            }

                            @Override
                            public void onError(String tag, int errCode) {

                                // these error codes are retried once
                                if (isRetry) {
                                    switch (errCode) {
                                        case 211:
                                        case 299:
                                        case 399:
                                        case 201:
                                        case 202:
                                        case 203:
                                        case 204:
                                        case 301:
                                        case 302:
                                        case 303:
                                        case 351:
                                        case 352:
                                        case 353:
                                            // Retries the whole path including the sync, with
                                            // isRetry false so it happens at most once.
                                            requestMemberList(false, sendCallback, true);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (sendCallback != null) {
                                    sendCallback.onError("member", errCode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSendError(String tag, String userId, int errCode, String errMsg, String version) {
                    if (LOG) Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg);

                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 1, errCode),
                            false);

                    if (monitor != null) {
                        monitor.onStateChanged(tag, null, errCode);
                    }

                    if (sendCallback != null) {
                        sendCallback.onError(tag, errCode);
                    }
                }
            });

        } else {
            // Without a sync the member list is requested directly, and isRetry true is passed
            // whatever this method's isRetry is.
            sendMemberListReq(true, sendCallback);
        }
    }

    /**
     * Answers a pending member-add request. STATUS_CONFIRMED adds the requester under group tag
     * and sends the confirmation, STATUS_REJECTED sends a rejection, and any other status sends
     * nothing and calls no callback. The JSON user type comes from PresenceUtils.getUserType of
     * the request status.
     */
    public void addMemberRes(final String tag, final RequestInfo requestInfo, final SendCallback sendCallback) {
        if (LOG) Logger.d(TAG, "addMemberRes userId = " + requestInfo.getUserId());

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, -4006), false);
            sendCallback.onError("member_add", -4006);
            return;
        }

        // The add JSON names the requester with its company code as one side and the logged-in
        // user with loginInfo's company code as the other.
        final Protocol.PRS_USER_TYPE ownType = PresenceUtils.getUserType(requestInfo.getStatus());

        JSONObject memberJson = JsonProtocolUtils.makeMemberAddJson(ownType,
                requestInfo.getUserId(),requestInfo.getName(), requestInfo.getCompanyCode(),
                loginInfo.getId(), loginInfo.getCompanyCode());

        if (requestInfo.getStatus() == RequestInfo.STATUS_CONFIRMED) {
            // The new member's user info takes the request's ID and name with 10 as third value
            // and null as fourth; tag is the group, which processMemberAddRequest fills with an
            // existing member's group.
            final MemberInfo memberInfo = new MemberInfo(tag,
                    new UserInfo(requestInfo.getUserId(), requestInfo.getName(), 10, null));
            sendMemberAddConfirm(memberInfo, memberJson, sendCallback);

        } else if (requestInfo.getStatus() == RequestInfo.STATUS_REJECTED) {
            sendMemberAddReject(requestInfo, memberJson, sendCallback);
        }
    }

    /**
     * メンバー追加
     *
     * @param memberInfo 追加メンバー情報
     * @param sendCallback コールバック
     */
    public void addMemberReq(final MemberInfo memberInfo, final SendCallback sendCallback) {
        // Checks run in order and each stops before any request: no session gives -4006, an empty
        // target ID -5011, the own ID -5014, and an existing member -5010. Every check writes an
        // error log with the code.
        Logger.d(TAG, "addMemberReq userId = " + memberInfo.getUserInfo().getId());
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name,
                    -4006), false);
            sendCallback.onError("member_add", -4006);
            return;
        }

        if (TextUtils.isEmpty(memberInfo.getUserInfo().getId())) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name,
                    -5011), false);
            if (sendCallback != null) {
                sendCallback.onError("member_add", -5011);
            }
            return;
        }

        if (loginInfo.getId().equals(memberInfo.getUserInfo().getId())) {
            Logger.d(TAG, "addMemberReq Own ID");
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name,
                    -5014), false);

            if (sendCallback != null) {
                sendCallback.onError("member_add", -5014);
            }
            return;
        }

        // memberListInfo is read directly here, so getMemberListInfo or login must have loaded it
        // before this call.
        if (memberListInfo.existsMember(memberInfo.getUserInfo().getId())) {
            Logger.d(TAG, "addMemberReq Exist member");
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name,
                    -5010), false);

            if (sendCallback != null) {
                sendCallback.onError("member_add", -5010);
            }
            return;
        }

        // The server is first asked about the target with a check_user request; the own ID appears
        // twice, as the caller and as the source user.
        String request = RequestUtils.makeCheckUserRequest(loginInfo.getUrl(),
                loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getId(), memberInfo.getUserInfo().getId());

        sendUseCase.sendHttpRequest(AppModule.getContext(), request, "check_user",
                new SendUseCase.LoadResponse() {
                    @Override
                    public void onData(String tag, String response) {
                        Logger.d(TAG, "check user onData tag = " + tag + " data = " + response);
                        int ret = PresenceUtils.analyzeAcquireInfoResult(tag, response);
                        // A result of 1 continues; 2 is reported as -3002 and any other value
                        // passes through unchanged, in each case without changing the member list.
                        if(ret != 1) {
                            if(ret == 2) {
                                if(sendCallback != null) {
                                    sendCallback.onError(tag, -3002);
                                }
                            } else {
                                if(sendCallback != null) {
                                    sendCallback.onError(tag, ret);
                                }
                            }
                            return;
                        }

                        // The reply map must hold both company codes, which are needed for the add
                        // JSON built later.
                        HashMap<String, String> map = PresenceUtils.convertInfoToMap(response);
                        final String srcUserCompanyCode = map.get("SRCUSERCOMPANYCODE");
                        final String dstUserCompanyCode = map.get("DSTUSERCOMPANYCODE");

                        // If either key is missing the result is -3001 and nothing changes.
                        if (srcUserCompanyCode == null || dstUserCompanyCode == null) {
                            if(sendCallback != null) {
                                sendCallback.onError(tag, -3001);
                            }
                            return;
                        }

                        // getMemberListInfo returns the live list, so the new member is added
                        // locally before the server has confirmed anything.
                        final MemberListInfo updateList = getMemberListInfo();
                        updateList.addMember(memberInfo);

                        // The full list is sent first; only if that succeeds is the add request,
                        // type 3, sent to the target user with both company codes.
                        sendChangeMemberList(updateList.getMemberList(), new SendCallback() {
                            @Override
                            public void onSuccess(String tag) {
                                // The IP address is read again inside the callback, at the time
                                // the add request is built.
                                String ipAddress = NetworkUtils.getIpAddress(context);
                                JSONObject jsonObject = JsonProtocolUtils
                                        .makeMemberAddJson(Protocol.PRS_USER_TYPE.ADD_USER_TYPE_REQ,
                                                loginInfo.getId(),
                                                loginInfo.getName(),
                                                srcUserCompanyCode,
                                                memberInfo.getUserInfo().getId(),
                                                dstUserCompanyCode);

                                // Request type 3 is the same member-add command that addMemberRes
                                // and the reject path send.
                                String request
                                        = RequestUtils.makeNormalRequest(3,
                                        loginInfo.getUrl(),
                                        loginInfo.getId(),
                                        loginInfo.getPassword(),
                                        loginInfo.getSessionId(),
                                        ipAddress,
                                        jsonObject);

                                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_add_member, 3), false);

                                send(request, "member_add", null, false, new SendUseCase.NormalReqResponse() {
                                    @Override
                                    public void onNormalReqResponse(String tag, String response,
                                                                    String sessionId, int rtcType, String prsVer) {
                                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + rtcType + "prsVer = " + prsVer);
                                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 3, rtcType), false);
                                        if (monitor != null) {
                                            monitor.onStateChanged(tag, response, rtcType);
                                        }
                                        // On 0 the live list is set from updateList and saved, and
                                        // the monitor is told through saveMemberListInfo; other
                                        // codes go to handlePreMobError.
                                        if (rtcType == 0) {
                                            updateSessionInfo(sessionId, prsVer);
                                            memberListInfo.setMemberList(updateList.getMemberList());
                                            saveMemberListInfo();
                                            if (sendCallback != null) {
                                                sendCallback.onSuccess(tag);
                                            }
                                        } else {
                                            handlePreMobError(tag, response, rtcType, prsVer, sendCallback);
                                        }
                                    }

                                    @Override
                                    public void onSendError(String tag, String response, int errCode, String errMessage, String prsVer) {
                                        Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMessage + "prsVer = " + prsVer);
                                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, errCode), false);
                                        if (monitor != null) {
                                            monitor.onStateChanged(tag, null, errCode);
                                        }
                                        if (sendCallback != null) {
                                            sendCallback.onError(tag, errCode);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(String tag, int errorCode) {
                                // A failure of the list change is logged with event number 3, the
                                // number of the add request that was never sent.
                                Logger.d(TAG, "check user onData tag = " + tag + " code = " + errorCode);
                                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, errorCode), false);
                                if (sendCallback != null) {
                                    sendCallback.onError(tag, errorCode);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String tag, int errorCode, String errorMsg) {
                        Logger.d(TAG, "onError tag = " + tag + "  errMsg = " + errorMsg);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, errorCode), false);
                        if (monitor != null) {
                            monitor.onStateChanged(tag, null, errorCode);
                        }
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errorCode);
                        }
                    }
                });
    }

    /**
     * メンバー排斥
     *
     * @param userId       対象ID
     * @param sendCallback コールバック
     */
    public void prohibitMember(final String userId, final SendCallback sendCallback) {
        // Flips the member's prohibit flag locally and saves it before sending request type 5; on
        // a failure code the local change stays in place.
        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onError("member_prohibit", -4006);
            }
            return;
        }

        // The member must be in the list; its current flag decides the new value, so false becomes
        // true both in the list and in the JSON.
        MemberInfo memberInfo = memberListInfo.getMemberInfo(userId);
        boolean prohibit = memberInfo.isProhibit();

        // まず反転する
        memberListInfo.updateMember(userId, !prohibit);
        saveMemberListInfo();

        String ipAddress = NetworkUtils.getIpAddress(context);
        JSONObject jsonObject = JsonProtocolUtils.makeMemberProhJson(loginInfo.getId(),
                userId,
                !prohibit);

        // Request type 5 carries own ID, target ID and the new flag value.
        String request = RequestUtils.makeNormalRequest(5,
                loginInfo.getUrl(),
                loginInfo.getId(),
                loginInfo.getPassword(),
                loginInfo.getSessionId(),
                ipAddress,
                jsonObject);

        // Sent with no presence value, no extra argument and isRetry false; success only updates
        // the session information.
        sendUseCase.sendHttpRequest(context, request,
                "member_prohibit",
                null, null, false,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String response, String sessionId,
                                                    int rtcCode, String prsVer) {
                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + rtcCode + "prsVer = " + prsVer);

                        if (monitor != null) {
                            monitor.onStateChanged(tag, response, rtcCode);
                        }

                        if (rtcCode == 0) {
                            updateSessionInfo(sessionId, prsVer);
                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            handlePreMobError(tag, response, rtcCode, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String response, int errCode, String errMessage, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMessage + "prsVer = " + prsVer);
                        if (monitor != null) {
                            monitor.onStateChanged(tag, null, errCode);
                        }
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * メンバー削除
     *
     * @param userId       対象ID
     * @param sendCallback コールバック
     */
    public void deleteMember(final String userId, final SendCallback sendCallback) {

        // Unlike prohibitMember, the member is removed from the list only after result 0 of
        // request type 4.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 4, -4006), false);
            sendCallback.onError("member_delete", -4006);
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);
        // The delete JSON names only the own ID and the target ID.
        JSONObject jsonObject = JsonProtocolUtils.makeMemberDelJson(loginInfo.getId(), userId);

        String request = RequestUtils.makeNormalRequest(4,
                loginInfo.getUrl(),
                loginInfo.getId(),
                loginInfo.getPassword(),
                loginInfo.getSessionId(),
                ipAddress,
                jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_delete_member, 4), false);

        sendUseCase.sendHttpRequest(context, request, "member_delete", null, null, false,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String response, String sessionId,
                                                    int rtcType, String prsVer) {
                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + rtcType + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 4, rtcType), false);

                        if (monitor != null) {
                            monitor.onStateChanged(tag, response, rtcType);
                        }

                        if (rtcType == 0) {
                            updateSessionInfo(sessionId, prsVer);
                            // Removal and save happen only here; a failure code leaves the member
                            // in the list and goes to handlePreMobError.
                            memberListInfo.deleteMember(userId);
                            saveMemberListInfo();
                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            handlePreMobError(tag, response, rtcType, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String response, int errCode, String errMessage, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMessage + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 4, errCode), false);
                        if (monitor != null) {
                            monitor.onStateChanged(tag, null, errCode);
                        }
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * グループ追加
     *
     * @param groupName    追加グループ名
     * @param sendCallback コールバック
     */
    public void addGroup(final String groupName, final SendCallback sendCallback) {
        // Validation order: no session gives -4006, an empty name -5011 and an existing group name
        // -5010. The name is added to a clone that is sent to the server, so a failed send leaves
        // memberListInfo as it was.
        if (!isLogin()) {
            sendCallback.onError("member_change", -4006);
            return;
        }

        if (TextUtils.isEmpty(groupName)) {
            sendCallback.onError("member_change", -5011);
            return;
        }

        //Duplicate Check
        if (memberListInfo.getGroupListInfo(groupName) != null) {
            sendCallback.onError("member_change", -5010);
            return;
        }

        // The clone holds the proposed list while the request is out.
        MemberListInfo tempMemberListInfo = memberListInfo.clone();
        tempMemberListInfo.addGroup(groupName);
        sendChangeMemberList(tempMemberListInfo.getMemberList(), new SendCallback() {
            @Override
            public void onSuccess(String tag) {
                // sendChangeMemberList has already swapped in the clone's list on success; this
                // callback then calls addGroup on the live list and saves it again.
                memberListInfo.addGroup(groupName);
                saveMemberListInfo();

                if (sendCallback != null) {
                    sendCallback.onSuccess(tag);
                }
            }

            @Override
            public void onError(String tag, int errorCode) {
                if (sendCallback != null) {
                    sendCallback.onError(tag, errorCode);
                }
            }
        });
    }

    /**
     * メンバーリスト変更リクエスト送信(MEMBER_CHANGE)
     * 自身のメンバーリスト情報をサーバーに送信し
     * 成功ならメンバーリスト、セッション情報を更新する。
     *
     * @param updateList   新しいメンバーリストの情報
     * @param sendCallback コールバック
     */
    private void sendChangeMemberList(final List<GroupListInfo> updateList, final SendCallback sendCallback) {
        // Builds request type 2 from the whole group list and sends it by POST when
        // RequestUtils.isOverRequest reports the GET request as too long, else by GET. Both paths
        // handle the reply the same way: on 0 the live list becomes updateList and is saved;
        // otherwise handlePreMobError runs. When makeNormalRequest returns null the method returns
        // without calling back.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 2, -4006), false);
            sendCallback.onError("member_change", -4006);
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);

        // The whole list is serialised, so this request replaces the server's copy of the list
        // rather than adding to it.
        JSONArray jsonObject = JsonProtocolUtils.makeUpdateListJson(updateList);
        String request = RequestUtils.makeNormalRequest(2,
                loginInfo.getUrl(),
                loginInfo.getId(),
                loginInfo.getPassword(),
                loginInfo.getSessionId(),
                ipAddress,
                jsonObject);

        if (request == null) {
            return;
        }

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_change_member_list, 2), false);

        // For POST the request is turned into a parameter map and sent to the POST URL of the
        // server; this overload of sendHttpRequest takes no isRetry flag, while the GET path
        // passes true.
        if (RequestUtils.isOverRequest(request)) {
            Logger.d(TAG, "memberChange POST");
            Map<String, String> params = RequestUtils.makePostReqParam(request);
            String postUrl = RequestUtils.makePostRequest(loginInfo.getUrl());
            sendUseCase.sendHttpRequest(context, postUrl, params, "member_change",
                    null, null,
                    new SendUseCase.NormalReqResponse() {
                        @Override
                        public void onNormalReqResponse(String tag, String response,
                                                        String sessionId, int rtcType, String prsVer) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + rtcType + "prsVer = " + prsVer);
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 2, rtcType), false);

                            if (monitor != null) {
                                monitor.onStateChanged(tag, response, rtcType);
                            }

                            if (rtcType == 0) {
                                updateSessionInfo(sessionId, prsVer);
                                // updateList is the list given by the caller, so after success the
                                // live object holds that list instance.
                                memberListInfo.setMemberList(updateList);
                                saveMemberListInfo();
                                if (sendCallback != null) {
                                    sendCallback.onSuccess(tag);
                                }
                            } else {
                                handlePreMobError(tag, response, rtcType, prsVer, sendCallback);
                            }
                        }

                        @Override
                        public void onSendError(String tag, String response, int errCode, String errMessage, String prsVer) {
                            Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMessage + "prsVer = " + prsVer);
                            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 2, errCode), false);
                            if (monitor != null) {
                                // On the POST path a transport failure also passes the response
                                // text to the monitor.
                                monitor.onStateChanged(tag, response, errCode);
                            }
                            if (sendCallback != null) {
                                sendCallback.onError(tag, errCode);
                            }
                        }
                    });
        } else {
            Logger.d(TAG, "memberChange GET");
            // The GET path sends the built request unchanged with isRetry true.
            sendUseCase.sendHttpRequest(context, request, "member_change", null, null, true,
                    new SendUseCase.NormalReqResponse() {
                        @Override
                        public void onNormalReqResponse(String tag, String response,
                                                        String sessionId, int rtcType, String prsVer) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + rtcType + "prsVer = " + prsVer);
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 2, rtcType), false);
                            if (monitor != null) {
                                monitor.onStateChanged(tag, response, rtcType);
                            }

                            if (rtcType == 0) {
                                updateSessionInfo(sessionId, prsVer);
                                memberListInfo.setMemberList(updateList);
                                saveMemberListInfo();
                                if (sendCallback != null) {
                                    sendCallback.onSuccess(tag);
                                }
                            } else {
                                handlePreMobError(tag, response, rtcType, prsVer, sendCallback);
                            }
                        }

                        @Override
                        public void onSendError(String tag, String response, int errCode, String errMessage, String prsVer) {
                            Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMessage + "prsVer = " + prsVer);
                            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 2, errCode), false);
                            if (monitor != null) {
                                monitor.onStateChanged(tag, response, errCode);
                            }
                            if (sendCallback != null) {
                                sendCallback.onError(tag, errCode);
                            }
                        }
                    });
        }
    }

    /**
     * Fetches direct messages, with a sync first when isExec is true. By position, the sync
     * callback's fourth int (unreadCount here) is the counter syncServer names updateIm, maxSize
     * is the result code and talkId is the server version; so the message list is fetched only
     * when the code is 0 and that counter is above zero.
     */
    public void requestMessage(final boolean isRetry, final SendCallback sendCallback, boolean isExec, final boolean isNotification) {
        Logger.d(TAG, "requestMessage");

        // Without a session the error is logged and -4006 is reported with the "message" tag.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                             AppModule.getStr(R.string.log_err_req_send, 21, -4006),
                             false);
            sendCallback.onError("message", -4006);
            return;
        }

        if (isExec) {
            // The sync is sent with false as the send-level retry flag.
            sendSyncServer(false, new SendUseCase.SyncResponse() {
                @Override
                public void onSyncResponse(String type, String sessionId, int messageCount, int memberCount, int talkRoomCount, int unreadCount, int maxSize, String talkId, int kind, int messageType, int chatRoomMessageCount, int chatRoomUnreadCount) {
                    Logger.d(TAG, "onSyncResponse code = " + maxSize);

                    LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                     AppModule.getStr(R.string.log_req_result, 20, maxSize),
                                     false);

                    if (monitor != null) {
                        // The sync code is reported to the monitor under the "member" tag.
                        monitor.onStateChanged("member", null, maxSize);
                    }
                    if (maxSize == 0) {
                        // When the counter is 0 there is nothing new, and success is reported
                        // without a second request.
                        if (unreadCount > 0) {

                            sendMessageListReq(isRetry, sendCallback, isNotification);
                        } else {
                            if (sendCallback != null) {
                                sendCallback.onSuccess("message");
                            }
                        }

                    } else {
                        // talkId takes the server version slot here, so handlePreMobError's
                        // version check uses it.
                        handlePreMobError("sync", null, maxSize, talkId, new SendCallback() {
                            @Override
                            public void onSuccess(String type) {

                            }

                            @Override
                            public void onError(String type, int errCode) {
                                if (isRetry) {
                                    // error codes after which the request is retried once
                                    switch (errCode) {
                                        case 201:
                                        case 202:
                                        case 203:
                                        case 204:
                                        case 211:
                                        case 299:
                                        case 301:
                                        case 302:
                                        case 303:
                                        case 351:
                                        case 352:
                                        case 353:
                                        case 399:
                                            // The retry keeps isExec true, so it syncs again, and
                                            // isRetry false stops a further retry.
                                            requestMessage(false, sendCallback, true, isNotification);
                                            return;
                                    }
                                }
                                if (sendCallback != null) {
                                    // Errors after the retry check are reported under the "member"
                                    // tag.
                                    sendCallback.onError("member", errCode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSendError(String type, String detail, int errCode, String errMsg, String prsVer) {
                    Logger.d(TAG, "onSendError tag = " + type + " errCode = " + errCode + " errMsg = " + errMsg);

                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                                     AppModule.getStr(R.string.log_err_req_send, 21, errCode),
                                     false);

                    if (monitor != null) {
                        monitor.onStateChanged(type, null, errCode);
                    }
                    if (sendCallback != null) {
                        sendCallback.onError(type, errCode);
                    }
                }
            });
        } else {
            // Without a sync the message list is requested directly.
            sendMessageListReq(isRetry, sendCallback, isNotification);
        }
    }

    /**
     * Same flow as requestMessage for chat-room messages: after a sync with code 0, the counter
     * syncServer names updateChatRoomMessage (chatRoomMessageCount here) decides whether request
     * 62 is sent; 0 reports success at once.
     */
    public void requestChatRoomMessage(final boolean isRetry, final SendCallback sendCallback, boolean isExec, final boolean isNotification) {
        Logger.d(TAG, "requestChatRoomMessage");

        if (!isLogin()) {
            sendCallback.onError("message", -4006);
            return;
        }

        if (isExec) {
            sendSyncServer(false, new SendUseCase.SyncResponse() {
                @Override
                public void onSyncResponse(String type, String sessionId, int messageCount, int memberCount, int talkRoomCount, int unreadCount, int maxSize, String talkId, int kind, int messageType, int chatRoomMessageCount, int chatRoomUnreadCount) {
                    Logger.d(TAG, "onSyncResponse code = " + maxSize);

                    LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                     AppModule.getStr(R.string.log_req_result, 20, maxSize),
                                     false);

                    if (monitor != null) {
                        monitor.onStateChanged("member", null, maxSize);
                    }
                    if (maxSize == 0) {
                        if (chatRoomMessageCount > 0) {
                            sendChatRoomMessageReq(isRetry, sendCallback, isNotification);
                        } else {
                            if (sendCallback != null) {
                                sendCallback.onSuccess("message");
                            }
                        }
                    } else {
                        handlePreMobError("sync", null, maxSize, talkId, new SendCallback() {
                            @Override
                            public void onSuccess(String type) {

                            }

                            @Override
                            public void onError(String type, int errCode) {
                                if (isRetry) {
                                    // error codes after which the request is retried once
                                    switch (errCode) {
                                        case 201:
                                        case 202:
                                        case 203:
                                        case 204:
                                        case 211:
                                        case 299:
                                        case 301:
                                        case 302:
                                        case 303:
                                        case 351:
                                        case 352:
                                        case 353:
                                        case 399:
                                            // The retry again syncs first and passes isRetry
                                            // false.
                                            requestChatRoomMessage(false, sendCallback, true, isNotification);
                                            return;
                                    }
                                }
                                if (sendCallback != null) {
                                    sendCallback.onError("member", errCode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSendError(String type, String detail, int errCode, String errMsg, String prsVer) {
                    Logger.d(TAG, "onSendError tag = " + type + " errCode = " + errCode + " errMsg = " + errMsg);

                    // Transport failures of this sync are logged with event number 62, the
                    // chat-room message request.
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                                     AppModule.getStr(R.string.log_err_req_send, 62, errCode),
                                     false);

                    if (monitor != null) {
                        monitor.onStateChanged(type, null, errCode);
                    }
                    if (sendCallback != null) {
                        sendCallback.onError(type, errCode);
                    }
                }
            });
        } else {
            sendChatRoomMessageReq(isRetry, sendCallback, isNotification);
        }
    }

    /**
     * Updates or creates the talk room, adds the outgoing message as STATUS_UNSENT and saves
     * before sending, so the stored list shows it before the server answers; sendMessageData then
     * marks it sent or failed. A null or empty message is not added to the list but is still sent.
     */
    public void sendMessage(Protocol.PRS_MESSAGE_TYPE protocolType, String talkRoomId,
                            List<MemberInfo> memberList, String message, SendCallback sendCallback) {

        Logger.d(TAG, "sendMessage");

        // Without a session the request stops with -4006 before any local change.
        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -4006);
            }
            return;
        }
        // Text over the 1500-byte limit of PresenceUtils.isOverWordCountByte is refused with
        // -5012; a null message skips this check.
        if ((message != null) && PresenceUtils.isOverWordCountByte(message, 1500)) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -5012);
            }
            return;
        }

        MessageInfo messageInfo;

        // messageListInfo is read directly and must be loaded. An existing room gets its member
        // list refreshed with the sender's ID and name; an unknown ID creates a direct-message
        // room, so a new ID always becomes a direct room.
        if (messageListInfo.isExistTalkRoom(talkRoomId)) {
            messageListInfo.getTalkRoomInfo(talkRoomId).updateMember(loginInfo.getId(), loginInfo.getName(), memberList);
        } else {
            messageListInfo.createDirectMessage(loginInfo.getId(), loginInfo.getName(), talkRoomId, memberList);
        }

        // getMessageDataType(true, ...) maps the protocol type to the stored type of an own
        // message.
        int messageType = PresenceUtils.getMessageDataType(true, protocolType);
        messageInfo = new MessageInfo(loginInfo.getId(), loginInfo.getName(), message, messageType, MessageInfo.STATUS_UNSENT);

        if (!TextUtils.isEmpty(message)) {
            messageListInfo.addMessage(talkRoomId, messageInfo);
        }
        // The save happens even when the message was not added, for example after the room was
        // created or its members changed.
        saveMessageListInfo();

        // The member check is on for user-sent messages, so a room the user has left fails with
        // -6002 or -6003 inside sendMessageData.
        sendMessageData(protocolType, talkRoomId, memberList, messageInfo, true, sendCallback);
    }

    /**
     * Resends the message at index in a room. A web-conference start notice is checked for
     * conference info, room members and a running conference (state 1 gives -6004) before
     * sendStartWebConf; an own text message is reset to unsent and sent again. For other types
     * nothing is sent and no callback is called.
     */
    public void retrySend(TalkRoomInfo info, int index, SendCallback sendCallback) {
        final MessageInfo messageInfo = info.getMessage(index);
        // An index with no message gives -4001.
        if (messageInfo == null) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -4001);
            }
            return;
        }

        if (messageInfo.getType() == MessageInfo.TYPE_WEB_CONF_START) {
            ConferenceInfo conferenceInfo = info.getConfRoomInfo();
            // A start notice without conference info in the room cannot be resent and also gives
            // -4001.
            if (conferenceInfo == null) {
                if (sendCallback != null) {
                    sendCallback.onError("send_message", -4001);
                }
                return;
            }

            // A non-zero code from checkTalkMemberExists is passed to the caller unchanged;
            // memberListInfo is read directly and must be loaded.
            int code = PresenceUtils.checkTalkMemberExists(info, memberListInfo);
            if (code != 0) {
                if (sendCallback != null) {
                    sendCallback.onError("send_message", code);
                }
                return;
            }

            // State 1 is compared here, while other methods compare with
            // TalkRoomInfo.CONFERENCE_STARTED.
            int currentState = info.getConferenceState();
            if (currentState == 1) {
                if (sendCallback != null) {
                    sendCallback.onError("send_message", -6004);
                }
                return;
            }

            // Status and error code are reset so the retried notice no longer shows the earlier
            // failure.
            messageInfo.setStatus(MessageInfo.STATUS_UNSENT);
            messageInfo.setErrorCode(0);
            // true as for a new one: on success startConfRoom drops the failed notice, and this
            // one is announced and added again.
            sendStartWebConf(true, info, messageInfo, conferenceInfo, sendCallback);
        }
        if (messageInfo.getType() == MessageInfo.TYPE_MESSAGE_OWN) {
            messageInfo.setStatus(MessageInfo.STATUS_UNSENT);
            // The room is told its message changed and the list is saved before the request, so
            // the unsent state is stored.
            info.updateMessage();
            saveMessageListInfo();
            // The protocol type is derived back from the stored type, the reverse of the mapping
            // sendMessage used; the room's current members are the recipients.
            sendMessageData(PresenceUtils.getMessageProtocolType(messageInfo.getType()), info.getId(), info.getMember(), messageInfo, true, sendCallback);
        }
    }


    /**
     * Removes the message at messageIndex from the stored copy of the room. For an own, failed
     * conference-start notice in a conference this user owns, the conference is ended locally
     * first, with no server request.
     */
    public void deleteMessage(TalkRoomInfo talkRoomInfo, int messageIndex) {
        MessageInfo messageInfo = talkRoomInfo.getMessage(messageIndex);
        // An index without a message does nothing.
        if (messageInfo == null) {
            return;
        }

        // All three conditions must hold: start-notice type, owner is the logged-in user, and
        // STATUS_FAILURE.
        if ((messageInfo.getType() == MessageInfo.TYPE_WEB_CONF_START) && (messageInfo.getOwnerId().equals(loginInfo.getId())) && (messageInfo.getStatus() == MessageInfo.STATUS_FAILURE)) {
            ConferenceInfo conferenceInfo = talkRoomInfo.getConfRoomInfo();
            if (conferenceInfo.getOwnerId().equals(loginInfo.getId())) {
                messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).endConfRoom(messageInfo.getOwnerId());
            }
        }

        // The room is looked up again by ID in messageListInfo and the message removed by index
        // from its list, then the whole list is saved.
        messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).getMessages().remove(messageIndex);
        saveMessageListInfo();
    }

    /**
     * Builds the start notice from the stock text for TYPE_WEB_CONF_START and a ConferenceInfo
     * from the application, media and audio types, then sendStartWebConf creates the room, sends
     * the notice and adds it.
     */
    public void startWebConf(final TalkRoomInfo talkRoomInfo, int confRoomApplicationType, int mediaType, int audioType, final SendCallback sendCallback) {
        Logger.d(TAG, "sendLiveOn");

        if (!isLogin()) {
            sendCallback.onError("send_liveon", -4006);
            return;
        }

        // The notice starts as STATUS_UNSENT; sendLiveOnData later sets it to sent or failed.
        MessageInfo messageInfo = new MessageInfo(loginInfo.getId(), loginInfo.getName(), LayoutUtils.getMessageCliche(loginInfo.getName(), MessageInfo.TYPE_WEB_CONF_START), MessageInfo.TYPE_WEB_CONF_START, MessageInfo.STATUS_UNSENT);
        ConferenceInfo conferenceInfo = new ConferenceInfo(loginInfo.getId(), loginInfo.getName(), confRoomApplicationType, mediaType, audioType);
        sendStartWebConf(true, talkRoomInfo, messageInfo, conferenceInfo, sendCallback);
    }

    /**
     * Checks the session and the room, sends enter_room with mode, and on result 1 builds a Uri
     * with the app scheme, the loginInfo credentials and name, and COMPANYID and CLASSID from the
     * reply. No local list is changed.
     */
    public void enterWebConf(TalkRoomInfo talkRoomInfo, int mode, final LiveOnCallback liveOnCallback) {
        Logger.d(TAG, "enterWebConf");

        if (!isLogin()) {
            if (liveOnCallback != null) {
                liveOnCallback.onError(-4006);
            }
            return;
        }

        if (!messageListInfo.isExistTalkRoom(talkRoomInfo.getId())) {
            if (liveOnCallback != null) {
                liveOnCallback.onError(-4001);
            }
            return;
        }

        String message = RequestUtils.makeEnterConfRequest(loginInfo.getUrl(), loginInfo.getId(), loginInfo.getName(), mode);
        sendUseCase.sendHttpRequest(context, message, "enter_room", new SendUseCase.LoadResponse() {
            @Override
            public void onData(String type, String data) {
                Logger.d(TAG, "onData tag = " + type + " data = " + data);

                // The reply is parsed like other info replies, with 1 as success; the code also
                // goes to the monitor.
                int code = PresenceUtils.analyzeAcquireInfoResult(type, data);
                if (monitor != null) {
                    monitor.onStateChanged(type, null, code);
                }

                if (code == 1) {
                    HashMap<String, String> infoMap = PresenceUtils.convertInfoToMap(data);
                    // A missing COMPANYID or CLASSID key gives null for that argument.
                    Uri uri = LiveOnUtils.makeEnterRequest(AppModule.getStr(R.string.app_scheme),
                            loginInfo.getUrl(),
                            loginInfo.getId(),
                            loginInfo.getPassword(),
                            loginInfo.getName(),
                            infoMap.get("COMPANYID"),
                            infoMap.get("CLASSID"));

                    if (liveOnCallback != null) {
                        liveOnCallback.onSuccess(uri);
                    }
                } else {
                    if (liveOnCallback != null) {
                        liveOnCallback.onError(code);
                    }
                }
            }

            @Override
            public void onError(String type, int errCode, String error) {
                Logger.d(TAG, "onError tag = " + type + " errCode = " + errCode + " errMsg = " + error);

                if (monitor != null) {
                    monitor.onStateChanged(type, null, errCode);
                }
                if (liveOnCallback != null) {
                    liveOnCallback.onError(errCode);
                }
            }
        });
    }

    /**
     * Sends a stop notice for the room's conference: request 9 for direct rooms, 57 otherwise. On
     * 0 a sent end notice is added and the conference is ended locally for its owner; on other
     * codes nothing changes locally.
     */
    public void endWebConf(final TalkRoomInfo talkRoomInfo, final SendCallback sendCallback) {
        Logger.d(TAG, "sendLiveOn");

        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onError("send_liveon", -4006);
            }
            return;
        }

        // Checks run in order: session (-4006), room known to messageListInfo (-4001), conference
        // info present (-4001).
        if (!messageListInfo.isExistTalkRoom(talkRoomInfo.getId())) {
            if (sendCallback != null) {
                sendCallback.onError("send_liveon", -4001);
            }
            return;
        }

        if (talkRoomInfo.getConfRoomInfo() == null) {
            if (sendCallback != null) {
                sendCallback.onError("send_liveon", -4001);
            }
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);
        // The stop JSON carries own user info, the room type and ID, the conference room ID and
        // the room members.
        JSONObject data = JsonProtocolUtils.makeLiveOnJson(Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_STOP, memberListInfo.getUserInfo(), talkRoomInfo.getType(), talkRoomInfo.getId(), talkRoomInfo.getConfRoomInfo().getRoomId(), talkRoomInfo.getMember());

        // For example a DIRECT_MSG room gives 9 and a chat room 57; the same number selects the
        // log text and is logged with the result.
        int requestType = (talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) ? 9 : 57;
        String message = RequestUtils.makeNormalRequest(requestType, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress, data);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                AppModule.getStr(
                        requestType == 9 ? R.string.log_req_web_conf : R.string.log_req_chat_room_web_conf,
                        AppModule.getStr(R.string.log_value_end),
                        requestType),
                false);
        final int eventCode = requestType;

        send(message, "send_liveon", talkRoomInfo.getId(), false, new SendUseCase.NormalReqResponse() {
            @Override
            public void onNormalReqResponse(String type, String detail, String sessionId, int code, String prsVer) {
                Logger.d(TAG, "onNormalReqResponse tag = " + type + " code = " + code + "prsVer = " + prsVer);

                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_req_result, eventCode, code),
                        false);

                if (monitor != null) {
                    monitor.onStateChanged(type, detail, code);
                }
                if (code == 0) {
                    updateSessionInfo(sessionId, prsVer);

                    // Created as unsent and set to sent at once, since the server has already
                    // accepted the stop.
                    MessageInfo messageInfo = new MessageInfo(loginInfo.getId(), loginInfo.getName(), LayoutUtils.getMessageCliche(loginInfo.getName(), MessageInfo.TYPE_WEB_CONF_END), MessageInfo.TYPE_WEB_CONF_END, MessageInfo.STATUS_UNSENT);
                    messageInfo.setStatus(MessageInfo.STATUS_SENT);
                    messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).addMessage(messageInfo);
                    // The conference is ended for the owner recorded in the room's conference
                    // info, not necessarily the logged-in user.
                    messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).endConfRoom(talkRoomInfo.getConfRoomInfo().getOwnerId());

                    saveMessageListInfo();

                    if (sendCallback != null) {
                        sendCallback.onSuccess(type);
                    }
                } else {
                    handlePreMobError(type, detail, code, prsVer, sendCallback);
                }
            }

            @Override
            public void onSendError(String type, String detail, int errCode, String errMsg, String prsVer) {
                Logger.d(TAG, "onSendError tag = " + type + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                        AppModule.getStr(R.string.log_err_req_send, eventCode, errCode),
                        false);

                if (monitor != null) {
                    monitor.onStateChanged(type, null, errCode);
                }
                if (sendCallback != null) {
                    sendCallback.onError(type, errCode);
                }
            }
        });
    }

    /**
     * Sends request 6 with own user info from memberListInfo, loading the list first when needed.
     * Success only updates session information; failures go to handlePreMobError.
     */
    public void sendStatusInfo(final SendCallback sendCallback) {
        Logger.d(TAG, "sendStatusInfo");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                    AppModule.getStr(R.string.log_err_req_send, 6, -4006),
                    false);

            if (sendCallback != null) {
                sendCallback.onError("status", -4006);
            }
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);
        // getMemberListInfo fills the field as a side effect, so the next line can read
        // memberListInfo.
        if (memberListInfo == null) {
            getMemberListInfo();
        }
        JSONObject data = JsonProtocolUtils.makeStatusInfoJson(memberListInfo.getUserInfo());
        String message = RequestUtils.makeNormalRequest(6, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress, data);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                AppModule.getStr(R.string.log_req_change_status, 6),
                false);

        // Sent with isRetry true.
        sendUseCase.sendHttpRequest(context, message, "status", null, null, true, new SendUseCase.NormalReqResponse() {
            @Override
            public void onNormalReqResponse(String type, String detail, String sessionId, int code, String prsVer) {
                Logger.d(TAG, "onNormalReqResponse tag = " + type + " code = " + code + "prsVer = " + prsVer);

                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_req_result, 6, code),
                        false);

                if (monitor != null) {
                    monitor.onStateChanged(type, detail, code);
                }
                if (code == 0) {
                    updateSessionInfo(sessionId, prsVer);

                    if (sendCallback != null) {
                        sendCallback.onSuccess(type);
                    }
                } else {
                    handlePreMobError(type, detail, code, prsVer, sendCallback);
                }
            }

            @Override
            public void onSendError(String type, String detail, int errCode, String errMsg, String prsVer) {
                Logger.d(TAG, "onSendError tag = " + type + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                        AppModule.getStr(R.string.log_err_req_send, 6, errCode),
                        false);

                if (monitor != null) {
                    monitor.onStateChanged(type, null, errCode);
                }
                if (sendCallback != null) {
                    sendCallback.onError(type, errCode);
                }
            }
        });
    }

    /**
     * Adds the own user to memberInfoList, which changes the list passed by the caller, then sends
     * request 50. On 0 a local chat room keyed by reqKey with an empty ID and only the own user is
     * created; the list is not saved here.
     */
    public void createChatRoom(final String chatRoomName, final String reqKey,
                               List<MemberInfo> memberInfoList, final SendCallback sendCallback) {
        Logger.d(TAG, "createChatRoom");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_chat_room_name, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_create", -4006);
            }
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);

        // Own member entry with a null group.
        MemberInfo myInfo = new MemberInfo(null, getUserInfo());
        memberInfoList.add(myInfo);
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomCreateJson(
                loginInfo.getId(), chatRoomName, reqKey, memberInfoList);
        final String request = RequestUtils.makeNormalRequest(50,
                loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_create_chat_room, 50), false);
        sendUseCase.sendHttpRequest(context, request, "chat_room_create", null, null, true,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String uploadTag, String sessionId, int code, String prsVer) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 50, code), false);

                        if (code == 0) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag +
                                    " code = " + code + "prsVer = " + prsVer);
                            updateSessionInfo(sessionId, prsVer);

                            List<MemberInfo> list = new ArrayList<>();
                            list.add(new MemberInfo(null, memberListInfo.getUserInfo()));
                            // The room gets an empty ID; reqKey is the only link to the creation
                            // request at this point.
                            messageListInfo.createChatRoom("", reqKey, chatRoomName, list);

                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }

                        } else {
                            // The monitor is not informed on this path; only logs,
                            // handlePreMobError and the callback are.
                            handlePreMobError(tag, uploadTag, code, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag +
                                " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 50, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * Sends request 51 for the given room and members; local lists are not changed here.
     */
    public void addChatRoomMember(TalkRoomInfo talkRoomInfo, final String reqKey,
                                  final List<MemberInfo> memberInfoList, final SendCallback sendCallback) {
        Logger.d(TAG, "addChatRoomMember");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 51, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_member_add", -4006);
            }
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        // The JSON carries only the room ID, reqKey and the members to add.
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomMemberAddJson(
                talkRoomInfo.getId(), reqKey, memberInfoList);
        final String request = RequestUtils.makeNormalRequest(51,
                loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_add_chat_room_member, 51), false);
        sendUseCase.sendHttpRequest(context, request, "chat_room_member_add", null, null, true,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String uploadTag, String sessionId, int code, String prsVer) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 51, code), false);

                        if (code == 0) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag +
                                    " code = " + code + "prsVer = " + prsVer);
                            updateSessionInfo(sessionId, prsVer);

                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            handlePreMobError(tag, uploadTag, code, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag +
                                " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 51, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * Sends request 52 with a temporary TalkRoomInfo holding only the ID and the new name. On 0 it
     * saves messageListInfo without changing it, which also pushes the list to the monitor.
     */
    public void updateChatRoomInfo(String chatRoomId, String newChatRoomName,
                                   final SendCallback sendCallback) {
        Logger.d(TAG, "updateChatRoomInfo");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 52, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_update", -4006);
            }
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        // The temporary room is used only to build the JSON and is not added to messageListInfo.
        TalkRoomInfo talkRoomInfo = new TalkRoomInfo(chatRoomId, newChatRoomName, null, null);
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomInfoUpdateJson(talkRoomInfo, loginInfo.getId());
        final String request = RequestUtils.makeNormalRequest(52,
                loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_update_chat_room, 52), false);
        sendUseCase.sendHttpRequest(context, request, "chat_room_update", null, null, true,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String uploadTag, String sessionId, int code, String prsVer) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 52, code), false);

                        if (code == 0) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag +
                                    " code = " + code + "prsVer = " + prsVer);
                            updateSessionInfo(sessionId, prsVer);

                            saveMessageListInfo();

                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            handlePreMobError(tag, uploadTag, code, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag +
                                " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 52, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * When this user owns a running conference in the room, it first ends it with endWebConf and
     * calls itself again from the success callback; otherwise it sends request 53. On 0 the room
     * is deleted locally and saved.
     */
    public void withdrawalChatRoom(final String chatRoomId, final String reqKey, final SendCallback sendCallback) {
        Logger.d(TAG, "withdrawalChatRoom");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 53, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_withdrawal", -4006);
            }
            return;
        }

        // messageListInfo is read directly; a room that is unknown locally skips the conference
        // check and is still withdrawn on the server.
        TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(chatRoomId);
        if (talkRoomInfo != null && talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED &&
                talkRoomInfo.getConfRoomInfo().getOwnerId().equals(getUserInfo().getId())) {
            endWebConf(talkRoomInfo, new LoginUseCase.SendCallback() {
                @Override
                public void onSuccess(String tag) {
                    // The recursive call runs only after endWebConf succeeded; an end failure is
                    // reported and no withdrawal is sent.
                    withdrawalChatRoom(chatRoomId, reqKey, sendCallback);
                }

                @Override
                public void onError(String tag, int errCode) {
                    Logger.d(TAG, "onSendError tag = " + tag +
                            " errCode = " + errCode);
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 57, errCode), false);
                    if (sendCallback != null) {
                        sendCallback.onError(tag, errCode);
                    }
                }
            });
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomWithdrawalJson(
                loginInfo.getId(), chatRoomId, reqKey);
        final String request = RequestUtils.makeNormalRequest(53,
                loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_leave_chat_room, 53), false);
        sendUseCase.sendHttpRequest(context, request, "chat_room_withdrawal", null, null, true,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String uploadTag, String sessionId, int code, String prsVer) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 53, code), false);

                        if (code == 0) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag +
                                    " code = " + code + "prsVer = " + prsVer);
                            updateSessionInfo(sessionId, prsVer);

                            // Deleted by ID only after result 0, then saved.
                            messageListInfo.deleteTalkRoom(chatRoomId);

                            saveMessageListInfo();

                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            handlePreMobError(tag, uploadTag, code, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag +
                                " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 53, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * Sends request 54 for the own ID; on 0 only session information changes and the reply data is
     * not read here.
     */
    public void requestChatRoomList(final SendCallback sendCallback) {
        Logger.d(TAG, "requestChatRoomList");

        String myIpAddr = NetworkUtils.getIpAddress(context);
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomListJson(loginInfo.getId());
        final String request = RequestUtils.makeNormalRequest(54,
                loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_chat_room_list, 54), false);
        sendUseCase.sendHttpRequest(context, request, "chat_room_list", null, null, true,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String uploadTag, String sessionId, int code, String prsVer) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 54, code), false);

                        if (code == 0) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag +
                                    " code = " + code + "prsVer = " + prsVer);
                            updateSessionInfo(sessionId, prsVer);

                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            handlePreMobError(tag, uploadTag, code, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag +
                                " errCode = " + errCode + " errMsg = " + errMsg);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 54, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * Sends request 55 for one room. On a non-zero code it tests the session again, so a session
     * lost in the meantime is reported as -4006 without handlePreMobError.
     */
    public void requestChatRoomInfo(String chatRoomId, final SendCallback sendCallback) {
        Logger.d(TAG, "requestChatRoomInfo");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 55, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_info", -4006);
            }
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        // The JSON names only the room ID.
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomInfoJson(chatRoomId);
        final String request = RequestUtils.makeNormalRequest(55,
                loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_chat_room_info, 55), false);
        sendUseCase.sendHttpRequest(context, request, "chat_room_info", null, null, true,
                new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String uploadTag, String sessionId, int code, String prsVer) {
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 55, code), false);

                        if (code == 0) {
                            Logger.d(TAG, "onNormalReqResponse tag = " + tag +
                                    " code = " + code + "prsVer = " + prsVer);
                            updateSessionInfo(sessionId, prsVer);

                            if (sendCallback != null) {
                                sendCallback.onSuccess(tag);
                            }
                        } else {
                            if (!isLogin()) {
                                if (sendCallback != null) {
                                    sendCallback.onError("chat_room_info", -4006);
                                }
                                return;
                            }

                            handlePreMobError(tag, uploadTag, code, prsVer, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag +
                                " errCode = " + errCode + " errMsg = " + errMsg);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 55, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * Sends a test-notice request carrying a timestamp code kept in fcmTestCode; when a push with
     * event 22 carries the same code, analyzeTestNotice switches to mode 0. Without a token it
     * switches to mode 1 and sends nothing, and a transport failure also switches to mode 1.
     */
    public void sendFcmTest(final boolean isRetry) {
        Logger.d(TAG, "sendFcmTest");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 22, -4006), false);
            return;
        }

        // No token means push cannot be tested, so the session stays in auto-update mode 1.
        if (TextUtils.isEmpty(loginInfo.getFcmToken())) {
            changeLoginMode(1);
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        JSONObject jsonObject = new JSONObject();
        try {
            // The pattern gives a 17-digit value down to milliseconds, for example 12:34:56.789
            // ends in "123456789"; two tests in the same millisecond share a code.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", AppModule.getLocale());
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            // The assignment stores the code in the field and puts it into the JSON in one step; a
            // JSONException is only logged.
            jsonObject.put("test_code", fcmTestCode = date);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        // The request carries the session and token, so the test is tied to the current token.
        final String request = RequestUtils.makeTestNoticeRequest(
                loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getSessionId(), loginInfo.getFcmToken(), myIpAddr, jsonObject);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_send_test_message, 22), false);
        sendUseCase.sendHttpRequest(context, request, "test", null, null, true, new SendUseCase.TestNoticeResponse() {
            @Override
            public void onTestNoticeResponse(int code, String sessionId, String prsVer) {
                Logger.d(TAG, "onTestNoticeResponse code = " + code + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 22, code), false);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_premob_ver, prsVer), false);

                if (monitor != null) {
                    monitor.onStateChanged("test", null, code);
                }

                // Success only updates session information; the mode changes later, when the
                // echoed notice arrives.
                if (code == 0) {
                    updateSessionInfo(sessionId, prsVer);
                } else {
                    if (isRetry) {
                        // 以下のエラーコードでは一度だけ再送する
                        switch (code) {
                            case 201:
                            case 202:
                            case 203:
                            case 204:
                            case 211:
                            case 299:
                            case 301:
                            case 302:
                            case 303:
                            case 351:
                            case 352:
                            case 353:
                            case 399:
                                // The retry sends a new code, since sendFcmTest builds a fresh
                                // timestamp each time.
                                sendFcmTest(false);
                                return;
                        }
                    }

                    // Codes outside the retry set, or on the second try, go to handlePreMobError
                    // with no callback, which may log out or change mode.
                    handlePreMobError("test", null, code, prsVer, null);
                }
            }

            @Override
            public void onSendError(String tag, String uploadTag, int errCode, String errMsg, String prsVer) {
                Logger.d(TAG, "onSendError tag = " + tag +
                        " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 22, errCode), false);

                if (monitor != null) {
                    monitor.onStateChanged(tag, null, errCode);
                }

                // A transport failure of the test switches to mode 1, which starts the update use
                // case.
                changeLoginMode(1);
            }
        });
    }

    /**
     * Without a session it reports success at once. Otherwise it cancels every pending request and
     * stops and drops the update use case. With byUser a logout request is sent and local data is
     * cleared only on result 0; with byUser false local data is cleared at once.
     */
    public void logout(boolean byUser, SendCallback sendCallback) {
        Logger.d(TAG, "logout");

        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onSuccess("logout");
            }

            return;
        }

        sendUseCase.cancelHttpRequest();
        // The field is set to null after stop; changeLoginMode fetches a new one from AppModule on
        // the next login.
        if (updateUseCase != null) {
            updateUseCase.stop();
            updateUseCase = null;
        }

        if (byUser) {
            String ipAddr = NetworkUtils.getIpAddress(context);
            // The logout request carries the current session ID and IP.
            String request = RequestUtils.makeLogoutRequest(loginInfo.getUrl(), loginInfo.getId(),
                    loginInfo.getPassword(), loginInfo.getSessionId(), ipAddr);
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_logout, 99), false);

            sendUseCase.sendHttpRequest(context, request, "logout", null,
                    null, false, new SendUseCase.LogoutResponse() {
                        @Override
                        public void onLogoutResponse(String tag, String response, int resultCode, String prsVer) {
                            Logger.d(TAG, "onLogoutResponse code = " + resultCode + "prsVer = " + prsVer);
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result,
                                    99, resultCode), false);
                            if (monitor != null) {
                                monitor.onStateChanged("logout", null, resultCode);
                            }
                            // Result 0 clears local login, related and member data before success
                            // is reported.
                            if (resultCode == 0) {
                                resetLoginData();

                                if (sendCallback != null) {
                                    sendCallback.onSuccess("logout");
                                }
                            } else if (resultCode == 331 || resultCode == 332 || resultCode == 261 ||
                                    resultCode == 251 || resultCode == 262 || resultCode == 263 ||
                                    resultCode == 264 || resultCode == 343 || resultCode == 344 ||
                                    resultCode == 345 || resultCode == 346 || resultCode == 347 ||
                                    resultCode == 225) {
                                if (sendCallback != null) {
                                    sendCallback.onSuccess("logout");
                                }
                            } else {
                                if (sendCallback != null) {
                                    sendCallback.onError("logout", resultCode);
                                }
                            }
                        }

                        @Override
                        public void onSendError(String tag, String response, int errCode, String errMsg, String prsVer) {
                            Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode
                                    + " errMsg = " + errMsg + "prsVer = " + prsVer);
                            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send,
                                    99, errCode), false);

                            if (sendCallback != null) {
                                sendCallback.onError("logout", errCode);
                            }
                        }
                    });
        } else {
            resetLoginData();
            if (sendCallback != null) {
                sendCallback.onSuccess("logout");
            }
        }
    }

    /**
     * Changes the server URL. An empty URL gives -5011; the current URL succeeds with no request;
     * the default and entry URLs are stored without a check; any other URL is stored only when its
     * check_server reply contains the fixed marker text, else -6001. Each stored change is saved
     * and posted as a UrlEventMonitor on the default EventBus.
     */
    public void changeAccessUrl(String url, SendCallback sendCallback) {
        Logger.d(TAG, "changeAccessUrl url = " + url);
        if (TextUtils.isEmpty(url)) {
            if (sendCallback != null) {
                sendCallback.onError("check_server", -5011);
            }

            return;
        }

        // 同じ場合は問合せしない
        if (url.equals(loginInfo.getUrl())) {
            if (sendCallback != null) {
                sendCallback.onSuccess("check_server");
            }

            return;
        }

        // 疎通確認をしない固定URLの場合
        if (url.equals(AppModule.getStr(R.string.default_url))
                || url.equals(AppModule.getStr(R.string.entry_url))) {
            // The fixed URLs are stored and announced without contacting the server.
            loginInfo.setUrl(url);
            saveLoginInfo();

            if (sendCallback != null) {
                sendCallback.onSuccess("check_server");
            }

            EventBus.getDefault().post(new UrlEventMonitor(url));

            return;
        }

        // The check request is built only from the candidate URL.
        String httpRequest = RequestUtils.makeCheckServerRequest(url);
        sendUseCase.sendHttpRequest(context, httpRequest, "check_server",
                new SendUseCase.LoadResponse() {
                    @Override
                    public void onData(String mode, String data) {
                        Logger.d(TAG, "check server onData tag = " + mode + " data = " + data);
                        // Only the presence of the marker text in the body is tested; any other
                        // body, whatever its status, gives -6001.
                        if (data.contains("LIVEONVISUALCOMMUNICATIONSYSTEMCOPYRIGHT2004JAPANMEDIASYSTEMSCORP")) {
                            loginInfo.setUrl(url);
                            saveLoginInfo();

                            if (sendCallback != null) {
                                sendCallback.onSuccess(mode);
                            }

                            EventBus.getDefault().post(new UrlEventMonitor(url));
                        } else {
                            if (sendCallback != null) {
                                sendCallback.onError(mode, -6001);
                            }
                        }
                    }

                    @Override
                    public void onError(String mode, int errBodyCode, String errMsg) {
                        Logger.d(TAG, "onError tag = " + mode + " errMsg = " + errMsg);
                        if (sendCallback != null) {
                            sendCallback.onError(mode, errBodyCode);
                        }
                    }
                });
    }

    /**
     * Replaces own user info and name locally, sends it with sendStatusInfo(null) and updates the
     * name in the saved login inputs for the current URL. The server result is not awaited, so the
     * local change stays when the send fails. Nothing happens without a session.
     */
    public void updateUserInfo(UserInfo userInfo) {
        Logger.d(TAG, "updateUserInfo");
        if (!isLogin()) {
            return;
        }

        // memberListInfo is read directly and must be loaded.
        memberListInfo.setUserInfo(userInfo);
        saveMemberListInfo();

        loginInfo.setName(userInfo.getName());
        saveLoginInfo();

        // サーバのユーザ情報を更新する
        sendStatusInfo(null);

        // Saved login inputs form a map keyed by server URL; only an entry that already exists for
        // this URL is updated and saved back.
        Map<String, LoginInputInfo> login = repositoryManager.loadLoginInputInfo();
        m_loginInputInfo = login.get(loginInfo.getUrl());
        if (m_loginInputInfo != null) {
            m_loginInputInfo.setName(userInfo.getName());

            login.put(loginInfo.getUrl(), m_loginInputInfo);
            repositoryManager.saveLoginInputInfo(login);
        }
    }

    /**
     * With sendToServer true the list is sent and, on success, stored by sendChangeMemberList
     * before the callback runs; with false it is stored locally only and the callback is not
     * called.
     */
    public void updateMemberList(List<GroupListInfo> groupList, SendCallback sendCallback, boolean sendToServer) {
        Logger.d(TAG, "updateMemberList");

        if (sendToServer) {
            // send member list to server
            sendChangeMemberList(groupList, new SendCallback() {
                @Override
                public void onSuccess(String tag) {
                    if (sendCallback != null) {
                        sendCallback.onSuccess(tag);
                    }
                }

                @Override
                public void onError(String tag, int errCode) {
                    if (sendCallback != null) {
                        sendCallback.onError(tag, errCode);
                    }
                }
            });
        } else {
            // The local path does not check the session.
            memberListInfo.setMemberList(groupList);
            saveMemberListInfo();
        }
    }

    /**
     * Null is ignored; otherwise the given object becomes the live list and is saved, which also
     * notifies the monitor.
     */
    public void updateMemberListInfo(MemberListInfo listInfo) {
        if (listInfo == null) {
            return;
        }

        memberListInfo = listInfo;
        saveMemberListInfo();
    }

    /**
     * Removes the group from a clone and sends the clone's list; sendChangeMemberList installs it
     * only on result 0, so until then the live list still has the group.
     */
    public void deleteGroup(String groupName, SendCallback sendCallback) {
        MemberListInfo list = memberListInfo.clone();
        list.deleteGroup(groupName);

        sendChangeMemberList(list.getMemberList(), sendCallback);
    }

    /**
     * Replaces the live message list with the given one, saves it and notifies the monitor.
     */
    public void updateMessageListInfo(MessageListInfo listInfo) {
        messageListInfo = listInfo;
        saveMessageListInfo();

        if (monitor != null) {
            monitor.onMessageUpdate(messageListInfo);
        }
    }

    /**
     * Sends an MSG_TYPE_OUT message with no body and no member check, and deletes the room locally
     * only after the server accepts it. An unknown room gives -4001 with no request.
     */
    public void deleteTalkRoom(String messageId, SendCallback sendCallback) {
        TalkRoomInfo talkRoom = messageListInfo.getTalkRoomInfo(messageId);
        if (talkRoom == null) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -4001);
            }

            return;
        }

        // A null MessageInfo is passed, so sendMessageData changes no message status for this
        // send.
        sendMessageData(Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_OUT, messageId, talkRoom.getMember(),
                null, false, new SendCallback() {
                    @Override
                    public void onSuccess(String tag) {
                        messageListInfo.deleteTalkRoom(messageId);
                        saveMessageListInfo();

                        if (sendCallback != null) {
                            sendCallback.onSuccess(tag);
                        }
                    }

                    @Override
                    public void onError(String tag, int errCode) {
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

    /**
     * Marks the stored copy of the room as confirmed. setConfirmed returning false means nothing
     * changed, so no sort, save or monitor call follows.
     */
    public void onConfirmedMessage(TalkRoomInfo talkRoom) {
        TalkRoomInfo info = messageListInfo.getTalkRoomInfo(talkRoom.getId());
        if (info == null) {
            return;
        }

        if (!info.setConfirmed()) {
            return;
        }

        // Sorted before saving, so the stored order reflects the new state.
        messageListInfo.sort();
        saveMessageListInfo();

        if (monitor != null) {
            monitor.onMessageUpdate(messageListInfo);
        }
    }

    public void updateSettingInfo(SettingInfo settingInfo) {
        saveSettingInfo(settingInfo);
    }

    /**
     * Acts only while the update use case is in STATUS_UPDATING: it cancels a pending sync, stops
     * updates and detaches this listener. The next changeLoginMode attaches a listener again.
     */
    public void stopAutoUpdate() {
        if (updateUseCase != null) {
            if (updateUseCase.getStatus() == UpdateUseCase.STATUS_UPDATING) {
                if (sendUseCase != null) {
                    sendUseCase.cancelHttpRequest("sync");
                }

                updateUseCase.stop();
                updateUseCase.setUpdateProcessListener(null);
            }
        }
    }

    /**
     * Cancels all pending requests, not only sync, and when updating stops the update use case and
     * detaches this listener; the field itself is kept.
     */
    public void close() {
        if (sendUseCase != null) {
            sendUseCase.cancelHttpRequest();
        }

        if (updateUseCase != null) {
            if (updateUseCase.getStatus() == UpdateUseCase.STATUS_UPDATING) {
                updateUseCase.stop();
                updateUseCase.setUpdateProcessListener(null);
            }
        }
    }

    /**
     * Entry point for push payloads: the "message" extra must parse as JSON, then the "type" extra
     * routes to analyzeFcmNotification, analyzeFcmData or a token check; any other type is
     * ignored.
     */
    public void receiveNotification(Bundle bundle) {
        String message = bundle.getString("message");
        if (message == null) {
            return;
        }

        JSONObject decodeData = null;
        try {
            URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d(TAG, e.getMessage());
            return;
        }

        try {
            decodeData = new JSONObject(message);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        // A message that is not valid JSON is logged and dropped.
        if (decodeData == null) {
            return;
        }

        String type = bundle.getString("type");
        if ("notification".equals(type)) {
            analyzeFcmNotification(decodeData);
        } else if ("data".equals(type)) {
            analyzeFcmData(decodeData);
        } else if ("my_token".equals(type)) {
            // A token notice runs the check with byUser false, so the FCM test it sends is not
            // retried.
            checkNotificationToken(false);
        }
    }

    /**
     * Login mode 1 is set whether or not a token exists, but the FCM test is sent only with a
     * non-empty token. The stored token may be null, since equals is called on the new one.
     */
    public void checkNotificationToken(boolean byUser) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            changeLoginMode(1);

            return;
        }

        // The token is saved only when it differs from the stored one, which also notifies the
        // monitor.
        if (!(token.equals(loginInfo.getFcmToken()))) {
            loginInfo.setFcmToken(token);
            saveLoginInfo();
        }

        changeLoginMode(1);
        sendFcmTest(byUser);
    }

    /**
     * Reads event, msg (a JSON text inside the JSON) and session from the payload; a parse failure
     * leaves event -1, or msg or session null, and -1 goes to the default case. Events 30, 33 and
     * 35 end the session only when the notice's session equals the current one; other events start
     * fetches or local updates.
     */
    private void analyzeFcmData(JSONObject data) {
        Logger.d(TAG, "analyzeFcmData data = " + data);

        int event = -1;
        JSONObject msg = null;
        try {
            event = data.getInt("event");
            String sMsg = data.getString("msg");
            msg = new JSONObject(sMsg);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        String session = null;
        try {
            session = data.getString("session");
            // The session value is URL-decoded before it is compared with loginInfo's session ID.
            session = LiveOnUtils.urlDecode(session);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        switch (event) {
            case 7:
                Logger.d(TAG, "receiveNotification Message");
                // A new direct message starts a fetch without sync and without notification
                // display.
                requestMessage(true, null, false, false);
                if (monitor != null) {
                    monitor.onStateChanged("FCM data メッセージ ", null, event);
                }
                break;
            case 22:
                Logger.d(TAG, "receiveNotification Test Notice");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_test_notification), false);
                if (monitor != null) {
                    monitor.onStateChanged("FCM data テスト通知", null, event);
                }

                // msg may be null here after a parse failure and is passed on as it is.
                analyzeTestNotice(msg);
                break;
            case 30:
                Logger.d(TAG, "receiveNotification ID robbed");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_using_same_user_id), false);

                // A notice for another or unknown session is ignored, so a notice about an older
                // session does not log out the current one.
                if (session == null || !session.equals(loginInfo.getSessionId())) {
                    break;
                } else {
                    // logout(false, ...) clears local data without a server request; the monitor
                    // then gets -4008.
                    logout(false, null);
                }

                if (monitor != null) {
                    monitor.onSessionError(-4008);
                }
                break;
            case 31:
                Logger.d(TAG, "receiveNotification Member add");
                if (msg != null) {
                    // ACCEPT resends own status, REJECT only informs the monitor, REQ handles the
                    // request and then refetches the request list, and any other type only informs
                    // the monitor.
                    switch (JsonProtocolUtils.convertToMemberAddRequest(msg)) {
                        case ADD_USER_TYPE_ACCEPT:
                            if (monitor != null) {
                                monitor.onStateChanged("FCM data メンバー追加承認", null, event);
                            }

                            sendStatusInfo(null);
                            break;

                        case ADD_USER_TYPE_REJECT:
                            if (monitor != null) {
                                monitor.onStateChanged("FCM data メンバー追加拒否", null, event);
                            }
                            break;

                        case ADD_USER_TYPE_REQ:
                            if (monitor != null) {
                                monitor.onStateChanged("FCM data メンバー追加リクエスト", null, event);
                            }

                            // The request is handled locally first, which may auto-reject,
                            // auto-confirm or store it, and the list fetch follows.
                            RequestInfo requestInfo = JsonProtocolUtils.convertToRequestInfo(msg);
                            String requestUserId = requestInfo.getUserId();
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                            AppModule.getStr(R.string.log_received_accepted_add_member, requestUserId),
                                            false);
                            processMemberAddRequest(requestInfo);
                            sendRequestListReq(true, null);
                            break;

                        default:
                            if (monitor != null) {
                                monitor.onStateChanged("FCM data メンバー追加 その他", null, event);
                            }
                            break;
                    }
                }
                break;
            case 32:
                Logger.d(TAG, "receiveNotification Member status");
                // A null result ends the case without changes.
                UserInfo userInfo = JsonProtocolUtils.convertToUserInfo(msg);

                if (userInfo == null) {
                    break;
                }

                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_received_changed_member_status, userInfo.getId()), false);

                // The same status goes into the member list and into every talk room that has the
                // user as a member, and both lists are saved.
                memberListInfo.updateMember(userInfo);
                saveMemberListInfo();

                List<TalkRoomInfo> talkRoomInfoList = messageListInfo.getTalkRoomList();
                for (TalkRoomInfo talkRoomInfo : talkRoomInfoList) {
                    if (talkRoomInfo.getMember(userInfo.getId()) != null) {
                        talkRoomInfo.updateMemberInfo(userInfo);
                    }

                }
                saveMessageListInfo();

                if (monitor != null) {
                    monitor.onStateChanged("FCM data 状態変更 id: " + userInfo.getId(), null, event);
                }
                break;

            case 33:
                Logger.d(TAG, "receiveNotification Timeout");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_timeout), false);

                if (session == null || !session.equals(loginInfo.getSessionId())) {
                    break;
                } else {
                    // As for event 30, only the current session logs out; the monitor then gets
                    // -4007.
                    logout(false, null);
                }

                if (monitor != null) {
                    monitor.onSessionError(-4007);
                }
                break;
            case 34:
                Logger.d(TAG, "receiveNotification Member delete");
                if (msg != null) {
                    try {
                        String delUserId = msg.getString("dst_user_id");
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                AppModule.getStr(R.string.log_received_delete_member, delUserId),
                                false);
                    } catch (JSONException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
                // The deletion list is fetched even when dst_user_id could not be read; the ID is
                // only written to the log.
                sendDeleteListReq(true, null);
                if (monitor != null) {
                    monitor.onStateChanged("FCM data メンバー削除", null, event);
                }
                break;

            case 35:
                Logger.d(TAG, "receiveNotification Logoff");

                // When msg is null an empty JSONObject is converted for the log line.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_logout,
                        JsonProtocolUtils.convertToLogoffJson(msg != null ? msg : new JSONObject())), false);

                if (session == null || !session.equals(loginInfo.getSessionId())) {
                    break;
                } else {
                    logout(false, null);
                }

                // The monitor gets the code convertToLogoffJson extracts, and only when msg is
                // present.
                if (monitor != null && msg != null) {
                    monitor.onSessionError(JsonProtocolUtils.convertToLogoffJson(msg));
                }
                break;
            case 36:
                Logger.d(TAG, "receiveNotification チャットルームメンバー関連情報通知(36)");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_change_chat_room_member), false);
                // Events 36, 37 and 38 each start the matching chat-room fetch with retry and no
                // callback.
                sendChatRoomMemberInfoReq(true, null);
                break;
            case 37:
                Logger.d(TAG, "receiveNotification チャットルーム関連情報通知(37)");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_change_chat_room_info), false);
                sendChatRoomInfoReq(true, null);
                break;
            case 38:
                Logger.d(TAG, "receiveNotification チャットルーム再構築関連情報通知(38)");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_chat_room_list), false);
                sendChatRoomRebuildReq(true, null);
                break;

            default:
                if (monitor != null) {
                    monitor.onStateChanged("FCM data", null, event);
                }
                break;
        }
    }

    //  FCMの通知を判定
    private void analyzeFcmNotification(JSONObject notification) {
        // Reads the tag of a notification payload; a missing tag is logged and nothing else
        // happens.
        Logger.d(TAG, "analyzeFcmNotification notification = " + notification);

        String tag = null;
        try {
            tag = notification.getString("tag");
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        if (tag != null) {
            if (monitor != null) {
                monitor.onStateChanged("FCM notification " + tag, null, 0);
            }

            // The three tags that mean a message or a conference start or stop all refetch
            // messages. The room ID is taken from the tag; an unknown room or a direct room uses
            // requestMessage, any other room type requestChatRoomMessage, both without a sync and
            // with notifications on.
            if (tag.contains("notify_message") || tag.contains("notify_conf_start") || tag.contains("notify_conf_stop")) {
                if (tag.contains("notify_message")) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_message), false);
                } else if (tag.contains("notify_conf_start")) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_wec_conf, AppModule.getStr(R.string.log_value_held)), false);
                } else {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_wec_conf, AppModule.getStr(R.string.log_value_ended)), false);
                }

                //  伝言受信
                TalkRoomInfo roomInfo = messageListInfo.getTalkRoomInfo(PresenceUtils.convertRoomIdFromTag(tag));
                if (roomInfo == null) {
                    requestMessage(true, null, false, true);
                } else if (roomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
                    //  ユニキャスト
                    requestMessage(true, null, false, true);
                } else {
                    //  マルチキャスト
                    requestChatRoomMessage(true, null, false, true);
                }
            }
        }
    }

    //  テスト通知
    private void analyzeTestNotice(JSONObject notification) {
        //  同じテストコードの場合通常ログイン状態とする
        if (!TextUtils.isEmpty(fcmTestCode) &&
            fcmTestCode.equals(JsonProtocolUtils.convertToTestNoticeJson(notification))) {
            // A matching code proves that push delivery works, so auto update is switched off by
            // mode 0.
            Logger.d(TAG, "テスト通知受信 通常モード切り替え");
            changeLoginMode(0);
        } else {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_test_notification), false);
        }
    }

    /**
     * Request 1 fetches the member list with send-level retry true. By position the first string
     * of the reply is handled as the session ID and the last as the server version by
     * processMemberReqResponse.
     */
    private void sendMemberListReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(1, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_get_member_list, 1), false);

        sendUseCase.sendHttpRequest(context, requestData, "member", null, null, true, new SendUseCase.MemberReqResponse() {
            @Override
            public void onMemberReqResponse(String prsVer, int code, JSONArray jsonMemberArray, String presence) {
                Logger.d(TAG, "onMemberReqResponse code = " + code + "prsVer = " + presence);
                processMemberReqResponse(isRetry, prsVer, code, jsonMemberArray, presence, sendCallback);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 1, errCode), false);

                // In onSendError the first parameter carries the request tag, as the other
                // overrides name it.
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Request 21 fetches direct messages; isNotification is passed through to the merge, where it
     * controls the monitor's notification flag.
     */
    private void sendMessageListReq(boolean isRetry, final SendCallback sendCallback, final boolean isNotification) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(21, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_send_message_notification, 21), false);

        sendUseCase.sendHttpRequest(context, requestData, "message", null, null, true, new SendUseCase.MessageReqResponse() {
            @Override
            public void onMessageReqResponse(String prsVer, int code, JSONArray jsonMessageArray, String presence) {
                Logger.d(TAG, "onMessageReqResponse code = " + code + "prsVer = " + presence);
                processMessageReqResponse(isRetry, prsVer, code, jsonMessageArray, presence, sendCallback, isNotification);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 21, errCode), false);
                // Unlike the member fetch, a transport failure here is also sent to the monitor.
                if (monitor != null) monitor.onStateChanged(prsVer, mode, errCode);

                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Builds the sync request with the FCM token. Any pending request tagged "sync" is cancelled
     * first, then the new one is sent under the same tag.
     */
    private void sendSyncServer(boolean isRetry, SendUseCase.SyncResponse syncResponse) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeSyncRequest(loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getSessionId(), loginInfo.getFcmToken(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_sync, 20), false);

        sendUseCase.cancelHttpRequest("sync");
        sendUseCase.sendHttpRequest(context, requestData, "sync", null, null, isRetry, syncResponse);
    }

    /**
     * Request 25 fetches pending member-add requests with send-level retry false;
     * processRequestReqResponse handles each entry.
     */
    private void sendRequestListReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(25, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_member, AppModule.getStr(R.string.log_value_accept), 25),false);

        sendUseCase.sendHttpRequest(context, requestData, "request", null, null, false, new SendUseCase.RequestReqResponse() {
            @Override
            public void onRequestReqResponse(String prsVer, int code, JSONArray jsonRequestArray, String presence) {
                Logger.d(TAG, "onMemberReqResponse code = " + code + "prsVer = " + presence);
                processRequestReqResponse(isRetry, prsVer, code, jsonRequestArray, presence, sendCallback);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 25, errCode), false);
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Request 26 fetches member deletions with send-level retry false; processDeleteReqResponse
     * applies them to both lists.
     */
    private void sendDeleteListReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(26, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_delete_member_notification, 26), false);

        sendUseCase.sendHttpRequest(context, requestData, "delete", null, null, false, new SendUseCase.DeleteReqResponse() {
            @Override
            public void onDeleteReqResponse(String prsVer, int code, JSONArray jsonMessageArray, String presence) {
                Logger.d(TAG, "onMemberReqResponse code = " + code + "prsVer = " + presence);
                processDeleteReqResponse(isRetry, prsVer, code, jsonMessageArray, presence, sendCallback);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 26, errCode), false);
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Request 60 fetches chat-room member information; processChatRoomMemberInfoResponse applies
     * joins, withdrawals and states.
     */
    private void sendChatRoomMemberInfoReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(60, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_chat_room_member_status, 60),false);

        sendUseCase.sendHttpRequest(context, requestData, "req_room_member_info", null, null, false, new SendUseCase.ChatRoomMemberInfoResponse() {
            @Override
            public void onChatRoomMemberInfoReqResponse(String mode, String prsVer, int code, JSONArray jsonChatRoomMemberInfoArray, String presence) {
                Logger.d(TAG, "onChatRoomMemberInfoReqResponse code = " + code + "prsVer = " + presence);
                processChatRoomMemberInfoResponse(isRetry, prsVer, code, jsonChatRoomMemberInfoArray, presence, sendCallback);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 60, errCode), false);
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Request 61 fetches chat-room information; processChatRoomInfoResponse merges it and reports
     * failed creations.
     */
    private void sendChatRoomInfoReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(61, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_chat_room_info_list, 61),false);

        sendUseCase.sendHttpRequest(context, requestData, "req_room_info", null, null, false, new SendUseCase.ChatRoomInfoResponse() {
            @Override
            public void onChatRoomInfoReqResponse(String mode, String prsVer, int code, JSONArray jsonChatRoomInfoArray, String presence) {
                Logger.d(TAG, "onChatRoomInfoReqResponse code = " + code + "prsVer = " + presence);
                processChatRoomInfoResponse(isRetry, prsVer, code, jsonChatRoomInfoArray, presence, sendCallback);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 61, errCode), false);
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Request 62 fetches chat-room messages; isNotification is passed through to the merge.
     */
    private void sendChatRoomMessageReq(boolean isRetry, final SendCallback sendCallback, final boolean isNotification) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(62, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_chat_room_message_list, 62),false);

        sendUseCase.sendHttpRequest(context, requestData, "req_room_message", null, null, false, new SendUseCase.ChatRoomMessageResponse() {
            @Override
            public void onChatRoomMessageReqResponse(String mode, String prsVer, int code, JSONArray jsonChatRoomMessageArray, String presence) {
                Logger.d(TAG, "onChatRoomMessageReqResponse code = " + code + "prsVer = " + presence);
                processChatRoomMessageReqResponse(isRetry, prsVer, code, jsonChatRoomMessageArray, presence, sendCallback, isNotification);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 62, errCode), false);
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Request 63 fetches the chat-room rebuild list; processChatRoomRebuildInfoResponse trims and
     * refreshes rooms.
     */
    private void sendChatRoomRebuildReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(63, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_reconstruction_chat_room, 63),false);

        sendUseCase.sendHttpRequest(context, requestData, "req_room_rebuild", null, null, false, new SendUseCase.ChatRoomRebuildResponse() {
            @Override
            public void onChatRoomRebuildReqResponse(String mode, String prsVer, int code, JSONArray jsonChatRoomMemberInfoArray, String presence) {
                Logger.d(TAG, "onChatRoomRebuildReqResponse code = " + code + "prsVer = " + presence);
                processChatRoomRebuildInfoResponse(isRetry, prsVer, code, jsonChatRoomMemberInfoArray, presence, sendCallback);
            }

            @Override
            public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 63, errCode), false);
                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * Shorthand for sendHttpRequest with the stored context and null as the fifth argument.
     */
    private void send(String url, String tag, String presence, boolean isRetry, SendUseCase.HttpResponse httpResponse) {
        sendUseCase.sendHttpRequest(context, url, tag, presence, null, isRetry, httpResponse);
    }

    /**
     * Builds the confirm request (type 3) first, then sends a clone of the list with the new
     * member. The confirm is sent only after that change succeeds, and only its result 0 removes
     * the pending request and adds the member to the live list.
     */
    private void sendMemberAddConfirm(final MemberInfo memberInfo, JSONObject json, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestUrl = RequestUtils.makeNormalRequest(3, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress, json);

        // The clone keeps the live list untouched while the list change is on its way.
        MemberListInfo newMemberListInfo = this.memberListInfo.clone();
        newMemberListInfo.addMember(memberInfo);
        sendChangeMemberList(newMemberListInfo.getMemberList(), new SendCallback() {
            @Override
            public void onSuccess(String prsVer) {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_add_member, 3), false);
                sendUseCase.sendHttpRequest(context, requestUrl, "member_add", null, null, false, new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String prsVer, String mode, String sessionId, int code, String presence) {
                        Logger.d(TAG, "onNormalReqResponse tag = " + prsVer + " code = " + code + "prsVer = " + presence);

                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 3, code), false);
                        if (monitor != null) monitor.onStateChanged(prsVer, mode, code);

                        if (code == 0) {
                            updateSessionInfo(sessionId, presence);

                            // The pending request is removed and the member added, then both
                            // changes are saved together.
                            memberListInfo.deleteRequest(memberInfo.getUserInfo().getId());
                            memberListInfo.addMember(memberInfo);
                            saveMemberListInfo();

                            if (sendCallback != null) sendCallback.onSuccess(prsVer);
                        } else {
                            handlePreMobError(prsVer, mode, code, presence, sendCallback);
                        }
                    }

                    @Override
                    public void onSendError(String prsVer, String mode, int errCode, String errMsg, String presence) {
                        Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + presence);

                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, errCode), false);

                        if (sendCallback != null) sendCallback.onError(prsVer, errCode);
                    }
                });
            }

            @Override
            public void onError(String prsVer, int errCode) {
                Logger.d(TAG, "onSendError tag = " + prsVer + " errCode = " + errCode);

                // A failure of the list change is logged with event number 2, the list-change
                // request.
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 2, errCode), false);

                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * 友達登録拒否
     *
     * @param _requestInfo 友達登録依頼情報
     * @param _item 受信要求情報
     * @param _callback 送信処理通知コールバック
     */
    private void sendMemberAddReject(final RequestInfo _requestInfo, final JSONObject _item, final SendCallback _callback) {
        // _item already holds the reject JSON; this method only wraps it in request type 3.
        String source = NetworkUtils.getIpAddress(context);
        String reqStr = RequestUtils.makeNormalRequest(3, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), source, _item);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_member, AppModule.getStr(R.string.log_value_reject), 3), false);
        sendUseCase.sendHttpRequest(context, reqStr, "member_add", null, null, false, new SendUseCase.NormalReqResponse() {
            @Override
            public void onNormalReqResponse(String tag, String reason, String sessionId, int mResult, String prsVer) {
                Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + mResult + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 3, mResult), false);
                if (monitor != null) {
                    monitor.onStateChanged(tag, reason, mResult);
                }
                if (mResult == 0) {
                    // 送信成功
                    // セッションID・prsVerを更新
                    updateSessionInfo(sessionId, prsVer);
                    // 依頼情報更新
                    if (_requestInfo != null) {
                        memberListInfo.deleteRequest(_requestInfo.getUserId());
                        saveMemberListInfo();
                    }
                    if (_callback != null) {
                        _callback.onSuccess(tag);
                    }
                } else {
                    // 送信失敗(アプリ内エラー)
                    handlePreMobError(tag, reason, mResult, prsVer, _callback);
                }
            }

            @Override
            public void onSendError(String tag, String reason, int errCode, String errMsg, String prsVer) {
                Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, errCode), false);
                if (_callback != null) {
                    _callback.onError(tag, errCode);
                }
            }
        });
    }

    /**
     * メッセージ投稿
     *
     * @param _type メッセージ種別
     * @param _userId トークルームID
     * @param _locations 宛先メンバー一覧
     * @param _msgInfo メッセージ情報
     * @param _checkMember 自分がトークのメンバーかを確認するか
     * @param _callback 送信処理通知コールバック
     */
    private void sendMessageData(final Protocol.PRS_MESSAGE_TYPE _type, final String _userId, final List<MemberInfo> _locations, final MessageInfo _msgInfo, boolean _checkMember, final SendCallback _callback) {
        // errCode stays 0 unless the member check fails; reqCmd is 7 until the room type chooses 7
        // or 56 below.
        int errCode = 0;
        int reqCmd;
        final TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(_userId);
        if (talkRoomInfo != null) {
            // トーク登録有り
            reqCmd = 7;
            // With _checkMember true and the user not in the room: a chat room fails with -6002; a
            // direct room looks up its first member in the member list and passes only if that
            // member is found and not STATUS_OFFLINE, copying that status into the room.
            if (_checkMember == true && talkRoomInfo.hasMember(loginInfo.getId()) == false) {
                if (talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM) {
                    // グループトーク
                    errCode = -6002;
                } else {
                    // プライベートトーク
                    // メンバ情報取得
                    MemberInfo memberInfo = memberListInfo.getMemberInfo(talkRoomInfo.getMember().get(0).getUserInfo().getId());
                    if (memberInfo != null) {
                        // メンバ情報有り
                        if (memberInfo.getUserInfo().getStatus() != Constants.Status.STATUS_OFFLINE) {
                            // 未解約
                            errCode = 0;
                            // 最新のメンバステータスを渡す
                            talkRoomInfo.getMember().get(0).getUserInfo().setStatus(memberInfo.getUserInfo().getStatus());
                        } else {
                            // 解約済み
                            errCode = -6003;
                        }
                    } else {
                        // メンバ情報無し
                        errCode = -6003;
                    }
                }
            }
            if (errCode != 0) {
                // The log number is 56 for non-direct rooms and reqCmd, which is 7 here, for
                // direct rooms.
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send,
                                (talkRoomInfo.getType() != TalkRoomInfo.DIRECT_MSG) ? 56 : reqCmd, errCode),
                        false);
                // 送信失敗
                _msgInfo.setErrorCode(errCode);
                _msgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                // エラー情報付加
                talkRoomInfo.updateMessage();
                saveMessageListInfo();
                if (_callback != null) {
                    _callback.onError("send_message", errCode);
                }
                return;
            }
        } else {
            // トーク登録無し
            reqCmd = 7;
            // A room missing from messageListInfo is reported as -4001 and _msgInfo is not
            // changed.
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, reqCmd, -4001), false);
            if (_callback != null) {
                _callback.onError("send_message", -4001);
            }
            return;
        }

        String source = NetworkUtils.getIpAddress(context);
        // The send JSON carries own user info, the room ID, the recipients, the message and the
        // room type.
        JSONObject item = JsonProtocolUtils.makeSendMessageJson(_type, memberListInfo.getUserInfo(), _userId, _locations, _msgInfo, talkRoomInfo.getType());
        // 7: メッセージ投稿, 56: チャットルームメッセージ投稿
        if (talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
            reqCmd = 7;
        } else {
            reqCmd = 56;
        }
        final int eventCode = reqCmd;
        final String tmpSource = source;
        final String reqStr = RequestUtils.makeNormalRequest(reqCmd, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), tmpSource, item);
        // A null request returns with no callback, so the message keeps its current status.
        if (reqStr == null) {
            return;
        }
        {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr((reqCmd == 7) ? R.string.log_req_send_message : R.string.log_req_send_chat_room_message, reqCmd),
                    false);
            if (RequestUtils.isOverRequest(reqStr)) {
                // リクエストサイズが制限以上の場合はPOSTで実行する
                Logger.d(TAG, "send message POST送信");
                Map<String, String> param = RequestUtils.makePostReqParam(reqStr);
                sendUseCase.sendHttpRequest(context, RequestUtils.makePostRequest(loginInfo.getUrl()), param, "send_message", null, null, new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String reason, String sessionId, int mResult, String prsVer) {
                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + mResult + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, eventCode, mResult), false);
                        if (monitor != null) {
                            monitor.onStateChanged(tag, reason, mResult);
                        }
                        if (mResult == 0) {
                            // 送信成功
                            updateSessionInfo(sessionId, prsVer);
                            // Only MSG_TYPE_MESSAGE sends change the message status; other types,
                            // such as MSG_TYPE_OUT from deleteTalkRoom with a null message, leave
                            // it alone.
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(MessageInfo.STATUS_SENT);
                            }
                            if (_callback != null) {
                                _callback.onSuccess(tag);
                            }
                        } else {
                            // 送信失敗(アプリ内エラー)
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                                _msgInfo.setErrorCode(mResult);
                            }
                            handlePreMobError(tag, reason, mResult, prsVer, _callback);
                        }
                        // The room is looked up again by ID for the update, so it must still be in
                        // messageListInfo when the reply arrives.
                        if (_type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                            messageListInfo.getTalkRoomInfo(_userId).updateMessage();
                            saveMessageListInfo();
                        }
                    }

                    @Override
                    public void onSendError(String tag, String reason, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, eventCode, errCode), false);
                        if (monitor != null) {
                            monitor.onStateChanged(tag, reason, errCode);
                        }
                        // On transport failure the callback is told first and the message is
                        // marked failed and saved afterwards.
                        if (_callback != null) {
                            _callback.onError(tag, errCode);
                        }
                        if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                            _msgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                            _msgInfo.setErrorCode(errCode);
                            messageListInfo.getTalkRoomInfo(_userId).updateMessage();
                            saveMessageListInfo();
                        }
                    }
                });
            } else {
                Logger.d(TAG, "send message GET送信");
                // GETで送信
                sendUseCase.sendHttpRequest(context, reqStr, "send_message", _userId, null, false, new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String reason, String sessionId, int mResult, String prsVer) {
                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + mResult + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, eventCode, mResult), false);
                        if (monitor != null) {
                            monitor.onStateChanged(tag, reason, mResult);
                        }
                        if (mResult == 0) {
                            // 送信成功
                            updateSessionInfo(sessionId, prsVer);
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(MessageInfo.STATUS_SENT);
                            }
                            if (_callback != null) {
                                _callback.onSuccess(tag);
                            }
                        } else {
                            // 送信失敗(アプリ内エラー)
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                                _msgInfo.setErrorCode(mResult);
                            }
                            handlePreMobError(tag, reason, mResult, prsVer, _callback);
                        }
                        if (_type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                            messageListInfo.getTalkRoomInfo(_userId).updateMessage();
                            saveMessageListInfo();
                        }
                    }

                    @Override
                    public void onSendError(String tag, String reason, int errCode, String errMsg, String prsVer) {
                        Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, eventCode, errCode), false);
                        // 送信失敗
                        if (_callback != null) {
                            _callback.onError(tag, errCode);
                        }
                        if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                            _msgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                            _msgInfo.setErrorCode(errCode);
                            messageListInfo.getTalkRoomInfo(_userId).updateMessage();
                            saveMessageListInfo();
                        }
                    }
                });
            }
        }
    }

    /**
     * Web会議作成リクエスト送信
     *
     * @param _isAdd 会議開始とメッセージ追加を行うか
     * @param _talkRoom トークルーム
     * @param _parentMsgInfo 親メッセージ
     * @param _conferencedate 会議情報
     * @param _callback 送信処理通知コールバック
     */
    private void sendStartWebConf(final boolean _isAdd, final TalkRoomInfo _talkRoom, final MessageInfo _parentMsgInfo, final ConferenceInfo _conferencedate, final SendCallback _callback) {
        int errCode = 0;
        // Two local checks come before any request: the room must exist (-4001) and no conference
        // may already be running there (-6004).
        if (messageListInfo.isExistTalkRoom(_talkRoom.getId()) == false) {
            // トーク登録無し
            errCode = -4001;
            if (_callback != null) {
                _callback.onError("send_liveon", errCode);
            }
            return;
        }
        TalkRoomInfo dst = messageListInfo.getTalkRoomInfo(_talkRoom.getId());
        if (dst.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED) {
            // Web会議済み
            errCode = -6004;
            if (_callback != null) {
                _callback.onError("send_liveon", errCode);
            }
            return;
        }

        // The create request carries own ID, name and the conference settings; the reply is parsed
        // like other info replies, with 1 as success.
        String reqStr = RequestUtils.makeCreateConfRequest(loginInfo.getUrl(), loginInfo.getId(), loginInfo.getName(), _conferencedate);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_create_web_conf), false);
        sendUseCase.sendHttpRequest(AppModule.getContext(), reqStr, "create", new SendUseCase.LoadResponse() {
            @Override
            public void onData(String event, String data) {
                Logger.d(TAG, "create room onData tag = " + event + " data = " + data);
                // 結果コード解析
                int resultCode = PresenceUtils.analyzeAcquireInfoResult(event, data);
                if (monitor != null) {
                    monitor.onStateChanged(event, null, resultCode);
                }
                // -1 marks a room ID not obtained from the server.
                int roomId = -1;
                // 1: 作成成功
                if (resultCode != 1) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_create_web_conf, resultCode), false);
                    // 作成失敗(サーバエラー)
                    _parentMsgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                    _parentMsgInfo.setErrorCode(resultCode);
                    if (_callback != null) {
                        _callback.onError(event, resultCode);
                    }
                    // On a failure code the conference is still recorded with room ID -1, and the
                    // failed notice is added to the room only when startConfRoom returns true.
                    if (messageListInfo.getTalkRoomInfo(_talkRoom.getId()).startConfRoom(loginInfo.getId(), loginInfo.getName(), -1,
                            _conferencedate.getMax(), _conferencedate.getSampling(), _conferencedate.getEncrypt()) == true) {
                        messageListInfo.getTalkRoomInfo(_talkRoom.getId()).addMessage(_parentMsgInfo);
                    }
                    _talkRoom.updateMessage();
                    saveMessageListInfo();
                    return;
                }
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_create_web_conf_success), false);
                // 作成成功
                HashMap<String, String> roomInfo = PresenceUtils.convertInfoToMap(data);
                int errCode = 0;
                // ClassID取得
                String classId = (roomInfo != null) ? roomInfo.get("CLASSID") : null;
                if (TextUtils.isEmpty(classId) == false) {
                    roomId = Integer.parseInt(classId);
                } else {
                    // Response変換失敗またはClassIDが取得できない
                    errCode = -3001;
                }
                if (errCode != 0) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_create_web_conf, errCode), false);
                    // 失敗
                    _parentMsgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                    _parentMsgInfo.setErrorCode(errCode);
                    if (_callback != null) {
                        _callback.onError(event, errCode);
                    }
                } else {
                    // The caller hears success here, before the start notice below is sent;
                    // sendLiveOnData then reports to the same callback again.
                    if (_callback != null) {
                        _callback.onSuccess(event);
                    }
                }
                // With _isAdd true and startConfRoom returning true, roomId and the reply map are
                // stored in the ConferenceInfo, the notice goes out through sendLiveOnData and the
                // message is added locally. The -3001 path also reaches this step with roomId -1.
                if (_isAdd == true && messageListInfo.getTalkRoomInfo(_talkRoom.getId()).startConfRoom(loginInfo.getId(), loginInfo.getName(), roomId,
                        _conferencedate.getMax(), _conferencedate.getSampling(), _conferencedate.getEncrypt()) == true) {
                    _conferencedate.setRoomId(roomId);
                    _conferencedate.setRoomInfo(roomInfo);
                    sendLiveOnData(Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_START, _talkRoom.getId(), _talkRoom.getMember(), _parentMsgInfo, _conferencedate, _callback);
                    messageListInfo.getTalkRoomInfo(_talkRoom.getId()).addMessage(_parentMsgInfo);
                }
                // The caller's room object is told its messages changed and the list is saved,
                // whichever branch ran.
                _talkRoom.updateMessage();
                saveMessageListInfo();
            }

            @Override
            public void onError(String event, int errCode, String result) {
                Logger.d(TAG, "onError tag = " + event + "  errMsg = " + result);
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_create_web_conf, errCode), false);
                if (monitor != null) {
                    monitor.onStateChanged(event, null, errCode);
                }
                // 失敗
                if (_callback != null) {
                    _callback.onError(event, errCode);
                }
                // A transport failure marks the notice failed with the transport code and records
                // the conference with room ID -1, as the failure-code path does.
                _parentMsgInfo.setStatus(MessageInfo.STATUS_FAILURE);
                _parentMsgInfo.setErrorCode(errCode);
                if (messageListInfo.getTalkRoomInfo(_talkRoom.getId()).startConfRoom(loginInfo.getId(), loginInfo.getName(), -1,
                        _conferencedate.getMax(), _conferencedate.getSampling(), _conferencedate.getEncrypt()) == true) {
                    messageListInfo.getTalkRoomInfo(_talkRoom.getId()).addMessage(_parentMsgInfo);
                }
                _talkRoom.updateMessage();
                saveMessageListInfo();
            }
        });
    }

//============================== OTHER ==============================//
        
    // ライブオンデータ送信
    private void sendLiveOnData(Protocol.PRS_LIVEON_TYPE liveOnType,
                                String trId,
                                List<MemberInfo> members,
                                final MessageInfo messageInfo,
                                final ConferenceInfo conference,
                                final SendCallback cb) {
        // Sends a conference notice for a room: request 9 for direct rooms, 57 otherwise, built
        // from own user info, the room and conference.getRoomId(). A missing room gives -4001.
        // messageInfo and cb may be null, as when an owner re-announces a running conference to
        // new members.
        final TalkRoomInfo tempTalkRoomInfo = messageListInfo.getTalkRoomInfo(trId);
        if (tempTalkRoomInfo == null) {
            int errCode = -4001;
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR
                    , AppModule.getStr(R.string.log_err_req_send, 9, errCode), false);
            if (cb != null) {
                cb.onError("send_message", errCode);
            }
            return;
        }

        String ip = NetworkUtils.getIpAddress(context);

        JSONObject json;
        json = JsonProtocolUtils.makeLiveOnJson(liveOnType,
                memberListInfo.getUserInfo(),
                tempTalkRoomInfo.getType(),
                tempTalkRoomInfo.getId(),
                conference.getRoomId(),
                members);


        int reqId;
        if (tempTalkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
            reqId = 9;
        } else {
            reqId = 57;
        }

        String data = RequestUtils.makeNormalRequest(reqId, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getSessionId(), ip, json);

        final int eventCode = reqId;
        LogUtil.writeLog(Constants.LOG_LEVEL.INF
                    , AppModule.getStr(reqId == 9 ? R.string.log_req_web_conf : R.string.log_req_chat_room_web_conf
                    , AppModule.getStr(R.string.log_value_start), reqId), false);
        // The room ID is passed as presence and isRetry is false.
        send(data, "send_liveon", tempTalkRoomInfo.getId(), false, new SendUseCase.NormalReqResponse() {
            @Override
            public void onNormalReqResponse(String tag, String msg, String sessionId, int code, String prsVer) {
                Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + code + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF
                        , AppModule.getStr(R.string.log_req_result, eventCode, code), false);
                if (monitor != null) {
                    monitor.onStateChanged(tag, null, code);
                }
                if (code == 0) {
                    updateSessionInfo(sessionId, prsVer);

                    // On 0 a given message becomes sent and the room is saved.
                    if (messageInfo != null) {
                        messageInfo.setStatus(MessageInfo.STATUS_SENT);
                        tempTalkRoomInfo.updateMessage();
                        saveMessageListInfo();
                    }
                    if (cb != null) {
                        cb.onSuccess(tag);
                    }
                } else {
                    if (messageInfo != null) {
                        // On failure only a TYPE_WEB_CONF_START message is marked failed; other
                        // message types keep their status.
                        if (messageInfo.getType() == MessageInfo.TYPE_WEB_CONF_START) {
                            messageInfo.setStatus(MessageInfo.STATUS_FAILURE);
                            tempTalkRoomInfo.updateMessage();
                            saveMessageListInfo();
                        }
                    }
                    handlePreMobError(tag, msg, code, prsVer, cb);
                }
            }

            @Override
            public void onSendError(String tag, String msg, int errCode, String errMsg, String prsVer) {
                Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR
                        , AppModule.getStr(R.string.log_err_req_send, eventCode, errCode), false);
                if (monitor != null) {
                    monitor.onStateChanged(tag, null, errCode);
                }

                if (messageInfo != null) {
                    if (messageInfo.getType() == MessageInfo.TYPE_WEB_CONF_START) {
                        messageInfo.setStatus(MessageInfo.STATUS_FAILURE);
                        tempTalkRoomInfo.updateMessage();
                        saveMessageListInfo();
                    }
                }
                if (cb != null) {
                    cb.onError(tag, errCode);
                }
            }
        });
    }

    /**
     * ログインパラメーター入力チェック
     * @return 入力チェックエラーコード 正常なら0
     */
    private int checkLoginInput(String url, String id, String password) {
        // Checks stop at the first failure. Each parameter is tested for empty, then for its byte
        // limit (47, 30, 47), then for emoji, giving -5001 to -5009 in that order; for example a
        // second argument over the 30 limit yields -5005.
        int code = 0;
        if (TextUtils.isEmpty(url)) {
            code = -5001;
        } else if (PresenceUtils.isOverWordCountByte(url, 47)) {
            code = -5002;
        } else if (PresenceUtils.isEmoji(url)) {
            code = -5003;
        } else if (TextUtils.isEmpty(id)) {
            code = -5004;
        } else if (PresenceUtils.isOverWordCountByte(id, 30)) {
            code = -5005;
        } else if (PresenceUtils.isEmoji(id)) {
            code = -5006;
        } else if (TextUtils.isEmpty(password)) {
            code = -5007;
        } else if (PresenceUtils.isOverWordCountByte(password, 47)) {
            code = -5008;
        } else if (PresenceUtils.isEmoji(password)) {
            code = -5009;
        }

        return code;
    }

    // ログインモード変更
    private void changeLoginMode(int mode) {
        // Only with a session: it stores the mode, saves, tells the monitor, then starts the
        // update use case for mode 1 or stops it for mode 0; other values are stored but start or
        // stop nothing.
        if (!isLogin()) {
            return;
        }

        loginInfo.setLoginMode(mode);
        saveLoginInfo();
        if (monitor != null) {
            monitor.onChangeLoginMode(mode);
        }

        // Fetched on every mode change, so this class is the listener again after a pause or
        // close cleared it.
        updateUseCase = AppModule.getUpdateUseCase(this);

        switch (mode) {
            case 1:
                Logger.d(TAG, "changeLoginMode() 自動更新モードにしました");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF
                        , AppModule.getStr(R.string.log_auto_mode, AppModule.getStr(R.string.log_value_on)), false);
                updateUseCase.start();
                break;
            case 0:
                Logger.d(TAG, "changeLoginMode() 通常モードにしました");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF
                        , AppModule.getStr(R.string.log_auto_mode, AppModule.getStr(R.string.log_value_off)), false);
                updateUseCase.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Each save also informs the monitor through onChangeLoginInfo.
     */
    private void saveLoginInfo() {
        repositoryManager.saveLoginData(loginInfo);
        if (monitor != null) {
            monitor.onChangeLoginInfo(loginInfo);
        }
    }

    /**
     * resetLoginData passes null here to clear the stored map.
     */
    private void saveRelatedLogin(HashMap<String, String> relatedLogin) {
        repositoryManager.saveRelatedLoginData(relatedLogin);
    }

    /**
     * Each save also informs the monitor through onMemberUpdate.
     */
    private void saveMemberListInfo() {
        repositoryManager.saveMemberData(memberListInfo);
        if (monitor != null) {
            monitor.onMemberUpdate(memberListInfo);
        }
    }

    /**
     * Stored under URL plus ID, the key getMessageListInfo loads; when URL or ID change, the next
     * save writes under the new key.
     */
    private void saveMessageListInfo() {
        repositoryManager.saveMessageData(loginInfo.getUrl() + loginInfo.getId(), messageListInfo);
        if (monitor != null) {
            monitor.onMessageUpdate(messageListInfo);
        }
    }

    /**
     * Each settings save also informs the monitor through onSettingsUpdate.
     */
    private void saveSettingInfo(SettingInfo settingInfo) {
        repositoryManager.saveSettingData(settingInfo);
        if (monitor != null) {
            monitor.onSettingsUpdate(settingInfo);
        }
    }


    /**
     * Calls the callback's onError first, then checks the server version: when
     * PresenceUtils.isUpdateVersion(2, stored, reply) is true, only -4010 goes to the monitor and
     * no code handling follows. Otherwise session-ending codes log out locally and send a mapped
     * code, for example 225 gives -4007 and 262 gives -4012; 311 resends the FCM test, 312
     * rechecks the token, 313 to 319 switch to mode 1, and other codes do nothing more.
     */
    private void handlePreMobError(String tag, String msg, int errCode, String prsVer, SendCallback cb) {
        if (cb != null) {
            cb.onError(tag, errCode);
        }

        // バージョンチェック
        if (PresenceUtils.isUpdateVersion(2, loginInfo.getServerVersion(), prsVer)) {
            if (monitor != null) {
                monitor.onSessionError(-4010);
            }
            return;
        }

        switch (errCode) {
            case 225:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4007);
                }
                break;
            case 251:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSystemError(-4018);
                }
                break;
            case 261:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4013);
                }
                break;
            case 262:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4012);
                }
                break;
            case 263:
            case 345:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4014);
                }
                break;
            case 264:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4016);
                }
                break;
            case 311:
                // The test is resent without retry.
                sendFcmTest(false);
                break;
            case 312:
                checkNotificationToken(false);
                break;
            case 313:
            case 314:
            case 315:
            case 316:
            case 317:
            case 318:
            case 319:
                // These codes only switch to auto-update mode 1, with no logout.
                changeLoginMode(1);
                break;
            case 331:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4008);
                }
                break;
            case 332:
                logout(false, null);
                if (monitor != null) {
                    // 332 is passed to the monitor unchanged, unlike the other codes, which are
                    // mapped to negative values.
                    monitor.onSessionError(errCode);
                }
                break;
            case 343:
            case 344:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4011);
                }
                break;
            case 346:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4017);
                }
                break;
            case 347:
                logout(false, null);
                if (monitor != null) {
                    monitor.onSessionError(-4015);
                }
                break;
            // その他のエラー
            default:
                break;
        }
    }


    /**
     * Decides a member-add request: reject when outsiders are not accepted and the request comes
     * from outside, or when the member_list_change_disable option is "1"; confirm at once when the
     * requester is already a member; otherwise store it as pending.
     */
    private void processMemberAddRequest(RequestInfo request) {
        // メンバー追加が許可されていないものはリクエストをリジェクト
        if ((!getSettingInfo().isAcceptOutsider() && request.isOutSide())
                || "1".equals(JsonProtocolUtils.analyzeOptions("member_list_change_disable", getRelatedLoginData()))) {
            Logger.d(TAG, "processMemberAddRequest メンバー追加許可されてないので拒否応答送信");
            JSONObject addJson = JsonProtocolUtils.makeMemberAddJson(Protocol.PRS_USER_TYPE.ADD_USER_TYPE_REJECT, request.getUserId(),
                    request.getName(), request.getCompanyCode(), loginInfo.getId(), loginInfo.getCompanyCode());
            // The reject is sent with a null callback, so its result reaches only the monitor and
            // logs.
            sendMemberAddReject(request, addJson, null);
            return;
        }

        // 既に追加済みなら即承認
        final MemberInfo addMember = memberListInfo.getMemberInfo(request.getUserId());
        if (addMember != null) {
            Logger.d(TAG, "processMemberAddRequest メンバーが既に追加されているので許可応答送信");
            request.setStatus(RequestInfo.STATUS_CONFIRMED);
            // The existing member's group is reused as the group for the confirm, and the request
            // status is set to confirmed first so addMemberRes takes the confirm branch.
            addMemberRes(addMember.getGroup(), request, null);
            return;
        }

        // リクエスト追加
        Logger.d(TAG, "processMemberAddRequest リクエストに追加");
        // Stored pending requests can be answered later through addMemberRes.
        memberListInfo.addRequest(request);
        saveMemberListInfo();
    }


    /**
     * On 0 it stores session and server version, fetches the member list without a sync, and only
     * after that succeeds sets own user info, updates saved login inputs, refreshes member info in
     * direct rooms and reports onLoginSuccess. A failed member fetch or a non-zero login code
     * clears loginInfo and reports onLoginError.
     */
    private void processLoginResponse(String sessionId, int resultCode, String serverVer, final LoginCallback loginCallback) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF
                , AppModule.getStr(R.string.log_req_result, 0, resultCode), false);
        if (resultCode == 0) {
            // The session ID set here makes isLogin true, which requestMemberList requires.
            loginInfo.setSessionId(sessionId);
            loginInfo.setServerVersion(serverVer);
            saveLoginInfo();

            // ログイン成功したらメンバーリスト取得を行う
            requestMemberList(true, new SendCallback() {
                @Override
                public void onSuccess(String tag) {
                    Logger.d(TAG, "requestMemberList メンバーリスト取得成功");
                    // 自分の情報をメンバー情報に登録
                    UserInfo userInfo = new UserInfo(loginInfo.getId(), loginInfo.getName(), 12, null);
                    memberListInfo.setUserInfo(userInfo);
                    saveMemberListInfo();

                    Map loginInputMap = repositoryManager.loadLoginInputInfo();
                    // No stored map yet means an empty one is created before the entry is added or
                    // removed.
                    if (loginInputMap == null) {
                        loginInputMap = new HashMap<>();
                        Logger.d("processLoginResponse() create: LoginInputInfo Map");
                    }
                    // isSaved follows storeLoginInfo from login: true stores the inputs under the
                    // server URL, false removes any stored entry for it.
                    if (m_loginInputInfo.isSaved()) {
                        Logger.d("processLoginResponse() save: LoginInputInfo url:" + loginInfo.getUrl() + " id:" + m_loginInputInfo.getId());
                        loginInputMap.put(loginInfo.getUrl(), m_loginInputInfo);
                    } else {
                        Logger.d("processLoginResponse() remove: LoginInputInfo url:" + loginInfo.getUrl() + " id:" + m_loginInputInfo.getId());
                        loginInputMap.remove(loginInfo.getUrl());
                    }
                    repositoryManager.saveLoginInputInfo(loginInputMap);

                    // Only DIRECT_MSG rooms are refreshed; each member of the member list that is
                    // found in the room has its user info copied in.
                    for (final TalkRoomInfo tempTalkRoomInfo : getMessageListInfo().getTalkRoomList()) {
                        if (tempTalkRoomInfo.getType() != TalkRoomInfo.DIRECT_MSG) {
                            continue;
                        }

                        for (final MemberInfo temp : memberListInfo.getAllMember()) {
                            if (tempTalkRoomInfo.getMember(temp.getUserInfo().getId()) == null) {
                                continue;
                            }
                            tempTalkRoomInfo.updateMemberInfo(temp.getUserInfo());
                        }
                    }
                    saveMessageListInfo();

                    if (loginCallback != null) {
                        loginCallback.onLoginSuccess(loginInfo);
                    }
                }

                @Override
                public void onError(String tag, int errCode) {
                    Logger.d(TAG, "requestMemberList メンバーリスト取得失敗  errCode:" + errCode);
                    // A failed member fetch undoes the login: credentials and session are cleared
                    // and saved before the error is reported.
                    loginInfo.clear();
                    saveLoginInfo();
                    if (loginCallback != null) {
                        loginCallback.onLoginError(errCode);
                    }
                }
            }, false);
        } else {
            // A failed login code clears both the attempt's inputs and loginInfo.
            m_loginInputInfo.clear();
            loginInfo.clear();
            saveLoginInfo();
            if (loginCallback != null) {
                loginCallback.onLoginError(resultCode);
            }
        }
    }

    /**
     * On 0 it adopts a new non-empty session ID, merges the server groups into the current list
     * and, if the merge reports a change, sends the merged list back with no callback. A missing
     * or empty array leaves the list as is, except that an empty list gets one default group. On
     * error, retry codes resend once; otherwise an empty list gets the default group before the
     * error is reported.
     */
    private void processMemberReqResponse(final boolean isRetry
            , String sessionId
            , int resultCode
            , JSONArray groupArray
            , String prsVer
            , final SendCallback cb) {
        Logger.d(TAG, "onMemberReqResponse sessionId = " + sessionId + " code = " + resultCode + " prsVer = " + prsVer);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF
                , AppModule.getStr(R.string.log_req_result, 1, resultCode), false);
        if (monitor != null) {
            monitor.onStateChanged("member", null, resultCode);
        }

        if (resultCode == 0) {
            // Only the session ID is compared and saved here, not the server version.
            if (!TextUtils.isEmpty(sessionId) && !sessionId.equals(loginInfo.getSessionId())) {
                loginInfo.setSessionId(sessionId);
                saveLoginInfo();
            }

            getMemberListInfo();

            List<GroupListInfo> groupList = new ArrayList<GroupListInfo>();
            if (groupArray != null && groupArray.length() > 0) {
                // A one-element list whose element 0 is read afterwards as the changed flag of
                // convertToGroupList.
                List<Boolean> isUpd = new ArrayList<>(Arrays.asList(new Boolean[]{false}));
                groupList = JsonProtocolUtils.convertToGroupList(memberListInfo.getMemberList(), groupArray, isUpd);
                memberListInfo.setMemberList(groupList);

                if (isUpd.get(0)) {
                    sendChangeMemberList(groupList, null);
                }
            } else {
                if (memberListInfo.getMemberList().size() == 0) {
                    // For example a first login with no groups on the server gets one group named
                    // by R.string.default_group, with null and 1 as further values.
                    groupList.add(new GroupListInfo(AppModule.getStr(R.string.default_group), null, 1));
                    memberListInfo.setMemberList(groupList);
                }
            }

            saveMemberListInfo();

            if (cb != null) {
                cb.onSuccess("member");
            }
        } else {
            handlePreMobError("member", null, resultCode, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String tag) {
                    // 何もしない
                }

                @Override
                public void onError(String tag, int errCode) {
                    // 再送信可能なエラーなら一度だけ再送信
                    if (isRetry) {
                        switch (errCode) {
                            case 201:
                            case 202:
                            case 203:
                            case 204:
                            case 211:
                            case 299:
                            case 301:
                            case 302:
                            case 303:
                            case 351:
                            case 352:
                            case 353:
                            case 399:
                                Logger.d(TAG, "requestList 再送信");
                                // The member list is requested again directly, without a sync,
                                // with isRetry false.
                                sendMemberListReq(false, cb);
                                return;
                            default:
                                break;
                        }
                    }

                    // Even on failure the list keeps at least one group, and it is saved.
                    if (memberListInfo.getMemberList().size() == 0) {
                        memberListInfo.getMemberList().add(new GroupListInfo(AppModule.getStr(R.string.default_group), null, 1));
                        saveMemberListInfo();
                    }

                    if (cb != null) {
                        cb.onError("member", errCode);
                    }
                }
            });
        }
    }

    /**
     * メッセージ要求レスポンス受信
     * @param sessionId
     * @param code
     * @param messageJson
     * @param prsVer
     */
    private void processMessageReqResponse(final boolean isRetry, String sessionId,
                                           int code, final JSONArray messageJson, String prsVer,
                                           final SendCallback sendCallback,
                                           final boolean isNotification) {
        Logger.d(TAG, "onMessageReqResponse sessionId = " + sessionId + " code = " + code + " prsVer = " + prsVer);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 21, code), false);

        if (monitor != null) {
            monitor.onStateChanged("message", null, code);
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (messageJson != null) {
                // messageListInfo is loaded when still null, then replaced by the merged result
                // returned by ConvertToMessageListInfo.
                if (messageListInfo == null) {
                    messageListInfo = getMessageListInfo();
                }
                messageListInfo = JsonProtocolUtils.ConvertToMessageListInfo(loginInfo.getId(), loginInfo.getName(),
                        messageListInfo, messageJson, new JsonProtocolCallback.AnalyzeMessageReqRes() {
                            @Override
                            public void onNewMessage(String messageId, MessageInfo messageInfo) {
                                Logger.d(TAG, "onNewMessage messageId : " + messageId + " from : "
                                        + messageInfo.getOwnerName() + " message : " + messageInfo.getMessage());
                                // A new message with a room ID reaches the monitor with the
                                // current settings and the isNotification flag.
                                if (messageId != null && monitor != null) {
                                        monitor.onReceiveMessage(messageId, messageInfo, getSettingInfo(), isNotification);
                                }
                            }

                            @Override
                            public void onAddNewMember(String messageId, final List<MemberInfo> memberList) {
                                Logger.d(TAG, "onAddMember messageId : " + messageId);

                                TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(messageId);
                                // When members join a room whose running conference this user
                                // owns, the start notice is sent again to the room's members, with
                                // no message and no callback.
                                if ((talkRoomInfo != null) && (talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED)) {
                                    //自分がオーナーか確認
                                    if (talkRoomInfo.getConfRoomInfo().getOwnerId().equals(LoginUseCase.this.loginInfo.getId())) {
                                        sendLiveOnData(
                                                Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_START,
                                                talkRoomInfo.getId(),
                                                talkRoomInfo.getMember(),
                                                null,
                                                talkRoomInfo.getConfRoomInfo(),
                                                null);
                                    }
                                }
                            }
                        });
                        // Saved only when the reply carried a message array.
                        saveMessageListInfo();

            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("message");
            }
        } else {
            handlePreMobError("message", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                        if (isRetry) {
                            if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                    || err == 299
                                    || err == 399
                                    || err == 301|| err == 302|| err == 303
                                    || err == 351|| err == 352|| err == 353) {
                                Logger.d(TAG, "requestMessage \u518d\u9001\u4fe1");
                                // The retry skips the sync (isExec false) and always passes true
                                // for isNotification, whatever the first call used.
                                requestMessage(false, sendCallback,
                                        false , true);
                                return;
                            }
                        }
                    if (sendCallback != null) {
                        sendCallback.onError("message", err);
                    }
                }
            });
        }
    }

    /**
     * 加入要求レスポンス受信
     * @param sessionId
     * @param code
     * @param requestJson
     * @param prsVer
     */
    private void processRequestReqResponse(final boolean isRetry, String sessionId, int code, JSONArray requestJson, String prsVer, final SendCallback sendCallback) {
        Logger.d(TAG, "onMessageReqResponse sessionId = " + sessionId + " code = " + code + " prsVer = " + prsVer);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 25, code), false);

        if (monitor != null) {
            monitor.onStateChanged("request", null, code);
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            //加入要求検索
            if (requestJson != null) {
            
                // Each pending request is handled by processMemberAddRequest, which may reject,
                // confirm or store it.
                List<RequestInfo> requestList = JsonProtocolUtils.convertToRequestList(requestJson);

                //メンバー一覧を取得
                if (memberListInfo == null) {
                    // Makes sure the member list is loaded before processMemberAddRequest reads
                    // it.
                    getMemberListInfo();
                }

                for (RequestInfo requestInfo : requestList) {
                    processMemberAddRequest(requestInfo);
                }
            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("request");
            }
        } else {
            handlePreMobError("request", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                    if (isRetry) {
                        if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                || err == 299
                                || err == 399
                                || err == 301|| err == 302|| err == 303
                                || err == 351|| err == 352|| err == 353) {
                            Logger.d(TAG, "requestRequest \u518d\u9001\u4fe1");
                            sendRequestListReq(false, sendCallback);
                            return;
                        }
                    }
                    if (sendCallback != null) {
                        sendCallback.onError("request", err);
                    }
                }
            });
        }
    }

    /**
     * 削除要求レスポンス受信
     * @param sessionId
     * @param code
     * @param deleteJson
     * @param prsVer
     */
    private void processDeleteReqResponse(final boolean isRetry, String sessionId, int code, JSONArray deleteJson, String prsVer, final SendCallback sendCallback) {
        Logger.d(TAG, "onMessageReqResponse sessionId = " + sessionId + " code = " + code + " prsVer = " + prsVer);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 26, code), false);

        if (monitor != null) {
            monitor.onStateChanged("delete", null, code);
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (deleteJson != null) {
                //削除情報を反映
                JsonProtocolUtils.convertToDeleteJson(memberListInfo, messageListInfo, deleteJson);
                saveMemberListInfo();
                saveMessageListInfo();
            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("delete");
            }
        } else {
            handlePreMobError("delete", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                    if (isRetry) {
                        if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                || err == 299
                                || err == 399
                                || err == 301|| err == 302|| err == 303
                                || err == 351|| err == 352|| err == 353) {
                            Logger.d(TAG, "requestDelete \u518d\u9001\u4fe1");
                            sendDeleteListReq(false, sendCallback);
                            return;
                        }
                    }
                    if (sendCallback != null) {
                        sendCallback.onError("delete", err);
                    }
                }
            });
        }
    }

    /**
     * メンバー情報取得レスポンス受信
     * @param sessionId
     * @param code
     * @param memberInfoJson
     * @param prsVer
     */
    private void processChatRoomMemberInfoResponse(final boolean isRetry, String sessionId, int code, JSONArray memberInfoJson, String prsVer, final SendCallback sendCallback) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 60, code), false);

        if (monitor != null) {
            monitor.onStateChanged("req_room_member_info", null, code);
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (memberInfoJson != null) {
                Logger.d(TAG, "memberInfo = " + memberInfoJson.toString());
                // Joins are applied first and may re-announce a conference this user owns; then
                // withdrawn users are removed, member states updated and failed invitations passed
                // to the monitor, before a single save.
                JsonProtocolUtils.convertToJoinMemberJson(loginInfo.getId(), loginInfo.getName(), memberInfoJson, messageListInfo, new JsonProtocolCallback.AnalyzeJoinChatRoomRes() {
                    @Override
                    public void onSuccessChatRoomCreate(TalkRoomInfo talkRoomInfo) {
                        monitor.onSuccessChatRoomCreate(talkRoomInfo);
                    }

                    @Override
                    public void onUpdateChatRoom(TalkRoomInfo talkRoomInfo, boolean isConferenceStarted) {
                        monitor.onUpdateChatRoom(talkRoomInfo, isConferenceStarted);
                        if (isConferenceStarted) {
                            //会議情報を送信
                            if (talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED) {
                                //自分がオーナーか確認
                                if (talkRoomInfo.getConfRoomInfo().getOwnerId().equals(loginInfo.getId())) {
                                    // The re-announcement carries the room's current members and
                                    // conference info, with no message and no callback.
                                    sendLiveOnData(
                                            Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_START,
                                            talkRoomInfo.getId(),
                                            talkRoomInfo.getMember(),
                                            null,
                                            talkRoomInfo.getConfRoomInfo(),
                                            null);
                                }
                            }
                        }
                    }
                });

                //退会済みユーザーを解除する
                JsonProtocolUtils.convertToWithdrawalMemberJson(memberInfoJson, messageListInfo);
                //メンバーステータス変更
                JsonProtocolUtils.convertToMemberStateJson(memberInfoJson, messageListInfo);

                //招待エラーの通知
                monitor.onInviteChatRoomMemberError(JsonProtocolUtils.convertToFailedInviteMemberJson(memberInfoJson));

                saveMessageListInfo();
            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("req_room_member_info");
            }
        } else {
            handlePreMobError("req_room_member_info", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                    if (isRetry) {
                        if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                || err == 299
                                || err == 399
                                || err == 301|| err == 302|| err == 303
                                || err == 351|| err == 352|| err == 353) {
                            Logger.d(TAG, "ChatRoomMemberInfoReq \u518d\u9001\u4fe1");
                            sendChatRoomMemberInfoReq(false, sendCallback);
                            return;
                        }
                    }
                    if (sendCallback != null) {
                        sendCallback.onError("req_room_member_info", err);
                    }
                }
            });
        }
    }

    /**
     * グループ情報取得レスポンス受信
     * @param sessionId
     * @param code
     * @param chatRoomInfoJson
     * @param prsVer
     */
    private void processChatRoomInfoResponse(final boolean isRetry, String sessionId, int code, final JSONArray chatRoomInfoJson, String prsVer, final SendCallback sendCallback) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 61, code), false);

        if (monitor != null) {
            monitor.onStateChanged("req_room_info", null, code);
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (chatRoomInfoJson != null) {
                Logger.d(TAG, "chatRoomInfo = " + chatRoomInfoJson.toString());
                // Room updates are merged into messageListInfo, then the failed-creation codes
                // found in the same array go to onCreateChatRoomError before the save.
                JsonProtocolUtils.convertToUpdateChatRoomJson(loginInfo.getId(), loginInfo.getName(), chatRoomInfoJson, messageListInfo);

                //エラーの通知
                List<Integer> errList = JsonProtocolUtils.convertToFailedCreateChatRoomJson(chatRoomInfoJson, messageListInfo);
                monitor.onCreateChatRoomError(errList);

                saveMessageListInfo();
            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("req_room_info");
            }
        } else {
            handlePreMobError("req_room_info", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                    if (isRetry) {
                        if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                || err == 299
                                || err == 399
                                || err == 301|| err == 302|| err == 303
                                || err == 351|| err == 352|| err == 353) {
                            Logger.d(TAG, "ChatRoomInfoReq \u518d\u9001\u4fe1");
                            sendChatRoomInfoReq(false, sendCallback);
                            return;
                        }
                    }
                    if (sendCallback != null) {
                        sendCallback.onError("req_room_info", err);
                    }
                }
            });
        }
    }

    /**
     * グループメッセージ要求レスポンス受信
     * @param sessionId
     * @param code
     * @param messageJson
     * @param prsVer
     */
    private void processChatRoomMessageReqResponse(final boolean isRetry, String sessionId,
                                                   int code, final JSONArray messageJson, String prsVer,
                                                   final SendCallback sendCallback,
                                                   final boolean isNotification) {
        Logger.d(TAG, "onChatRoomMessageReqResponse sessionId = " + sessionId + " code = " + code + " prsVer = " + prsVer);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 62, code), false);

        if (monitor != null) {
            monitor.onStateChanged("req_room_message", null, code);
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (messageJson != null) {
                // Merges chat-room messages into the list; the onAddNewMember callback does
                // nothing on this path.
                messageListInfo = JsonProtocolUtils.convertToChatRoomMessageInfo(loginInfo.getId(), loginInfo.getName(),
                        messageListInfo, messageJson, new JsonProtocolCallback.AnalyzeMessageReqRes() {
                            @Override
                            public void onNewMessage(String messageId, MessageInfo messageInfo) {
                                Logger.d(TAG, "onNewMessage messageId : " + messageId + " from : "
                                        + messageInfo.getOwnerName() + " message : " + messageInfo.getMessage());
                                if (messageId != null && monitor != null) {
                                    monitor.onReceiveMessage(messageId, messageInfo, getSettingInfo(),
                                            isNotification);
                                }
                            }

                            @Override
                            public void onAddNewMember(String messageId, final List<MemberInfo> memberList) {
                            }
                        });
                saveMessageListInfo();
            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("req_room_message");
            }
        } else {
            handlePreMobError("req_room_message", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                    if (isRetry) {
                        if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                || err == 299
                                || err == 399
                                || err == 301|| err == 302|| err == 303
                                || err == 351|| err == 352|| err == 353) {
                            Logger.d(TAG, "requestChatRoomMessage \u518d\u9001\u4fe1");
                            // As for direct messages, the retry skips the sync and passes true for
                            // isNotification.
                            requestChatRoomMessage(false, sendCallback,
                                    false , true);
                            return;
                        }
                    }
                    if (sendCallback != null) {
                        sendCallback.onError("req_room_message", err);
                    }
                }
            });
        }
    }

    /**
     * Stops with success if the session has ended meanwhile. On 0, when type-1 rooms exist and the
     * server listed at least one room, rebuilds the room list keeping all direct rooms and only
     * the other rooms whose ID the server listed; then requests info for every listed room and
     * merges the rebuild data.
     */
    private void processChatRoomRebuildInfoResponse(final boolean isRetry, String sessionId, int code, final JSONArray chatRoomRebuildJson, String prsVer, final SendCallback sendCallback) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 63, code), false);

        if (monitor != null) {
            monitor.onStateChanged("req_room_rebuild", null, code);
        }

        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onSuccess("req_room_rebuild");
            }
            return;
        }

        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (chatRoomRebuildJson != null) {
                Logger.d(TAG, "rebuildInfo = " + chatRoomRebuildJson.toString());
                List<String> rebuildChatRoomIds = JsonProtocolUtils.convertToChatRoomListJson(chatRoomRebuildJson, messageListInfo);

                /**
                 * タイプ0以外のトークルームのうち、サーバーに存在しないものを削除する
                 */
                if (messageListInfo.getTalkRoomListByType(1).size() > 0 && rebuildChatRoomIds.size() > 0) {
                    List<TalkRoomInfo> newTalkRoomList = new ArrayList<TalkRoomInfo>();
                    for (TalkRoomInfo talkRoomInfo : messageListInfo.getTalkRoomList()) {
                        if (talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
                            newTalkRoomList.add(talkRoomInfo);
                            continue;
                        }
                        //存在する場合のみ追加する
                        for (String id : rebuildChatRoomIds) {
                            if (id.equals(talkRoomInfo.getId())) {
                                newTalkRoomList.add(talkRoomInfo);
                            }
                        }
                    }
                    // A new MessageListInfo replaces the live one; references held elsewhere to
                    // the old object are no longer the list that is saved.
                    messageListInfo = new MessageListInfo(newTalkRoomList);
                }

                for (String roomId : rebuildChatRoomIds) {
                    // One request 55 per listed room, each with no callback.
                    requestChatRoomInfo(roomId, null);
                }


                // The rebuild data is merged into the list as it is after trimming.
                JsonProtocolUtils.convertToChatRoomInfoJson(loginInfo.getId(), loginInfo.getName(), chatRoomRebuildJson, messageListInfo);


                saveMessageListInfo();
            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("req_room_rebuild");
            }
        } else {
            handlePreMobError("req_room_rebuild", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                    if (isRetry) {
                        if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                || err == 299
                                || err == 399
                                || err == 301|| err == 302|| err == 303
                                || err == 351|| err == 352|| err == 353) {
                            Logger.d(TAG, "ChatRoomRebuildReq \u518d\u9001\u4fe1");
                            sendChatRoomRebuildReq(false, sendCallback);
                            return;
                        }
                    }
                    if (sendCallback != null) {
                        sendCallback.onError("req_room_rebuild", err);
                    }
                }
            });
        }
    }


    /**
     * Adopts a new session ID and server version from a reply and saves login data only if either
     * changed.
     */
    private void updateSessionInfo(final String sessionId, final String serverVersion) {
        // Nothing is stored without a session, so a reply that arrives after logout does not bring
        // a session ID back.
        if (!isLogin()) {
            return;
        }
        boolean isUpdate = false;

        // A null or empty session ID in a reply keeps the current one.
        if (!TextUtils.isEmpty(sessionId) && !sessionId.equals(loginInfo.getSessionId())) {
            loginInfo.setSessionId(sessionId);
            isUpdate = true;
        }

        // The session id and server version are compared. Login data is saved only when one of
        // them differs, so identical responses cause no write.
        if (!loginInfo.getServerVersion().equals(serverVersion)) {
            loginInfo.setServerVersion(serverVersion);
            isUpdate = true;
        }
        if (isUpdate) {
            saveLoginInfo();
        }
    }

    /**
     * Callbacks that JsonProtocolUtils calls while merging replies: new messages, members added to
     * a room, and chat rooms created or updated.
     */
    public interface JsonProtocolCallback {

        interface AnalyzeMessageReqRes {
            void onNewMessage(String peerId, MessageInfo messageInfo);

            void onAddNewMember(String talkRoomId, List<MemberInfo> memberList);
        }

        interface AnalyzeJoinChatRoomRes {
            void onSuccessChatRoomCreate(TalkRoomInfo talkRoomInfo);

            void onUpdateChatRoom(TalkRoomInfo talkRoomInfo, boolean isConferenceStarted);
        }
    }

    /**
     * Clears stored login data. With PRESENCE_IM_SAVE_DISABLE set to "Y" the history is set to
     * null and saved under the current URL and ID; this runs before loginInfo is cleared, so the
     * key still names this account.
     */
    private void resetLoginData() {
        /**
         * メッセージを保存しない設定の場合はメッセージは空とする。
         */
        Map<String, String> data = repositoryManager.loadRelatedLoginData();
        if (data != null && "Y".equals(data.get("PRESENCE_IM_SAVE_DISABLE"))) {
            messageListInfo = null;
            saveMessageListInfo();
        }

        /**
         * 保存されているログインデータを初期化する。
         */
        loginInfo.clear();
        // Saving the cleared login data also tells the monitor.
        saveLoginInfo();
        // The related login map is saved as null.
        saveRelatedLogin(null);

        // The member list is cleared in place and saved.
        memberListInfo.clear();
        saveMemberListInfo();


    }

    /**
     * UpdateUseCase.UpdateProcessListener implements method
     */
    @Override
    public void onUpdate() {
        // Each update tick syncs with isRetry false and no callback.
        Logger.d(TAG, "UpdateUseCase onUpdate() \u547c\u3070\u308c\u305f");
        syncServer(false, null);
    }

    @Override
    public void onStateChanged(int code) {
        // Only logs the status reported by the update use case.
        Logger.d(TAG, "UpdateUseCase onStateChanged() \u547c\u3070\u308c\u305f status:" + code);
    }

}
