/*
 * Holds what the login screen shows on start: id, password, name and a saved flag.
 * RepositoryManager stores a map of these, keyed by a string, as JSON in the USER_DATA preferences
 * through saveLoginInputInfo and loadLoginInputInfo.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;

/**
 * ログイン入力情報
 */
public class LoginInputInfo implements Serializable {
  /** Debug */
  private static final String TAG = "LoginInputInfo";
  private static final boolean LOG = true;
  
  /** Variance */
  private String m_id;
  private String m_pass;
  private String m_name;
  private boolean m_isSaved;

  /** Constructor */
  public LoginInputInfo(String id, String pass, String name, boolean isSave) {
    this.m_id = id;
    this.m_pass = pass;
    this.m_name = name;
    this.m_isSaved = isSave;
  }

  //============================================================ 
  // Public Method
  //============================================================ 
  /** ID */
  public String getId() {
    return m_id;
  }
  
  public void setId(String id) {
    this.m_id = id;
  }
  
  /** Password */
  public String getPassword() {
    return m_pass;
  }
  
  public void setPassword(String pass) {
    this.m_pass = pass;
  }
  
  /** Name */
  public String getName() {
    return m_name;
  }
  
  public void setName(String name) {
    this.m_name = name;
  }
  
  /** Save */
  public boolean isSaved() {
    return m_isSaved;
  }
  
  public void setSaved(boolean isSaved) {
    this.m_isSaved = isSaved;
  }
  
  /** LoginInputInfoをクリアする */
  public void clear() {
    // Resets every field and leaves the saved flag false.
    m_id = null;
    m_pass = null;
    m_name = null;
    m_isSaved = false;
  }
}
