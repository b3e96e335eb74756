/*
 * Holds a contact list: the user's own UserInfo, a list of pending RequestInfo entries, a list of
 * GroupListInfo groups of MemberInfo, and three expanded flags. Both lists are never null and are
 * re-sorted when replaced or when entries are added. Requests are ordered by name. Groups are
 * ordered by name, with any group whose getDefaultGroup() is 1 placed last. addMember moves an id
 * from the requests into a group. Members whose group is missing or being deleted fall back into
 * the default group through addDefaultGroup. The getters return the live lists, so clone is the
 * way to get an independent copy.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.data.entities.Constants;

public class MemberListInfo implements Serializable, Cloneable {
	/**
	 * Gates the Logger.d calls in most add, update and delete methods; while it is true, each of
	 * those calls logs the user id it handles.
	 */
	private static final boolean LOG = true;
	private static final String TAG = MemberListInfo.class.getSimpleName();

	/**
	 * May be null, both after clear() and when passed in; clone keeps a null as null.
	 */
	private UserInfo userInfo = null;
	private List<RequestInfo> requestList = null;
	private List<GroupListInfo> memberList = null;
	private boolean isUserExpanded;
	private boolean isRequestExpanded;
	private boolean isMemberExpanded;

	public MemberListInfo(UserInfo userInfo, List<RequestInfo> requestList, List<GroupListInfo> memberList) {
		// Starts with all three sections expanded, the same state that clear() restores.
		this(userInfo, true, requestList, true, memberList, true);
	}

	public MemberListInfo(
			UserInfo userInfo, boolean isUserExpanded,
			List<RequestInfo> requestList, boolean isRequestExpanded,
			List<GroupListInfo> memberList, boolean isMemberExpanded) {
		this.userInfo = userInfo;
		// A null list becomes an empty ArrayList so later loops need no null checks. A non-null
		// list is kept by reference, neither copied nor sorted here.
		if (requestList == null) {
			this.requestList = new ArrayList<RequestInfo>();
		} else {
			this.requestList = requestList;
		}
		if (memberList == null) {
			this.memberList = new ArrayList<GroupListInfo>();
		} else {
			this.memberList = memberList;
		}
		this.isUserExpanded = isUserExpanded;
		this.isRequestExpanded = isRequestExpanded;
		this.isMemberExpanded = isMemberExpanded;
	}

	@Override
	public MemberListInfo clone() {
		MemberListInfo ml = null;

		try {
			// super.clone copies the flags and the references; the steps below replace each
			// reference so the copy shares no list or UserInfo with this instance.
			ml = (MemberListInfo)super.clone();

			// Each RequestInfo is rebuilt from its getters and each group is cloned, so setStatus
			// on a copied request does not reach this instance. A null userInfo stays null.
			ml.userInfo = (userInfo == null) ? null : new UserInfo(userInfo.getId(), userInfo.getName(), userInfo.getStatus(), userInfo.getComment());
			ml.requestList = new ArrayList<RequestInfo>(requestList.size());
			for (RequestInfo info : requestList) {
				ml.requestList.add(
					new RequestInfo(
						info.getUserId(),
						info.getName(),
						info.getCompanyCode(),
						info.getStatus(),
						info.isOutSide()
					)
				);
			}

			ml.memberList = new ArrayList<GroupListInfo>(memberList.size());
			for (GroupListInfo info : memberList) {
				ml.memberList.add(info.clone());
			}
			ml.isUserExpanded = isUserExpanded;
			ml.isRequestExpanded = isRequestExpanded;
			ml.isMemberExpanded = isMemberExpanded;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ml;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public boolean isUserExpanded() {
		return isUserExpanded;
	}

	public void setUserExpanded(boolean isUserExpanded) {
		this.isUserExpanded = isUserExpanded;
	}

	/**
	 * Returns the live list, so edits made by a caller skip the sorting done by the add methods.
	 */
	public List<RequestInfo> getRequestList() {
		return requestList;
	}

	/**
	 * Null empties the current list in place instead of nulling the field, so the field never
	 * becomes null. A non-null list is adopted as is and sorted in place, which reorders the
	 * caller's list too.
	 */
	public void setRequestList(List<RequestInfo> requestList) {
		if (requestList == null) {
			this.requestList.clear();
		} else {
			this.requestList = requestList;
			sortRequestList();
		}
	}

	public boolean isRequestExpanded() {
		return isRequestExpanded;
	}

	public void setRequestExpanded(boolean isRequestExpanded) {
		this.isRequestExpanded = isRequestExpanded;
	}

	public List<GroupListInfo> getMemberList() {
		return memberList;
	}

	/**
	 * Same contract as setRequestList: null clears the list in place; otherwise the given list is
	 * adopted and sorted with GroupComparator.
	 */
	public void setMemberList(List<GroupListInfo> memberList) {
		if (memberList == null) {
			this.memberList.clear();
		} else {
			this.memberList = memberList;
			sortGroupList();
		}
	}

	public boolean isMemberExpanded() {
		return isMemberExpanded;
	}

	public void setMemberExpanded(boolean isMemberExpanded) {
		this.isMemberExpanded = isMemberExpanded;
	}

	/**
	 * Scans the groups in their current order and returns the first live MemberInfo with the id,
	 * or null.
	 */
	public MemberInfo getMemberInfo(String id) {
		for (GroupListInfo info : memberList) {
			for (MemberInfo mi : info.getMember()) {
				if (id.equals(mi.getUserInfo().getId())) {
					return mi;
				}
			}
		}
		return null;
	}

	public RequestInfo getRequestInfo(String id) {
		for (RequestInfo ri : requestList) {
			if (ri.getUserId().equals(id)) {
				return ri;
			}
		}
		return null;
	}

	// request一覧 ---------
	public void addRequest(RequestInfo requestInfo) {
		if (LOG) Logger.d(TAG, "addRequest " + requestInfo.getUserId());
		// The request is new only when the id is neither pending nor already a member. Otherwise
		// only the status is copied onto the existing request. For an id that is a member but has
		// no pending request, updateRequest finds nothing and the call has no effect.
		boolean isNewRequest = !existsRequest(requestInfo.getUserId()) && !existsMember(requestInfo.getUserId());
		if (isNewRequest == true) {
			requestList.add(requestInfo);
			sortRequestList();
		} else {
			updateRequest(requestInfo.getUserId(), requestInfo.getStatus());
		}
	}

	/**
	 * Changes only the first request with that id; an unknown id is ignored without notice.
	 */
	public void updateRequest(String id, int status) {
		if (LOG) Logger.d(TAG, "updateRequest id = " + id + " status = " + status);

		for (RequestInfo ri : requestList) {
			if (ri.getUserId().equals(id)) {
				ri.setStatus(status);
				break;
			}
		}
	}

	public boolean deleteRequest(String id) {
		if (LOG) Logger.d(TAG, "deleteRequest " + id);
		boolean result = false;
		for (int i=0; i<requestList.size(); i++) {
			if (requestList.get(i).getUserId().equals(id)) {
				requestList.remove(i);
				sortRequestList();
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean existsRequest(String id) {
		for (RequestInfo ri : requestList) {
			if (id.equals(ri.getUserId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the literal "Unknown" when no group holds the id, so callers always get a
	 * displayable string.
	 */
	public String getMemberName(String id) {
		for (GroupListInfo gi : memberList) {
			for (MemberInfo mi : gi.getMember()) {
				if (id.equals(mi.getUserInfo().getId())) {
					return mi.getUserInfo().getName();
				}
			}
		}
		return "Unknown";
	}

	public List<String> getGroupNameList() {
		List<String> nameList = new ArrayList<String>();
		for (GroupListInfo info : memberList) {
			nameList.add(info.getGroupName());
		}

		return nameList;
	}

	/**
	 * Returns the name of the first group flagged 1 by getDefaultGroup(), or an empty string when
	 * there is none.
	 */
	public String getDefaultGroupName() {
		for (GroupListInfo info : memberList) {
			if (info.getDefaultGroup() == 1) {
				return info.getGroupName();
			}
		}
		return "";
	}

	/**
	 * The returned list is new, but it holds the live group objects.
	 */
	public List<GroupListInfo> getEditableGroupList() {
		List<GroupListInfo> retval = new ArrayList<GroupListInfo>();
		for (GroupListInfo info : memberList) {
			if (info.getDefaultGroup() != 1) {
				retval.add(info);
			}
		}
		return retval;
	}

	/**
	 * Returns the group's live member list, or null when no group has that name; addMember relies
	 * on that null to detect an unknown group.
	 */
	public List<MemberInfo> getMemberList(String group) {
		for (GroupListInfo info : memberList) {
			if (info.getGroupName().equals(group)) {
				return info.getMember();
			}
		}
		return null;
	}

	public GroupListInfo getGroupListInfo(String group) {
		for (GroupListInfo info : memberList) {
			if (info.getGroupName().equals(group)) {
				return info;
			}
		}
		return null;
	}
	// request一覧 ---------

	// group一覧 ---------
	public boolean addGroup(String name) {
		if (LOG) Logger.d(TAG, "addGroup " + name);

		// Names are compared exactly. A duplicate returns false and leaves the list unchanged; a
		// new group is appended and the list re-sorted so the default group stays last.
		boolean isNewGroup = true;
		for (GroupListInfo info : memberList) {
			if (info.getGroupName().equals(name)) {
				isNewGroup = false;
				break;
			}
		}

		if (isNewGroup == true) {
			GroupListInfo info = new GroupListInfo(name, null, 0);
			memberList.add(info);
			sortGroupList();
		}

		return isNewGroup;
	}

	public boolean deleteGroup(String name) {
		if (LOG) Logger.d(TAG, "deleteGroup " + name);

		boolean result = false;
		for (int i=0; i<memberList.size(); i++) {
			if (memberList.get(i).getGroupName().equals(name)) {
				// Members are moved out before the group is removed, and the null target sends
				// each of them into the default group. Index i stays valid because moveGroupMember
				// adds and removes members but never groups.
				moveGroupMember(name, null);
				memberList.remove(i);
				result = true;
				break;
			}
		}
		return result;
	}
	// group一覧 ---------

	// member一覧 ---------
	public void addMember(MemberInfo memberInfo) {
		if (LOG) Logger.d(TAG, "addMember " + memberInfo.getUserInfo().getId());

		// A pending request for the same id is dropped first, so an accepted contact never shows
		// in both sections.
		if (existsRequest(memberInfo.getUserInfo().getId()) == true) {
			deleteRequest(memberInfo.getUserInfo().getId());
		}

		// default groupの追加
		if (getMemberList(memberInfo.getGroup()) == null && !existsMember(memberInfo.getUserInfo().getId())) {
			addDefaultGroup(memberInfo.getUserInfo());
		}

		for (GroupListInfo gi : memberList) {
			for (MemberInfo mi : gi.getMember()) {
				// An existing member is updated in place rather than duplicated. The return right
				// after a possible move stops the loops from continuing over member lists that
				// moveGroupMember just changed.
				if (memberInfo.getUserInfo().getId().equals(mi.getUserInfo().getId())) {
					// update
					mi.setUserInfo(memberInfo.getUserInfo());
					if (gi.getGroupName().equals(memberInfo.getGroup())) {
						mi.setGroup(memberInfo.getGroup());
					} else {
						moveGroupMember(gi.getGroupName(), memberInfo.getGroup(), memberInfo);
					}
					return;
				}
			}
		}

		// Reached only for an id not yet stored; if no group name matches the member's group,
		// nothing is added.
		for (GroupListInfo gi : memberList) {
			if (gi.getGroupName().equals(memberInfo.getGroup())) {
				gi.addMember(memberInfo);
				break;
			}
		}
	}

	public void updateMember(UserInfo userInfo) {
		if (LOG) Logger.d(TAG, "updateMember id = " + userInfo.getId() + " name = " + userInfo.getName() + " comment = " + userInfo.getComment());

		loop:
		for (GroupListInfo gi : memberList) {
			for (MemberInfo mi : gi.getMember()) {
				if (userInfo.getId().equals(mi.getUserInfo().getId())) {
					mi.setUserInfo(userInfo);
					gi.sortMember(); // ユーザー名が変更された場合を考慮
					break loop;
				}
			}
		}
	}

	/**
	 * Changes only the prohibit flag of the first member with the id; no re-sort is needed because
	 * names stay the same.
	 */
	public void updateMember(String userId, boolean isProhibit) {
		loop:
		for (GroupListInfo gi : memberList) {
			for (MemberInfo mi : gi.getMember()) {
				if (userId.equals(mi.getUserInfo().getId())) {
					mi.setProhibit(isProhibit);
					break loop;
				}
			}
		}
	}

	/**
	 * Removes the first member with the id from whichever group holds it; requests are not
	 * touched, and an unknown id is a no-op.
	 */
	public void deleteMember(String id) {
		if (LOG) Logger.d(TAG, "deleteMember " + id);
		loop:
		for (GroupListInfo gi : memberList) {
			for (int i=0; i<gi.getMember().size(); i++) {
				if (id.equals(gi.getMember().get(i).getUserInfo().getId())) {
					gi.getMember().remove(i);
					break loop;
				}
			}
		}
	}

	public boolean existsMember(String id) {
		for (GroupListInfo gi : memberList) {
			for (MemberInfo mi : gi.getMember()) {
				if (id.equals(mi.getUserInfo().getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Flattens every group into a new list sorted by user name; the MemberInfo objects themselves
	 * are shared, not copied.
	 */
	public List<MemberInfo> getAllMember() {
		List<MemberInfo> memberInfoList = new ArrayList<MemberInfo>();
		for (GroupListInfo gi : memberList) {
			memberInfoList.addAll(gi.getMember());
		}

		Collections.sort(memberInfoList, new MemberComparator());
		return memberInfoList;
	}

	public List<MemberInfo> getOnlineMember() {
		List<MemberInfo> memberInfoList = new ArrayList<MemberInfo>();
		for (GroupListInfo gi : memberList) {
			for (MemberInfo mi : gi.getMember()) {
				// Any status other than STATUS_OFFLINE counts as online here.
				if (mi.getUserInfo().getStatus() != Constants.Status.STATUS_OFFLINE) {
					memberInfoList.add(mi);
				}
			}
		}

		Collections.sort(memberInfoList, new MemberComparator());
		return memberInfoList;
	}

	/**
	 * Nothing happens when both names match or when fromGroup is not found. When toGroup does not
	 * exist, the default group receives a new MemberInfo built from the user info alone, not the
	 * passed object.
	 */
	public void moveGroupMember(String fromGroup, String toGroup, MemberInfo memberInfo) {
		if (fromGroup.equals(toGroup)) {
			return;
		}

		// Remove from fromGroup.
		boolean isFromGroupRemove = false;
		for (GroupListInfo gi : memberList) {
			if (gi.getGroupName().equals(fromGroup)) {
				gi.deleteMember(memberInfo.getUserInfo().getId());
				isFromGroupRemove = true;
				break;
			}
		}
		if (isFromGroupRemove == false) {
			return;
		}

		// Add to toGroup.
		boolean isToGroupAdd = false;
		for (GroupListInfo gi : memberList) {
			if (gi.getGroupName().equals(toGroup)) {
				gi.addMember(memberInfo);
				isToGroupAdd = true;
				break;
			}
		}
		if (isToGroupAdd == false) {
			addDefaultGroup(memberInfo.getUserInfo());
		}
	}

	public void moveGroupMember(String fromGroup, String toGroup) {
		// Remove from fromGroup.
		List<MemberInfo> removeMemberList = null;
		for (GroupListInfo gi : memberList) {
			if (gi.getGroupName().equals(fromGroup)) {
				// The members are copied before setMember(null) detaches them from the source
				// group, so the copy still holds them for the steps below.
				removeMemberList = new ArrayList<MemberInfo>(gi.getMember());
				gi.setMember(null);
				break;
			}
		}
		if (removeMemberList == null) {
			return;
		}

		// Add to toGroup.
		boolean isToGroupAdd = false;
		if (toGroup != null) {
			loop:
			for (GroupListInfo gi : memberList) {
				if (gi.getGroupName().equals(toGroup)) {
					gi.addMember(removeMemberList);
					isToGroupAdd = true;
					break loop;
				}
			}
		}
		// A null or unknown toGroup sends each member to the default group one by one.
		if (isToGroupAdd == false) {
			for (MemberInfo member : removeMemberList) {
				addDefaultGroup(member.getUserInfo());
			}
		}
	}
	// member一覧 ---------

	public void clear() {
		// The lists are emptied in place rather than replaced, so lists already handed out by the
		// getters are cleared too.
		userInfo = null;
		requestList.clear();
		memberList.clear();
		isUserExpanded = true;
		isRequestExpanded = true;
		isMemberExpanded = true;
	}

	/**
	 * Adds the user to the first group flagged as default, wrapped in a new MemberInfo named after
	 * that group; with no default group the user is dropped.
	 */
	private void addDefaultGroup(UserInfo userInfo) {
		for (GroupListInfo gi : memberList) {
			if (gi.getDefaultGroup() == 1) {
				MemberInfo memberInfo = new MemberInfo(gi.getGroupName(), userInfo);
				gi.addMember(memberInfo);
				break;
			}
		}
	}

	private void sortGroupList() {
		Collections.sort(memberList, new GroupComparator());
	}

	private void sortRequestList() {
		Collections.sort(requestList, new RequestComparator());
	}

	// default groupは末尾に並べる
	class GroupComparator implements Comparator<GroupListInfo> {
		@Override
		public int compare(GroupListInfo lhs, GroupListInfo rhs) {
			if (lhs.getDefaultGroup() != 1 && rhs.getDefaultGroup() == 1) {
				return -1;
			} else if (lhs.getDefaultGroup() == 1) {
				return 1;
			} else {
				return lhs.getGroupName().compareTo(rhs.getGroupName());
			}
		}
	}

	/**
	 * Uses String.compareTo, which is case-sensitive and compares by character code, so "Zed"
	 * sorts before "amy".
	 */
	class RequestComparator implements Comparator<RequestInfo> {
		@Override
		public int compare(RequestInfo lhs, RequestInfo rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	}

	/**
	 * Same rule as RequestComparator, applied to each member's user name; used by getAllMember and
	 * getOnlineMember.
	 */
	class MemberComparator implements Comparator<MemberInfo> {
		@Override
		public int compare(MemberInfo lhs, MemberInfo rhs) {
			return lhs.getUserInfo().getName().compareTo(rhs.getUserInfo().getName());
		}
	}
}
