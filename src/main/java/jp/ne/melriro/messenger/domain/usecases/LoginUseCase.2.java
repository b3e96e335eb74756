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
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.utils.JsonProtocolUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.NetworkUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUseCase implements UpdateUseCase.UpdateProcessListener {
    private static final String TAG;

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

    /* ユーザー情報（自分） */
    private LoginInfo loginInfo;
    /* メンバーリスト情報 */
    private MemberListInfo memberListInfo;

    /* リクエスト送信処理 */
    private SendUseCase sendUseCase;

    /* コンテキスト */
    private Context context;

    /* ログイン状態監視 */
    private LoginStateMonitor monitor;

    /**
     * メンバー追加
     *
     * @param memberInfo 追加メンバー情報
     * @param sendCallback コールバック
     */
    public void addMemberReq(final MemberInfo memberInfo, final SendCallback sendCallback) {
        // Adding a member takes three requests in order: check_user, then MEMBER_CHANGE with the
        // enlarged list, then member_add. Each step starts only when the one before it succeeded.
        // Any failure ends the chain and is reported through sendCallback.
        Logger.d(TAG, "addMemberReq userId = " + memberInfo.getUserInfo().getId());
        // These checks run locally, in this order, before anything goes to the network: login
        // (-4006), empty ID (-5011), own ID (-5014) and existing member (-5010). The own-ID check
        // reads loginInfo, so it has to stay after the login check. Each log entry carries the
        // same code the callback receives.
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

        if (memberListInfo.existsMember(memberInfo.getUserInfo().getId())) {
            Logger.d(TAG, "addMemberReq Exist member");
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name,
                    -5010), false);

            if (sendCallback != null) {
                sendCallback.onError("member_add", -5010);
            }
            return;
        }

        String request = RequestUtils.makeCheckUserRequest(loginInfo.getUrl(),
                loginInfo.getId(), loginInfo.getPassword(),
                loginInfo.getId(), memberInfo.getUserInfo().getId());

        sendUseCase.sendHttpRequest(AppModule.getContext(), request, "check_user",
                new SendUseCase.LoadResponse() {
                    @Override
                    public void onData(String tag, String response) {
                        Logger.d(TAG, "check user onData tag = " + tag + " data = " + response);
                        // Only 1 counts as success here. A result of 2 reaches the caller as
                        // -3002, and any other value is passed on unchanged as the error code.
                        int ret = PresenceUtils.analyzeAcquireInfoResult(tag, response);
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

                        HashMap<String, String> map = PresenceUtils.convertInfoToMap(response);
                        // Both company codes from the check_user reply go into the member_add JSON
                        // further down. They are held as finals so the nested callback can read
                        // them.
                        final String srcUserCompanyCode = map.get("SRCUSERCOMPANYCODE");
                        final String dstUserCompanyCode = map.get("DSTUSERCOMPANYCODE");

                        // A reply that lacks either company code fails with -3001 before the
                        // member list is touched.
                        if (srcUserCompanyCode == null || dstUserCompanyCode == null) {
                            if(sendCallback != null) {
                                sendCallback.onError(tag, -3001);
                            }
                            return;
                        }

                        // The new member is added to the list that MEMBER_CHANGE sends.
                        // sendChangeMemberList stores that list in memberListInfo and saves it as
                        // soon as the server accepts it. The member therefore stays in the saved
                        // list even if the member_add request below fails.
                        final MemberListInfo updateList = getMemberListInfo();
                        updateList.addMember(memberInfo);

                        sendChangeMemberList(updateList.getMemberList(), new SendCallback() {
                            @Override
                            public void onSuccess(String tag) {
                                String ipAddress = NetworkUtils.getIpAddress(context);
                                JSONObject jsonObject = JsonProtocolUtils
                                        .makeMemberAddJson(Protocol.PRS_USER_TYPE.ADD_USER_TYPE_REQ,
                                                loginInfo.getId(),
                                                loginInfo.getName(),
                                                srcUserCompanyCode,
                                                memberInfo.getUserInfo().getId(),
                                                dstUserCompanyCode);

                                String request
                                        = RequestUtils.makeNormalRequest(3,
                                        loginInfo.getUrl(),
                                        loginInfo.getId(),
                                        loginInfo.getPassword(),
                                        loginInfo.getSessionId(),
                                        ipAddress,
                                        jsonObject);

                                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_add_member, 3), false);

                                // This member_add request is sent only after MEMBER_CHANGE
                                // returned 0. On success the list is set and saved again from
                                // updateList before the caller is told.
                                send(request, "member_add", null, false, new SendUseCase.NormalReqResponse() {
                                    @Override
                                    public void onNormalReqResponse(String tag, String response,
                                                                    String sessionId, int rtcType, String prsVer) {
                                        Logger.d(TAG, "onNormalReqResponse tag = " + tag + " code = " + rtcType + "prsVer = " + prsVer);
                                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_result, 3, rtcType), false);
                                        // The monitor sees every reply, failures included, before
                                        // the result is acted on. The same order holds in every
                                        // callback of this class.
                                        if (monitor != null) {
                                            monitor.onStateChanged(tag, response, rtcType);
                                        }
                                        if (rtcType == 0) {
                                            // Session info is refreshed and the list saved before
                                            // onSuccess, so the caller's callback sees the stored
                                            // state.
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

                            // A MEMBER_CHANGE failure ends the chain here, and member_add is never
                            // sent.
                            @Override
                            public void onError(String tag, int errorCode) {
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
        // Unlike the other entry points, this one allows a null sendCallback even on the
        // not-logged-in path.
        if (!isLogin()) {
            if (sendCallback != null) {
                sendCallback.onError("member_prohibit", -4006);
            }
            return;
        }

        MemberInfo memberInfo = memberListInfo.getMemberInfo(userId);
        boolean prohibit = memberInfo.isProhibit();

        // まず反転する
        memberListInfo.updateMember(userId, !prohibit);
        // The flipped flag is saved before the request is sent, and the request carries the same
        // new value (!prohibit). Neither callback below writes the flag again, so the stored value
        // stays flipped whatever the server answers.
        saveMemberListInfo();

        String ipAddress = NetworkUtils.getIpAddress(context);
        JSONObject jsonObject = JsonProtocolUtils.makeMemberProhJson(loginInfo.getId(),
                userId,
                !prohibit);

        String request = RequestUtils.makeNormalRequest(5,
                loginInfo.getUrl(),
                loginInfo.getId(),
                loginInfo.getPassword(),
                loginInfo.getSessionId(),
                ipAddress,
                jsonObject);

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

                        // On success only the session info changes here, because the member's flag
                        // was already stored before sending.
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

        // Request type 4 is the number used both in this request and in its log messages.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 4, -4006), false);
            sendCallback.onError("member_delete", -4006);
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);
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
                            // The member leaves the local list only after the server returns 0. On
                            // any failure the saved list is left as it was.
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

        // The new group is tried on a clone, so memberListInfo stays unchanged when the login
        // check or MEMBER_CHANGE fails.
        MemberListInfo tempMemberListInfo = memberListInfo.clone();
        tempMemberListInfo.addGroup(groupName);
        sendChangeMemberList(tempMemberListInfo.getMemberList(), new SendCallback() {
            @Override
            public void onSuccess(String tag) {
                // sendChangeMemberList has already set and saved the cloned list by the time this
                // runs. This call then adds the group on the live list and saves it once more.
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
        // The whole list is sent, not just the change. On success updateList replaces the list in
        // memberListInfo and is saved, so callers must pass the complete new list.
        if (!isLogin()) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_send, 2, -4006), false);
            sendCallback.onError("member_change", -4006);
            return;
        }

        String ipAddress = NetworkUtils.getIpAddress(context);

        JSONArray jsonObject = JsonProtocolUtils.makeUpdateListJson(updateList);
        String request = RequestUtils.makeNormalRequest(2,
                loginInfo.getUrl(),
                loginInfo.getId(),
                loginInfo.getPassword(),
                loginInfo.getSessionId(),
                ipAddress,
                jsonObject);

        // When no request string could be built, the method returns without calling sendCallback.
        if (request == null) {
            return;
        }

        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_req_change_member_list, 2), false);

        // A request that isOverRequest flags goes out as POST form parameters to the URL from
        // makePostRequest. Any other request is sent as built and logged as GET. Both branches
        // treat the reply the same way, and only the transport differs.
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
                                // In MEMBER_CHANGE errors the monitor receives the error response
                                // itself. The other requests in this class pass null in this
                                // place.
                                monitor.onStateChanged(tag, response, errCode);
                            }
                            if (sendCallback != null) {
                                sendCallback.onError(tag, errCode);
                            }
                        }
                    });
        } else {
            Logger.d(TAG, "memberChange GET");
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


}
