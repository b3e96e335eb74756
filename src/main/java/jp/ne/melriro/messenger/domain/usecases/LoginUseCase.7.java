package jp.ne.melriro.messenger.domain.usecases;

import android.content.Context;
import android.text.TextUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONObject;

/**
 * Sends member, message and web-conference requests for the logged-in user and keeps the member
 * and message lists in step with the results. Each response is reported to the monitor, when one
 * is set, and to the caller through SendCallback.
 */
public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG = LoginUseCase.class.getSimpleName();

    /** コンテキスト */
    private Context context;
    /** ログイン状態監視クラス */
    private LoginStateMonitor monitor;

    /** 通信処理クラス */
    private SendUseCase sendUseCase;
    /** ログイン情報 */
    private LoginInfo loginInfo;

    /** メンバー一覧情報 */
    private MemberListInfo memberListInfo;
    /** メッセージ一覧情報 */
    private MessageListInfo messageListInfo;

    /**
     * onSuccess receives the request tag. onError receives the tag and either the server result
     * code or a local code such as -4001, -6002, -6003, -6004 or -3001.
     */
    public interface SendCallback {
        void onSuccess(String event);

        void onError(String event, int errCode);
    }

    /**
     * 友達登録拒否
     *
     * @param _requestInfo 友達登録依頼情報
     * @param _item 受信要求情報
     * @param _callback 送信処理通知コールバック
     */
    private void sendMemberAddReject(final RequestInfo _requestInfo, final JSONObject _item, final SendCallback _callback) {
        String source = NetworkUtils.getIpAddress(context);
        String reqStr = RequestUtils.makeNormalRequest(3, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), source, _item);
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_member, AppModule.getStr(R.string.log_value_reject), 3), false);
        sendUseCase.sendHttpRequest(context, reqStr, "member_add", null, null, false, new SendUseCase.NormalReqResponse() {
            @Override
            public void onNormalReqResponse(String tag, String reason, String sessionId, int mResult, String prsVer) {
                Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + mResult + "prsVer = " + prsVer);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 3, mResult), false);
                // The monitor sees every server response before the result is checked.
                if (monitor != null) {
                    monitor.onStateChanged(tag, reason, mResult);
                }
                if (mResult == 0) {
                    // 送信成功
                    // セッションID・prsVerを更新
                    updateSessionInfo(sessionId, prsVer);
                    // 依頼情報更新
                    if (_requestInfo != null) {
                        // The pending request is removed and saved only when the server returns 0
                        // and _requestInfo is not null. It is saved before the callback so
                        // listeners see the stored list.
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
                // On a transport error the member list is not changed, so the request stays
                // pending.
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
        // errCode stays 0 while sending is allowed. Any other value ends the method before a
        // request is built.
        int errCode = 0;
        int reqCmd;
        final TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(_userId);
        if (talkRoomInfo != null) {
            // トーク登録有り
            reqCmd = 7;
            // The membership check runs only when _checkMember is true. A group room (type 1) then
            // fails with -6002. A private room may still send if its peer is in the member list
            // and the peer's status is not 10.
            if (_checkMember == true && talkRoomInfo.hasMember(loginInfo.getId()) == false) {
                if (talkRoomInfo.getType() == 1) {
                    // グループトーク
                    errCode = -6002;
                } else {
                    // プライベートトーク
                    // メンバ情報取得
                    MemberInfo memberInfo = memberListInfo.getMemberInfo(talkRoomInfo.getMember().get(0).getUserInfo().getId());
                    if (memberInfo != null) {
                        // メンバ情報有り
                        if (memberInfo.getUserInfo().getStatus() != 10) {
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
            // The log uses command 56 for any room whose type is not 0, matching the command
            // chosen below. reqCmd itself is always 7 at this point.
            if (errCode != 0) {
                LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send,
                                (talkRoomInfo.getType() != 0) ? 56 : reqCmd, errCode),
                        false);
                // 送信失敗
                _msgInfo.setErrorCode(errCode);
                // Status 2 marks the message as failed. The room is refreshed and saved so the
                // failure and its error code stay visible in the talk.
                _msgInfo.setStatus(2);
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
            // When no room is registered, the message is left untouched and only the callback
            // hears of it, with -4001.
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, reqCmd, -4001), false);
            if (_callback != null) {
                _callback.onError("send_message", -4001);
            }
            return;
        }

        String source = NetworkUtils.getIpAddress(context);
        JSONObject item = JsonProtocolUtils.makeSendMessageJson(_type, memberListInfo.getUserInfo(), _userId, _locations, _msgInfo, talkRoomInfo.getType());
        // 7: メッセージ投稿, 56: チャットルームメッセージ投稿
        if (talkRoomInfo.getType() == 0) {
            // Type 0 uses command 7 (message post). Every other room type uses command 56 (chat
            // room message post).
            reqCmd = 7;
        } else {
            reqCmd = 56;
        }
        // These are final copies so the anonymous response handlers below can capture them.
        final int eventCode = reqCmd;
        final String tmpSource = source;
        final String reqStr = RequestUtils.makeNormalRequest(reqCmd, loginInfo.getUrl(), loginInfo.getId(), loginInfo.getPassword(), loginInfo.getSessionId(), tmpSource, item);
        if (reqStr == null) {
            return;
        }
        {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr((reqCmd == 7) ? R.string.log_req_send_message : R.string.log_req_send_chat_room_message, reqCmd),
                    false);
            // A request over the size limit is sent as POST with parameters built from the request
            // string. Otherwise the full request is sent as GET.
            if (RequestUtils.isOverRequest(reqStr)) {
                // リクエストサイズが制限以上の場合はPOSTで実行する
                Logger.d(TAG, "send message POST送信");
                Map<String, String> param = RequestUtils.makePostReqParam(reqStr);
                sendUseCase.sendHttpRequest(context, RequestUtils.makePostRequest(loginInfo.getUrl()), param, "send_message", null, null, new SendUseCase.NormalReqResponse() {
                    @Override
                    public void onNormalReqResponse(String tag, String reason, String sessionId, int mResult, String prsVer) {
                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + mResult + "prsVer = " + prsVer);
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, eventCode, mResult), false);
                        // The monitor is told about every server response before the result is
                        // checked, so it also sees non-zero codes.
                        if (monitor != null) {
                            monitor.onStateChanged(tag, reason, mResult);
                        }
                        if (mResult == 0) {
                            // 送信成功
                            updateSessionInfo(sessionId, prsVer);
                            // Only MSG_TYPE_MESSAGE updates the message status: 1 on success, 2
                            // plus the result code on failure.
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(1);
                            }
                            if (_callback != null) {
                                _callback.onSuccess(tag);
                            }
                        } else {
                            // 送信失敗(アプリ内エラー)
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(2);
                                _msgInfo.setErrorCode(mResult);
                            }
                            handlePreMobError(tag, reason, mResult, prsVer, _callback);
                        }
                        if (_type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                            // The room is looked up again by _userId when the response arrives,
                            // rather than using the talkRoomInfo captured earlier.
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
                        if (_callback != null) {
                            // Here the callback runs before the failed status is stored and saved.
                            _callback.onError(tag, errCode);
                        }
                        if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                            _msgInfo.setStatus(2);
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
                                _msgInfo.setStatus(1);
                            }
                            if (_callback != null) {
                                _callback.onSuccess(tag);
                            }
                        } else {
                            // 送信失敗(アプリ内エラー)
                            if (_msgInfo != null && _type == Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE) {
                                _msgInfo.setStatus(2);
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
                            _msgInfo.setStatus(2);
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
        // The room must be registered in messageListInfo. The conference state is read from that
        // registered room, not from the _talkRoom argument.
        if (messageListInfo.isExistTalkRoom(_talkRoom.getId()) == false) {
            // トーク登録無し
            errCode = -4001;
            if (_callback != null) {
                _callback.onError("send_liveon", errCode);
            }
            return;
        }
        TalkRoomInfo dst = messageListInfo.getTalkRoomInfo(_talkRoom.getId());
        // Conference state 1 means a conference already exists for this room, so the call fails
        // with -6004 and no request is sent.
        if (dst.getConferenceState() == 1) {
            // Web会議済み
            errCode = -6004;
            if (_callback != null) {
                _callback.onError("send_liveon", errCode);
            }
            return;
        }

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
                // roomId stays -1 unless CLASSID is read, so every failure path records the
                // conference with room id -1.
                int roomId = -1;
                // 1: 作成成功
                if (resultCode != 1) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_create_web_conf, resultCode), false);
                    // 作成失敗(サーバエラー)
                    _parentMsgInfo.setStatus(2);
                    _parentMsgInfo.setErrorCode(resultCode);
                    if (_callback != null) {
                        _callback.onError(event, resultCode);
                    }
                    // On server failure the conference is recorded regardless of _isAdd. The
                    // failed parent message is added only when startConfRoom returns true.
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
                    // CLASSID is parsed as an int to become the conference room id. If the map is
                    // null or the value is empty, the code is -3001.
                    roomId = Integer.parseInt(classId);
                } else {
                    // Response変換失敗またはClassIDが取得できない
                    errCode = -3001;
                }
                // After -3001 the callback gets an error, but the block below still runs with
                // roomId -1 when _isAdd is true.
                if (errCode != 0) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_create_web_conf, errCode), false);
                    // 失敗
                    _parentMsgInfo.setStatus(2);
                    _parentMsgInfo.setErrorCode(errCode);
                    if (_callback != null) {
                        _callback.onError(event, errCode);
                    }
                } else {
                    if (_callback != null) {
                        _callback.onSuccess(event);
                    }
                }
                // The room id, the room info and the start notice are applied only when _isAdd is
                // true and startConfRoom accepts. _callback is passed on to sendLiveOnData after
                // it has already been called above.
                if (_isAdd == true && messageListInfo.getTalkRoomInfo(_talkRoom.getId()).startConfRoom(loginInfo.getId(), loginInfo.getName(), roomId,
                        _conferencedate.getMax(), _conferencedate.getSampling(), _conferencedate.getEncrypt()) == true) {
                    _conferencedate.setRoomId(roomId);
                    _conferencedate.setRoomInfo(roomInfo);
                    sendLiveOnData(Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_START, _talkRoom.getId(), _talkRoom.getMember(), _parentMsgInfo, _conferencedate, _callback);
                    // The parent message is added after the start notice has been issued.
                    messageListInfo.getTalkRoomInfo(_talkRoom.getId()).addMessage(_parentMsgInfo);
                }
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
                // A transport error is handled like a server failure: the message is marked failed
                // with errCode and the conference is recorded with room id -1.
                _parentMsgInfo.setStatus(2);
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

}
