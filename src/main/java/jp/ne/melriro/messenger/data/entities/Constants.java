/*
 * Groups app-wide integer and string constants into nested holder classes by purpose: screen slots
 * and fragment tags, argument keys, launch and login modes, presence and request states, OS
 * request codes, font sizes and log levels. The outer class cannot be instantiated and holds no
 * state.
 */
package jp.ne.melriro.messenger.data.entities;

/**
 * アプリケーション共通で使用する定数を定義します。
 */
public final class Constants {

    // インスタンス化させないため private constructor
    private Constants() {}

    /**
     * 画面区分を定義します。
     */
    public class Screen {
        /**
         * Screen slot codes run from 0 to 4 with no gaps. They are plain ints, so a constant of
         * the same value from another holder class would be accepted in their place.
         */
        public static final int SCREEN_MAIN	 = 0;      // メイン
        public static final int SCREEN_SUB	 = 1;      // サブ
        public static final int SCREEN_RIGHT = 2;      // 右
        public static final int SCREEN_SPLASH= 3;      // スプラッシュ
        public static final int SCREEN_POPUP = 4;      // ポップアップ用

        /** 各画面のフラグメントのタグを定義します。 */
        public static final String TAG_SPLASH = "splash";           // スプラッシュ
        /**
         * Each tag value in this class is distinct, so a tag names exactly one screen.
         */
        public static final String  TAG_LOGIN = "login";            // ログイン
        public static final String   TAG_SETTING = "setting";       // 個人設定
        public static final String   TAG_LOGIN_SET = "login_setting";       // ログイン設定
        public static final String   TAG_LOG_SETTING = "log_setting";       // ログ保存設定
        public static final String   TAG_ROOM_SETTING = "room_setting";       // 通知メッセージ表示設定
        public static final String   TAG_LOG_LIST = "log_list";       // ログ一覧
        public static final String   TAG_MEMBER_LIST = "member_list";       // メンバー一覧
        public static final String   TAG_HELP = "help";             // ヘルプ
        public static final String   TAG_OTHERS = "others";         // その他

        public static final String   TAG_MESSAGE_LIST = "message_list";      // メッセージ（メンバー一覧）
        public static final String   TAG_ADD_MEMBER = "add_member";      // メンバー追加
        public static final String   TAG_ADD_GROUP = "add_group";      // グループ設定
        public static final String   TAG_EDIT_GROUP = "edit_group";      // グループ編集

        public static final String   TAG_CREATE_MSG = "create_message";      // メッセージ作成
        public static final String   TAG_CREATE_CHAT_ROOM = "create_chat_room";      // チャットルーム作成
        public static final String   TAG_CREATE_WEB_CONF = "web_meeting";      // Web会議作成
        public static final String   TAG_MESSAGE_CHAT = "message_chat";      // メッセージ（チャット）
        public static final String   TAG_MESSAGE_MEMBER = "message_member";      // メッセージ（メンバー）
        public static final String   TAG_MESSAGE_INVITE = "message_invite";      // 招待画面

        public static final String   TAG_USER_INFO = "user_info";      // ユーザー情報

        public static final long DISABLE_TIME = 500;    // 無効化時間(msec)
    }

    /**
     * 受け渡しが必要なキーの定数を定義します。
     */
    public class ArgKey {
        /**
         * Keys are plain strings, so sender and receiver stay in step only by using these same
         * constants. ArgKey.USER_INFO and Screen.TAG_USER_INFO share the text "user_info" but
         * belong to different holder classes.
         */
        public static final String BACK_SCREEN = "back_screen"; // 背面画面名
        public static final String MAIN_CONTENT = "main_content";   // メインコンテント名
        public static final String SUB_CONTENT = "sub_content";     // サブコンテント名
        public static final String RIGHT_CONTENT = "right_content";   // 右画面コンテント名
        public static final String KEY_TYPE = "type";               // イベントタイプ
        public static final String KEY_TIME_STAMP = "time_stamp";   // タイムスタンプ
        public static final String KEY_MESSAGE = "message";          // メッセージ
        public static final String KEY_ERROR_CODE = "error_code";
        public static final String LAUNCH_MODE = "launch_mode";
        public static final String ACTION_UPDATE = "UPDATE_ACTION";     // アクティビティ更新フラグ

