/*
 * Persists the app's login, member, message, setting and log-setting data as Gson JSON strings in
 * three named preference stores through FileManager. It also handles log files and exported text
 * files, handing them out as FileProvider content URIs. Each public load or save method picks a
 * key and goes through loadData or saveData, whose switches map that key to a store; keys not
 * listed, including company codes and KEY_CHECK_LOGIN, fall to ANYTHING. Saving null removes the
 * key instead of writing JSON. loadMessageData moves legacy messages to a per-company key, and
 * loadSettingData writes defaults on first use.
 */
package jp.ne.melriro.messenger.data.repository;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LogInfo;
import jp.ne.melriro.messenger.domain.entities.LogSettingInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;

public class RepositoryManager {
  /** Debug */
  private static final String TAG = "RepositoryManager";
  private static final boolean LOG = true;

  /** Preferences file names */
  private static final String USER_DATA = "user_data";
  private static final String LOGS = "logs";
  private static final String ANYTHING = "anything";

  /** Preferences keys */
  private static final String KEY_LOGIN = "login";
  private static final String KEY_CHECK_LOGIN = "check_login";
  private static final String KEY_LOGIN_INPUT = "login_input";
  private static final String KEY_USER = "user";
  private static final String KEY_MEMBER = "member";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_SETTING = "setting";
  private static final String KEY_LOG_SETTING = "log_setting";

  /** Variance */
  private Context context;
  private Executor executor;
  
  /** Manager */
  private FileManager fileManager;

  /**
   * Result of saveTextData: onSuccess gets the FileProvider content URI and the MIME type the
   * ContentResolver reports for it, and onError is called when FileManager fails to write. Either
   * one runs before saveTextData returns, on the caller's thread.
   */
  public interface SaveRepositoryCallBack {
    void onSuccess(Uri uri, String mimeType);
    void onError();
  }
  
  /** Constructor */
  public RepositoryManager(Context context, Executor executor) {
    this.context = context;
    this.executor = executor;
    // One FileManager per instance carries out all preference and file I/O below.
    fileManager = new FileManager();
  }
  
  //============================================================ 
  // Public Method
  //============================================================ 
  /** ログイン情報を読み出す */
  public LoginInfo loadLoginData() {
    // A null from loadData is passed on unchanged, so callers must handle a missing LoginInfo.
    Object data = loadData(KEY_LOGIN, LoginInfo.class);
    LoginInfo loginInfo = data == null ? null : (LoginInfo) data;
    if (LOG && loginInfo != null) Logger.d(TAG, "loadLoginInfo loginInfo = " + loginInfo);
    return loginInfo;
  }

  /** ユーザ関連のログイン情報を読み出す */
  public Map<String, String> loadRelatedLoginData() {
    // Parsed through the raw HashMap class, so Gson builds the map without a declared value type.
    // KEY_CHECK_LOGIN matches no switch case, so it lives in the ANYTHING store, the same store
    // saveData writes it to.
    Object data = loadData(KEY_CHECK_LOGIN, HashMap.class);
    Map<String, String> checkLogin = data == null ? null : (HashMap<String, String>) data;
    if (LOG && checkLogin != null) Logger.d(TAG, "loadCheckLogin map = " + checkLogin);
    return checkLogin;
  }

  /** ログイン画面初期表示用のユーザー情報を取得する */
  public Map<String, LoginInputInfo> loadLoginInputInfo() {
    // Reads USER_DATA directly rather than through loadData, whose switch has no KEY_LOGIN_INPUT
    // case and would look in ANYTHING; saveData does route this key to USER_DATA.
    String jsonStr = fileManager.readFromPreferences(context, USER_DATA, KEY_LOGIN_INPUT);
    Gson gson = new Gson();
    // The TypeToken keeps the generic map type, so the values come back as LoginInputInfo objects
    // instead of plain maps.
    Type loginInputInfoType = new TypeToken<Map<String, LoginInputInfo>>() {}.getType();
    return gson.fromJson(jsonStr, loginInputInfoType);
  }

  /** Repositoryからメンバー情報を読み出す */
  public MemberListInfo loadMemberData() {
    Object data = loadData(KEY_MEMBER, MemberListInfo.class);
    MemberListInfo memberListInfo = data == null ? null : (MemberListInfo) data;
    if (LOG && memberListInfo != null) Logger.d(TAG, "loadMemberData memberList = " + memberListInfo.getMemberList());

    return memberListInfo;
  }

