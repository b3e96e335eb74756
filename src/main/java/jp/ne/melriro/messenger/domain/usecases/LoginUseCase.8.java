package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Arrays;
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
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs login and server requests for the session held in loginInfo. It is its own update listener,
 * which it passes to AppModule.getUpdateUseCase.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG = LoginUseCase.class.getSimpleName();
    private LoginInputInfo m_loginInputInfo;
    private MemberListInfo memberListInfo;
    private MessageListInfo messageListInfo;
    private Context context;
    private LoginStateMonitor monitor;
    private UpdateUseCase updateUseCase;
    private RepositoryManager repositoryManager;
    private LoginInfo loginInfo;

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

    // 汎用送信コールバック
    public interface SendCallback {
        /**
         * 送信成功
         * @param tag 各種リクエストのタグ
         */
        void onSuccess(String tag);

        /**
         * エラー発生
         * @param tag 各種リクエストのタグ
         * @param errCode エラーコード
         */
        void onError(String tag, int errCode);
    }

//============================== OTHER ==============================//
        
    // ライブオンデータ送信
    private void sendLiveOnData(Protocol.PRS_LIVEON_TYPE liveOnType,
                                String trId,
                                List<MemberInfo> members,
                                final MessageInfo messageInfo,
                                final ConferenceInfo conference,
                                final SendCallback cb) {
        // An unknown room id fails with -4001, reported under the tag send_message, and nothing is
        // sent.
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
        // conference is dereferenced without a check, so it must not be null.
        json = JsonProtocolUtils.makeLiveOnJson(liveOnType,
                memberListInfo.getUserInfo(),
                tempTalkRoomInfo.getType(),
                tempTalkRoomInfo.getId(),
                conference.getRoomId(),
                members);


        int reqId;
        // Type 0 rooms use request 9 and other rooms use 57. The same id is used as the event code
        // in the logs.
        if (tempTalkRoomInfo.getType() == 0) {
            reqId = 9;
        } else {
            reqId = 57;
        }

        String data = RequestUtils.makeNormalRequest(reqId, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getSessionId(), ip, json);

        // Copied to a final local so the anonymous callback below can log it.
        final int eventCode = reqId;
        LogUtil.writeLog(Constants.LOG_LEVEL.INF
                    , AppModule.getStr(reqId == 9 ? R.string.log_req_web_conf : R.string.log_req_chat_room_web_conf
                    , AppModule.getStr(R.string.log_value_start), reqId), false);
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

                    // On success a given message is marked with status 1 and the message list is
                    // saved.
                    if (messageInfo != null) {
                        messageInfo.setStatus(1);
                        tempTalkRoomInfo.updateMessage();
                        saveMessageListInfo();
                    }
                    if (cb != null) {
                        cb.onSuccess(tag);
                    }
                } else {
                    // On a server error only messages of type 2 are marked with status 2; other
                    // types keep their status.
                    if (messageInfo != null) {
                        if (messageInfo.getType() == 2) {
                            messageInfo.setStatus(2);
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

                // A transport error does not go through handlePreMobError, so there is no version
                // check and no logout here. cb receives errCode directly.
                if (messageInfo != null) {
                    if (messageInfo.getType() == 2) {
                        messageInfo.setStatus(2);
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
        // Checks run in the order url, id, password, and the first failure wins. For example, an
        // empty url and an empty id give -5001. The byte limits are 47, 30 and 47. It returns 0
        // only when every check passes.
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
        // This is a no-op when not logged in. The mode is saved and the monitor told before
        // updates start or stop.
        if (!isLogin()) {
            return;
        }

        loginInfo.setLoginMode(mode);
        saveLoginInfo();
        if (monitor != null) {
            monitor.onChangeLoginMode(mode);
        }

        // Created lazily on the first mode change, with this class as its listener.
        if (updateUseCase == null) {
            updateUseCase = AppModule.getUpdateUseCase(this);
        }

        // Mode 1 starts automatic updates and mode 0 stops them. Other values are still saved but
        // neither start nor stop anything.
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

    private void saveLoginInfo() {
        repositoryManager.saveLoginData(loginInfo);
        if (monitor != null) {
            monitor.onChangeLoginInfo(loginInfo);
        }
    }

    private void saveRelatedLogin(HashMap<String, String> relatedLogin) {
        repositoryManager.saveRelatedLoginData(relatedLogin);
    }

    private void saveMemberListInfo() {
        repositoryManager.saveMemberData(memberListInfo);
        if (monitor != null) {
            monitor.onMemberUpdate(memberListInfo);
        }
    }

    private void saveMessageListInfo() {
        // Messages are stored under url and id joined with no separator. For example, url "a" and
        // id "b" give the key "ab".
        repositoryManager.saveMessageData(loginInfo.getUrl() + loginInfo.getId(), messageListInfo);
        if (monitor != null) {
            monitor.onMessageUpdate(messageListInfo);
        }
    }

    private void saveSettingInfo(SettingInfo settingInfo) {
        repositoryManager.saveSettingData(settingInfo);
        if (monitor != null) {
            monitor.onSettingsUpdate(settingInfo);
        }
    }


    /**
     * cb.onError is always called first, before the version check or any logout, so the caller
     * hears about the error even when a logout follows.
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

        // Server codes are mapped to local session or system codes, and most of them log out
        // first. 332 is passed on unchanged. 311, 312 and 313 to 319 do not log out. Any other
        // code is reported through cb only.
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
                // This has no effect unless isLogin() holds, because changeLoginMode returns early
                // otherwise.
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
     * A request is rejected when outsiders are not accepted and it comes from outside, or when the
     * member_list_change_disable option is "1". Rejected requests are not stored.
     */
    private void processMemberAddRequest(RequestInfo request) {
        // メンバー追加が許可されていないものはリクエストをリジェクト
        if ((!getSettingInfo().isAcceptOutsider() && request.isOutSide())
                || "1".equals(JsonProtocolUtils.analyzeOptions("member_list_change_disable", getRelatedLoginData()))) {
            Logger.d(TAG, "processMemberAddRequest メンバー追加許可されてないので拒否応答送信");
            JSONObject addJson = JsonProtocolUtils.makeMemberAddJson(Protocol.PRS_USER_TYPE.ADD_USER_TYPE_REJECT, request.getUserId(),
                    request.getName(), request.getCompanyCode(), loginInfo.getId(), loginInfo.getCompanyCode());
            sendMemberAddReject(request, addJson, null);
            return;
        }

        // 既に追加済みなら即承認
        final MemberInfo addMember = memberListInfo.getMemberInfo(request.getUserId());
        // For someone who is already a member, the request is accepted at once into their current
        // group and is not stored.
        if (addMember != null) {
            Logger.d(TAG, "processMemberAddRequest メンバーが既に追加されているので許可応答送信");
            request.setStatus(1);
            addMemberRes(addMember.getGroup(), request, null);
            return;
        }

        // リクエスト追加
        Logger.d(TAG, "processMemberAddRequest リクエストに追加");
        // Otherwise the request is stored in the member list and saved, which also notifies the
        // monitor.
        memberListInfo.addRequest(request);
        saveMemberListInfo();
    }


    private void processLoginResponse(String sessionId, int resultCode, String serverVer, final LoginCallback loginCallback) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF
                , AppModule.getStr(R.string.log_req_result, 0, resultCode), false);
        if (resultCode == 0) {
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

                    // Saved inputs are kept one per URL. A saved login replaces the entry for its
                    // URL, and an unsaved one removes it.
                    Map loginInputMap = repositoryManager.loadLoginInputInfo();
                    if (loginInputMap == null) {
                        loginInputMap = new HashMap<>();
                        Logger.d("processLoginResponse() create: LoginInputInfo Map");
                    }
                    if (m_loginInputInfo.isSaved()) {
                        Logger.d("processLoginResponse() save: LoginInputInfo url:" + loginInfo.getUrl() + " id:" + m_loginInputInfo.getId());
                        loginInputMap.put(loginInfo.getUrl(), m_loginInputInfo);
                    } else {
                        Logger.d("processLoginResponse() remove: LoginInputInfo url:" + loginInfo.getUrl() + " id:" + m_loginInputInfo.getId());
                        loginInputMap.remove(loginInfo.getUrl());
                    }
                    repositoryManager.saveLoginInputInfo(loginInputMap);

                    // Member details are only refreshed in talk rooms of type 0, and only for
                    // members listed in that room.
                    for (final TalkRoomInfo tempTalkRoomInfo : getMessageListInfo().getTalkRoomList()) {
                        if (tempTalkRoomInfo.getType() != 0) {
                            continue;
                        }

                        for (final MemberInfo temp : memberListInfo.getAllMember()) {
                            if (tempTalkRoomInfo.hasMember(temp.getUserInfo().getId()) == false) {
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
                    // The member list fetch failed after a successful login, so the stored login
                    // info is cleared and the whole login is reported as failed.
                    loginInfo.clear();
                    saveLoginInfo();
                    if (loginCallback != null) {
                        loginCallback.onLoginError(errCode);
                    }
                }
            }, false);
        } else {
            // When login fails, both the entered input and the login info are cleared before the
            // error is reported.
            m_loginInputInfo.clear();
            loginInfo.clear();
            saveLoginInfo();
            if (loginCallback != null) {
                loginCallback.onLoginError(resultCode);
            }
        }
    }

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
            // The session id is only saved when the server sent a non-empty one that differs,
            // which avoids a needless save and monitor event.
            if (!TextUtils.isEmpty(sessionId) && !sessionId.equals(loginInfo.getSessionId())) {
                loginInfo.setSessionId(sessionId);
                saveLoginInfo();
            }

            getMemberListInfo();

            List<GroupListInfo> groupList = new ArrayList<GroupListInfo>();
            if (groupArray != null && groupArray.length() > 0) {
                // This one-element list is an out-parameter that the converter can set. When it
                // comes back true, the merged list is sent back to the server.
                List<Boolean> isUpd = new ArrayList<>(Arrays.asList(new Boolean[]{false}));
                groupList = JsonProtocolUtils.convertToGroupList(memberListInfo.getMemberList(), groupArray, isUpd);
                memberListInfo.setMemberList(groupList);

                if (isUpd.get(0)) {
                    sendChangeMemberList(groupList, null);
                }
            } else {
                // An empty group array from the server keeps the local list as it is. A default
                // group is only added when the local list is empty too.
                if (memberListInfo.getMemberList().size() == 0) {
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
                                sendMemberListReq(false, cb);
                                return;
                            default:
                                break;
                        }
                    }

                    // On final failure the member list is never left empty; a default group is
                    // added if it has none.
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
}
