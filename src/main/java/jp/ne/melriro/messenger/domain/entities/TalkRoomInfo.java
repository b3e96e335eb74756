/*
 * Models one conversation, either a one-to-one direct message or a group chat room, with its
 * members, message history and an optional web conference. Member updates arrive through
 * updateMember, updateMemberInfo and deleteMember, which keep the member list sorted by status and
 * then name and, in chat rooms, append join or withdrawal notice messages to the history.
 * startConfRoom and endConfRoom create, retarget or clear the conference record and edit the
 * matching conference-start message. The member and message lists passed in or returned are the
 * same objects this class mutates, so sorting and adding are visible to callers.
 */
package jp.ne.melriro.messenger.domain.entities;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;

public class TalkRoomInfo implements Serializable {
    private static final String TAG = "TalkRoomInfo";
    private static final boolean LOG = true;

    /**
     * Room type values. The four-argument constructor sets DIRECT_MSG, the five-argument one sets
     * CHAT_ROOM, and the no-arg constructor leaves the default 0, which equals DIRECT_MSG; no
     * setter changes the type afterwards.
     */
    public static final int DIRECT_MSG = 0;
    public static final int CHAT_ROOM = 1;

    /**
     * Results of getConferenceState: a null conferenceInfo gives NOT_STARTED, a room id of 0 or
     * more gives STARTED, and a negative room id gives FAILED.
     */
    public static final int CONFERENCE_NOT_STARTED = 0;
    public static final int CONFERENCE_STARTED = 1; // Web会議中
    public static final int CONFERENCE_FAILED = 2; // Web会議作成に失敗

    private String id;
    /**
     * Only equalReqKey reads this; the empty string set by two constructors never matches
     * anything.
     */
    private String reqKey;
    private String name;
    private List<MemberInfo> member;
    private List<MessageInfo> messages;
    private int type; // DIRECT_MSG, CHAT_ROOM
    private ConferenceInfo conferenceInfo; // nullの場合は会議なし
    /**
     * Direct-message rooms start visible, while chat rooms and rooms from the no-arg constructor
     * start hidden until setVisibility is called.
     */
    private boolean isVisible;

    /**
     * Leaves id, name, member and messages null; member can be supplied through setMember, but
     * messages has no setter, so the message methods need one of the other constructors.
     */
    public TalkRoomInfo() {
        reqKey = "";
        isVisible = false;
    }

    public TalkRoomInfo(String id, String name, List<MemberInfo> member, List<MessageInfo> messages) {
        // A null or empty id is replaced by one generated through PresenceUtils, so a
        // direct-message room always has an id.
        if (TextUtils.isEmpty(id)) {
            this.id = PresenceUtils.createMessageId(null);
        } else {
            this.id = id;
        }

        this.reqKey = "";
        this.name = name;
        this.member = member;
        // A null message list becomes a fresh empty list, so addMessage and the scanning methods
        // can iterate without null checks.
        if (messages == null) {
            this.messages = new ArrayList<>();
        } else {
            this.messages = messages;
        }
        type = DIRECT_MSG;
        isVisible = true;
    }

    /**
     * Chat room constructor: unlike the direct-message one, it stores the id as given, and it
     * sorts the caller's member list in place before returning.
     */
    public TalkRoomInfo(String id, String reqKey, String name, List<MemberInfo> member, List<MessageInfo> messages) {
        this.id = id;
        this.reqKey = reqKey;
        this.name = name;
        this.member = member;
        if (messages == null) {
            this.messages = new ArrayList<>();
        } else {
            this.messages = messages;
        }
        type = CHAT_ROOM;
        isVisible = false;
        sortMember();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return createTitle();
    }