  /** メッセージ情報を読み出す */
  public MessageListInfo loadMessageData(String companyCode) {
    // The company code itself is the key. It matches no switch case, so each company's messages
    // sit in the ANYTHING store.
    Object data = loadData(companyCode, MessageListInfo.class);
    MessageListInfo messageListInfo = data == null ? null : (MessageListInfo) data;
    if (messageListInfo == null) {
      // 旧キーで保存されたデータを新しいキーへ移す
      messageListInfo = (MessageListInfo) loadData(KEY_MESSAGE, MessageListInfo.class);
      if (messageListInfo != null) {
        // Passing null makes saveData remove the legacy KEY_MESSAGE entry from USER_DATA. Later
        // calls then find the per-company entry and skip this branch.
        saveMessageData(KEY_MESSAGE, null);
        saveMessageData(companyCode, messageListInfo);
      }
    } else {
      if (LOG) Logger.d(TAG, "loadMessageData messageList = " + messageListInfo.getTalkRoomList());
    }
    // Every talk room returned for type 0 is made visible on each load; the change stays only in
    // memory until the caller saves the list again.
    if ( messageListInfo != null ) {
      if (messageListInfo.getTalkRoomListByType(0).size() > 0) {
        for (TalkRoomInfo talkRoom : messageListInfo.getTalkRoomListByType(0)) {
          if (!talkRoom.isVisible()) talkRoom.setVisibility(true);
        }
      }
    }
    return messageListInfo;
  }

  /** Repositoryから設定情報を読み出す */
  public SettingInfo loadSettingData() {
    Object data = loadData(KEY_SETTING, SettingInfo.class);
    SettingInfo settingInfo = data == null ? null : (SettingInfo) data;
    if (settingInfo == null) {
      // With nothing stored, a default SettingInfo is built and saved at once, so later loads read
      // it back instead of building it again.
      settingInfo = new SettingInfo(true, true, true, false, 1);
      saveSettingData(settingInfo);
    }
    return settingInfo;
  }
  
