/*
 * Holds the string keys and file names used when storing and reading saved data; it contains only
 * constants.
 */
package jp.ne.melriro.messenger.data.entities;

/**
 * データ保存用のキーとファイル名です。
 */
public final class RepositoryEntity {
    /**
     * Each key text is distinct, so no two constants address the same stored entry.
     */
    public static final String KEY_SETTING = "setting";
    public static final String KEY_LOGIN   = "login";
    public static final String KEY_USER    = "user";
    public static final String KEY_LOGIN_INPUT = "login_input"; // ログイン画面入力データ
    public static final String KEY_LOG_SETTING = "log_setting"; // ログ保存設定
    public static final String KEY_RELATED_LOGIN = "check_login";   // 関連ログイン画面チェックボックス
    public static final String KEY_MEMBER  = "member";
    public static final String KEY_MESSAGE = "message";

    public static final String FILE_USER_DATA = "user_data";
    public static final String FILE_LOG_DATA  = "logs";
    public static final String FILE_ANYTHING  = "anything";
}
