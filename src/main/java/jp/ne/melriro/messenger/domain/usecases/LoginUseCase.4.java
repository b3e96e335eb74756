package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues chat-room requests and the FCM test notice through sendUseCase. Each request method
 * reports back through SendCallback. The callback may be null, in which case results are only
 * logged.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {

    private static final String TAG = LoginUseCase.class.getSimpleName();

    /**
     * 送信処理のコールバックインターフェース
     */
    public interface SendCallback {
        /**
         * 成功用
         * @param tag 呼び出し元識別タグ
         */
        void onSuccess(String tag);

        /**
         * 失敗用
         * @param tag       呼び出し元識別タグ
         * @param errCode   エラーコード
         */
        void onError(String tag, int errCode);
    }

    private LoginInfo loginInfo;
    private MemberListInfo memberListInfo;
    private MessageListInfo messageListInfo;
    private Context context;
    private LoginStateMonitor monitor;
    private SendUseCase sendUseCase;

    public void createChatRoom(final String chatRoomName, final String reqKey,
                               List<MemberInfo> memberInfoList, final SendCallback sendCallback) {
        Logger.d(TAG, "createChatRoom");

        // When not logged in, the callback runs synchronously on the caller's thread with -4006,
        // and no request is built. The tag literal matches the one passed to sendHttpRequest, so
        // callers can handle both paths alike.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_chat_room_name, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_create", -4006);
            }
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);

        MemberInfo myInfo = new MemberInfo(null, getUserInfo());
        // The caller's list is changed in place: the own user is appended before the JSON is
        // built. A caller that reuses the list will see the extra entry.
        memberInfoList.add(myInfo);
        JSONObject jsonObject = JsonProtocolUtils.makeChatRoomCreateJson(
                loginInfo.getId(), chatRoomName, reqKey, memberInfoList);
        // The request number (50 here) also appears in the log lines of this method. Keep them the
        // same when changing it.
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
                            // Session info is updated before local state and the callback, so code
                            // started from onSuccess already runs with it.
                            updateSessionInfo(sessionId, prsVer);

                            List<MemberInfo> list = new ArrayList<>();
                            list.add(new MemberInfo(null, memberListInfo.getUserInfo()));
                            // The local room is created with an empty id, and only the own user is
                            // a member. The members sent in the request are not added here.
                            messageListInfo.createChatRoom("", reqKey, chatRoomName, list);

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
                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 50, errCode), false);
                        if (sendCallback != null) {
                            sendCallback.onError(tag, errCode);
                        }
                    }
                });
    }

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
        // The room id comes from talkRoomInfo, so talkRoomInfo must not be null. Only the given
        // members are sent, not the own user.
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
        // This TalkRoomInfo only carries id and name into the JSON. Its other fields are null.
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

                            // The message list is stored after the session update and before
                            // onSuccess. The new name travels only in the request; this method
                            // does not change the stored room name itself.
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

    public void withdrawalChatRoom(final String chatRoomId, final String reqKey, final SendCallback sendCallback) {
        Logger.d(TAG, "withdrawalChatRoom");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 53, -4006), false);
            if (sendCallback != null) {
                sendCallback.onError("chat_room_withdrawal", -4006);
            }
            return;
        }

        TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(chatRoomId);
        // If this user owns a conference that is still running in the room (state 1), the
        // conference is ended first and the withdrawal is started again from the top. The second
        // pass repeats the login and conference checks before any withdrawal request is sent.
        if (talkRoomInfo != null && talkRoomInfo.getConferenceState() == 1 &&
                talkRoomInfo.getConfRoomInfo().getOwnerId().equals(getUserInfo().getId())) {
            // Ending the conference is a separate request. The withdrawal only continues when it
            // succeeds.
            endWebConf(talkRoomInfo, new LoginUseCase.SendCallback() {
                @Override
                public void onSuccess(String tag) {
                    withdrawalChatRoom(chatRoomId, reqKey, sendCallback);
                }

                @Override
                public void onError(String tag, int errCode) {
                    Logger.d(TAG, "onSendError tag = " + tag +
                            " errCode = " + errCode);
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 57, errCode), false);
                    // On this path onError receives the tag from endWebConf, not
                    // "chat_room_withdrawal". The log line uses request number 57 instead of 53.
                    if (sendCallback != null) {
                        sendCallback.onError(tag, errCode);
                    }
                }
            });
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        // The request names this user as the one leaving the room given by chatRoomId.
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

                            // The room is removed before saving, so the stored list no longer
                            // contains it.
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
     * Requests the room list. On success only the session info is updated here. The callback
     * receives just the tag, not the list.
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
     * Requests details of one room. On success only the session info is updated here before
     * onSuccess runs.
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
                            // A failure that comes back after the session is no longer logged in
                            // is reported as -4006 with the fixed tag. handlePreMobError is
                            // skipped for it.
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
     * Timestamp code of the latest test notice. Each call overwrites it.
     */
    private String fcmTestCode;
    /**
     * Sends a test push-notice request carrying a timestamp code, and reports the result to the
     * monitor. It has no caller callback; failures end in handlePreMobError or a login mode
     * change.
     */
    public void sendFcmTest(final boolean isRetry) {
        Logger.d(TAG, "sendFcmTest");

        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 22, -4006), false);
            return;
        }

        // Without an FCM token no test is sent. The login mode is switched to 1 instead.
        if (TextUtils.isEmpty(loginInfo.getFcmToken())) {
            changeLoginMode(1);
            return;
        }

        String myIpAddr = NetworkUtils.getIpAddress(context);
        JSONObject jsonObject = new JSONObject();
        try {
            // The pattern gives a 17-digit code: 4 digits of year, 2 each of month, day, hour,
            // minute and second, then 3 of milliseconds. Two sends within the same millisecond get
            // the same code.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", AppModule.getLocale());
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            // fcmTestCode is assigned before put runs, so it holds the new code even if put
            // throws. In that case the request still goes out, with an empty JSON object.
            jsonObject.put("test_code", fcmTestCode = date);
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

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

                // The monitor hears every response before the retry decision. A call that resends
                // can therefore report "test" twice, once per attempt.
                if (monitor != null) {
                    monitor.onStateChanged("test", null, code);
                }

                if (code == 0) {
                    updateSessionInfo(sessionId, prsVer);
                } else {
                    // Only a call made with isRetry true may resend, and the resend passes false.
                    // A listed code therefore causes at most one extra request. The return skips
                    // handlePreMobError for the first failure, so only the final outcome reaches
                    // it. Codes not listed go straight to handlePreMobError.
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
                                // The resend runs the login and FCM token checks again and builds
                                // a fresh timestamp. That replaces fcmTestCode, so only the newest
                                // test code is kept.
                                sendFcmTest(false);
                                return;
                        }
                    }

                    // No callback is passed for the test request, so handlePreMobError gets null.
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

                // Any send failure switches the login mode to 1. Send errors are never retried,
                // unlike response codes.
                changeLoginMode(1);
            }
        });
    }

}
