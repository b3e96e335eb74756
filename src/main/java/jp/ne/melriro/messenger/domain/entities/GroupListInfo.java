/*
 * Holds one named member group whose list is kept ordered by MemberComparator, higher status first
 * and then by name. The list is re-sorted after construction and after every add, replace or
 * delete. Adding members and renaming the group both write the group name into each MemberInfo, so
 * members report the group they sit in. getNormalMemberList gives a separate name-only ordering
 * without disturbing the stored one. clone builds a copy with a new member list and new MemberInfo
 * objects.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ne.melriro.messenger.Logger;

/**
 * グループリスト情報
 */
public class GroupListInfo implements Serializable, Cloneable {
  /** Debug */
  private static final String TAG = "GroupListInfo";
  private static final boolean LOG = true;
  
  /** Variance */
  private String groupName;
  private List<MemberInfo> member;
  private boolean isExpand;
  private int defaultGroup;

  /** Constructor */
  public GroupListInfo(String groupName, List<MemberInfo> member, int defaultGroup) {
    // Groups built without an expand flag start expanded.
    this(groupName, member, true, defaultGroup);
  }

  public GroupListInfo(String groupName, List<MemberInfo> member, boolean isExpand, int defaultGroup) {
    this.groupName = groupName;
    // A null list becomes an empty one. A given list is kept by reference and sorted in place, so
    // the caller's list is reordered too.
    if (member == null) {
      this.member = new ArrayList<>();
    } else {
      this.member = member;
      sortMember();
    }
    this.isExpand = isExpand;
    this.defaultGroup = defaultGroup;
  }

  //============================================================ 
  // Public Method
  //============================================================ 
  /** クローン */
  @Override
  public GroupListInfo clone() {
    GroupListInfo groupList = null;
    try {
      // super.clone copies the name and flags. The list is then rebuilt with new MemberInfo
      // objects that share each UserInfo and, through the two-argument constructor, have prohibit
      // false. Any exception leaves null as the result.
      groupList = (GroupListInfo) super.clone();
      groupList.member = new ArrayList<>(member.size());
      for (MemberInfo memberList : member) {
        groupList.member.add(new MemberInfo(memberList.getGroup(), memberList.getUserInfo()));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return groupList;
  }

  /** グループ名を取得する */
  public String getGroupName() {
    return groupName;
  }
  
  /** グループ名を変更する */
  public void updateGroupName(String groupName) {
    this.groupName = groupName;
    // Keeps each member's group field equal to the new name.
    for (MemberInfo member : getMember()) {
      member.setGroup(groupName);
    }
  }

  /** メンバーリストを取得する */
  public List<MemberInfo> getMember() {
    return member;
  }

  /** 名前順に並べたメンバーリストを取得する */
  public List<MemberInfo> getNormalMemberList() {
    // Sorts a copy, so the stored status order is left as it is.
    List<MemberInfo> sorted = new ArrayList<>(member);
    Collections.sort(sorted, new NormalMemberComparator());
    return sorted;
  }

  /** グループにメンバーリストをきめる */
  public void setMember(List<MemberInfo> member) {
    // Null clears the current list in place, so a list obtained earlier from getMember empties
    // too. Otherwise the given list replaces the old one by reference and is sorted in place.
    if (member == null) {
      this.member.clear();
    } else {
      this.member = member;
      sortMember();
    }
  }
  
  /** グループを展開しているか */
  public boolean isExpand() {
    return isExpand;
  }
  
  /** グループを展開させているか設定する */
  public void setExpand(boolean isExpand) {
    this.isExpand = isExpand;
  }
  
  /** デフォルトのグループナンバーを返す */
  public int getDefaultGroup() {
    return defaultGroup;
  }
  
  /** デフォルトのグループナンバーを設定する */
  public void setDefaultGroup(int group) {
    this.defaultGroup = group;
  }

  /** 所属当該グループの全メンバーの名前を取得する */
  public List<String> getAllMemberName() {
    List<String> userNames = new ArrayList<>();
    for(MemberInfo memberInfo: member) {
      userNames.add(memberInfo.getUserInfo().getName());
    }
    return userNames;
  }

  /** メンバーを追加する */
  public void addMember(MemberInfo member) {
    // The group is set before the duplicate check, so a member whose user id is already present
    // still has its group changed but is not added.
    member.setGroup(groupName);
    boolean isAdd = true;
    // Members count as duplicates when their user ids are equal.
    for (MemberInfo m : this.member) {
      if (m.getUserInfo().getId().equals(member.getUserInfo().getId())) isAdd = false;
    }
    if (isAdd) {
      member.setGroup(groupName);
      this.member.add(member);
      sortMember();
    }
  }

  /** メンバーを複数追加する */
  public void addMember(List<MemberInfo> memberList) {
    for (MemberInfo member : memberList) {
      addMember(member);
    }
    sortMember();
  }

  /** 該当のメンバーを削除する */
  public void deleteMember(String memberId) {
    // Only the first member with this user id is removed; an unknown id leaves the list unchanged.
    for (int i = 0 ; i < this.member.size() ; i++) {
      if (this.member.get(i).getUserInfo().getId().equals(memberId)) {
        this.member.remove(i);
        sortMember();
        break;
      }
    }
  }
  
  //============================================================ 
  // Package Method
  //============================================================ 
  /** グループに所属するメンバーを並び替える */
  void sortMember() {
    if (LOG) Logger.d(TAG, groupName + " メンバーリストソート");
    // Null or empty lists are left alone.
    if ( member != null && member.size() > 0) Collections.sort(this.member, new MemberComparator());
  }

  //============================================================ 
  // Inner Class
  //============================================================ 
  /** メンバーを名前で比べる */
  class NormalMemberComparator implements Comparator<MemberInfo> {
    public int compare(MemberInfo member1, MemberInfo member2) {
      return member1.getUserInfo().getName().compareTo(member2.getUserInfo().getName());
    }
  }

  /** メンバーの情報を比べる(ステータスの大きい順、同じなら名前順) */
  class MemberComparator implements Comparator<MemberInfo> {
    public int compare(MemberInfo member1, MemberInfo member2) {
      // With member1 at status 1 and member2 at status 2, the result is 2 - 1 = 1, so member1
      // sorts after member2 and the higher status comes first. Equal statuses fall back to
      // String.compareTo on the names.
      if (member1.getUserInfo().getStatus() == member2.getUserInfo().getStatus()) {
        return member1.getUserInfo().getName().compareTo(member2.getUserInfo().getName());
      } else {
        return member2.getUserInfo().getStatus() - member1.getUserInfo().getStatus();
      }
    }
  }
}
