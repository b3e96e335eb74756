package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import java.util.HashMap;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONObject;

public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {

    private final static String TAG = LoginUseCase.class.getSimpleName();
    private final static boolean LOG = true;

    private SendUseCase sendUseCase;

    private UpdateUseCase updateUseCase;

    private RepositoryManager repositoryManager;
    private Context context;
    private LoginInfo loginInfo;
    private MemberListInfo memberListInfo;
    private MessageListInfo messageListInfo;
    private LoginInputInfo m_loginInputInfo;
    private LoginStateMonitor monitor;

    private String fcmTestCode;

    public interface LoginCallback {
        void onLoginSuccess(LoginInfo loginInfo);
        void onInputError(int errCode);
        void onLoginError(int errCode);
    }

    public interface SendCallback {
        void onSuccess(String tag);
        void onError(String tag, int errCode);
    }

    /**
     * Falls back to the default URL when none is stored and replaces the stored FCM token with the
     * current one. The result is saved at once, so both persist even if nothing else in this
     * constructor runs.
     */
    public LoginUseCase(Context context, LoginStateMonitor mon) {
        this.context = context;
        this.monitor = mon;
        this.sendUseCase = new SendUseCase();
        this.updateUseCase = AppModule.getUpdateUseCase(this);
        this.repositoryManager = new RepositoryManager(context, null);

        loginInfo = repositoryManager.loadLoginData();

        // The token is read again on every construction, so the token sent by login() is the one
        // current when this object was built. It can be null if no token has been issued yet.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();

        if (loginInfo == null) {
            loginInfo = new LoginInfo(AppModule.getStr(R.string.default_url), fcmToken, 1);

        } else {
            if (TextUtils.isEmpty(loginInfo.getUrl())) {
                loginInfo.setUrl(AppModule.getStr(R.string.default_url));
            }
            loginInfo.setFcmToken(fcmToken);
        }

        saveLoginInfo();

        Map<String, String> relatedLoginInfo = repositoryManager.loadRelatedLoginData();
        if (relatedLoginInfo != null) {
            String updateInterval = relatedLoginInfo.get("PRESENCE_MOBILE_SYNC_MODE_TIME");
            if (!TextUtils.isEmpty(updateInterval)) {
                try {
                    // A non-numeric stored value is only logged; the interval then stays at
                    // whatever the update use case already had.
                    updateUseCase.setInterval(Integer.parseInt(updateInterval));
                } catch (NumberFormatException e) {
                    Logger.d(TAG, e.getMessage());
                }
            }
        }

        // isLogin() needs id, password and session id all non-null. Only then is the saved login
        // mode reapplied.
        if (isLogin()) {
            changeLoginMode(loginInfo.getLoginMode());
        }

    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public Map<String, String> getRelatedLoginData() {
        return repositoryManager.loadRelatedLoginData();
    }

    public UserInfo getUserInfo() {
        if (memberListInfo == null) {
            memberListInfo = getMemberListInfo();
        }

        // getMemberListInfo() never returns null, so this dereference holds even before any member
        // data was saved.
        return memberListInfo.getUserInfo();
    }

    public MemberListInfo getMemberListInfo() {
        if (memberListInfo == null) {
            memberListInfo = repositoryManager.loadMemberData();

            if (memberListInfo == null) {
                UserInfo userInfo = new UserInfo(loginInfo.getId(), loginInfo.getName());
                // This fallback holds only the logged-in user. It is cached but not written to the
                // repository here.
                memberListInfo = new MemberListInfo(userInfo, true, null, true, null, true);
            }
        }

        return memberListInfo;
    }

    public MessageListInfo getMessageListInfo() {
        if (messageListInfo == null) {
            // Messages are stored per server and account: the key is the URL followed directly by
            // the id. With URL "U" and id "42" the key is "U42".
            messageListInfo = repositoryManager.loadMessageData(loginInfo.getUrl() + loginInfo.getId());

            if (messageListInfo == null) {
                messageListInfo = new MessageListInfo();

            } else {
                Map<String, String> relatedLoginInfo = repositoryManager.loadRelatedLoginData();
                if (relatedLoginInfo != null) {
                    String noSaveIM = relatedLoginInfo.get("PRESENCE_IM_SAVE_DISABLE");
                    // When the server marked instant messages as not to be kept, stored messages
                    // are dropped for an empty list. This check only runs when something was
                    // actually loaded. The result is cached, so later calls never reread the
                    // repository.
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

    public boolean isLogin() {
        return loginInfo.getId() != null && loginInfo.getPassword() != null
                && loginInfo.getSessionId() != null;
    }

    public void login(final String id, final String password, String name, final boolean storeLoginInfo,
                      final LoginCallback callback) {
        if (LOG) Logger.d(TAG, "login()");

        int error = checkLoginInput(id, password, name);
        // -5007: the name is taken from the id
        if (error == -5007) {
            error = 0;
            name = id;
        }

        if (error != 0) {
            // Local validation errors go to onInputError. Errors from the server or the network go
            // to onLoginError.
            if (callback != null) callback.onInputError(error);
            return;
        }

        // Id, password and name are set before any network call. A failed check_login does not
        // reset them; only a send error on the login request clears the login data.
        loginInfo.setId(id);
        loginInfo.setPassword(password);
        loginInfo.setName(name);

        // Runs after the id is set, so a first load here is keyed by the new id. An instance
        // cached earlier is reused unchanged.
        MessageListInfo messageListInfo = getMessageListInfo();
        if (messageListInfo != null) {
            messageListInfo.setTalkRoomVisibility(1, false);
        }

        m_loginInputInfo = new LoginInputInfo(id, password, name, storeLoginInfo);

        String url = RequestUtils.makeCheckLoginRequest(loginInfo.getUrl(), id, password);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_check_login_web_conf), false);

        // name is reassigned above, so the anonymous class needs this final copy.
        final String finalName = name;
        sendUseCase.sendHttpRequest(context, url, "check_login", new SendUseCase.LoadResponse() {
            @Override
            public void onData(String tag, String response) {
                if (LOG) Logger.d(TAG, "login check onData tag = " + tag + " data = " + response);

                int result = PresenceUtils.analyzeAcquireInfoResult(tag, response);

                // 1 is the only success result of the check request.
                if (result != 1) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                            AppModule.getStr(R.string.log_err_check_login_web_conf, result), false);
                    if (callback != null) callback.onLoginError(result);
                    return;
                }

                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_check_login_web_conf_success), false);

                HashMap<String, String> statusInfo = PresenceUtils.convertInfoToMap(response);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_common, LogUtil.makeCommonLogMsg(statusInfo)), false);

                // A missing key counts the same as any value other than "Y".
                if (!"Y".equals(statusInfo.get("PRESENCE"))) {
                    if (callback != null) callback.onLoginError(-3009);
                    return;
                }

                if (!"Y".equals(statusInfo.get("PRESENCE_MOBILE"))) {
                    if (callback != null) callback.onLoginError(-3010);
                    return;
                }

                // Related settings and the company code are saved before the login request, so
                // they persist even if that request fails.
                saveRelatedLogin(statusInfo);

                String companyCode = statusInfo.get("COMPANYCODE");
                loginInfo.setCompanyCode(companyCode);
                saveLoginInfo();

                String ipAddress = NetworkUtils.getIpAddress(context);

                String url = RequestUtils.makeLoginRequest(loginInfo.getUrl(), id, password,
                        finalName, loginInfo.getFcmToken(), ipAddress, statusInfo);

                if (url == null) {
                    if (callback != null) callback.onLoginError(-4005);
                    return;
                }

                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_login, 0), false);

                send(url, "login", null, true, new SendUseCase.LoginResponse() {
                    @Override
                    public void onLoginResponse(String userId, String sessionId, int code, String prsVer) {
                        if (LOG) Logger.d(TAG, "onLoginResponse userId = " + userId + " sessionId = " + sessionId + " code = " + code);

                        processLoginResponse(sessionId, code, prsVer, callback);
                    }

                    @Override
                    public void onSendError(String tag, String sessionId, int errCode, String errMsg, String version) {
                        if (LOG) Logger.d(TAG, "onSendError tag = " + tag + " errCode = " + errCode + " errMsg = " + errMsg);

                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                                AppModule.getStr(R.string.log_err_req_send, 0, errCode), false);

                        // The cleared login data is saved before the caller is told, so stored
                        // state never keeps a half-finished login.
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
                if (callback != null) callback.onLoginError(errCode);
            }
        });
    }

    /**
     * isRetry true allows one resend for the listed sync error codes. The resend passes false, so
     * a second failure is reported.
     */
    public void syncServer(final boolean isRetry, final SendCallback sendCallback) {
        if (LOG) Logger.d(TAG, "syncServer()");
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

                if (!isLogin()) {
                    // If the login ended while the sync was pending, this is reported as a success
                    // with this tag, not as an error.
                    if (sendCallback != null) sendCallback.onSuccess("req_room_rebuild");
                    return;
                }

                if (monitor != null) {
                    monitor.onStateChanged("sync updateList : " + updateList + " updateMessage : " + updateIm,
                            null, code);
                }

                if (code == 0) {
                    // The session is updated before the callback and the follow-up requests, so
                    // those requests use the new session.
                    updateSessionInfo(sessionId, prsVer);

                    if (sendCallback != null) {
                        sendCallback.onSuccess("sync");
                    }

                    // The follow-up requests get no callback, so their results never reach
                    // sendCallback. The message requests only pass whether login mode is 1.
                    if (updateList > 0) {
                        requestMemberList(true, null, false);
                    }
                    if (updateReq > 0) {
                        sendRequestListReq(true, null);
                    }
                    if (updateDel > 0) {
                        sendDeleteListReq(true, null);
                    }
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
                    handlePreMobError("sync", null, code, prsVer, new SendCallback() {
                        // When handlePreMobError reports success, sendCallback is not called at
                        // all.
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
                                        syncServer(false, sendCallback);
                                        return;

                                    default:
                                        break;
                                }
                            }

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
     * With mustSyncCheck, a sync is done first and only the lists it flags as changed are fetched.
     * Without it, the member list is fetched directly and always with retry enabled, whatever
     * isRetry is.
     */
    public void requestMemberList(final boolean isRetry, final SendCallback sendCallback, boolean mustSyncCheck) {
        if (LOG) Logger.d(TAG, "requestMemberList");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 1, -4006), false);
            if (sendCallback != null) {
                // -4006 is reported when there is no complete login (see isLogin()).
                sendCallback.onError("member", -4006);
            }

            return;
        }

        if (mustSyncCheck) {
            sendSyncServer(false, new SendUseCase.SyncResponse() {
                @Override
                public void onSyncResponse(String tag, String userId, int updateList, int updateReq, int updateDel, int updateIm, int code, String prsVer,
                                           int updateChatRoomMemberInfo, int updateChatRoomInfo, int updateChatRoomMessage, int updateChatRoomRebuild) {
                    if (LOG) Logger.d(TAG, "onSyncResponse code = " + code);

                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 1, code),
                            false);

                    if (monitor != null) {
                        monitor.onStateChanged("member", null, code);
                    }

                    if (code == 0) {
                        if (updateList > 0) {
                            // The same callback goes to every request that runs here.
                            sendMemberListReq(isRetry, sendCallback);
                        }

                        if (updateReq > 0) {
                            sendRequestListReq(isRetry, sendCallback);
                        }

                        // onSuccess("member") fires here only when no deletions are pending.
                        // Otherwise the callback is left to the delete-list request. With nothing
                        // changed at all, this branch still reports success.
                        if (updateDel > 0) {
                            sendDeleteListReq(isRetry, sendCallback);
                        } else {
                            if (sendCallback != null) {
                                sendCallback.onSuccess("member");
                            }
                        }

                    } else {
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
                                            requestMemberList(false, sendCallback, true);
                                            return;

                                        default:
                                            break;
                                    }
                                }

                                if (sendCallback != null) {
                                    // Sync errors are always reported under the tag "member". Send
                                    // errors further down keep the tag they came with.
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
            sendMemberListReq(true, sendCallback);
        }
    }

    /**
     * sendCallback must not be null: unlike the other methods, it is used here without a check.
     */
    public void addMemberRes(final String tag, final RequestInfo requestInfo, final SendCallback sendCallback) {
        if (LOG) Logger.d(TAG, "addMemberRes userId = " + requestInfo.getUserId());

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 3, -4006), false);
            sendCallback.onError("member_add", -4006);
            return;
        }

        final int ownType = PresenceUtils.getUserType(requestInfo.getStatus());

        // The JSON is built before the status is checked, so it is built even when no request
        // follows.
        JSONObject memberJson = JsonProtocolUtils.makeMemberAddJson(ownType,
                requestInfo.getUserId(),requestInfo.getName(), requestInfo.getCompanyCode(),
                loginInfo.getId(), loginInfo.getCompanyCode());

        // Status 1 sends a confirmation and status 2 a rejection. Any other status sends nothing
        // and calls no callback.
        if (requestInfo.getStatus() == 1) {
            final MemberInfo memberInfo = new MemberInfo(tag,
                    new UserInfo(requestInfo.getUserId(), requestInfo.getName(), 10, null));
            sendMemberAddConfirm(memberInfo, memberJson, sendCallback);

        } else if (requestInfo.getStatus() == 2) {
            sendMemberAddReject(requestInfo, memberJson, sendCallback);
        }
    }

}
