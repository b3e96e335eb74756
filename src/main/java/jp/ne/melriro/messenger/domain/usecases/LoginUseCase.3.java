package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import java.util.HashMap;
import java.util.List;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.domain.entities.ConferenceInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LiveOnUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONObject;

/**
 * Use cases for a logged-in session: sync, message fetch, sending and conference start/enter/end.
 * Public operations first check isLogin() and report -4006 through the callback when there is no
 * session. Each server reply is passed to the monitor, when one is set, before the caller's
 * callback.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG;

    /**
     * The type argument is the request tag, such as "message", "status" or "send_liveon". It is
     * not always the tag the caller started with.
     */
    public interface SendCallback {
        void onSuccess(String type);

        void onError(String type, int error);
    }

    public interface LiveOnCallback {
        void onSuccess(Uri uri);

        void onError(int error);
    }

    private LoginInfo loginInfo;
    private Context context;
    private SendUseCase sendUseCase;
    private MessageListInfo messageListInfo;
    private LoginStateMonitor monitor;
    private MemberListInfo memberListInfo;

    /**
     * With isExec true, a sync runs first and the message list is fetched only if the sync reports
     * messages. With isExec false, the list request is sent at once. sendCallback must be non-null
     * when there is no login, because that path calls it without a check.
     */
    public void requestMessage(final boolean isRetry, final SendCallback sendCallback, boolean isExec, final boolean isNotification) {
        Logger.d(TAG, "requestMessage");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR,
                             AppModule.getStr(R.string.log_err_req_send, 21, -4006),
                             false);
            sendCallback.onError("message", -4006);
            return;
        }

        if (isExec) {
            sendSyncServer(false, new SendUseCase.SyncResponse() {
                @Override
                public void onSyncResponse(String type, String sessionId, int messageCount, int memberCount, int talkRoomCount, int unreadCount, int maxSize, String talkId, int kind, int messageType, int chatRoomMessageCount, int chatRoomUnreadCount) {
                    // maxSize carries the sync result code here. 0 means success; any other value
                    // goes to error handling.
                    Logger.d(TAG, "onSyncResponse code = " + maxSize);

                    LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                     AppModule.getStr(R.string.log_req_result, 20, maxSize),
                                     false);

                    // The monitor always gets the "member" tag here, whatever tag the sync used.
                    if (monitor != null) {
                        monitor.onStateChanged("member", null, maxSize);
                    }
                    if (maxSize == 0) {
                        // A successful sync with no messages ends at once with
                        // onSuccess("message"), and no list request is sent.
                        if (messageCount > 0) {

                            sendMessageListReq(isRetry, sendCallback, isNotification);
                        } else {
                            if (sendCallback != null) {
                                sendCallback.onSuccess("message");
                            }
                        }

                    } else {
                        // A success reported by handlePreMobError is ignored on this path. Only
                        // onError continues.
                        handlePreMobError("sync", null, maxSize, talkId, new SendCallback() {
                            @Override
                            public void onSuccess(String type) {

                            }

                            @Override
                            public void onError(String type, int errCode) {
                                // The retry passes isRetry=false, so a failing sync is retried at
                                // most once and the second failure reaches the caller.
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
                                            requestMessage(false, sendCallback, true, isNotification);
                                            return;
                                    }
                                }
                                if (sendCallback != null) {
                                    // Errors from the sync result are reported under the tag
                                    // "member", not "message".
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
            sendMessageListReq(isRetry, sendCallback, isNotification);
        }
    }

    /**
     * Same flow as requestMessage, but it checks chatRoomMessageCount instead of messageCount and
     * fetches chat-room messages. A missing login is not written to the log here.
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
                        // Only the chat-room count decides whether a fetch follows; messageCount
                        // is not looked at.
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
                                            // The retry passes isRetry=false, so this happens at
                                            // most once.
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
     * The message is stored locally before it is sent, so it stays in the talk room even if
     * sending fails. An empty or null message is still sent, but it is not added to the room.
     */
    public void sendMessage(Protocol.PRS_MESSAGE_TYPE protocolType, String talkRoomId,
                            List<MemberInfo> memberList, String message, SendCallback sendCallback) {

        Logger.d(TAG, "sendMessage");

        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -4006);
            }
            return;
        }
        // The length limit is counted in bytes, not characters. A null message skips the check.
        if ((message != null) && PresenceUtils.isOverWordCountByte(message, 1500)) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -5012);
            }
            return;
        }

        MessageInfo messageInfo;

        // The room's members are updated if the room exists; otherwise a direct-message room is
        // created. This must happen before addMessage so the room is there to hold the message.
        if (messageListInfo.isExistTalkRoom(talkRoomId)) {
            messageListInfo.getTalkRoomInfo(talkRoomId).updateMember(loginInfo.getId(), loginInfo.getName(), memberList);
        } else {
            messageListInfo.createDirectMessage(loginInfo.getId(), loginInfo.getName(), talkRoomId, memberList);
        }

        int messageType = PresenceUtils.getMessageDataType(true, protocolType);
        // A new message starts with status 0.
        messageInfo = new MessageInfo(loginInfo.getId(), loginInfo.getName(), message, messageType, 0);

        if (!TextUtils.isEmpty(message)) {
            messageListInfo.addMessage(talkRoomId, messageInfo);
        }
        saveMessageListInfo();

        sendMessageData(protocolType, talkRoomId, memberList, messageInfo, true, sendCallback);
    }

    /**
     * Only types 2 (conference) and 0 are resent. Any other type returns without calling
     * sendCallback. A null message at index gives -4001.
     */
    public void retrySend(TalkRoomInfo info, int index, SendCallback sendCallback) {
        final MessageInfo messageInfo = info.getMessage(index);
        if (messageInfo == null) {
            if (sendCallback != null) {
                sendCallback.onError("send_message", -4001);
            }
            return;
        }

        if (messageInfo.getType() == 2) {
            ConferenceInfo conferenceInfo = info.getConfRoomInfo();
            if (conferenceInfo == null) {
                if (sendCallback != null) {
                    sendCallback.onError("send_message", -4001);
                }
                return;
            }

            // A non-zero code from the member check is passed to the caller unchanged.
            int code = PresenceUtils.checkTalkMemberExists(info, memberListInfo);
            if (code != 0) {
                if (sendCallback != null) {
                    sendCallback.onError("send_message", code);
                }
                return;
            }

            int currentState = info.getConferenceState();
            // Conference state 1 refuses the retry with -6004.
            if (currentState == 1) {
                if (sendCallback != null) {
                    sendCallback.onError("send_message", -6004);
                }
                return;
            }

            // The status and error code are reset so the message no longer shows its earlier
            // failure while the resend is in progress.
            messageInfo.setStatus(0);
            messageInfo.setErrorCode(0);
            // false marks this as a resend of an existing conference message rather than a new
            // one.
            sendStartWebConf(false, info, messageInfo, conferenceInfo, sendCallback);
        }
        if (messageInfo.getType() == 0) {
            messageInfo.setStatus(0);
            info.updateMessage();
            saveMessageListInfo();
            sendMessageData(PresenceUtils.getMessageProtocolType(messageInfo.getType()), info.getId(), info.getMember(), messageInfo, true, sendCallback);
        }
    }


    /**
     * index must point to the same message in talkRoomInfo and in the room held by
     * messageListInfo. The lookup uses one list and the removal uses the other. An index with no
     * message does nothing.
     */
    public void deleteMessage(TalkRoomInfo talkRoomInfo, int messageIndex) {
        MessageInfo messageInfo = talkRoomInfo.getMessage(messageIndex);
        if (messageInfo == null) {
            return;
        }

        // A type-2 message sent by this user with status 2 ends the conference room first, but
        // only when this user also owns the conference.
        if ((messageInfo.getType() == 2) && (messageInfo.getOwnerId().equals(loginInfo.getId())) && (messageInfo.getStatus() == 2)) {
            ConferenceInfo conferenceInfo = talkRoomInfo.getConfRoomInfo();
            if (conferenceInfo.getOwnerId().equals(loginInfo.getId())) {
                messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).endConfRoom(messageInfo.getOwnerId());
            }
        }

        // The change is saved right after the removal, so the deletion is kept.
        messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).getMessages().remove(messageIndex);
        saveMessageListInfo();
    }

    /**
     * A new conference owned by this user is started, together with a type-2 notice message.
     * sendCallback must be non-null when there is no login.
     */
    public void startWebConf(final TalkRoomInfo talkRoomInfo, int confRoomApplicationType, int mediaType, int audioType, final SendCallback sendCallback) {
        Logger.d(TAG, "sendLiveOn");

        if (!isLogin()) {
            sendCallback.onError("send_liveon", -4006);
            return;
        }

        MessageInfo messageInfo = new MessageInfo(loginInfo.getId(), loginInfo.getName(), LayoutUtils.getMessageCliche(loginInfo.getName(), 2), 2, 0);
        ConferenceInfo conferenceInfo = new ConferenceInfo(loginInfo.getId(), loginInfo.getName(), confRoomApplicationType, mediaType, audioType);
        sendStartWebConf(true, talkRoomInfo, messageInfo, conferenceInfo, sendCallback);
    }

    /**
     * On success the caller gets a URI for the app scheme that carries the login credentials and
     * the company and class IDs from the server reply.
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

                int code = PresenceUtils.analyzeAcquireInfoResult(type, data);
                if (monitor != null) {
                    monitor.onStateChanged(type, null, code);
                }

                // This request reports success as 1, not 0 as the normal requests do.
                if (code == 1) {
                    HashMap<String, String> infoMap = PresenceUtils.convertInfoToMap(data);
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

    public void endWebConf(final TalkRoomInfo talkRoomInfo, final SendCallback sendCallback) {
        Logger.d(TAG, "sendLiveOn");

        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onError("send_liveon", -4006);
            }
            return;
        }

        if (!messageListInfo.isExistTalkRoom(talkRoomInfo.getId())) {
            if (sendCallback != null) {
                sendCallback.onError("send_liveon", -4001);
            }
            return;
        }

        // A room with no conference has nothing to end, so it is reported as -4001, the same as a
        // missing room.
        if (talkRoomInfo.getConfRoomInfo() == null) {
            if (sendCallback != null) {
                sendCallback.onError("send_liveon", -4001);
            }
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);
        JSONObject data = JsonProtocolUtils.makeLiveOnJson(Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_STOP, memberListInfo.getUserInfo(), talkRoomInfo.getType(), talkRoomInfo.getId(), talkRoomInfo.getConfRoomInfo().getRoomId(), talkRoomInfo.getMember());

        // Room type 0 uses request 9; every other room type uses 57. The same number is used as
        // the event code in the logs.
        int requestType = (talkRoomInfo.getType() == 0) ? 9 : 57;
        String message = RequestUtils.makeNormalRequest(requestType, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress, data);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                AppModule.getStr(
                        requestType == 9 ? R.string.log_req_web_conf : R.string.log_req_chat_room_web_conf,
                        AppModule.getStr(R.string.log_value_end),
                        requestType),
                false);
        // A final copy so the anonymous callback can log the request number.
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
                    // Session data is updated before the room changes are saved, so later requests
                    // use the new session.
                    updateSessionInfo(sessionId, prsVer);

                    // The end notice is type 3 and is stored with status 1, since the server has
                    // already accepted it.
                    MessageInfo messageInfo = new MessageInfo(loginInfo.getId(), loginInfo.getName(), LayoutUtils.getMessageCliche(loginInfo.getName(), 3), 3, 0);
                    messageInfo.setStatus(1);
                    messageListInfo.getTalkRoomInfo(talkRoomInfo.getId()).addMessage(messageInfo);
                    // The owner ID is read from the talkRoomInfo passed in, not from the stored
                    // room.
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
        // With no member list held yet, getMemberListInfo() is called before the user info is read
        // from it.
        if (memberListInfo == null) {
            getMemberListInfo();
        }
        JSONObject data = JsonProtocolUtils.makeStatusInfoJson(memberListInfo.getUserInfo());
        String message = RequestUtils.makeNormalRequest(6, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress, data);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                AppModule.getStr(R.string.log_req_change_status, 6),
                false);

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
                // Only code 0 is success. Any other code goes to handlePreMobError, which decides
                // what the callback receives.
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
}
