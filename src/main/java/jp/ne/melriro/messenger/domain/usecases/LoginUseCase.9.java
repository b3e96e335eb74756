package jp.ne.melriro.messenger.domain.usecases;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import org.json.JSONArray;

/**
 * Handles the server's responses to the requests of a login session. It merges each payload into
 * the held login, member and message data, saves what changed, and reports to the monitor and to
 * the per-request SendCallback.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG = LoginUseCase.class.getSimpleName();

    private LoginInfo loginInfo;
    private MemberListInfo memberListInfo;
    private MessageListInfo messageListInfo;
    private LoginStateMonitor monitor;
    private RepositoryManager repositoryManager;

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

        // State is reported for every result code, failures included, before the code is checked.
        if (monitor != null) {
            monitor.onStateChanged("message", null, code);
        }

        // Code 0 is success; any other code goes to error handling.
        if (code == 0) {
            //情報更新
            updateSessionInfo(sessionId, prsVer);
            if (messageJson != null) {
                // The merge needs an existing list to add to, so a missing one is loaded first.
                if (messageListInfo == null) {
                    messageListInfo = getMessageListInfo();
                }
                messageListInfo = JsonProtocolUtils.ConvertToMessageListInfo(loginInfo.getId(), loginInfo.getName(),
                        messageListInfo, messageJson, new JsonProtocolCallback.AnalyzeMessageReqRes() {
                            @Override
                            public void onNewMessage(String messageId, MessageInfo messageInfo) {
                                Logger.d(TAG, "onNewMessage messageId : " + messageId + " from : "
                                        + messageInfo.getOwnerName() + " message : " + messageInfo.getMessage());
                                // Messages without an id are logged but not passed to the monitor.
                                if (messageId != null && monitor != null) {
                                        monitor.onReceiveMessage(messageId, messageInfo, getSettingInfo(), isNotification);
                                }
                            }

                            @Override
                            public void onAddNewMember(String messageId, final List<MemberInfo> memberList) {
                                Logger.d(TAG, "onAddMember messageId : " + messageId);

                                // This runs while the conversion is still going on, so
                                // messageListInfo still holds the instance passed in. The field
                                // takes the returned list only after the call finishes.
                                TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(messageId);
                                // Start data is sent only for a room in conference state 1 whose
                                // conference owner is the logged-in user, so the owner alone
                                // announces the conference.
                                if ((talkRoomInfo != null) && (talkRoomInfo.getConferenceState() == 1)) {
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
                        // Saved once, after the whole batch is merged, rather than once per
                        // message.
                        saveMessageListInfo();

            }

            //コールバック
            if (sendCallback != null) {
                sendCallback.onSuccess("message");
            }
        } else {
            // Failures go through handlePreMobError. Its success path is empty, so if it reports
            // success, sendCallback gets no call at all for this request.
            handlePreMobError("message", null, code, prsVer, new SendCallback() {
                @Override
                public void onSuccess(String cmd) {
                }

                @Override
                public void onError(String cmd, int err) {
                        // Only a first attempt is retried. The resend passes false, so a second
                        // failure goes straight to sendCallback and each request is resent at most
                        // once.
                        if (isRetry) {
                            if (err == 201|| err == 202|| err == 203|| err == 211|| err == 204
                                    || err == 299
                                    || err == 399
                                    || err == 301|| err == 302|| err == 303
                                    || err == 351|| err == 352|| err == 353) {
                                Logger.d(TAG, "requestMessage \u518d\u9001\u4fe1");
                                requestMessage(false, sendCallback,
                                        false , true);
                                // Returning here keeps the first failure from reaching
                                // sendCallback, so the caller hears only the outcome of the
                                // resend.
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
            
                List<RequestInfo> requestList = JsonProtocolUtils.convertToRequestList(requestJson);

                //メンバー一覧を取得
                if (memberListInfo == null) {
                    // The member list is read in first when it is not held yet, before any request
                    // is handled.
                    getMemberListInfo();
                }

                // Requests are handled one by one in the order the server returned them.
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
                // Room joins are applied first. Withdrawals, member state changes and invite
                // failures follow on the same list, and one save below stores all of them.
                JsonProtocolUtils.convertToJoinMemberJson(loginInfo.getId(), loginInfo.getName(), memberInfoJson, messageListInfo, new JsonProtocolCallback.AnalyzeJoinChatRoomRes() {
                    @Override
                    public void onSuccessChatRoomCreate(TalkRoomInfo talkRoomInfo) {
                        monitor.onSuccessChatRoomCreate(talkRoomInfo);
                    }

                    @Override
                    public void onUpdateChatRoom(TalkRoomInfo talkRoomInfo, boolean isConferenceStarted) {
                        monitor.onUpdateChatRoom(talkRoomInfo, isConferenceStarted);
                        // Only a conference that started in this update is announced, and again
                        // only by its owner.
                        if (isConferenceStarted) {
                            //会議情報を送信
                            if (talkRoomInfo.getConferenceState() == 1) {
                                //自分がオーナーか確認
                                if (talkRoomInfo.getConfRoomInfo().getOwnerId().equals(loginInfo.getId())) {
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
                JsonProtocolUtils.convertToUpdateChatRoomJson(loginInfo.getId(), loginInfo.getName(), chatRoomInfoJson, messageListInfo);

                //エラーの通知
                List<Integer> errList = JsonProtocolUtils.convertToFailedCreateChatRoomJson(chatRoomInfoJson, messageListInfo);
                // Called for every payload received, whatever the list holds.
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

                            // Group messages take no action on new members; only the message
                            // response reacts to them.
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
     * Applies the server's list of rebuilt chat rooms: it drops local non-type-0 rooms the server
     * no longer lists, then asks for fresh info on every listed room.
     */
    private void processChatRoomRebuildInfoResponse(final boolean isRetry, String sessionId, int code, final JSONArray chatRoomRebuildJson, String prsVer, final SendCallback sendCallback) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 63, code), false);

        if (monitor != null) {
            monitor.onStateChanged("req_room_rebuild", null, code);
        }

        // While logged out, the response is dropped without touching the stored rooms. It is still
        // reported as success, so callers waiting on this step go on.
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
                        if (talkRoomInfo.getType() == 0) {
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
                    // The list is replaced before the room info requests and the conversion below,
                    // so both work on the pruned list.
                    messageListInfo = new MessageListInfo(newTalkRoomList);
                }

                // Every returned id is requested, including ids that matched no local room, such
                // as D in the example above.
                for (String roomId : rebuildChatRoomIds) {
                    requestChatRoomInfo(roomId, null);
                }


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


    private void updateSessionInfo(final String sessionId, final String serverVersion) {
        // Does nothing while logged out, so a response arriving after logout writes no login data.
        if (!isLogin()) {
            return;
        }
        boolean isUpdate = false;

        // Only the server version is compared. Login data is saved only when the version differs,
        // so identical responses cause no write.
        if (!loginInfo.getServerVersion().equals(serverVersion)) {
            loginInfo.setServerVersion(serverVersion);
            isUpdate = true;
        }
        if (isUpdate) {
            saveLoginInfo();
        }
    }

    /**
     * Hooks raised while JsonProtocolUtils walks a response, so this class can notify the monitor
     * and send conference data mid-conversion.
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
     * Login and member data are always cleared, and each save follows its clear so storage matches
     * memory.
     */
    private void resetLoginData() {
        /**
         * 保存されているログインデータを初期化する。
         */
        loginInfo.clear();
        saveLoginInfo();
        saveRelatedLogin(null);

        memberListInfo.clear();
        saveMemberListInfo();

        /**
         * メッセージを保存しない設定の場合はメッセージは空とする。
         */
        Map<String, String> data = repositoryManager.loadRelatedLoginData();
        // Messages are dropped only when the related login data has PRESENCE_IM_SAVE_DISABLE set
        // to exactly "Y". Missing data or any other value keeps the stored message list.
        if (data != null && "Y".equals(data.get("PRESENCE_IM_SAVE_DISABLE"))) {
            messageListInfo = null;
            saveMessageListInfo();
        }


    }

    public interface LoginCallback {
        void onInputError(int code);

        void onLoginSuccess(LoginInfo loginInfo);

        void onLoginError(int code);
    }

    /**
     * Outcome of one request. cmd names the request, such as "message" or "req_room_info".
     */
    public interface SendCallback {
        void onSuccess(String cmd);

        void onError(String cmd, int errCode);
    }

    public interface LiveOnCallback {
        void onSuccess(Uri payload);

        void onError(int code);
    }

    /**
     * UpdateUseCase.UpdateProcessListener implements method
     */
    @Override
    public void onUpdate() {
        Logger.d(TAG, "UpdateUseCase onUpdate() \u547c\u3070\u308c\u305f");
        // Each update signal from UpdateUseCase starts a server sync.
        syncServer(false, null);
    }

    @Override
    public void onStateChanged(int code) {
        Logger.d(TAG, "UpdateUseCase onStateChanged() \u547c\u3070\u308c\u305f status:" + code);
    }

}
