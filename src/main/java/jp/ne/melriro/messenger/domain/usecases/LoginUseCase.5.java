package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LiveOnUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import jp.ne.melriro.messenger.presentation.monitor.UrlEventMonitor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the login session state (login info, member list, message list) and reports results
 * through SendCallback, whose tag names the operation, such as "logout" or "check_server".
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG = LoginUseCase.class.getSimpleName();

    public interface SendCallback {
        void onSuccess(String tag);

        void onError(String tag, int errCode);
    }

    private SendUseCase sendUseCase;
    private UpdateUseCase updateUseCase;
    private RepositoryManager repositoryManager;
    private Context context;
    private LoginInfo loginInfo;
    private LoginStateMonitor monitor;

    private MemberListInfo memberListInfo;
    private MessageListInfo messageListInfo;
    private LoginInputInfo m_loginInputInfo;

    /**
     * Logs out. If not logged in, it reports success at once without contacting the server. When
     * byUser is true, it sends a logout request; otherwise it only clears local login data.
     */
    public void logout(boolean byUser, SendCallback sendCallback) {
        Logger.d(TAG, "logout");

        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onSuccess("logout");
            }

            return;
        }

        // Cancels every pending request, not only "sync". The update use case is stopped and
        // dropped before the request is sent, so it stays gone even if the server logout fails.
        sendUseCase.cancelHttpRequest();
        if (updateUseCase != null) {
            updateUseCase.stop();
            updateUseCase = null;
        }

        if (byUser) {
            String ipAddr = NetworkUtils.getIpAddress(context);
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
                            // The monitor hears every result code, before the split into success
                            // and error.
                            if (monitor != null) {
                                monitor.onStateChanged("logout", null, resultCode);
                            }
                            // Local login data is cleared only on result code 0.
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
                                // These result codes are reported as success, but resetLoginData
                                // is not called, so the local login data is kept.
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
            // A logout not made by the user never reaches the server. It is also the path taken
            // for session notifications whose session matches.
            resetLoginData();
            if (sendCallback != null) {
                sendCallback.onSuccess("logout");
            }
        }
    }

    /**
     * Switches the access URL. An empty URL fails with -5011. The current URL succeeds with no
     * request and no UrlEventMonitor event. The default and entry URLs are stored without a check.
     * Any other URL is stored only after the server check passes.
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
            loginInfo.setUrl(url);
            saveLoginInfo();

            if (sendCallback != null) {
                sendCallback.onSuccess("check_server");
            }

            EventBus.getDefault().post(new UrlEventMonitor(url));

            return;
        }

        String httpRequest = RequestUtils.makeCheckServerRequest(url);
        sendUseCase.sendHttpRequest(context, httpRequest, "check_server",
                new SendUseCase.LoadResponse() {
                    @Override
                    public void onData(String mode, String data) {
                        Logger.d(TAG, "check server onData tag = " + mode + " data = " + data);
                        // The response body must contain this fixed marker text. Otherwise the URL
                        // is left unchanged and -6001 is reported.
                        if (data.contains("LIVEONVISUALCOMMUNICATIONSYSTEMCOPYRIGHT2004JAPANMEDIASYSTEMSCORP")) {
                            loginInfo.setUrl(url);
                            saveLoginInfo();

                            if (sendCallback != null) {
                                sendCallback.onSuccess(mode);
                            }

                            // The event is posted after the callback, and only when the URL was
                            // stored.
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
     * Does nothing unless logged in. It updates the name in the member list, the login info, the
     * server status and the stored login input, in that order.
     */
    public void updateUserInfo(UserInfo userInfo) {
        Logger.d(TAG, "updateUserInfo");
        if (!isLogin()) {
            return;
        }

        memberListInfo.setUserInfo(userInfo);
        saveMemberListInfo();

        loginInfo.setName(userInfo.getName());
        saveLoginInfo();

        // サーバのユーザ情報を更新する
        sendStatusInfo(null);

        // The stored login inputs are keyed by access URL. Only an existing entry for the current
        // URL is updated, and none is created.
        Map<String, LoginInputInfo> login = repositoryManager.loadLoginInputInfo();
        m_loginInputInfo = login.get(loginInfo.getUrl());
        if (m_loginInputInfo != null) {
            m_loginInputInfo.setName(userInfo.getName());

            login.put(loginInfo.getUrl(), m_loginInputInfo);
            repositoryManager.saveLoginInputInfo(login);
        }
    }

    /**
     * With sendToServer set, the list is only sent, and memberListInfo is not changed here.
     * Without it, the list is stored locally and the server is not told.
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
            memberListInfo.setMemberList(groupList);
            saveMemberListInfo();
        }
    }

    public void updateMemberListInfo(MemberListInfo listInfo) {
        if (listInfo == null) {
            return;
        }

        memberListInfo = listInfo;
        saveMemberListInfo();
    }

    /**
     * The group is removed from the clone, not from memberListInfo, and the clone's list is what
     * gets sent.
     */
    public void deleteGroup(String groupName, SendCallback sendCallback) {
        MemberListInfo list = memberListInfo.clone();
        list.deleteGroup(groupName);

        sendChangeMemberList(list.getMemberList(), sendCallback);
    }

    public void updateMessageListInfo(MessageListInfo listInfo) {
        messageListInfo = listInfo;
        saveMessageListInfo();

        if (monitor != null) {
            monitor.onMessageUpdate(messageListInfo);
        }
    }

    /**
     * An unknown messageId fails with -4001 under the tag "send_message". The room is removed
     * locally only after the server accepts the leave message.
     */
    public void deleteTalkRoom(String messageId, SendCallback sendCallback) {
        TalkRoomInfo talkRoom = messageListInfo.getTalkRoomInfo(messageId);
        if (talkRoom == null) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -4001);
            }

            return;
        }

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
     * Looks the room up by id in the current list rather than using the object passed in. Nothing
     * is sorted, saved or reported when setConfirmed returns false.
     */
    public void onConfirmedMessage(TalkRoomInfo talkRoom) {
        TalkRoomInfo info = messageListInfo.getTalkRoomInfo(talkRoom.getId());
        if (info == null) {
            return;
        }

        if (!info.setConfirmed()) {
            return;
        }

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
     * Acts only while the update status is 2, and cancels only "sync" requests. The updateUseCase
     * reference is kept, unlike in logout.
     */
    public void stopAutoUpdate() {
        if (updateUseCase != null) {
            if (updateUseCase.getStatus() == 2) {
                if (sendUseCase != null) {
                    sendUseCase.cancelHttpRequest("sync");
                }

                updateUseCase.stop();
                updateUseCase.setUpdateProcessListener(null);
            }
        }
    }

    /**
     * Cancels all requests in every case, but stops updates only while the status is 2.
     */
    public void close() {
        if (sendUseCase != null) {
            sendUseCase.cancelHttpRequest();
        }

        if (updateUseCase != null) {
            if (updateUseCase.getStatus() == 2) {
                updateUseCase.stop();
                updateUseCase.setUpdateProcessListener(null);
            }
        }
    }

    /**
     * Needs a "message" entry that parses as JSON; otherwise the notification is dropped. A "type"
     * other than the three handled ones is ignored.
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

        if (decodeData == null) {
            return;
        }

        String type = bundle.getString("type");
        if ("notification".equals(type)) {
            analyzeFcmNotification(decodeData);
        } else if ("data".equals(type)) {
            analyzeFcmData(decodeData);
        } else if ("my_token".equals(type)) {
            checkNotificationToken(false);
        }
    }

    /**
     * Login mode 1 is set whether or not a token exists, but the FCM test is sent only with a
     * non-empty token. The stored token must not be null, because equals is called on it.
     */
    public void checkNotificationToken(boolean byUser) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            changeLoginMode(1);

            return;
        }

        // The token is saved only when it has changed, which avoids a write on every check.
        if (!(loginInfo.getFcmToken().equals(token))) {
            loginInfo.setFcmToken(token);
            saveLoginInfo();
        }

        changeLoginMode(1);
        sendFcmTest(byUser);
    }

    /**
     * The event stays -1 when "event" is missing, which leads to the default branch. Because one
     * try block covers both, a missing "event" also leaves msg null. A missing "session" leaves
     * session null, so events 30, 33 and 35 then do nothing.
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
            session = LiveOnUtils.urlDecode(session);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        switch (event) {
            case 7:
                Logger.d(TAG, "receiveNotification Message");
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

                analyzeTestNotice(msg);
                break;
            case 30:
                Logger.d(TAG, "receiveNotification ID robbed");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_using_same_user_id), false);

                // Events 30, 33 and 35 apply only to the current session. A notice for another
                // session is skipped entirely, including the monitor callback.
                if (!loginInfo.getSessionId().equals(session)) {
                    break;
                } else {
                    // Passing false clears the local data without a server request, since the
                    // server already ended this session.
                    logout(false, null);
                }

                if (monitor != null) {
                    monitor.onSessionError(-4008);
                }
                break;
            case 31:
                Logger.d(TAG, "receiveNotification Member add");
                if (msg != null) {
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

                            RequestInfo requestInfo = JsonProtocolUtils.convertToRequestInfo(msg);
                            String requestUserId = requestInfo.getUserId();
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                            AppModule.getStr(R.string.log_received_accepted_add_member, requestUserId),
                                            false);
                            processMemberAddRequest(requestInfo);
                            // After the add request is handled, the request list is fetched again.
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
                // msg may be null here when parsing failed. The case stops when no user info
                // results.
                UserInfo userInfo = JsonProtocolUtils.convertToUserInfo(msg);

                if (userInfo == null) {
                    break;
                }

                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_received_changed_member_status, userInfo.getId()), false);

                memberListInfo.updateMember(userInfo);
                saveMemberListInfo();

                // Every talk room that contains this member gets the new info. The message list is
                // saved even when no room matched.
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

                if (!loginInfo.getSessionId().equals(session)) {
                    break;
                } else {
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
                // The delete list is requested even when msg or "dst_user_id" is missing, because
                // the id is only written to the log.
                sendDeleteListReq(true, null);
                if (monitor != null) {
                    monitor.onStateChanged("FCM data メンバー削除", null, event);
                }
                break;

            case 35:
                Logger.d(TAG, "receiveNotification Logoff");

                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_logout,
                        JsonProtocolUtils.convertToLogoffJson(msg)), false);

                if (!loginInfo.getSessionId().equals(session)) {
                    break;
                } else {
                    logout(false, null);
                }

                // The session error is reported only when msg exists, because its code comes from
                // msg.
                if (monitor != null && msg != null) {
                    monitor.onSessionError(JsonProtocolUtils.convertToLogoffJson(msg));
                }
                break;
            case 36:
                // Events 36, 37 and 38 carry no data that is used here; each one only triggers a
                // fresh request for the matching chat room information.
                Logger.d(TAG, "receiveNotification チャットルームメンバー関連情報通知(36)");
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_received_change_chat_room_member), false);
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
}
