/*
 * Keeps the list of talk rooms, both direct messages and chat rooms, by reference. The list is
 * re-sorted after each create, replace, delete or new message: rooms with messages come first, and
 * among them the room with the newest last message leads. Rooms are found by id, by request key
 * through TalkRoomInfo.equalReqKey, or, for direct messages, by the id of their first member. A
 * chat room made by createChatRoom is replaced by updateTalkRoom once a room with the same request
 * key but an unknown id arrives.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageListInfo implements Serializable {
	private static final boolean LOG = true;
	private static final String TAG = MessageListInfo.class.getSimpleName();

	private List<TalkRoomInfo> list = null;

	public MessageListInfo() {
		this(null);
	}

	public MessageListInfo(List<TalkRoomInfo> list) {
		if (list == null) {
			this.list = new ArrayList<TalkRoomInfo>();
		} else {
			this.list = list;
		}
	}

	public List<TalkRoomInfo> getTalkRoomList() {
		return list;
	}

	/**
	 * Returns a new list holding the live room objects of that type.
	 */
	public List<TalkRoomInfo> getTalkRoomListByType(int type) {
		List<TalkRoomInfo> temp = new ArrayList<TalkRoomInfo>();
		for (TalkRoomInfo info : list) {
			if (info.getType() == type) {
				temp.add(info);
			}
		}
		return temp;
	}

	public TalkRoomInfo getTalkRoomInfo(String id) {
		for (TalkRoomInfo info : list) {
			if (info.getId().equals(id)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Matches only DIRECT_MSG rooms, comparing the given id with the user id of each room's first
	 * member.
	 */
	public TalkRoomInfo getDirectMessage(String id) {
		for (TalkRoomInfo info : list) {
			if (info.getType() == TalkRoomInfo.DIRECT_MSG
					&& info.getMember().get(0).getUserInfo().getId().equals(id)) {
				return info;
			}
		}
		return null;
	}

	public TalkRoomInfo getChatRoomFromReqKey(String reqKey) {

		for(TalkRoomInfo info : list) {

			if(info.equalReqKey(reqKey)) {
				return info;
			}
		}

		return null;
	}

	public void setTalkRoomVisibility(int type, boolean visibility) {
		for (TalkRoomInfo info : getTalkRoomList()) {
			if (info.getType() == type) {
				info.setVisibility(visibility);
			}
		}
	}

	/**
	 * A null memberList returns null and changes nothing.
	 */
	public TalkRoomInfo createDirectMessage(String reqKey, String tid, String id, List<MemberInfo> memberList) {
		if (memberList == null) {
			return null;
		}

		TalkRoomInfo info = null;
		boolean isNewRoom = true;

		for (TalkRoomInfo temp : list) {

			if (temp.getType() == TalkRoomInfo.CHAT_ROOM) {
				continue;
			}

			List<MemberInfo> mlist = temp.getMember();
			// A room counts as the same direct message when its first member has the user id of
			// memberList's first entry. That member's user info and the room id are then refreshed
			// instead of a room being added.
			if (mlist.size() > 0 && mlist.get(0).getUserInfo().getId().equals(memberList.get(0).getUserInfo().getId())) {
				// update
				mlist.get(0).setUserInfo(memberList.get(0).getUserInfo());
				temp.setId(id);
				info = temp;
				isNewRoom = false;
				break;
			}
		}

		if (isNewRoom == true) {
			// The new room is named after the first member's user name.
			info = new TalkRoomInfo(id, memberList.get(0).getUserInfo().getName(), memberList, null);
			list.add(info);
		}
		sortTalkList();
		return info;
	}

	public TalkRoomInfo createChatRoom(String reqKey, String tid, String name, List<MemberInfo> memberList) {
		if (memberList == null) {
			return null;
		}

		// Always appends, even when a room with the same request key exists; updateTalkRoom later
		// swaps it by request key.
		TalkRoomInfo info = new TalkRoomInfo(reqKey, tid, name, memberList, null);
		list.add(info);
		sortTalkList();
		return info;
	}

	/**
	 * Replaces the room with the same id. Failing that, a chat room replaces the room with the
	 * same request key; anything else is appended. Example: a room created under request key K and
	 * later passed in with a new id but key K replaces that first entry instead of adding a
	 * second.
	 */
	public void updateTalkRoom(TalkRoomInfo info) {
		boolean isNewRoom = true;
		for (int i=0; i<list.size(); i++) {
			TalkRoomInfo temp = list.get(i);
			if (temp.getId().equals(info.getId())) {
				list.set(i, info);
				isNewRoom = false;
				break;
			}
		}

		if (isNewRoom == true && info.getType() == TalkRoomInfo.CHAT_ROOM) {

			loop:
				for(int i = 0; i < list.size(); i++) {

					//　reqKeyを確認し、仮登録のルームを更新
					if(list.get(i).equalReqKey(info.getReqKey())) {
						list.set(i, info);
						isNewRoom = false;
						break loop;
					}
				}
		}

		if (isNewRoom == true) {
			list.add(info);
		}

		sortTalkList();
	}

	public void deleteTalkRoom(String id) {
		for (int i=0; i<list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				list.remove(i);
				sortTalkList();
				break;
			}
		}
	}

	/**
	 * Removes only the first room whose request key matches.
	 */
	public void deleteChatRoomByReqKey(String reqKey) {
		for(int i = 0; i < list.size(); i++) {
			// Room削除時にreq_keyで削除
			if(list.get(i).equalReqKey(reqKey)) {
				list.remove(i);
				sortTalkList();
				break;
			}
		}
	}

	public boolean isExistTalkRoom(String id) {
		boolean isExist = false;

		for (int i=0; i<list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * An unknown id drops the message without notice; the re-sort lets the room move up because
	 * its last message changed.
	 */
	public void addMessage(String id, MessageInfo info) {
		for (int i=0; i<list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				list.get(i).addMessage(info);
				sortTalkList();
				break;
			}
		}
	}

	/**
	 * Adds up each room's getConfirmedCount over the whole list.
	 */
	public int getAllConfirmedCount() {
		int count = 0;
		for (TalkRoomInfo info : list) {
			count += info.getConfirmedCount();
		}
		return count;
	}

	public void sort() {
		sortTalkList();
	}

	private void sortTalkList() {
		// Rooms without messages compare equal to each other and go last. For the rest, the date
		// strings of each room's last message are compared in reverse, so a last message at
		// 10:05:00 ranks before one at 09:59:59 on the same day.
		Collections.sort(list, new Comparator<TalkRoomInfo>() {
			@Override
			public int compare(TalkRoomInfo lhs, TalkRoomInfo rhs) {
				if (lhs.getMessages().size() > 0 && rhs.getMessages().size() == 0) {
					return -1;
				} else if (lhs.getMessages().size() == 0 && rhs.getMessages().size() > 0) {
					return 1;
				} else if (lhs.getMessages().size() == 0 && rhs.getMessages().size() == 0) {
					return 0;
				}
				String le = lhs.getMessages().get(lhs.getMessages().size() - 1).getDate();
				String re = rhs.getMessages().get(rhs.getMessages().size() - 1).getDate();
				return re.compareTo(le);
			}
		});
	}
}
