/*
 * Carries the account and session data used for login: credentials, display name, server URL,
 * company code, FCM token, session id, server version, login mode and a service-info map. The
 * constructor and setUrl replace a null URL with the default_url string resource. The constructor
 * and setFcmToken turn a null token into an empty string. clear drops the account and session
 * values but keeps the URL, token and service map. RepositoryManager persists the object as JSON
 * under KEY_LOGIN.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;
import java.util.HashMap;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;

/**
 * ログイン・アカウント情報
 */
public class LoginInfo implements Serializable {
  /** Debug */
  private static final String TAG = "LoginInfo";
  private static final boolean LOG = true;

  /** Variance */
  private String id; //ID
  private String password; //パスワード
  private String name; //ユーザ名
  private String url; //サーバー接続先URL
  private String companyCode; //会社コード
  private String fcmToken; //FCM Token
  private String sessionId; //サーバーセッションID
  private String serverVersion; //サーバーバージョン
  private int loginMode; //ログインモード
  private HashMap<String, String> serviceInfo;

  /** Constructor */
  public LoginInfo(String url, String fcmToken, int loginMode) {
    // Pre-login state: only the server URL, FCM token and login mode are given, and every other
    // field is null or defaulted.
    this(null, null, null, url, null, fcmToken, null, loginMode, null);
  }

  public LoginInfo(String id, String password, String name, String url, String companyCode, String fcmToken, String sessionId, int loginMode, HashMap<String, String> serviceInfo) {
    this.id = id;
    this.password = password;
    this.name = name;
    this.url = url == null ? AppModule.getStr(R.string.default_url) : url;
    this.companyCode = companyCode;
    this.fcmToken = fcmToken == null ? "" : fcmToken;
    this.sessionId = sessionId;
    // The server version never comes from a constructor; it starts null until setServerVersion is
    // called.
    this.serverVersion = null;
    this.loginMode = loginMode;
    // A null map becomes an empty HashMap, so a newly built object never returns null from
    // getServiceInfo.
    this.serviceInfo = serviceInfo == null ? new HashMap<String, String>() : serviceInfo;
  }

  //============================================================ 
  // Public Method
  //============================================================ 
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }

  public String getPassword() {
    return password;
  }
  public void setPassword(String password) {
    this.password = password;
  }

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }
  public void setUrl(String url) {
    this.url = url == null ? AppModule.getStr(R.string.default_url) : url;
  }

  public String getCompanyCode() {
    return companyCode;
  }
  public void setCompanyCode(String companyCode) {
    this.companyCode = companyCode;
  }

  public String getFcmToken() {
    return fcmToken;
  }
  public void setFcmToken(String fcmToken) {
    this.fcmToken = fcmToken == null ? "" : fcmToken;
  }

  public String getSessionId() {
    return sessionId;
  }
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getServerVersion() {
    return serverVersion;
  }
  public void setServerVersion(String serverVersion) {
    this.serverVersion = serverVersion;
  }

  public int getLoginMode() {
    return loginMode;
  }
  public void setLoginMode(int loginMode) {
    this.loginMode = loginMode;
  }

  public HashMap<String, String> getServiceInfo() {
    return serviceInfo;
  }
  public void setServiceInfo(HashMap<String, String> serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  public void clear() {
    id = null;
    password = null;
    name = null;
    companyCode = null;
    sessionId = null;
    serverVersion = null;
    // loginMode returns to 0, while url, fcmToken and serviceInfo keep their values.
    loginMode = 0;
  }
}
