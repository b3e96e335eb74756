/*
 * Builds the JSON request bodies the app sends to its presence server, and turns the server's JSON
 * responses and pushed lists into the app's domain objects. The make* builders each return a new
 * JSONObject or JSONArray, passing string fields through LiveOnUtils.urlEncode and writing numbers
 * and flags as they are. analyzeResponseJson reads the response's integer "event" and hands the
 * body to the private analyze* helper that fits both that event and the callback's SendUseCase
 * subtype. The convertTo* methods read server payloads and change the MessageListInfo,
 * MemberListInfo or group list that the caller passes in, so the caller's state is updated in
 * place. Most JSONExceptions are logged and absorbed, so a method returns or applies whatever it
 * built before the failing key.
 */
package jp.ne.melriro.messenger.domain.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.usecases.SendUseCase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls; the private constructor stops anyone
 * from creating an instance.
 */
public class JsonProtocolUtils {

    /**
     * Log tag used by every Logger call in the class.
     */
    private static final String TAG = "JsonProtocolUtils";
    private static final boolean LOG = true;

    private JsonProtocolUtils() {
    }

    /**
     * Builds the login body. The four string fields go through LiveOnUtils.urlEncode and port and
     * version are put as ints. A JSONException is only logged, so the caller can receive an object
     * that lacks the keys after the failing put.
     */
    public static JSONObject makeLoginJson(String userId, String pass, String userName, String ip,
            int port, int version) {
        Logger.d(TAG, "makeLoginJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userid", LiveOnUtils.urlEncode(userId));
            jsonBody.put("password", LiveOnUtils.urlEncode(pass));
            jsonBody.put("username", LiveOnUtils.urlEncode(userName));
            jsonBody.put("ipaddress", LiveOnUtils.urlEncode(ip));
            jsonBody.put("tcpport", port);
            jsonBody.put("version", version);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * The user type is sent as its enum ordinal, so reordering Protocol.PRS_USER_TYPE changes the
     * number on the wire. convertToMemberAddRequest reads it back the same way, through
     * values()[type].
     */
    public static JSONObject makeMemberAddJson(Protocol.PRS_USER_TYPE type, String srcId, String srcName,
           String srcCompany, String dstId, String dstCompany) {
        Logger.d(TAG, "makeMemberAddJson srcId = " + srcId + " dstId = " + dstId);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("type", type.ordinal());
            jsonBody.put("src_user_id", LiveOnUtils.urlEncode(srcId));
            jsonBody.put("src_user_name", LiveOnUtils.urlEncode(srcName));
            jsonBody.put("src_company_code", LiveOnUtils.urlEncode(srcCompany));
            jsonBody.put("dst_user_id", LiveOnUtils.urlEncode(dstId));
            jsonBody.put("dst_company_code", LiveOnUtils.urlEncode(dstCompany));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Only the two ids are sent, with no type or company codes, unlike the add body.
     */
    public static JSONObject makeMemberDelJson(String srcId, String dstId) {
        Logger.d(TAG, "makeMemberDelJson srcId = " + srcId + " dstId = " + dstId);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("src_user_id", LiveOnUtils.urlEncode(srcId));
            jsonBody.put("dst_user_id", LiveOnUtils.urlEncode(dstId));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * The boolean becomes the int field prohibit: 1 when isProf is true and 0 otherwise.
     */
    public static JSONObject makeMemberProhJson(String srcId, String dstId, boolean isProf) {
        Logger.d(TAG, "makeMemberProfJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("src_user_id", LiveOnUtils.urlEncode(srcId));
            jsonBody.put("dst_user_id", LiveOnUtils.urlEncode(dstId));
            jsonBody.put("prohibit", isProf? 1 : 0);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Writes the whole group list: one object per group with name, default flag and a groupusers
     * array of id, name and comment per member. Presence status is not written, although
     * convertToGroupList expects userstatus on the way in. Both groups and each group's member
     * list are iterated without a null check, so neither may be null. An empty list gives an empty
     * array.
     */
    public static JSONArray makeUpdateListJson(List<GroupListInfo> groups) {
        Logger.d(TAG, "makeUpdateListJson");

        JSONArray jsonGroups = new JSONArray();
        try {
            for(GroupListInfo group: groups) {
                JSONObject jsonGroup = new JSONObject();
                jsonGroup.put("groupname", LiveOnUtils.urlEncode(group.getGroupName()));
                jsonGroup.put("default", group.getDefaultGroup());

                JSONArray jsonMembers = new JSONArray();
                for (MemberInfo info : group.getMember()) {
                    JSONObject jsonMember = new JSONObject();
                    jsonMember.put("userid", LiveOnUtils.urlEncode(info.getUserInfo().getId()));
                    jsonMember.put("username", LiveOnUtils.urlEncode(info.getUserInfo().getName()));
                    jsonMember.put("usercomment", LiveOnUtils.urlEncode(info.getUserInfo().getComment()));

                    jsonMembers.put(jsonMember);
                }
                jsonGroup.put("groupusers", jsonMembers);

                jsonGroups.put(jsonGroup);
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonGroups;
    }

    /**
     * Unlike the other user fields, the presence status is put without encoding because it is a
     * number.
     */
    public static JSONObject makeStatusInfoJson(UserInfo myInfo) {
        Logger.d(TAG, "makeStatusInfoJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userid", LiveOnUtils.urlEncode(myInfo.getId()));
            jsonBody.put("username", LiveOnUtils.urlEncode(myInfo.getName()));
            jsonBody.put("usercomment", LiveOnUtils.urlEncode(myInfo.getComment()));
            jsonBody.put("userstatus", myInfo.getPresenceStatus());

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * messageNumber chooses the shape. When it is 0 the body carries type and destId goes under
     * messageid. Any other value leaves out type and puts destId under chatroomid. For example,
     * messageNumber 2 with destId "r1" gives userid, username, status and chatroomid set to the
     * encoded "r1", with no type key. A null members list leaves out destination entirely, while
     * an empty list sends an empty array.
     */
    public static JSONObject makeSendMessageJson(Protocol.PRS_MESSAGE_TYPE type, UserInfo myInfo,
            String destId, List<MemberInfo> members, MessageInfo message, int messageNumber) {
        Logger.d(TAG, "makeSendMessageJson type = " + type +
                " messageId = " + destId + " message = " + ((message != null)? message.getMessage() : ""));

        JSONObject jsonBody = new JSONObject();
        try {
            // type is written only for the messageNumber 0 shape; makeLiveOnJson writes it in both
            // shapes.
            if (messageNumber == 0) {
                jsonBody.put("type", type.ordinal());
            }
            jsonBody.put("userid", LiveOnUtils.urlEncode(myInfo.getId()));
            jsonBody.put("username", LiveOnUtils.urlEncode(myInfo.getName()));
            jsonBody.put("status", myInfo.getPresenceStatus());
            jsonBody.put((messageNumber == 0)?
                    "messageid" : "chatroomid", LiveOnUtils.urlEncode(destId));

            JSONArray array = new JSONArray();
            // Each destination entry repeats the sender-side key set (userid, username, status),
            // so the server gets presence for every recipient.
            if (members != null) {
                for (MemberInfo info : members) {
                    JSONObject object = new JSONObject();
                    object.put("userid", LiveOnUtils.urlEncode(info.getUserInfo().getId()));
                    object.put("username", LiveOnUtils.urlEncode(info.getUserInfo().getName()));
                    object.put("status", info.getUserInfo().getPresenceStatus());

                    array.put(object);
                }
                jsonBody.put("destination", array);
            }

            // Both a null message and an empty text skip the message block, so a body can carry
            // only sender and destinations.
            if ((message != null) && (!TextUtils.isEmpty(message.getMessage()))) {
                JSONObject object = new JSONObject();
                object.put("message", LiveOnUtils.urlEncode(message.getMessage()));

                SecurityUtils.encryptWithBLOWFISH(LiveOnUtils.urlEncode(message.getMessage()));

                // These formatting fields are fixed constants sent with every text message;
                // nothing in this method lets the caller change them.
                object.put("fn", "MS+UI+Gothic");
                object.put("size", 9);
                object.put("bold", 0);
                object.put("italic", 0);
                object.put("underline", 0);
                object.put("strikeout", 0);
                object.put("rgb", 0);
                object.put("charset", 128);
                object.put("pitch", 50);
                jsonBody.put("message", object);
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Shares the messageid/chatroomid choice with makeSendMessageJson, but always sends type, adds
     * the conference room number as roomid, and always writes destination. members is iterated
     * without a null check, so it may not be null.
     */
    public static JSONObject makeLiveOnJson(Protocol.PRS_LIVEON_TYPE type, UserInfo myInfo, int messageNumber,
            String destId, int confId, List<MemberInfo> members) {
        Logger.d(TAG, "makeLiveOnJson type = " + type + " messageId = " + destId + " roomId = " + confId);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("type", type.ordinal());
            jsonBody.put("userid", LiveOnUtils.urlEncode(myInfo.getId()));
            jsonBody.put("username", LiveOnUtils.urlEncode(myInfo.getName()));
            jsonBody.put("status", myInfo.getPresenceStatus());
            jsonBody.put((messageNumber == 0)?
                    "messageid" : "chatroomid", LiveOnUtils.urlEncode(destId));
            // confId is stored as a plain int; ConvertToMessageListInfo and
            // convertToChatRoomMessageInfo treat any roomid found in a received entry as the sign
            // of a LiveOn event.
            jsonBody.put("roomid", confId);

            JSONArray jsonMembers = new JSONArray();
            for (MemberInfo info : members) {
                JSONObject object = new JSONObject();
                object.put("userid", LiveOnUtils.urlEncode(info.getUserInfo().getId()));
                object.put("username", LiveOnUtils.urlEncode(info.getUserInfo().getName()));
                object.put("status", info.getUserInfo().getPresenceStatus());

                jsonMembers.put(object);
            }
            jsonBody.put("destination", jsonMembers);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Builds the create-room request. reqkey goes along so that convertToJoinMemberJson can later
     * match the server's reply to the local room through getChatRoomFromReqKey, before the room
     * has an id. memberlist holds only user ids.
     */
    public static JSONObject makeChatRoomCreateJson(String myId, String roomName, String reqkey,
            List<MemberInfo> members) {
        Logger.d(TAG, "makeChatRoomCreateJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("chatroomname", LiveOnUtils.urlEncode(roomName));
            jsonBody.put("maker", LiveOnUtils.urlEncode(myId));
            jsonBody.put("reqkey", LiveOnUtils.urlEncode(reqkey));
            // extra is always sent as an empty string; no caller input reaches it.
            jsonBody.put("extra", "");
            jsonBody.put("maker", LiveOnUtils.urlEncode(myId));

            JSONArray jsonMembers = new JSONArray();
            for (MemberInfo member : members) {
                JSONObject jsonMember = new JSONObject();
                jsonMember.put("userid", LiveOnUtils.urlEncode(member.getUserInfo().getId()));
                jsonMembers.put(jsonMember);
            }
            jsonBody.put("memberlist", jsonMembers);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Same reqkey and id-only memberlist shape as the create request, addressed to an existing
     * room by chatroomid.
     */
    public static JSONObject makeChatRoomMemberAddJson(String destId, String reqkey,
            List<MemberInfo> members) {
        Logger.d(TAG, "makeChatRoomMemberAddJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("chatroomid", LiveOnUtils.urlEncode(destId));
            jsonBody.put("reqkey", LiveOnUtils.urlEncode(reqkey));

            JSONArray jsonMembers = new JSONArray();
            for (MemberInfo member : members) {
                JSONObject jsonMember = new JSONObject();
                jsonMember.put("userid", LiveOnUtils.urlEncode(member.getUserInfo().getId()));
                jsonMembers.put(jsonMember);
            }
            jsonBody.put("memberlist", jsonMembers);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Uses the same keys (chatroomid, chatroomname, changer, extra) that
     * convertToUpdateChatRoomJson reads from the server's update list.
     */
    public static JSONObject makeChatRoomInfoUpdateJson(TalkRoomInfo updateInfo, String updater) {
        Logger.d(TAG, "makeChatRoomInfoUpdateJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("chatroomid", LiveOnUtils.urlEncode(updateInfo.getId()));
            jsonBody.put("chatroomname", LiveOnUtils.urlEncode(updateInfo.getName()));
            jsonBody.put("changer", LiveOnUtils.urlEncode(updater));
            jsonBody.put("extra", "");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Has the same chatroomid, reqkey and memberlist shape as the member-add body, with the sender
     * as the only member entry.
     */
    public static JSONObject makeChatRoomWithdrawalJson(String senderId, String destId, String reqkey) {
        Logger.d(TAG, "makeChatRoomWithdrawalJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("chatroomid", LiveOnUtils.urlEncode(destId));
            jsonBody.put("reqkey", LiveOnUtils.urlEncode(reqkey));

            JSONArray jsonMembers = new JSONArray();
            JSONObject jsonMember = new JSONObject();
            jsonMember.put("userid", LiveOnUtils.urlEncode(senderId));

            jsonMembers.put(jsonMember);
            jsonBody.put("memberlist", jsonMembers);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Only the requesting user's id is sent; convertToChatRoomListJson reads the reply.
     */
    public static JSONObject makeChatRoomListJson(String senderId) {
        Logger.d(TAG, "makeChatRoomListJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userid", LiveOnUtils.urlEncode(senderId));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Asks for one room by id; convertToChatRoomInfoJson applies the info list that comes back.
     */
    public static JSONObject makeChatRoomInfoJson(String destId) {
        Logger.d(TAG, "makeChatRoomInfoJson");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("chatroomid", LiveOnUtils.urlEncode(destId));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return jsonBody;
    }

    /**
     * Dispatches on the integer under "event". Each case acts only when the callback is the
     * matching SendUseCase subtype. When it is not, the response is dropped and no error is
     * reported. Most helpers receive retrieveId as their own senderId argument and report errors
     * with a fixed string tag. The generic-request helper gets both ids.
     */
    public static void analyzeResponseJson(String senderId, String retrieveId, JSONObject response,
            SendUseCase.HttpResponse callback) {
        Logger.d(TAG, "analyzeResponseJson tag = " + senderId);

        try {
            // If "event" is missing or not an int, getInt throws and control jumps to the catch
            // below, which tries "code" instead.
            switch (response.getInt("event")) {
                case 0:
                    // The instanceof guard keeps the cast from throwing ClassCastException when a
                    // caller passes a callback for a different request type.
                    if (callback instanceof SendUseCase.LoginResponse)
                        analyzeLoginJson(retrieveId, response, (SendUseCase.LoginResponse) callback);
                    break;

                case 20:
                    if (callback instanceof SendUseCase.SyncResponse)
                        analyzeSyncJson(retrieveId, response, (SendUseCase.SyncResponse) callback);
                    break;

                case 1:
                    if (callback instanceof SendUseCase.MemberReqResponse)
                        analyzeRequestListJson(retrieveId, response, (SendUseCase.MemberReqResponse)callback);
                    break;

                case 25:
                    if (callback instanceof SendUseCase.RequestReqResponse)
                        analyzeRequestReqJson(retrieveId, response, (SendUseCase.RequestReqResponse)callback);
                    break;

                case 26:
                    if (callback instanceof SendUseCase.DeleteReqResponse)
                        analyzeRequestDelJson(retrieveId, response, (SendUseCase.DeleteReqResponse)callback);
                    break;

                case 21:
                    if (callback instanceof SendUseCase.MessageReqResponse)
                        analyzeRequestMsgJson(retrieveId, response, (SendUseCase.MessageReqResponse)callback);
                    break;

                case 22: //FCMのテストプロトコル
                    if (callback instanceof SendUseCase.TestNoticeResponse)
                        analyzeFcmTestJson(retrieveId, response, (SendUseCase.TestNoticeResponse)callback);
                    break;

                // These fifteen event numbers share one handler, which reads only code, session
                // and prs_ver and passes no payload.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    if (callback instanceof SendUseCase.NormalReqResponse)
                        analyzeNormalReqJson(senderId, retrieveId, response, (SendUseCase.NormalReqResponse)callback);
                    break;

                case 60:
                    if (callback instanceof SendUseCase.ChatRoomMemberInfoResponse)
                        analyzeChatRoomMemberInfoJson(retrieveId, response,
                                (SendUseCase.ChatRoomMemberInfoResponse)callback);
                    break;

                case 61:
                    if (callback instanceof SendUseCase.ChatRoomInfoResponse)
                        analyzeChatRoomInfoJson(retrieveId, response, (SendUseCase.ChatRoomInfoResponse)callback);
                    break;

                case 62:
                    if (callback instanceof SendUseCase.ChatRoomMessageResponse)
                        analyzeChatRoomMessageJson(retrieveId, response,
                                (SendUseCase.ChatRoomMessageResponse)callback);
                    break;

                case 63:
                    if (callback instanceof SendUseCase.ChatRoomRebuildResponse)
                        analyzeChatRoomInfoResultJson(retrieveId, response,
                                (SendUseCase.ChatRoomRebuildResponse)callback);
                    break;

                case 99:
                    if (callback instanceof SendUseCase.LogoutResponse)
                        analyzeLogoutJson(retrieveId, response, (SendUseCase.LogoutResponse) callback);
                    break;

                // An event number outside every case is reported as -4003 with a fixed text. A
                // mismatched callback for a known event is reported nothing.
                default:
                    callback.onSendError(senderId, retrieveId, -4003,
                            "Failed json value 'event'.", null);
                    break;
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());

            // Falls back to the server's own "code" as the error value. If that key is missing as
            // well, the error becomes -4003 with a text naming both keys.
            try {
                callback.onSendError(senderId, retrieveId, response.getInt("code"), null, null);

            } catch (JSONException e1) {
                Logger.e(TAG, e1.getMessage());
                callback.onSendError(senderId, retrieveId, -4003,
                        "No key for event and code.", null);
            }
        }
    }

    /**
     * Reads type and indexes PRS_USER_TYPE.values() with it, reversing the ordinal written by
     * makeMemberAddJson. The stored number must therefore be a valid ordinal of that enum.
     */
    public static Protocol.PRS_USER_TYPE convertToMemberAddRequest(JSONObject jsonBody) {
        Logger.d(TAG, "convertToMemberAddRequest");

        int type = -1;
        try {
            type = jsonBody.getInt("type");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());

        } finally {
            return Protocol.PRS_USER_TYPE.values()[type];
        }
    }

    public static RequestInfo convertToRequestInfo(JSONObject jsonBody) {
        Logger.d(TAG, "convertToRequestInfo");

        RequestInfo info = null;
        try {
            // type and dst_user_id are read only so that a missing key throws and aborts the
            // conversion. Their values are discarded.
            jsonBody.getInt("type");
            String id = LiveOnUtils.urlDecode(jsonBody.getString("src_user_id"));
            String name = LiveOnUtils.urlDecode(jsonBody.getString("src_user_name"));
            String companyCode = LiveOnUtils.urlDecode(jsonBody.getString("src_company_code"));
            LiveOnUtils.urlDecode(jsonBody.getString("dst_user_id"));
            // otherCompany is true when the two company codes differ after decoding. For example,
            // src "A01" and dst "B02" give true, and equal codes give false.
            boolean otherCompany = !LiveOnUtils.urlDecode(jsonBody.getString(
                    "dst_company_code")).equals(companyCode);

            info = new RequestInfo(id, name, companyCode, otherCompany);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return info;
    }

    /**
     * Converts each element with convertToRequestInfo. Entries whose keys are missing come back as
     * null and are added as null, so the list can hold nulls. A non-object element stops the loop
     * and keeps only the entries before it.
     */
    public static List<RequestInfo> convertToRequestList(JSONArray jsonBody) {
        Logger.d(TAG, "convertToRequestList");

        List<RequestInfo> requestList = new ArrayList<RequestInfo>();
        try {
            for (int i = 0 ; i < jsonBody.length(); i++) {
                requestList.add(convertToRequestInfo(jsonBody.getJSONObject(i)));
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return requestList;
    }

    /**
     * Merges the server's group array into currentList, changing and returning that same list.
     * Element 0 of isChangeGroupInfo is an output flag: this method only sets it to true and never
     * clears it, and the list must already have an element there. Example: current list empty,
     * input [{"", users [u1]}, {"Team", users [u2]}], no default flag set. "Team" is appended,
     * then a new default group is appended and flagged, and u1 is added to it.
     */
    public static List<GroupListInfo> convertToGroupList(List<GroupListInfo> currentList,
            JSONArray jsonBody, List<Boolean> isChangeGroupInfo) {
        Logger.d(TAG, "convertToGroupList");

        // No copy is made, so callers holding currentList see every change, including those made
        // before a JSONException stops the merge.
        List<GroupListInfo> groups = currentList;
        List<MemberInfo> defaultMembers = new ArrayList<MemberInfo>();
        // Records whether any incoming group had default 1. It decides whether the post-loop
        // search for a default group runs.
        boolean defaultFlag = false;

        try {
            for (int i = 0; i < jsonBody.length(); i++) {
                JSONObject jsonGroup = jsonBody.getJSONObject(i);

                String groupName = LiveOnUtils.urlDecode(jsonGroup.getString("groupname"));
                int defaultGroup = jsonGroup.getInt("default");
                // Any incoming group with default 1, even one with an empty name, counts as a
                // default, and this skips the fallback below.
                if (defaultGroup == 1)
                    defaultFlag = true;
                JSONArray jsonMembers = jsonGroup.getJSONArray("groupusers");

                // グループに所属する人の一覧作成
                List<MemberInfo> members = new ArrayList<MemberInfo>();
                for (int j = 0; j < jsonMembers.length(); j++) {
                    JSONObject jsonMember = jsonMembers.getJSONObject(j);

                    String userId = LiveOnUtils.urlDecode(jsonMember.getString("userid"));
                    String userName = LiveOnUtils.urlDecode(jsonMember.getString("username"));
                    String comment = LiveOnUtils.urlDecode(jsonMember.getString("usercomment"));
                    int status = jsonMember.getInt("userstatus");

                    // Members of an unnamed group are labelled with the localized default-group
                    // name, since they end up in the default group.
                    String memberGroupName = TextUtils.isEmpty(groupName) ?
                            AppModule.getStr(R.string.default_group) : groupName;
                    UserInfo user = new UserInfo(userId, userName, status, comment);

                    members.add(new MemberInfo(memberGroupName, user));
                    Logger.d(TAG, "{" + "\nid : " + userId +
                            "\nname : " + userName +
                            "\ncomment : " + comment +
                            "\nstatus : " + status +
                            "\n}");
                }

                // 同名のグループがあれば更新、なければ追加
                boolean isNewGroup = true;
                // A named group replaces the members and default flag of the first existing group
                // with the same name. Otherwise it is appended. The comparison is exact string
                // equality.
                if (!TextUtils.isEmpty(groupName)) {
                    for (GroupListInfo groupInfo: groups) {
                        if (groupName.equals(groupInfo.getGroupName())) {
                            groupInfo.setDefaultGroup(defaultGroup);
                            groupInfo.setMember(members);
                            isNewGroup = false;
                            break;
                        }
                    }

                } else {
                    // An unnamed group never becomes a group of its own. Its members wait in
                    // defaultMembers until a default group is known.
                    defaultMembers.addAll(members);
                    isNewGroup = false;
                }
                if (isNewGroup)
                    groups.add(new GroupListInfo(groupName, members, defaultGroup));
            }

            // When no incoming group was marked default, the first existing group named with the
            // localized default name is promoted. If none exists, a new default group with null
            // members is appended. Either way the change flag is set.
            if (!defaultFlag) {
                for (GroupListInfo groupInfo: groups) {
                    if (AppModule.getStr(R.string.default_group).equals(groupInfo.getGroupName())) {
                        groupInfo.setDefaultGroup(1);
                        defaultFlag = true;
                        break;
                    }
                }

                // The new group is created with null members, so the following addMember call is
                // the first to give it members.
                if (!defaultFlag) {
                    String groupName = AppModule.getStr(R.string.default_group);
                    groups.add(new GroupListInfo(groupName, null, 1));
                }
                isChangeGroupInfo.set(0, true);
            }

            // 所属グループなしのメンバーを既定のグループへ追加
            if (defaultMembers.size() > 0) {
                // Unnamed-group members go to the first group flagged default 1, in list order,
                // and the change flag is set only when such a group is found. With no default
                // group they are dropped.
                for (GroupListInfo info : groups) {
                    if (info.getDefaultGroup() == 1) {
                        info.addMember(defaultMembers);
                        isChangeGroupInfo.set(0, true);
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return groups;
    }

    /**
     * Returns null when any of the four keys is missing, so callers must check the result.
     */
    public static UserInfo convertToUserInfo(JSONObject jsonBody) {
        Logger.d(TAG, "convertToUserInfo");

        UserInfo info = null;
        try {
            String userid = LiveOnUtils.urlDecode(jsonBody.getString("userid"));
            String username = LiveOnUtils.urlDecode(jsonBody.getString("username"));
            String comment = LiveOnUtils.urlDecode(jsonBody.getString("usercomment"));
            int status = jsonBody.getInt("userstatus");

            info = new UserInfo(userid, username, status, comment);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return info;
    }

    /**
     * Applies a list of direct-message entries to list and returns that same list. Each entry runs
     * in its own try, so a bad entry is skipped and the rest still apply. An entry without roomid
     * is a message, classified by PresenceUtils.getMessageDataType. An entry with roomid is a
     * LiveOn event, classified by PresenceUtils.getLiveOnDataType. A type that either classifier
     * rejects skips the entry.
     */
    public static MessageListInfo ConvertToMessageListInfo(String myId, String myCompany,
            MessageListInfo list, JSONArray jsonBody,
            LoginUseCase.JsonProtocolCallback.AnalyzeMessageReqRes callback) {
        try {
            // toString(4) pretty-prints with four-space indent and can throw; the failure only
            // affects this log line, so it is ignored.
            Logger.d(TAG, "ConvertToMessageListInfo" + jsonBody.toString(4));
        } catch (JSONException e) {
            //ログ出力のみのためスルー
        }

        // 一覧から対象のメッセージを取得
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                JSONObject jsonMessage = jsonBody.getJSONObject(i);

                int type = jsonMessage.getInt("type");
                String senderId = LiveOnUtils.urlDecode(jsonMessage.getString("userid"));
                String senderName = LiveOnUtils.urlDecode(jsonMessage.getString("username"));
                int status = jsonMessage.getInt("status");
                String messageId = LiveOnUtils.urlDecode(jsonMessage.getString("messageid"));
                // May be null when no room has this id yet; the branches below decide whether a
                // direct room gets created.
                TalkRoomInfo talkRoomInfo = list.getTalkRoomInfo(messageId);
                List<MemberInfo> members = new ArrayList<MemberInfo>();
                // The sender is always the first member, even when the sender is the local user,
                // because only the destination loop filters by myId.
                MemberInfo sender = new MemberInfo(null, new UserInfo(senderId, senderName, status,
                        null));
                members.add(sender);

                JSONArray jsonSenders = jsonMessage.getJSONArray("destination");
                for (int j = 0; j < jsonSenders.length(); j++) {
                    JSONObject jsonSender = jsonSenders.getJSONObject(j);
                    String sid = LiveOnUtils.urlDecode(jsonSender.getString("userid"));
                    String sname = LiveOnUtils.urlDecode(jsonSender.getString("username"));
                    int sstatus = jsonSender.getInt("status");

                    // The local user is left out of the destinations so a room's member list holds
                    // only the other participants.
                    if (!myId.equals(sid))
                        members.add(new MemberInfo(null, new UserInfo(sid, sname, sstatus, null)));
                }

                // roomidが無い場合は通常のメッセージ
                int roomId = -1;
                try {
                    roomId = jsonMessage.getInt("roomid");
                } catch (JSONException e) {
                    //存在しないパターン、ログなしのため無視
                }
                // A missing roomid keeps the -1 default, so an entry that sends roomid -1
                // explicitly is also treated as a plain message.
                if (roomId == -1) {
                    // メッセージ
                    int messageType = 0;
                    try {
                        // An IllegalArgumentException here means the type is unknown; continue
                        // skips only this entry.
                        messageType = PresenceUtils.getMessageDataType(type);
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, e.getMessage());
                        continue;
                    }
                    switch (messageType) {
                        case 1:
                            JSONObject jsonMessageDetail = null;
                            try {
                                jsonMessageDetail = jsonMessage.getJSONObject("message");
                            } catch (JSONException e) {
                                Logger.e(TAG, e.getMessage());
                            }

                            String message = null;
                            if (jsonMessageDetail != null) {
                                message = LiveOnUtils.urlDecode(jsonMessageDetail.getString("message"));
                            }

                            // Membership of an existing room is refreshed even when the entry has
                            // no text.
                            if (talkRoomInfo != null) {
                                talkRoomInfo.updateMember(myId, myCompany, members);
                                list.updateTalkRoom(talkRoomInfo);
                            }
                            // With no "message" object the entry only refreshes membership and
                            // never creates a room. If the object exists but lacks its inner
                            // message key, getString throws and the whole entry is skipped.
                            if (message != null) {
                                Logger.d(TAG, "ConvertToMessageListInfo >>> New message received.");

                                // A direct room is created only for the first entry that has text
                                // and is addressed to an unknown id; later entries for that id
                                // find it through getTalkRoomInfo.
                                talkRoomInfo = (talkRoomInfo == null)?
                                        list.createDirectMessage(myId, myCompany, messageId, members) : talkRoomInfo;
                                MessageInfo messageInfo = new MessageInfo(senderId, senderName, message,
                                        messageType, MessageInfo.STATUS_UNREAD);
                                list.addMessage(messageId, messageInfo);

                                if(callback != null) {
                                    callback.onNewMessage(talkRoomInfo.getId(), messageInfo);
                                }
                            }
                            break;

                        // The room is left alone when it is unknown. For a known room, an
                        // end-of-conference notice is added only when a conference is running and
                        // endConfRoom accepts the sender. The sender is then removed from the
                        // members whether or not that happened.
                        case 6:
                            Logger.d(TAG, "ConvertToMessageListInfo >>> New message received.");
                            if (talkRoomInfo != null) {
                                if ((talkRoomInfo.getConferenceState() == TalkRoomInfo.CONFERENCE_STARTED) &&
                                        (talkRoomInfo.endConfRoom(senderId))) {
                                    MessageInfo remakeInfo = new MessageInfo(senderId, senderName,
                                            LayoutUtils.getMessageCliche(senderName, MessageInfo.TYPE_WEB_CONF_END),
                                            MessageInfo.TYPE_WEB_CONF_END, MessageInfo.STATUS_UNREAD);
                                    talkRoomInfo.addMessage(remakeInfo);
                                }
                                // Runs after the conference check, so endConfRoom still sees the
                                // sender as a member.
                                talkRoomInfo.deleteMember(senderId);
                                list.updateTalkRoom(talkRoomInfo);
                            }

                            break;

                        default:
                            break;
                    }

                } else {
                    // Liveon
                    int onType;
                    // The LiveOn classifier differs from the message classifier used above, so the
                    // same numeric type can map differently in the two branches.
                    try {
                        onType = PresenceUtils.getLiveOnDataType(type);
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, e.getMessage());
                        continue;
                    }

                    // トークルームが無い場合はダイレクトメッセージを作成
                    if (talkRoomInfo == null) {
                        // A newly created direct room gets the full members list at creation. Only
                        // existing rooms go through updateMember, and onAddNewMember fires only
                        // when updateMember returns true and a callback is present.
                        talkRoomInfo = list.createDirectMessage(myId, myCompany, messageId, members);

                    } else if ((talkRoomInfo.updateMember(myId, myCompany, members)) &&
                            (callback != null)) {
                            callback.onAddNewMember(talkRoomInfo.getId(), talkRoomInfo.getMember());
                    }

                    // メッセージの生成
                    MessageInfo messageInfo = null;
                    // The data type picks the conference notice. A start notice needs
                    // startConfRoom to return true, and an end notice needs endConfRoom to return
                    // true; otherwise no message is produced. The callback receives the messageid
                    // from the payload as the room key.
                    switch (onType) {
                        case 2:
                            Logger.d(TAG, "ConvertToMessageListInfo >>> Web conference started. roomId = " + roomId);
                            // The three -1 arguments are passed unchanged for every LiveOn start
                            // handled here.
                            if (talkRoomInfo.startConfRoom(senderId, senderName, roomId, -1, -1, -1)) {
                                messageInfo = new MessageInfo(senderId, senderName,
                                        LayoutUtils.getMessageCliche(senderName, MessageInfo.TYPE_WEB_CONF_START),
                                        MessageInfo.TYPE_WEB_CONF_START, MessageInfo.STATUS_UNREAD);
                                if (callback != null)
                                    callback.onNewMessage(messageId, messageInfo);
                            }

                            break;
                        case 3:
                            Logger.d(TAG, "ConvertToMessageListInfo >>> Web conference ended. roomId = " + roomId);
                            if (talkRoomInfo.endConfRoom(senderId)) {
                                messageInfo = new MessageInfo(senderId, senderName,
                                        LayoutUtils.getMessageCliche(senderName, MessageInfo.TYPE_WEB_CONF_END),
                                        MessageInfo.TYPE_WEB_CONF_END, MessageInfo.STATUS_UNREAD);
                                if (callback != null)
                                    callback.onNewMessage(messageId, messageInfo);
                            }
                            break;

                        default:
                            //処理なし
                            break;
                    }
                    // The notice goes into the room only when a start or end was accepted, but the
                    // room is saved below in every case, so membership changes persist.
                    if (messageInfo != null)
                        talkRoomInfo.addMessage(messageInfo);

                    list.updateTalkRoom(talkRoomInfo);
                }

            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        return list;
    }

    /**
     * Applies the single-object overload to each element and returns the same memberList. A
     * non-object element stops the loop and keeps earlier deletions.
     */
    public static MemberListInfo convertToDeleteJson(MemberListInfo memberList,
            MessageListInfo messageList, JSONArray jsonBody) {
        Logger.d(TAG, "convertToDeleteJson");

        try {
            for (int i = 0; i < jsonBody.length(); i++) {
                JSONObject jsonRequests = jsonBody.getJSONObject(i);
                convertToDeleteJson(memberList, messageList, jsonRequests);
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return memberList;
    }

    /**
     * src_user_id and dst_user_id are read before any deletion, so a missing key leaves both lists
     * untouched. A missing type only logs and leaves -1.
     */
    public static MemberListInfo convertToDeleteJson(MemberListInfo memberList,
            MessageListInfo messageList, JSONObject jsonBody) {
        Logger.d(TAG, "convertToDeleteJson");

        try {
            LiveOnUtils.urlDecode(jsonBody.getString("src_user_id"));
            String dstId = LiveOnUtils.urlDecode(jsonBody.getString("dst_user_id"));
            int type = -1;
            try {
                type = jsonBody.getInt("type");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            // The user is removed as a member and as a pending request for every type value.
            memberList.deleteMember(dstId);
            memberList.deleteRequest(dstId);

            // Chat-room membership is removed only for type 5 or when type is absent (-1). Any
            // other type leaves rooms as they are.
            if ((type == 5) || (type == -1)) {
                for (TalkRoomInfo info : messageList.getTalkRoomList()) {
                    // Only rooms of type CHAT_ROOM are touched; direct rooms keep the user.
                    if (info.getType() == TalkRoomInfo.CHAT_ROOM) {
                        if (info.getMember(dstId) != null)
                            info.deleteMember(dstId);
                    }
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return memberList;
    }

    /**
     * Returns an empty string when test_code is missing.
     */
    public static String convertToTestNoticeJson(JSONObject jsonBody) {
        String code = "";
        try {
            code = jsonBody.getString("test_code");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        Logger.d(TAG, "convertTestNotification  code:" + code);
        return code;
    }

    /** ユーザーログオフ(強制切断通知) */
    public static int convertToLogoffJson(JSONObject jsonBody) {
        int keyCode = -1;
        int errorCode = 0;
        try {
            keyCode = jsonBody.getInt("code");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        // Maps the server's code to an app error value: 3 gives -4014, 4 gives -4017 and 5 gives
        // -4015. Any other code, including a missing key that leaves -1, gives -4011.
        switch(keyCode) {
            case 3:
                errorCode = -4014;
                break;
            case 4:
                errorCode = -4017;
                break;
            case 5:
                errorCode = -4015;
                break;
            default:
                errorCode = -4011;
                break;
        }

        Logger.d(TAG, "convertLogoffJson  code:" + keyCode);
        return errorCode;
    }

    /**
     * Applies the server's join list to messageList and tells the callback about each room. The
     * callback is used without a null check, so it may not be null. Member entries here use the
     * keys comment and status, not usercomment and userstatus as in convertToGroupList.
     */
    public static void convertToJoinMemberJson(String selfId, String companyCode, JSONArray jsonBody,
            MessageListInfo messageList, LoginUseCase.JsonProtocolCallback.AnalyzeJoinChatRoomRes callback) {
        Logger.d(TAG, "convertToJoinMemberJson");

        JSONArray jsonList = null;
        // The loop does not stop at the first match, so if several elements carry "join" the last
        // one wins. Elements without the key are ignored.
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("join");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        // No element with "join" means nothing changes and no callback fires.
        if (jsonList == null)
            return;

        for (int i = 0; i < jsonList.length(); i++) {
            try {
                JSONObject jsonRoom = jsonList.getJSONObject(i);
                String chatRoomId = LiveOnUtils.urlDecode(jsonRoom.getString("chatroomid"));
                String reqkey = LiveOnUtils.urlDecode(jsonRoom.getString("reqkey"));
                String chatRoomName = LiveOnUtils.urlDecode(jsonRoom.getString("chatroomname"));
                JSONArray jsonMembers = jsonRoom.getJSONArray("memberlist");

                List<MemberInfo> members = new ArrayList<MemberInfo>();
                for (int j = 0; j < jsonMembers.length(); j++) {
                    JSONObject jsonMember = jsonMembers.getJSONObject(j);
                    String userId = LiveOnUtils.urlDecode(jsonMember.getString("userid"));
                    String userName = LiveOnUtils.urlDecode(jsonMember.getString("username"));
                    String comment = LiveOnUtils.urlDecode(jsonMember.getString("comment"));
                    int status = jsonMember.getInt("status");

                    members.add(new MemberInfo(null, new UserInfo(userId, userName, status, comment)));
                }

                // Looks the room up by server id first. If that fails it tries reqkey, which finds
                // a room made locally from makeChatRoomCreateJson before the server gave it an id.
                TalkRoomInfo roomInfo = messageList.getTalkRoomInfo(chatRoomId);
                if (roomInfo == null) {
                    roomInfo = messageList.getChatRoomFromReqKey(reqkey);
                    if (roomInfo == null) {
                        // A room unknown by both id and reqkey is created visible, reported with
                        // isForceUpdate false, and skipped by the steps below.
                        roomInfo = messageList.createChatRoom(chatRoomId, reqkey, chatRoomName, members);
                        roomInfo.setVisibility(true);
                        callback.onUpdateChatRoom(roomInfo, false);

                        continue;
                    } else {
                        roomInfo.setVisibility(true);
                    }
                }

                // An empty id marks a room found by reqkey that is getting its server id for the
                // first time, and only then is onSuccessChatRoomCreate called. The check must run
                // before setId overwrites the id.
                boolean isFirstCheck = TextUtils.isEmpty(roomInfo.getId());
                roomInfo.setId(chatRoomId);
                roomInfo.setName(chatRoomName);
                // updateMember's boolean becomes the force-update flag passed to onUpdateChatRoom.
                boolean isForceUpdate = roomInfo.updateMember(selfId, companyCode, members);
                messageList.updateTalkRoom(roomInfo);

                if (isFirstCheck) callback.onSuccessChatRoomCreate(roomInfo);
                callback.onUpdateChatRoom(roomInfo, isForceUpdate);

            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }

        }
    }

    /**
     * Removes each member listed under "quit" from the named room; an unknown room leaves nothing
     * to change. reqkey is read only so that a missing key aborts the method.
     */
    public static void convertToWithdrawalMemberJson(JSONArray jsonBody, MessageListInfo messageList) {
        Logger.d(TAG, "convertToWithdrawalMemberJson");

        JSONObject jsonObject = null;
        // If several elements hold "quit", only the last one is applied.
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonObject = jsonBody.getJSONObject(i).getJSONObject("quit");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonObject == null)
            return;

        try {
            String chatRoomId = LiveOnUtils.urlDecode(jsonObject.getString("chatroomid"));
            LiveOnUtils.urlDecode(jsonObject.getString("reqkey"));
            JSONArray jsonMembers = jsonObject.getJSONArray("memberlist");

            for (int i = 0; i < jsonMembers.length(); i++) {
                JSONObject jsonMember = jsonMembers.getJSONObject(i);
                String userId = LiveOnUtils.urlDecode(jsonMember.getString("userid"));

                // The room is looked up again on each pass. A JSONException partway through keeps
                // the removals already made.
                TalkRoomInfo roomInfo = messageList.getTalkRoomInfo(chatRoomId);
                if (roomInfo != null)
                    roomInfo.deleteMember(userId);
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Updates name, comment and status for each listed user in every room where that user is a
     * member. A bad entry stops the loop, keeping updates already applied.
     */
    public static void convertToMemberStateJson(JSONArray jsonBody, MessageListInfo messageList) {
        Logger.d(TAG, "convertToMemberStateJson");

        JSONArray jsonList = null;
        // The last element holding "status" wins; elements without it are ignored.
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("status");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonList == null)
            return;

        try {
            for (int i = 0; i < jsonList.length(); i++) {
                String userId = LiveOnUtils.urlDecode(jsonList.getJSONObject(i).getString("userid"));
                String userName = LiveOnUtils.urlDecode(jsonList.getJSONObject(i).getString("username"));
                String userComment = LiveOnUtils.urlDecode(jsonList.getJSONObject(i).getString("usercomment"));
                int userStatus = jsonList.getJSONObject(i).getInt("userstatus");

                // Every room is scanned because a user may belong to several rooms; rooms without
                // the user stay unchanged.
                for (TalkRoomInfo info : messageList.getTalkRoomList()) {
                    if (info.getMember(userId) != null) {
                        info.updateMemberInfo(new UserInfo(userId, userName, userStatus, userComment));
                    }
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns one error code per add_failed entry, or an empty list when there is no such key.
     */
    public static ArrayList<Integer> convertToFailedInviteMemberJson(JSONArray jsonBody) {
        Logger.d(TAG, "convertToFailedInviteMemberJson");

        JSONArray jsonList = null;
        ArrayList<Integer> codeList = new ArrayList<>();

        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("add_failed");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonList == null)
            return codeList;

        // error is declared outside the loop, so an entry whose errcode cannot be read adds the
        // previous entry's code, or -1 for the first. For example, [{errcode 7}, {no errcode}]
        // gives [7, 7].
        int error = -1;
        for (int i = 0; i < jsonList.length(); i++) {
            try {
                error = jsonList.getJSONObject(i).getInt("errcode");
                LiveOnUtils.urlDecode(jsonList.getJSONObject(i).getString("chatroomid"));
                LiveOnUtils.urlDecode(jsonList.getJSONObject(i).getString("reqkey"));

            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            // chatroomid and reqkey are read but not used; a failure on them still adds the
            // errcode read just before.
            codeList.add(error);

        }
        return codeList;
    }

    /**
     * Applies the "update" list. Each known room is renamed, and a notice is added that uses the
     * changer's name from the room's member list, or the changer's id when not listed there. A
     * JSONException skips only that entry.
     */
    public static void convertToUpdateChatRoomJson(String selfId, String companyCode, JSONArray jsonBody,
            MessageListInfo messageList) {
        Logger.d(TAG, "convertToUpdateChatRoomJson");

        JSONArray jsonList = null;
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("update");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonList == null)
            return;

        for (int i = 0; i < jsonList.length(); i++) {
            try {
                JSONObject jsonResult = jsonList.getJSONObject(i);
                String chatRoomId = LiveOnUtils.urlDecode(jsonResult.getString("chatroomid"));
                String chatRoomName = LiveOnUtils.urlDecode(jsonResult.getString("chatroomname"));
                String changeId = LiveOnUtils.urlDecode(jsonResult.getString("changer"));
                // extra is read only to require the key; its value is discarded.
                LiveOnUtils.urlDecode(jsonResult.getString("extra"));
                TalkRoomInfo info = messageList.getTalkRoomInfo(chatRoomId);
                // Updates for rooms not held locally are skipped.
                if (info == null)
                    continue;
                info.setName(chatRoomName);
                MemberInfo changer = info.getMember(changeId);
                String changerName = (changer != null) ? changer.getUserInfo().getName() : changeId;
                // The notice is stored with selfId and companyCode in the sender slots and with
                // STATUS_CONFIRMED, so it does not count as unread.
                messageList.addMessage(chatRoomId, new MessageInfo(selfId, companyCode,
                        AppModule.getStr(R.string.message_info_room_name, changerName, chatRoomName),
                        MessageInfo.TYPE_INFO_ROOM_INFO, MessageInfo.STATUS_CONFIRMED));
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns one error code per create_failed entry and deletes the local room matching each
     * entry's reqkey, the pending room made before the server assigned an id.
     */
    public static List<Integer> convertToFailedCreateChatRoomJson(JSONArray jsonBody,
            MessageListInfo messageList) {
        Logger.d(TAG, "convertToFailedCreateChatRoomJson");

        JSONArray jsonList = null;
        List<Integer> codeList = new ArrayList<>();

        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("create_failed");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonList == null)
            return codeList;

        for (int i = 0; i < jsonList.length(); i++) {
            // error is reset for each entry. When errcode cannot be read, -1 is added in its
            // place.
            int error = 0;
            try {
                error = jsonList.getJSONObject(i).getInt("errcode");
                // The code is added before reqkey is read, so an entry whose reqkey is missing
                // still reports its code but leaves its local room in place.
                codeList.add(error);
                String reqKey = LiveOnUtils.urlDecode(jsonList.getJSONObject(i).getString("reqkey"));
                messageList.deleteChatRoomByReqKey(reqKey);

            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
                if (error == 0)
                    codeList.add(-1);
            }

        }
        return codeList;
    }

    public static List<String> convertToChatRoomListJson(JSONArray jsonBody, MessageListInfo messageList) {
        Logger.d(TAG, "convertToChatRoomListJson");

        JSONArray jsonList = null;
        List<String> roomList = new ArrayList<>();
        // The last element holding "list" wins; if none holds it, the result is empty.
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("list");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonList == null)
            return roomList;

        try {
            // Only the first element of list is read. An empty list array throws here and gives an
            // empty result.
            JSONArray jsonArray = jsonList.getJSONObject(0).getJSONArray("chatroomlist");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonResult = jsonArray.getJSONObject(i);
                String chatRoomId = LiveOnUtils.urlDecode(jsonResult.getString("chatroomid"));
                // chatroomname and regnumber are read only so that a missing key ends the loop.
                // Only the ids are returned.
                LiveOnUtils.urlDecode(jsonResult.getString("chatroomname"));
                jsonResult.getInt("regnumber");
                roomList.add(chatRoomId);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        return roomList;
    }

    /**
     * Each entry in the info list either refreshes a known room or creates a new one, and either
     * way the room is made visible. A bad entry is skipped and the others still apply.
     */
    public static void convertToChatRoomInfoJson(String selfId, String companyCode,
            JSONArray jsonBody, MessageListInfo messageList) {
        Logger.d(TAG, "convertToChatRoomInfoJson");

        JSONArray jsonList = null;
        // The last element holding "info" wins; elements without it are ignored.
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                jsonList = jsonBody.getJSONObject(i).getJSONArray("info");
            } catch (JSONException e) {
                // キーを持たない要素は無視
            }
        }
        if (jsonList == null)
            return;

        for (int i = 0; i < jsonList.length(); i++) {
            try {
                JSONObject infoArray = jsonList.getJSONObject(i);
                String chatRoomId = LiveOnUtils.urlDecode(infoArray.getString("chatroomid"));
                String chatRoomName = LiveOnUtils.urlDecode(infoArray.getString("chatroomname"));
                LiveOnUtils.urlDecode(infoArray.getString("maker"));
                LiveOnUtils.urlDecode(infoArray.getString("extra"));
                JSONArray jsonMemberList = infoArray.getJSONArray("memberlist");
                List<MemberInfo> memberList = new ArrayList<>();
                for (int j = 0; j < jsonMemberList.length(); j++) {
                    JSONObject infoMemberArray = jsonMemberList.getJSONObject(j);
                    String userId = LiveOnUtils.urlDecode(infoMemberArray.getString("userid"));
                    String userName = LiveOnUtils.urlDecode(infoMemberArray.getString("username"));
                    String userComment = LiveOnUtils.urlDecode(infoMemberArray.getString("comment"));
                    int userStatus = infoMemberArray.getInt("status");
                    memberList.add(new MemberInfo(null, new UserInfo(userId, userName, userStatus, userComment)));
                }

                // A known room gets the server's name and members and is saved back to the list.
                if (messageList.isExistTalkRoom(chatRoomId)) {
                    TalkRoomInfo info = messageList.getTalkRoomInfo(chatRoomId);
                    info.setName(chatRoomName);
                    info.updateMember(selfId, companyCode, memberList);
                    info.setVisibility(true);
                    messageList.updateTalkRoom(info);
                } else {
                    // A room that is new here is created with an empty reqkey, since the server
                    // did not include one in this list.
                    TalkRoomInfo info = messageList.createChatRoom(chatRoomId, "", chatRoomName, memberList);
                    info.setVisibility(true);
                }
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Applies chat-room message entries to messageList and returns it. Entries for rooms not held
     * locally are skipped. Unlike ConvertToMessageListInfo, a JSONException in an entry or an
     * unknown LiveOn type ends the loop, so the remaining entries are left unprocessed.
     */
    public static MessageListInfo convertToChatRoomMessageInfo(String selfId, String selfName, MessageListInfo messageList,
            JSONArray jsonBody, LoginUseCase.JsonProtocolCallback.AnalyzeMessageReqRes callback) {
        try {
            Logger.d(TAG, "ConvertToChatRoomMessageListInfo" + jsonBody.toString(4));
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            // Here a failed pretty-print returns the list unchanged before any entry is read.
            return messageList;
        }

        // 一覧から対象のメッセージを取得
        for (int i = 0; i < jsonBody.length(); i++) {
            try {
                JSONObject jsonMessage = jsonBody.getJSONObject(i);

                String senderId = LiveOnUtils.urlDecode(jsonMessage.getString("userid"));
                String senderName = LiveOnUtils.urlDecode(jsonMessage.getString("username"));
                jsonMessage.getInt("status");
                String chatRoomId = LiveOnUtils.urlDecode(jsonMessage.getString("chatroomid"));
                TalkRoomInfo talkRoomInfo = messageList.getTalkRoomInfo(chatRoomId);

                // Chat-room entries never create rooms; a room must already exist, for example
                // from convertToJoinMemberJson or convertToChatRoomInfoJson.
                if (talkRoomInfo == null)
                    continue;

                // チャットルームIDからチャットルーム情報を取得して各データを保存
                int roomId = -1;
                try {
                    roomId = jsonMessage.getInt("roomid");
                } catch (JSONException e) {
                    //存在しないパターン、ログなしのため無視
                }
                if (roomId == -1) {
                    // メッセージ
                    JSONObject jsonMessageDetail = jsonMessage.getJSONObject("message");
                    // Without roomid the "message" object is required. If it is missing, the
                    // JSONException ends the loop.
                    String message = LiveOnUtils.urlDecode(jsonMessageDetail.getString("message"));
                    if (message != null) {
                        Logger.d(TAG, "ConvertToChatRoomMessageListInfo >>> New message received.");
                        MessageInfo messageInfo = new MessageInfo(senderId, senderName,
                                message, MessageInfo.TYPE_MESSAGE_OPPONENT, MessageInfo.STATUS_UNREAD);
                        talkRoomInfo.addMessage(messageInfo);
                        if (callback != null)
                            callback.onNewMessage(talkRoomInfo.getId(), messageInfo);
                    }

                } else {
                    // Liveon
                    int onType;
                    try {
                        // The break leaves the for loop, not just this entry, so later entries in
                        // this payload are not processed.
                        onType = PresenceUtils.getLiveOnDataType(jsonMessage.getInt("type"));
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, e.getMessage());
                        break;
                    }

                    MessageInfo messageInfo = null;
                    switch (onType) {
                        case 2:
                            Logger.d(TAG, "ConvertToChatRoomMessageInfo >>> Web conference started. roomId = " + roomId);
                            if (talkRoomInfo.startConfRoom(senderId, senderName, roomId, -1, -1, -1)) {
                                messageInfo = new MessageInfo(senderId, senderName,
                                        LayoutUtils.getMessageCliche(senderName, MessageInfo.TYPE_WEB_CONF_START),
                                        MessageInfo.TYPE_WEB_CONF_START, MessageInfo.STATUS_UNREAD);
                                if (callback != null)
                                    callback.onNewMessage(chatRoomId, messageInfo);
                            }

                            break;
                        case 3:
                            Logger.d(TAG, "ConvertToChatRoomMessageInfo >>> Web conference ended. roomId = " + roomId);

                            if (talkRoomInfo.endConfRoom(senderId)) {
                                messageInfo = new MessageInfo(senderId, senderName,
                                        LayoutUtils.getMessageCliche(senderName, MessageInfo.TYPE_WEB_CONF_END),
                                        MessageInfo.TYPE_WEB_CONF_END, MessageInfo.STATUS_UNREAD);
                                if (callback != null)
                                    callback.onNewMessage(chatRoomId, messageInfo);
                            }
                            break;

                        default:
                            //処理なし
                            break;
                    }
                    if (messageInfo != null)
                        talkRoomInfo.addMessage(messageInfo);
                }

                // The room is saved after each handled entry, whether a message, a notice or
                // nothing was added.
                messageList.updateTalkRoom(talkRoomInfo);

            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
                break;
            }
        }

        return messageList;
    }

    public static String analyzeOptions(String key, Map<String, String> optionsMap) {
        String value = "";
        // Returns the string under key inside the JSON held by the map's OPTIONS entry. A null
        // map, a missing OPTIONS entry, text that is not a JSON object or a missing key all return
        // an empty string.
        if (optionsMap != null) {
            String options = optionsMap.get("OPTIONS"); //オプションを取り出す
            if (options != null) { //オプションがnullの場合value = ""が返る
                try {
                    JSONObject jsonObject = new JSONObject(options);
                    value = jsonObject.getString(key);
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
        return value;
    }

    private static void analyzeLoginJson(String senderId, JSONObject jsonBody, SendUseCase.LoginResponse callback) {
        Logger.d(TAG, "analyzeLoginJson");

        String userId = null;
        String session = null;
        String prsVer = null;
        String errorPrsVer = null;
        int code = -1;
        try {
            // code is read first. If it throws, code stays -1, which selects the error path below.
            // A negative code from the server takes the same path.
            code = jsonBody.getInt("code");
            userId = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            callback.onLoginResponse(userId, session, code, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            // With a code of 0 or more, a missing later key still reports success with the fields
            // read so far. For example, code 0 with id but no session gives onLoginResponse(id,
            // null, 0, null). errorPrsVer stays null, so this fallback never passes a version.
            if (code < 0) {
                callback.onSendError("login", senderId, -4003, e.getMessage(), errorPrsVer);
            } else {
                callback.onLoginResponse(userId, session, code, errorPrsVer);
            }
        }
    }

    private static void analyzeLogoutJson(String senderId, JSONObject jsonBody, SendUseCase.LogoutResponse callback) {
        Logger.d(TAG, "analyzeLogoutJson");

        String userId = null;
        String session = null;
        String prsVer = null;
        String errorPrsVer = null;
        int code = -1;
        try {
            // Same pattern as login: a failure before code is read becomes onSendError tagged
            // "logout", and a later failure reports the partial fields with a null version.
            code = jsonBody.getInt("code");
            userId = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            callback.onLogoutResponse(userId, session, code, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("logout", senderId, -4003, e.getMessage(), errorPrsVer);
            } else {
                callback.onLogoutResponse(userId, session, code, errorPrsVer);
            }
        }
    }

    private static void analyzeSyncJson(String senderId, JSONObject jsonBody, SendUseCase.SyncResponse callback) {
        Logger.d(TAG, "analyzeSyncJson");

        String userId = null;
        String session = null;
        String prsVer = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            userId = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));

            // The four counters are optional; each defaults to 0 when missing, and only the header
            // keys above are required.
            int updateList = 0;
            try {
                updateList = jsonBody.getInt("update_list");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            int reqUser = 0;
            try {
                reqUser = jsonBody.getInt("req_user");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            int delUser = 0;
            try {
                delUser = jsonBody.getInt("del_user");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            int updateMessage = 0;
            try {
                updateMessage = jsonBody.getInt("update_msg");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }

            // Without a chatroom object, the response is delivered at once with the four room
            // counters set to 0, and the method returns. Inside the object each counter is
            // optional and defaults to 0 the same way.
            JSONObject chatRoom = null;
            try {
                chatRoom = jsonBody.getJSONObject("chatroom");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
                callback.onSyncResponse(userId, session, updateList, reqUser, delUser, updateMessage,
                        code, prsVer, 0, 0, 0, 0);
                return;
            }
            int member = 0;
            try {
                member = chatRoom.getInt("member");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            int roomInfo = 0;
            try {
                roomInfo = chatRoom.getInt("roominfo");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            int message = 0;
            try {
                message = chatRoom.getInt("message");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }
            int rebuild = 0;
            try {
                rebuild = chatRoom.getInt("rebuild");
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
            }

            callback.onSyncResponse(userId, session, updateList, reqUser, delUser, updateMessage,
                    code, prsVer, member, roomInfo, message, rebuild);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("sync", senderId, -4003,
                        e.getMessage(), null);
            } else {
                // A header failure after code was read reports only code and the fields read so
                // far. Every counter is 0 and the version is null, even if some counters were
                // present.
                callback.onSyncResponse(userId, session, 0, 0, 0, 0, code, null, 0, 0, 0, 0);
            }
        }
    }

    private static void analyzeRequestListJson(String senderId, JSONObject jsonBody,
            SendUseCase.MemberReqResponse callback) {
        Logger.d(TAG, "analyzeRequestListJson");

        String session = null;
        JSONArray jsonData  = null;
        String prsVer = null;
        String errorPrsVer = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            // json_data is read before prs_ver, so when only prs_ver is missing the fallback still
            // passes the array, with a null version.
            jsonData = jsonBody.getJSONArray("json_data");
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));

            callback.onMemberReqResponse(session, code, jsonData, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("member", senderId, -4003,
                        e.getMessage(), errorPrsVer);
            } else {
                callback.onMemberReqResponse(session, code, jsonData, errorPrsVer);
            }
        }
    }

    private static void analyzeRequestReqJson(String senderId, JSONObject jsonBody,
            SendUseCase.RequestReqResponse callback) {
        Logger.d(TAG, "analyzeRequestReqJson");

        String session = null;
        JSONArray jsonRequests = null;
        String prsVer = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            // A header failure with a code of 0 or more does not return. The method still reads
            // request and calls back with whatever was read.
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("request", senderId, -4003,
                        e.getMessage(), null);
                return;
            }
        }
        // A missing request array only logs and leaves null, so the callback can receive a null
        // array along with a valid code.
        try {
            jsonRequests = jsonBody.getJSONArray("request");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        // Reached on every path except the early error return, including when session or prs_ver
        // are missing.
        callback.onRequestReqResponse(session, code, jsonRequests, prsVer);
    }

    private static void analyzeRequestDelJson(String senderId, JSONObject jsonBody,
            SendUseCase.DeleteReqResponse callback) {
        Logger.d(TAG, "analyzeRequestReqJson");

        String session = null;
        JSONArray jsonRequests = null;
        String prsVer = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("delete", senderId, -4003,
                        e.getMessage(), null);
                return;
            }
        }
        try {
            // Same structure as analyzeRequestReqJson, but reads the delete array and calls
            // onDeleteReqResponse.
            jsonRequests = jsonBody.getJSONArray("delete");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        // The callback can receive null for the array, session or version when those keys were
        // missing.
        callback.onDeleteReqResponse(session, code, jsonRequests, prsVer);
    }

    private static void analyzeRequestMsgJson(String senderId, JSONObject jsonBody,
            SendUseCase.MessageReqResponse callback) {
        Logger.d(TAG, "analyzeRequestMsgJson");

        String session = null;
        JSONArray jsonRequests = null;
        String prsVer = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("message", senderId, -4003,
                        e.getMessage(), null);
                return;
            }
        }
        try {
            // Same structure again for the message array; a missing array passes null to
            // onMessageReqResponse.
            jsonRequests = jsonBody.getJSONArray("message");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }

        callback.onMessageReqResponse(session, code, jsonRequests, prsVer);
    }

    private static void analyzeNormalReqJson(String senderId, String retrieveId, JSONObject jsonBody,
            SendUseCase.NormalReqResponse callback) {
        Logger.d(TAG, "analyzeNormalReqJson");

        String session = null;
        String prsVer =null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            callback.onNormalReqResponse(senderId, retrieveId, session, code, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            // Unlike the other helpers, the error keeps the caller's senderId and retrieveId
            // instead of a fixed tag, and passes whatever version was read before the failure.
            if (code < 0) {
                callback.onSendError(senderId, retrieveId, -4003, e.getMessage(), prsVer);
            } else {
                callback.onNormalReqResponse(senderId, retrieveId, session, code, prsVer);
            }
        }
    }

    private static void analyzeFcmTestJson(String senderId, JSONObject jsonBody,
            SendUseCase.TestNoticeResponse callback) {
        Logger.d(TAG, "analyzeFcmTestJson");

        String session = null;
        String prsVer =null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            callback.onTestNoticeResponse(code, session, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            // Reports the error with the fixed tag "test". With a code of 0 or more it calls
            // onTestNoticeResponse with the fields read so far.
            if (code < 0) {
                callback.onSendError("test", senderId, -4003, e.getMessage(), prsVer);
            } else {
                callback.onTestNoticeResponse(code, session, prsVer);
            }
        }
    }

    private static void analyzeChatRoomMemberInfoJson(String senderId, JSONObject jsonBody,
            SendUseCase.ChatRoomMemberInfoResponse callback) {
        Logger.d(TAG, "analyzeChatRoomMemberInfoJson");

        String session = null;
        String prsVer =null;
        String id = null;
        JSONArray member = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            id = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            // The member array is read last, so when it is missing the fallback passes the header
            // fields with a null array.
            member = jsonBody.getJSONArray("member");
            callback.onChatRoomMemberInfoReqResponse(id, session, code, member, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("req_room_member_info", senderId, -4003, e.getMessage(), prsVer);
            } else {
                callback.onChatRoomMemberInfoReqResponse(id, session, code, member, prsVer);
            }
        }
    }

    private static void analyzeChatRoomInfoJson(String senderId, JSONObject jsonBody,
            SendUseCase.ChatRoomInfoResponse callback) {
        Logger.d(TAG, "analyzeChatRoomInfoJson");

        String session = null;
        String prsVer =null;
        String id = null;
        JSONArray roominfo = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            id = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            // Same order as the member-info helper: if roominfo is missing, a response with a
            // valid code delivers a null array.
            roominfo = jsonBody.getJSONArray("roominfo");
            callback.onChatRoomInfoReqResponse(id, session, code, roominfo, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("req_room_info", senderId, -4003, e.getMessage(), prsVer);
            } else {
                callback.onChatRoomInfoReqResponse(id, session, code, roominfo, prsVer);
            }
        }
    }

    private static void analyzeChatRoomMessageJson(String senderId, JSONObject jsonBody,
            SendUseCase.ChatRoomMessageResponse callback) {
        Logger.d(TAG, "analyzeChatRoomMessageJson");

        String session = null;
        String prsVer =null;
        String id = null;
        JSONArray message = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            id = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            // If the message array is missing, a response with a code of 0 or more calls
            // onChatRoomMessageReqResponse with null for it.
            message = jsonBody.getJSONArray("message");
            callback.onChatRoomMessageReqResponse(id, session, code, message, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("req_room_message", senderId, -4003, e.getMessage(), prsVer);
            } else {
                callback.onChatRoomMessageReqResponse(id, session, code, message, prsVer);
            }
        }
    }

    private static void analyzeChatRoomInfoResultJson(String senderId, JSONObject jsonBody,
            SendUseCase.ChatRoomRebuildResponse callback) {
        Logger.d(TAG, "analyzeChatRoomInfoResultJson");

        String session = null;
        String prsVer =null;
        String id = null;
        JSONArray rebuild = null;
        int code = -1;
        try {
            code = jsonBody.getInt("code");
            id = LiveOnUtils.urlDecode(jsonBody.getString("id"));
            session = LiveOnUtils.urlDecode(jsonBody.getString("session"));
            prsVer = LiveOnUtils.urlDecode(jsonBody.getString("prs_ver"));
            // If the rebuild array is missing, the fallback calls onChatRoomRebuildReqResponse
            // with the header fields and a null array; a negative code is reported under
            // "req_room_rebuild".
            rebuild = jsonBody.getJSONArray("rebuild");
            callback.onChatRoomRebuildReqResponse(id, session, code, rebuild, prsVer);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            if (code < 0) {
                callback.onSendError("req_room_rebuild", senderId, -4003, e.getMessage(), prsVer);
            } else {
                callback.onChatRoomRebuildReqResponse(id, session, code, rebuild, prsVer);
            }
        }
    }
}