  /** ログファイル情報を読み出す */
  public List<LogInfo> loadLogData(String extension, FilenameFilter filter) {
    List<LogInfo> logList = new ArrayList<>();
    // Each file FileManager finds becomes a LogInfo with its name, its length in bytes and a
    // content URI built from the authority in R.string.file_provider_authorities; when no files
    // are found the list is empty.
    List<File> files = fileManager.readFileList(extension, filter);
    for (File file : files) {
      String name = file.getName();
      long size = file.length();
      Uri uri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.file_provider_authorities), file);
      logList.add(new LogInfo(name, size, uri.toString()));
    }
    return logList;
  }

  /** ログ設定情報を読み出す */
  public LogSettingInfo loadLogSettingData() {
    Object data = loadData(KEY_LOG_SETTING, LogSettingInfo.class);
    // A missing entry yields a new LogSettingInfo with its field defaults, but unlike
    // loadSettingData nothing is written back.
    LogSettingInfo settingInfo = data == null ? new LogSettingInfo() : (LogSettingInfo) data;
    if (LOG && data != null) Logger.d(TAG, "loadSettingData settingInfo = " + settingInfo);
    return settingInfo;
  }

  /** ログインデータを保存する */
  public void saveLoginData(LoginInfo account) {
    // As with every save method here, passing null removes the key from its preference store
    // instead of writing JSON.
    saveData(KEY_LOGIN, account);
  }

  /** ユーザ関連のログイン情報を保存する */
  public void saveRelatedLoginData(Map<String, String> checkuser) {
    saveData(KEY_CHECK_LOGIN, checkuser);
  }

  /** ログイン画面初期表示用のユーザー情報を保存する */
  public void saveLoginInputInfo(Map<String, LoginInputInfo> loginInputInfo) {
    saveData(KEY_LOGIN_INPUT, loginInputInfo);
  }

  /** ユーザデータを保存する */
  public void saveUserData(UserInfo user) {
    saveData(KEY_USER, user);
  }

  /** メンバー情報を保存する */
  public void saveMemberData(MemberListInfo member) {
    saveData(KEY_MEMBER, member);
  }

  /** メッセージ情報を保存する */
  public void saveMessageData(String companyCode, MessageListInfo message) {
    // Saving under KEY_MESSAGE targets USER_DATA, while any other string goes to ANYTHING;
    // loadMessageData relies on this when it migrates old data.
    saveData(companyCode, message);
  }

  /** 設定データを保存する */
  public void saveSettingData(SettingInfo setting) {
    saveData(KEY_SETTING, setting);
  }

  /** ログ設定データを保存する */
  public void saveLogSettingData(LogSettingInfo logSetting) {
    saveData(KEY_LOG_SETTING, logSetting);
  }

  /** ログファイルを作成する */
  public boolean createLogFile(String fileStr, String message) {
    return fileManager.createFile(fileStr, message);
  }
  
  /** ログファイルに追記する */
  public int writeLogFile(String fileStr, String message) {
    // The path string is used as given to build the File, and FileManager's int result is returned
    // unchanged.
    File file = new File(fileStr);
    return fileManager.appendToTextFile(file, message);
  }
  
  /** ログファイル情報を読み出す */
  public String readLogFile(String fileStr) {
    File file = new File(fileStr);
    return fileManager.readFileContent(file);
  }
  
  /** ログファイル情報を消去する */
  public boolean deleteLogFile(String fileStr) {
    return fileManager.deleteFile(fileStr);
  }

  /** テキストデータを保存する */
  public void saveTextData(String name, String dir, String text, SaveRepositoryCallBack callback) {
    // The file is written as name inside dir. The content URI is built only after a successful
    // write, so onError is never called with a URI.
    File textFile = new File(dir, name);
    boolean isFileWriting = fileManager.writeToFile(textFile, text);
    if (isFileWriting) {
      Uri uri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.file_provider_authorities), textFile);
      String type = context.getContentResolver().getType(uri);
      callback.onSuccess(uri, type);
    } else {
      callback.onError();
    }
  }

  /** rawリソースのテキストを読み出す */
  public String readRawTextData(int resId) {
    // The raw resource stream is handed to FileManager, which returns its text.
    return fileManager.readFileContent(context.getResources().openRawResource(resId));
  }

  /** ディレクトリ下のファイルを全て消去する */
  public void clearDirectory(String dir) {
    fileManager.clearDirectory(new File(dir));
  }

  //============================================================ 
  // Private Method
  //============================================================ 
  /** Repositoryにデータを保存する */
  private void saveData(String key, Object data) {
    // This routing must agree with loadData for every key read back through it. Both send the
    // member, user, login, message and setting keys to USER_DATA, log settings to LOGS, and
    // anything else to ANYTHING. KEY_LOGIN_INPUT is listed only here, which is why
    // loadLoginInputInfo reads USER_DATA itself.
    if (LOG) Logger.d(TAG, "saveData() key = " + key);
    String fileName = null;
    switch (key) {
      case KEY_MEMBER:
      case KEY_USER:
      case KEY_LOGIN:
      case KEY_MESSAGE:
      case KEY_LOGIN_INPUT:
      case KEY_SETTING:
        fileName = USER_DATA;
        break;
      case KEY_LOG_SETTING:
        fileName = LOGS;
        break;
      default:
        fileName = ANYTHING;
        break;
    }

    // Null data clears the key; otherwise the object is serialized with a new Gson instance and
    // stored as a JSON string.
    if (data == null) {
      fileManager.clearPreferences(context, fileName, key);
    } else {
      Gson gson = new Gson();
      String jsonStr = gson.toJson(data);
      fileManager.writeToPreferences(context, fileName, key, jsonStr);
    }
  }
  
  /** Repositoryからデータを読み出す */
  private Object loadData(String key, Class object) {
    if (LOG) Logger.d(TAG, "loadData() key = " + key);
    String fileName = null;
    switch (key) {
      case KEY_MEMBER:
      case KEY_USER:
      case KEY_LOGIN:
      case KEY_MESSAGE:
      case KEY_SETTING:
        fileName = USER_DATA;
        break;
      case KEY_LOG_SETTING:
        fileName = LOGS;
        break;
      default:
        fileName = ANYTHING;
        break;
    }
    // The stored JSON is parsed into the given class with a fresh Gson; the public loaders treat a
    // null result as nothing stored.
    String jsonStr = fileManager.readFromPreferences(context, fileName, key);
    Gson gson = new Gson();
    return gson.fromJson(jsonStr, object);
  }
}
