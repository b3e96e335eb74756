/*
 * Pairs a user's UserInfo with the name of the group it is listed in and a prohibit flag.
 * GroupListInfo keeps the group name in step when members are added or the group is renamed, and
 * sorts members by their UserInfo's status and name.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;

public class MemberInfo implements Serializable, Cloneable {
  /** Debug */
  private static final String TAG = "MemberInfo";
  private static final boolean LOG = true;
  
  /** Variance */
  private String group;
  private UserInfo userInfo;
  private boolean prohibit;

  /** Constructor */
  public MemberInfo(String group, UserInfo userInfo) {
    // Members built without the flag have prohibit false.
    this(group, userInfo, false);
  }

  public MemberInfo(String group, UserInfo userInfo, boolean prohibit) {
    this.group = group;
    this.userInfo = userInfo;
    this.prohibit = prohibit;
  }

  //============================================================ 
  // Public Method
  //============================================================ 
  public String getGroup() {
    return group;
  }
  
  public void setGroup(String group) {
    this.group = group;
  }
  
  public UserInfo getUserInfo() {
    return userInfo;
  }
  
  public void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
  }
  
  public boolean isProhibit() {
    return prohibit;
  }
  
  public void setProhibit(boolean prohibit) {
    this.prohibit = prohibit;
  }
}