        // データセット用
        public static final String SETTING_INFO = "setting_info";
        public static final String LOGIN_INFO   = "login_info";
        public static final String LOGIN_DATA   = "login_data";
        public static final String USER_INFO    = "user_info";
        public static final String DEFAULT_MEMBER_INFO = "default_member_info";
        public static final String MEMBER_INFO        = "member_info";
        public static final String MEMBER_LIST_INFO   = "member_list_info";
        public static final String MESSAGE_LIST_INFO  = "message_list_info";
        public static final String TALK_ROOM_INFO     = "message_info";
        public static final String REQUEST_INFO = "request_info";
    }

    /**
     * 背面のActivity起動モードを定義します。
     */
    public class Mode {
        /**
         * Launch modes 0 to 8 each name a distinct reason, and -1 stands for none.
         * LOGIN_MODE_NORMAL and LOGIN_MODE_AUTO reuse the values 0 and 1, so a bare int does not
         * show which of the two sets it belongs to.
         */
        public static final  int LAUNCH_MODE_LOGIN   = 0; // 通常ログイン
        public static final  int LAUNCH_MODE_SYNC    = 1; // 自動ログイン
        public static final  int LAUNCH_MODE_LOGOUT  = 2; // 通常ログアウト
        public static final  int LAUNCH_MODE_SYNC_ERR= 3; // 自動ログイン失敗
        public static final  int LAUNCH_MODE_RETURN  = 4; // 戻る
        public static final  int LAUNCH_MODE_TALK    = 5; // 通話
        public static final  int LAUNCH_MODE_ID_ROBBED  = 6;	// ID奪取でログアウト.
        public static final  int LAUNCH_MODE_TIMEOUT = 7;	// タイムアウトでログアウト.
        public static final  int LAUNCH_MODE_LOGOFF = 8;	// ログオフ
        public static final  int LAUNCH_MODE_NONE    = -1;
        public static final int LOGIN_MODE_NORMAL = 0;  // 通常ログイン
        public static final  int LOGIN_MODE_AUTO  = 1;  // 自動ログイン
    }

    public class Status {
        /**
         * Presence states start at 10, so they never equal the request states 0 to 4 or the other
         * small codes here.
         */
        public static final int STATUS_OFFLINE  = 10;
        public static final int STATUS_OCCUPIED = 11;
        public static final int STATUS_ONLINE   = 12;
    }

    public class Request {
        public static final int STATUS_UNSENT   = 0;
        public static final int STATUS_SENT     = 1;
        public static final int STATUS_SENDING  = 2;
        public static final int STATUS_WAITING  = 3;
        public static final int STATUS_PENDING  = 4;
    }
    public class RequestOS {
        /**
         * Three distinct values, 0 to 2, so each OS request can be told apart by its code.
         */
        public static final int CODE_LOAD_HELP  = 0;
        public static final int CODE_SHARE_MSG  = 1;
        public static final int CODE_SHARE_LOG  = 2;
    }

    /**
     * 各画面のフォントサイズを定義します。
     */
    public class Font {
        /**
         * Sizes grow with the value, from 0 for small to 2 for large, so a larger number always
         * means a larger font.
         */
        public static final int SIZE_SMALL = 0;     // 小
        public static final int SIZE_MEDIUM= 1;     // 中
        public static final int SIZE_LARGE = 2;     // 大
    }

    /** ログレベルを定義します。 */
    public static enum LOG_LEVEL {
        /**
         * Declaration order fixes the ordinals: ERR is 0 and ALL is 4, running from errors only to
         * everything.
         */
        ERR,    // エラー
        WNG,    // 警告
        INF,    // 情報
        DBG,    // デバッグ
        ALL     // 全て
    }

}