    public void setVisibility(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public List<MemberInfo> getMember() {
        return member;
    }

    /**
     * Linear search by user id; returns null when no member matches.
     */
    public MemberInfo getMember(String id) {
        for (MemberInfo memberInfo : member) {
            if (memberInfo.getUserInfo().getId().equals(id)) {
                return memberInfo;
            }
        }
        return null;
    }

    public void setMember(List<MemberInfo> member) {
        this.member = member;
    }

    /**
     * Applies a new member list. userId names the acting user, who is the sender of any notice and
     * is left out of both difference lists below. A null list changes nothing and returns false.
     * In a chat room, current [A,B,C], new [B,C,D] and userId D give no joiners and leaver A, so
     * one withdrawal notice is added and false is returned.
     */
    public boolean updateMember(String userId, String userName, List<MemberInfo> member) {
        Logger.d(TAG, "updateMember");
        if (member == null) {
            return false;
        }
        if (type == DIRECT_MSG) {
            // Direct message: if the old first member was offline and the new one is not, the list
            // is swapped and true returned without renaming; otherwise the room renames itself
            // after the new first member and returns false. Both lists need at least one entry.
            if (this.member.get(0).getUserInfo().getStatus() == Constants.Status.STATUS_OFFLINE
                    && member.get(0).getUserInfo().getStatus() != Constants.Status.STATUS_OFFLINE) {
                this.member = member;
                return true;
            } else {
                this.member = member;
                this.name = member.get(0).getUserInfo().getName();
            }
        } else {
            // グループ作っている
            List<MemberInfo> addMember = new ArrayList<>();
            // Joiners are new-list members whose id is absent from the current list.
            for (MemberInfo memberInfo : member) {
                boolean isEntityFlg = true;
                for (MemberInfo info : this.member) {
                    if (memberInfo.getUserInfo().getId().equals(info.getUserInfo().getId())) {
                        isEntityFlg = false;
                        break;
                    }
                }
                if (isEntityFlg) {
                    if (!userId.equals(memberInfo.getUserInfo().getId())) {
                        addMember.add(memberInfo);
                    }
                }
            }
            List<MemberInfo> delMember = new ArrayList<>();
            // Leavers are current members whose id is absent from the new list.
            for (MemberInfo memberInfo : this.member) {
                boolean isEntityFlg = true;
                for (MemberInfo info : member) {
                    if (memberInfo.getUserInfo().getId().equals(info.getUserInfo().getId())) {
                        isEntityFlg = false;
                        break;
                    }
                }
                if (isEntityFlg) {
                    if (!userId.equals(memberInfo.getUserInfo().getId())) {
                        delMember.add(memberInfo);
                    }
                }
            }
            // The withdrawal notice is appended before the join notice, so when both occur the
            // history shows the departures first.
            if (delMember.size() > 0) {
                Logger.d(TAG, this.name + "からメンバー削除 id:" + userId + " name:" + userName);
                MessageInfo delMessage = new MessageInfo(userId, userName,
                        LayoutUtils.getMessageCliche(delMember, MessageInfo.TYPE_INFO_WITHDRAWAL),
                        MessageInfo.TYPE_INFO_WITHDRAWAL, MessageInfo.STATUS_CONFIRMED);
                messages.add(delMessage);
            }
            if (addMember.size() > 0) {
                Logger.d(TAG, this.name + "にメンバー追加 id:" + userId + " name:" + userName);
                MessageInfo addMessage = new MessageInfo(userId, userName,
                        LayoutUtils.getMessageCliche(addMember, MessageInfo.TYPE_INFO_JOIN),
                        MessageInfo.TYPE_INFO_JOIN, MessageInfo.STATUS_CONFIRMED);
                messages.add(addMessage);
            }
            this.member = member;
            sortMember();
            // Only additions yield true; a change that only removes members returns false.
            if (addMember.size() > 0) {
                // メンバーの変更あり
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the UserInfo of the member with a matching id, renames a direct-message room after
     * it, and re-sorts because status or name may change the order. An unknown id leaves
     * everything unchanged.
     */
    public void updateMemberInfo(UserInfo userInfo) {
        for (MemberInfo memberInfo : member) {
            if (userInfo.getId().equals(memberInfo.getUserInfo().getId())) {
                memberInfo.setUserInfo(userInfo);
                if (type == DIRECT_MSG) {
                    name = userInfo.getName();
                }
                sortMember();
                break;
            }
        }
    }

    /**
     * Direct message: the member stays in the list but is marked offline, so the room keeps its
     * partner. Chat room: a withdrawal notice naming the member is appended, then the member is
     * removed and the list re-sorted. The break handles only the first match and stops the loop
     * from running over indices shifted by remove.
     */
    public void deleteMember(String id) {
        for (int i = 0; i < member.size(); i++) {
            if (id.equals(member.get(i).getUserInfo().getId())) {
                if (type == DIRECT_MSG) {
                    member.get(i).getUserInfo().setStatus(Constants.Status.STATUS_OFFLINE);
                } else if (type == CHAT_ROOM) {
                    MessageInfo delMessage = new MessageInfo(id, member.get(i).getUserInfo().getName(),
                            LayoutUtils.getMessageCliche(
                                    member.get(i).getUserInfo().getName(),
                                    MessageInfo.TYPE_INFO_WITHDRAWAL),
                            MessageInfo.TYPE_INFO_WITHDRAWAL, MessageInfo.STATUS_CONFIRMED);
                    messages.add(delMessage);
                    member.remove(i);
                    sortMember();
                }
                break;
            }
        }
    }

    public List<MessageInfo> getMessages() {
        return messages;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public MessageInfo getMessage(int messageIndex) {
        if (messageIndex >= 0 && messageIndex < messages.size()) {
            return messages.get(messageIndex);
        }
        return null;
    }

    public int getType() {
        return type;
    }

    /**
     * Scans from the end for the newest message that is not a join, withdrawal or room-info notice
     * and returns its first non-empty line, or null if no message qualifies.
     */
    public String getLatestMessage() {
        String msg = null;
        if (messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getType() != MessageInfo.TYPE_INFO_JOIN
                        && messages.get(i).getType() != MessageInfo.TYPE_INFO_WITHDRAWAL
                        && messages.get(i).getType() != MessageInfo.TYPE_INFO_ROOM_INFO) {
                    msg = messages.get(i).getMessage();

                    // 先頭の空行を飛ばして最初の1行だけを返す
                    while (msg.contains("\n")) {
                        if (msg.indexOf("\n") != 0) {
                            msg = msg.substring(0, msg.indexOf("\n"));
                            break;
                        } else {
                            msg = msg.substring(msg.indexOf("\n") + 1);
                        }
                    }
                    break;
                }
            }
        }
        return msg;
    }

    public void addMessage(MessageInfo message) {
        messages.add(message);
    }

    /**
     * Sorts messages oldest first by date, which puts the newest message last, where
     * getLatestMessage begins its scan.
     */
    public void updateMessage() {
        Collections.sort(messages, new Comparator<MessageInfo>() {
            @Override
            public int compare(MessageInfo lhs, MessageInfo rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
    }

    /**
     * Starts at 10, so an empty list yields 10. Any member with status 12 returns 12 at once;
     * otherwise any 11 yields 11. Example: [11,10,12] gives 12 and [10,11] gives 11.
     */
    public int getMemberStatus() {
        int status = 10;
        for (int i = 0; i < member.size(); i++) {
            int userStat = member.get(i).getUserInfo().getStatus();
            if (userStat == 12) {
                status = 12;
                break;
            } else if (userStat == 11) {
                status = 11;
            }
        }
        return status;
    }

    /**
     * Marks every unread message confirmed and reports whether at least one changed.
     */
    public boolean setConfirmed() {
        boolean ret = false;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getStatus() == MessageInfo.STATUS_UNREAD) {
                messages.get(i).setStatus(MessageInfo.STATUS_CONFIRMED);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Counts messages still in STATUS_UNREAD, the same ones setConfirmed would change.
     */
    public int getConfirmedCount() {
        int count = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getStatus() == MessageInfo.STATUS_UNREAD) {
                ++count;
            }
        }
        return count;
    }
    public ConferenceInfo getConfRoomInfo() {
        return conferenceInfo;
    }

    public int getConferenceState() {
        if (conferenceInfo == null) {
            return CONFERENCE_NOT_STARTED;
        } else if (conferenceInfo.getRoomId() >= 0) {
            return CONFERENCE_STARTED;
        } else {
            return CONFERENCE_FAILED;
        }
    }

    /**
     * With no conference, a new record is created from all arguments and true returned. After a
     * failed creation, only the room id is replaced, an earlier conference-start message is
     * dropped and true returned. While a conference runs, changeOwner is consulted, and when it
     * returns the incoming ownerId the room id and the start message are updated, yet the method
     * returns false. companyId, clubId and meetId are used only when creating.
     */
    public boolean startConfRoom(String ownerId, String ownerName, int roomId, int companyId, int clubId, int meetId) {
        if (conferenceInfo != null) {
            int state = getConferenceState();
            if (state == CONFERENCE_FAILED) {
                Logger.d(TAG, "startConfRoom Web会議作成に失敗しているので前のメッセージは破棄");
                conferenceInfo.setRoomId(roomId);
                // Scans from the newest message and discards the first conference-start message
                // found before returning.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).getType() == MessageInfo.TYPE_WEB_CONF_START) {
                        // CONFERENCE_FAILEDではメッセージ削除
                        if (messages.get(i).getStatus() != MessageInfo.STATUS_UNSENT || messages.get(i).getStatus() != MessageInfo.STATUS_FAILURE) {
                            messages.remove(i);
                            break;
                        }
                    }
                }
                return true;
            } else if (state == CONFERENCE_STARTED
                    && conferenceInfo.changeOwner(ownerId, ownerName).equals(ownerId)) {
                Logger.d(TAG, "startConfRoom Web会議が既に開始しているがユーザーID若いので更新");
                conferenceInfo.setRoomId(roomId);
                // Rewrites the newest enabled conference-start message owned by someone else so it
                // names the new owner; messages already owned by ownerId are passed over.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).getType() == MessageInfo.TYPE_WEB_CONF_START) {
                        if (messages.get(i).getStatus() != MessageInfo.STATUS_DISABLED) {
                            if (!messages.get(i).getOwnerId().equals(ownerId)) {
                                String str = AppModule.getStr(R.string.message_web_conf_start, ownerName);
                                messages.get(i).setMessage(str);
                                messages.get(i).setOwnerId(ownerId);
                                messages.get(i).setOwnerName(ownerName);
                                break;
                            }
                        }
                    }
                }
            } else {
                Logger.d(TAG, "startConfRoom Web会議が既に開始しているがユーザーID若くないので更新しない");
            }
        } else {
            Logger.d(TAG, "startConfRoom Web会議が新しく開始された");
            conferenceInfo = new ConferenceInfo(ownerId, ownerName, roomId, companyId, clubId, meetId, null);
            return true;
        }
        return false;
    }

    /**
     * Only the recorded owner can end the conference. Clearing the record makes getConferenceState
     * return NOT_STARTED; the newest conference-start message is disabled and its error code reset
     * to 0. A missing conference or another owner returns false with no change.
     */
    public boolean endConfRoom(String ownerId) {
        if (conferenceInfo != null && conferenceInfo.getOwnerId().equals(ownerId)) {
            Logger.d(TAG, "endConfRoom Web会議終了");
            conferenceInfo = null;
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getType() == MessageInfo.TYPE_WEB_CONF_START) {
                    messages.get(i).setStatus(MessageInfo.STATUS_DISABLED);
                    messages.get(i).setErrorCode(0);
                    break;
                }
            }
        } else {
            Logger.d(TAG, "endConfRoom Web会議終了きたけど開始されていないので無視");
            return false;
        }
        return true;
    }

    /**
     * True only in a chat room where some member other than myId has STATUS_ONLINE; direct
     * messages always give false.
     */
    public boolean hasMember(String myId) {
        if (type == CHAT_ROOM) {
            for (MemberInfo info : member) {
                if (!myId.equals(info.getUserInfo().getId())) {
                    if (info.getUserInfo().getStatus() == Constants.Status.STATUS_ONLINE) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String getReqKey() {
        return reqKey;
    }

    /**
     * A null or empty stored key never matches, even an empty argument; otherwise String.equals
     * decides, so a null argument gives false.
     */
    public boolean equalReqKey(String reqKey) {
        if (TextUtils.isEmpty(this.reqKey)) {
            return false;
        }

        return this.reqKey.equals(reqKey);
    }

    /**
     * Chat rooms prefix the member count, e.g. three members in "Team" give "(3)Team"; direct
     * messages show the name alone.
     */
    private String createTitle() {
        if (type == CHAT_ROOM) {
            return "(" + member.size() + ")" + name;
        } else {
            return name;
        }
    }

    private void sortMember() {
        Collections.sort(member, new MemberComparator());
    }

    /**
     * Different statuses sort in descending order via status2 - status1, so 12 comes before 11
     * before 10; equal statuses sort by name ascending with String.compareTo, which is
     * case-sensitive.
     */
    static class MemberComparator implements Comparator<MemberInfo> {
        @Override
        public int compare(MemberInfo info1, MemberInfo info2) {
            int status1 = info1.getUserInfo().getStatus();
            int status2 = info2.getUserInfo().getStatus();
            if (status1 == status2) {
                String name1 = info1.getUserInfo().getName();
                String name2 = info2.getUserInfo().getName();
                return name1.compareTo(name2);
            } else {
                return status2 - status1;
            }
        }
    }
}
