package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.text.TextUtils;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the data requests made during and after login. Every request is built from the current
 * loginInfo (URL, ID, password, session ID) plus the device IP address, so loginInfo must be set
 * before any send method runs.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG = LoginUseCase.class.getSimpleName();

    private SendUseCase sendUseCase;
    private Context context;
    private LoginStateMonitor monitor;

    private LoginInfo loginInfo;
    private MemberListInfo memberListInfo;
    private MessageListInfo messageListInfo;

    private String fcmTestCode;

    /**
     * Result of one request chain. prsVer is passed through from the server response or the send
     * error; errCode is given only on failure.
     */
    public interface SendCallback {
        void onSuccess(String prsVer);
        void onError(String prsVer, int errCode);
    }

    //  FCMの通知を判定
    private void analyzeFcmNotification(JSONObject notification) {
        Logger.d(TAG, "analyzeFcmNotification notification = " + notification);

        // Stays null when the notification has no "tag" field. The JSONException is only logged,
        // and the notification is then ignored.
        String tag = null;
        try {
            tag = notification.getString("tag");
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        if (tag != null) {
            // The monitor hears about every tagged notification, including ones nothing below
            // matches. It gets no mode and code 0.
            if (monitor != null) {
                monitor.onStateChanged("FCM notification " + tag, null, 0);
            }

            // Matching uses contains(), so a tag with other text around these keywords still
            // matches.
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
                // A room not yet known locally is treated like a unicast room, so an unseen room
                // still triggers a message fetch.
                if (roomInfo == null) {
                    requestMessage(true, null, false, true);
                } else if (roomInfo.getType() == 0) {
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
            Logger.d(TAG, "テスト通知受信 通常モード切り替え");
            changeLoginMode(0);
        } else {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_test_notification), false);
        }
    }

    /**
     * isRetry is not used for the send itself, which always passes true. It is only forwarded to
     * processMemberReqResponse.
     */
    private void sendMemberListReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        // The request number given to makeGetDataRequest is repeated in the INF and ERR log lines
        // of each send method. Keep them equal when changing one.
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

                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    /**
     * isNotification is passed unchanged to processMessageReqResponse. analyzeFcmNotification
     * always sets it to true.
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
                // Unlike the other list requests, a failed message list fetch is also reported to
                // the monitor.
                if (monitor != null) monitor.onStateChanged(prsVer, mode, errCode);

                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }

    private void sendSyncServer(boolean isRetry, SendUseCase.SyncResponse syncResponse) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        // The sync request is the only one here that carries the FCM token.
        String requestData = RequestUtils.makeSyncRequest(loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getSessionId(), loginInfo.getFcmToken(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_sync, 20), false);

        // Cancelled by the same "sync" tag used below, so a new sync is not sent alongside an
        // earlier one under that tag.
        sendUseCase.cancelHttpRequest("sync");
        // Unlike the list fetches, the retry flag here comes from the caller.
        sendUseCase.sendHttpRequest(context, requestData, "sync", null, null, isRetry, syncResponse);
    }

    private void sendRequestListReq(boolean isRetry, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestData = RequestUtils.makeGetDataRequest(25, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress);

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_member, AppModule.getStr(R.string.log_value_accept), 25),false);

        // The request, delete and chat room fetches (25, 26, 60 to 63) are sent with retry off.
        // The member and message lists (1, 21) are sent with retry on.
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
     * The prepared URL is sent as the request data, together with a presence value and the
     * caller's retry flag.
     */
    private void send(String url, String tag, String presence, boolean isRetry, SendUseCase.HttpResponse httpResponse) {
        sendUseCase.sendHttpRequest(context, url, tag, presence, null, isRetry, httpResponse);
    }

    /**
     * The steps run in a fixed order. The new member list, with memberInfo added, is sent first.
     * The add confirmation (request 3) goes out only after that step succeeds.
     */
    private void sendMemberAddConfirm(final MemberInfo memberInfo, JSONObject json, final SendCallback sendCallback) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        String requestUrl = RequestUtils.makeNormalRequest(3, loginInfo.getUrl(), loginInfo.getId(),
                loginInfo.getPassword(), loginInfo.getSessionId(), ipAddress, json);

        // The proposed list is built on clone() rather than on memberListInfo. memberListInfo
        // itself is edited only in the code 0 branch below.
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

                        // Code 0 is success. The session ID and presence from the response go to
                        // updateSessionInfo before the member list is touched.
                        if (code == 0) {
                            updateSessionInfo(sessionId, presence);

                            // The pending request for this user is removed before the user is
                            // added. The list is saved only after both edits.
                            memberListInfo.deleteRequest(memberInfo.getUserInfo().getId());
                            memberListInfo.addMember(memberInfo);
                            saveMemberListInfo();

                            if (sendCallback != null) sendCallback.onSuccess(prsVer);
                        } else {
                            // Any nonzero code goes to handlePreMobError, which also receives the
                            // caller's callback.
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

                // This is logged as request 2 because the failure comes from the member list
                // change step, not from request 3.
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 2, errCode), false);

                if (sendCallback != null) sendCallback.onError(prsVer, errCode);
            }
        });
    }
}
