/*
 * Gathers the constants that the messenger code shares, grouped into nested classes by where they
 * are used: request parameter names and values, JSON and HTTP keys, event numbers, error codes,
 * length limits, font defaults, message IDs and small enums. None of these types declares methods,
 * so there is no call order to keep. Every int and String field is a compile-time constant, which
 * the Java compiler copies into each class that reads it, so changing a value means recompiling
 * those readers. Importing Protocol.Error makes the simple name Error refer to it instead of
 * java.lang.Error.
 */
package jp.ne.melriro.messenger.data.entities;

/**
 * プロトコル定義
 *
 */
public final class Protocol {

    /**
     * Webサイトアクセス用キーワード
     */
    public static final String WEB_ACCESS_KEYWORD = "YOUR_WEB_ACCESS_KEYWORD";

    /**
     * 暗号化処理に使用するキー文字列
     */
    public static final String CIPHER_KEY = "YOUR_CIPHER_KEY";

    /**
     * デフォルトURLエンコード
     */
    public static final String DEFAULT_URL_ENCODE = "UTF-8";

    /**
     * インフォ用定数
     */
    public class Info {
        /**
         * ルーム作成したの結果
         */
        public static final int RESULT_SUCCESS = 1;

        /**
         * ルーム入室の結果
         */
        public static final int ENTER_ROOM_NO_ROOM = 3;
        /**
         * Results share numbers across groups. After a room entry, 2 means the user limit was
         * exceeded; after a user check it means no such user; after a login check it means an
         * invalid user ID. Read a result only together with the mode that produced it.
         */
        public static final int ENTER_ROOM_USER_EXCEED = 2;

        /**
         * ユーザチェックの結果
         */
        public static final int CHECK_USER_NO_USER = 2;

        /**
         * ユーザログインの結果
         */
        public static final int CHECK_LOGIN_ACCESS_DENIED = 6;
        /**
         * Login-check failures run from 6 down to 2. RESULT_SUCCESS is the only constant in this
         * class with the value 1.
         */
        public static final int CHECK_LOGIN_INVALID_USER = 5;
        public static final int CHECK_LOGIN_SERVICE_OUTAGE = 4;
        public static final int CHECK_LOGIN_INVALID_PASSWORD = 3;
        public static final int CHECK_LOGIN_INVALID_USER_ID = 2;

        /**
         * 制御モード
         */
        public static final String MODE_CREATE = "create";
        /**
         * Two mode values reappear elsewhere as other constants. forward is also the P_FORWARD
         * parameter name, and enter is also CollaboApp.INTENT_MODE_ENTER, so the text alone does
         * not show which constant was meant.
         */
        public static final String MODE_ENTER = "enter";
        public static final String MODE_CHECK_USER = "checkuser";
        public static final String MODE_CHECK_LOGIN = "checklogin";
        public static final String MODE_CALL_INFO = "getcallinfo";
        public static final String MODE_FORWARD = "forward";
        // オンラインヘルプ
        public static final String MODE_ONLINE_HELP = "online_help_mobile_android";
        public static final String MODE_ONLINE_HELP_C = "online_help_customer";
        public static final String MODE_ONLINE_HELP_O = "online_help_operator";

        /**
         * パラメータ制御
         */
        public static final String P_MODE = "mode";
        /**
         * P_ROOM_ID is the text id, the same as HttpParam.USER_ID and CollaboApp.INTENT_KEY_ID. A
         * map keyed by these strings can hold only one of them at a time.
         */
        public static final String P_LANGUAGE = "lang";
        public static final String P_ENCRYPT = "encrypt";
        public static final String P_KEY = "key";
        public static final String P_FORWARD = "forward";
        public static final String P_SAMPLING = "sampling";
        public static final String P_MAX = "max";
        public static final String P_USER_ID = "user_id";
        public static final String P_USER_NAME = "user_name";
        public static final String P_ROOM_ID = "id";
        public static final String P_ROOM_NAME = "room_name";
        /**
         * These two names equal JsonParam.SRC_ID and JsonParam.DST_ID. The destination name also
         * equals FcmParam.KEY_DELETE_ID.
         */
        public static final String P_SRC_USER_ID = "src_user_id";
        public static final String P_DST_USER_ID = "dst_user_id";

        /**
         * 言語設定
         */
        public static final String LANG_EN = "en";
        public static final String LANG_JA = "ja";
        public static final String LANG_CN = "cn";

        /* セッションキー*/
        public static final String KEY_PRESENCE = "PRESENCE";
        /**
         * Constant names and their text do not always match. KEY_PRESENCE_SAVE_DISABLE holds
         * PRESENCE_IM_SAVE_DISABLE, KEY_PRESENCE_HOST holds PRESENCE_SERVER and KEY_ROOM_ID holds
         * CLASSID, so search by value when tracing a key.
         */
        public static final String KEY_PRESENCE_FILE_SEND = "PRESENCE_FILE_SEND";
        public static final String KEY_PRESENCE_MOBILE = "PRESENCE_MOBILE";
        public static final String KEY_PRESENCE_SAVE_DISABLE = "PRESENCE_IM_SAVE_DISABLE"; // IMログ保存停止
        public static final String KEY_VERSION = "VERSION";
        public static final String KEY_COMPANY_CODE = "COMPANYCODE";
        public static final String KEY_COMPANY_ID = "COMPANYID";
        /**
         * These keys are written without underscores, unlike the JSON keys src_company_code and
         * dst_company_code in JsonParam. The two spellings are not interchangeable.
         */
        public static final String KEY_SRC_CODE = "SRCUSERCOMPANYCODE";
        public static final String KEY_DST_CODE = "DSTUSERCOMPANYCODE";
        public static final String KEY_PRESENCE_HOST = "PRESENCE_SERVER";
        public static final String KEY_CALL = "CALL";
        public static final String KEY_CALL_MEMO = "CALL_MEMO";
        public static final String KEY_CALL_MEMO_EDIT = "CALL_ADMIN_MEMO_EDIT";
        public static final String KEY_CALL_LOGVIEW_MEMO_EDIT = "CALL_ADMIN_LOGVIEW_MEMO_EDIT";
        public static final String KEY_CALL_MEMO_OTHER_VIEW = "CALL_MEMO_OTHER_VIEW";
        public static final String KEY_CALL_MEMO_OTHER_EDIT = "CALL_MEMO_OTHER_EDIT";
        public static final String KEY_CALL_ONLY_LOGVIEW = "CALL_ADMIN_ONLY_LOGVIEW_MODE";
        public static final String KEY_ENCRYPT_ID = "ENCRYPT_ID";
        public static final String KEY_MOBILE_MSG_RINGTONE = "PRESENCE_MOBILE_MSG_RINGTONE";
        public static final String KEY_ROOM_ID = "CLASSID";
        public static final String KEY_SAMPLING_ID = "SAMPLING_ID";
        public static final String KEY_MOBILE_SYNC_MODE_TIME = "PRESENCE_MOBILE_SYNC_MODE_TIME";
        public static final String KEY_OPTIONS = "OPTIONS";
        public static final String KEY_SCHEDULE_MODE = "SCHEDULEMODE";
        public static final String KEY_SEMINAR_MODE = "SEMINARMODE";
        public static final String KEY_CHATROOM_DISABLE = "PRESENCE_CHATROOM_DISABLE";
        public static final String KEY_DISABLE_WEBCONF = "PRESENCE_DISABLE_WEBCONF";
        public static final String KEY_PERMIT_OTHER_GROUP = "PRESENCE_SHOW_OPTION_PERMIT_OTHER_GROUP";
        public static final String KEY_ROOMLIST_MAX = "ROOMLIST_MAX";
    }

    /**
     * 通信エラーコード
     */
    public class Error {
        /**
         * Webアクセス関係
         *
         *  サーバの起動なし     201
         *  ソケット(SEND)NG    202
         *  ソケット(RECV)NG    203
         *  接続先サーバなし    204
         *
         *  フォーマット(JSON)NG 232
         *  フォーマット(HEADER)NG 231
         *  イベント不正        241
         *  対応バージョン外     251
         *
         *  サービスフラグ       261
         *  システムフラグ       262
         *  利用ユーザなし       263
         *  利用可能外ユーザ      264
         *
         *  パラメータ無し        221
         *  パラメータ不正NG     222
         *  ユーザIDなし        223
         *  パスワードNG        224
         */

        public static final int WEB_SOCKET_CONNECT_NG = 201;
        /**
         * Web codes use the tens digit for the kind of failure. 20x covers sockets and servers,
         * 211 the database, 22x parameters and session, 23x format, 241 the event, 251 the
         * version, 26x disabled service or user, and 299 anything else.
         */
        public static final int WEB_SOCKET_SEND_NG = 202;
        public static final int WEB_SOCKET_RECV_NG = 203;
        public static final int WEB_CONNECT_SERVER_NONE = 204;

        public static final int WEB_DB_ACCESS_NG = 211;

        /**
         * JSON format is 232 and header format 231, declared in reverse numeric order. The relay
         * pair 322 and 321 below follows the same pattern.
         */
        public static final int WEB_FORMAT_JSON_NG = 232;
        public static final int WEB_FORMAT_HEADER_NG = 231;
        public static final int WEB_NOT_SUPPORT_EVENT = 241;
        public static final int WEB_NOT_SUPPORT_VERSION = 251;

        public static final int WEB_DISABLE_SERVICE_FLG = 261;
        public static final int WEB_DISABLE_SERVICE_SYSTEM = 262;
        public static final int WEB_DISABLE_SERVICE_USER = 263;
        public static final int WEB_DISABLE_ACCESS_USER = 264;

        /**
         * WEB_PARAM_SESSION_TIME_OUT shares the WEB_PARAM_ prefix and the 22x range. Code that
         * treats every 22x value as a bad parameter will therefore also catch a session timeout.
         */
        public static final int WEB_PARAM_CHECK_NG = 222;
        public static final int WEB_PARAM_NONE = 221;

        public static final int WEB_PARAM_SESSION_TIME_OUT = 225; // セッションタイムアウト

        public static final int WEB_PARAM_USER_ID_NONE = 223;
        public static final int WEB_PARAM_USER_PASSWORD_FAILE = 224;

        // その他のエラー
        public static final int WEB_ELSE_NG = 299;


        /**
         * リレー関係
         *
         *  サーバの起動なし     301
         *  ソケット(SEND)NG    302
         *  ソケット(RECV)NG    303
         *
         *  フォーマット(JSON)NG 322
         *  フォーマット(HEADER)NG 321
         *  イベント不正        341
         */
        public static final int RELAY_SOCKET_CONNECT_NG = 301;
        /**
         * Relay socket codes 301 to 303 are exactly 100 above web codes 201 to 203. The relay
         * format codes 321 and 322, however, are 90 above web codes 231 and 232, so no single
         * offset maps the web codes to the relay codes.
         */
        public static final int RELAY_SOCKET_SEND_NG = 302;
        public static final int RELAY_SOCKET_RECV_NG = 303;

        // Firebase 関連
        public static final int RELAY_FIREBASE_CONNECT_NG = 311;
        /**
         * Firebase codes fill 311 to 319 without a gap, ending with the catch-all 319. A range
         * test from 311 to 319 therefore selects every Firebase case and nothing else.
         */
        public static final int RELAY_FIREBASE_NOT_REGISTERED = 312;
        public static final int RELAY_FIREBASE_UNAVAILABLE = 313;
        public static final int RELAY_FIREBASE_RATE_EXCEEDED = 314;
        public static final int RELAY_FIREBASE_SERVER_ERROR = 315;
        public static final int RELAY_FIREBASE_FORMAT_NG = 316;
        public static final int RELAY_FIREBASE_APNS_CREDENTIAL = 317;
        public static final int RELAY_FIREBASE_NOTIFY_NG = 318;
        public static final int RELAY_FIREBASE_ELSE_NG = 319;


        public static final int RELAY_FORMAT_JSON_NG = 322;
        public static final int RELAY_FORMAT_HEADER_NG = 321;
        public static final int RELAY_NOT_SUPPORT_EVENT = 341;

        public static final int RELAY_TRANS_SOCKET_CONNECT_NG = 351;
        public static final int RELAY_TRANS_SOCKET_SEND_NG = 352;
        public static final int RELAY_TRANS_SOCKET_RECV_NG = 353;

        /**
         * The 33x session group is 331 to 333. RELAY_SESSION_ID_ROBBED, which is 331, is declared
         * separately further down.
         */
        public static final int RELAY_SESSION_DATA_NONE = 332;

        public static final int RELAY_SESSION_ALREADY_GONE = 333;

        // Firebase API リクエスト False
        public static final int RELAY_REJECT_CONFIG = 343;
        /**
         * The RELAY_REJECT_ codes 343 to 347 share the 34x decade with RELAY_NOT_SUPPORT_EVENT
         * (341) and RELAY_GET_MSG_NO_DATA (342). The tens digit alone cannot separate rejections
         * from those two.
         */
        public static final int RELAY_REJECT_MEMBER = 344;
        public static final int RELAY_REJECT_EXPIRED = 345;
        public static final int RELAY_REJECT_REJECT = 346;
        public static final int RELAY_REJECT_DELETE = 347;

        // 端末のメッセージ取得
        public static final int RELAY_GET_MSG_NO_DATA = 342;

        public static final int RELAY_RESPONSE_RECV_WAITING = 361;

        public static final int RELAY_SESSION_ID_ROBBED = 331;

        // その他のエラー
        public static final int RELAY_ELSE_NG = 399;

        /**
         * チャットルーム関係
         *
         *  チャットルーム IDの作成エラー   -1
         *  チャットルーム UUID 発行エラー  -2
         *  チャットルーム Register DB エラー -3(Log)
         *  チャットルーム ルーム数の上限エラー     -4
         *  チャットルーム ユーザ数の上限エラー     -5
         *  チャットルーム ユーザへの通知エラー     -6(Log)
         */
        public static final int IPL_CHATRM_ERR_PARAM = -1;
        /**
         * Chat-room codes are negative, so they never collide with the positive web and relay
         * codes in this class.
         */
        public static final int IPL_CHATRM_ERR_GENUUID = -2;
        public static final int IPL_CHATRM_ERR_REGDB = -3;
        public static final int IPL_CHATRM_ERR_ROOMMAXOVER = -4;
        public static final int IPL_CHATRM_ERR_USERMAXOVER = -5;
        public static final int IPL_CHATRM_ERR_SENDREP = -6;
    }

    /**
     * JsonParam
     */
    public class JsonParam {
        // ERROR
        public static final String ERR_CODE = "errcode";

        // コンテンツ種別
        public static final String TYPE = "type";
        /**
         * Content types under the type key run from 1 to 5. A value of 0 matches none of them.
         */
        public static final int TYPE_ADMIN_UPDATE = 1;
        public static final int TYPE_LIST_UPDATE = 2;
        public static final int TYPE_USER_EXPIRED = 3; // ユーザの有効期間が切れた
        public static final int TYPE_LOGOFF = 4; // Bad Request タイムアウト
        public static final int TYPE_USER_DELETED = 5; // 他のユーザで削除された

        // ユーザー情報
        public static final String USR_ID = "userid";
        /**
         * USR_NAME is username, the same text as HttpParam.USER_NAME. USR_STATUS and USR_PROHIBIT
         * differ from the bare status and prohibit keys declared later in this class.
         */
        public static final String USR_NAME = "username";
        public static final String USR_COMMENT = "usercomment";
        public static final String USR_STATUS = "userstatus";
        public static final String USR_PROHIBIT = "userprohibit";

        // チャットルーム情報
        public static final String CHAT_ROOM_ID = "chatroomid";
        /**
         * chatroomid and roomid are separate JSON fields. Using one where the other is expected
         * reads or writes a different field.
         */
        public static final String CHAT_ROOM_NAME = "chatroomname";
        public static final String CHAT_ROOM_INFO = "info";
        public static final String CHAT_ROOM_LIST = "chatroomlist";
        public static final String ROOM_ID = "roomid";

        // メンバリスト用データ
        public static final String LIST = "list";
        public static final String JOIN = "join";
        public static final String QUIT = "quit";

        // リスト変更不可用
        public static final String LIST_CHANGE_DIS = "member_list_change_disable";

        // 送信元情報
        public static final String SRC_ID = "src_user_id";
        public static final String SRC_COMPANY = "src_company_code";
        public static final String SRC_NAME = "src_user_name";

        // 宛先情報
        public static final String DST_ID = "dst_user_id";
        public static final String DST_COMPANY = "dst_company_code";

        // メッセージ情報
        public static final String MESSAGE_ID = "messageid";
        public static final String MESSAGE = "message";
        public static final String SEGMENT = "segmentno";
        public static final String SEGMENT_CNT = "segmentcount";

        // ファイル情報
        public static final String RECEIVE_SIZE = "receivesize";
        public static final String REG_NUMBER = "regnumber";
        public static final String FILE_ID = "fileid";
        public static final String FILE_NAME = "filename";
        public static final String FILE_SIZE = "filesize";

        // フォント情報
        public static final String FONT = "fn";
        /**
         * The nine font keys pair one to one with the DEFAULT_ font constants near the end of
         * Protocol, from fn with DEFAULT_FONT through underline with DEFAULT_UNDER_LINE.
         */
        public static final String STRIKE_OUT = "strikeout";
        public static final String ITALIC = "italic";
        public static final String CHARSET = "charset";
        public static final String PITCH = "pitch";
        public static final String RGB = "rgb";
        public static final String SIZE = "size";
        public static final String BOLD = "bold";
        public static final String UNDER_LINE = "underline";

        // コメント
        public static final String COMMENT = "comment";

        // ホスト情報
        public static final String IP = "ipaddress";
        public static final String PORT = "tcpport";

        // グループ情報
        public static final String GROUP_USERS = "groupusers";
        public static final String GROUP_NAME = "groupname";

        /**
         * ステータス情報
         */
        public static final String STATUS = "status";

        /**
         * 禁止
         */
        public static final String PROHIBIT = "prohibit";

        /**
         * リクエスト
         */
        public static final String REQ_KEY = "reqkey";

        /**
         * オプション
         */
        public static final String OPTIONS = "options";

        /**
         * 更新者名
         */
        public static final String CHANGER = "changer";

        /**
         * 作成失敗
         */
        public static final String CREATE_FAILED = "create_failed";

        /**
         * 参加失敗
         */
        public static final String ADD_FAILED = "add_failed";

        /**
         * 退会失敗
         */
        public static final String QUIT_FAILED = "quit_failed";

        /**
         * マスタユーザ
         */
        public static final String MAKER = "maker";

        /**
         * メンバリスト
         */
        public static final String MEMBER_LIST = "memberlist";

        public static final String UPDATE = "update";

        public static final String DESTINATION = "destination";

        public static final String PASSWORD = "password";

        // バージョン
        public static final String VERSION = "version";

        /**
         * デフォルトフラグ
         */
        public static final String DEFAULT = "default";
        /**
         * DEFAULT holds default, the same text as FcmParam.KEY_SOUND, so a lookup by that string
         * cannot tell the two apart.
         */
        public static final String EXTRA = "extra";
    }

    /**
     * Http通信パラメータ
     */
    public class HttpParam {
        /**
         * Event numbers come in blocks: 0 to 9, then 20 to 26 (with no event numbered 23 or 24),
         * then 50 to 63, then 99. FcmParam events 30 to 38 fall into none of these blocks, so the
         * two sets can share one event field without clashing.
         */
        public static final int EVENT_LOGIN = 0;
        public static final int EVENT_REQUEST_LIST = 1;
        public static final int EVENT_MEMBER_CHANGE = 2;
        public static final int EVENT_MEMBER_ADD = 3;
        public static final int EVENT_MEMBER_DELETE = 4;
        public static final int EVENT_MEMBER_PROHIBIT = 5;
        public static final int EVENT_STATUS_INFO = 6;
        public static final int EVENT_SEND_MSG = 7;
        public static final int EVENT_SEND_FILE = 8;
        public static final int EVENT_SEND_LIVEON = 9;
        public static final int EVENT_SYNC = 20;
        public static final int EVENT_REQUEST_MSG = 21;
        public static final int EVENT_TEST_NOTICE = 22;
        public static final int EVENT_REQUEST_REQ = 25;
        public static final int EVENT_REQUEST_DEL = 26;

        public static final int EVENT_ROOM_CREATE = 50;
        public static final int EVENT_ROOM_MEMBER_ADD = 51;
        public static final int EVENT_ROOM_UPDATE = 52;
        public static final int EVENT_ROOM_WITHDRAWAL = 53;
        public static final int EVENT_ROOM_LIST = 54;
        public static final int EVENT_ROOM_INFO = 55;
        public static final int EVENT_SEND_ROOM_MSG = 56;
        public static final int EVENT_ROOM_LIVEON = 57;
        public static final int EVENT_ROOM_MEMBER_DELETE = 58;
        public static final int EVENT_SEND_ROOM_FILE = 59;

        public static final int EVENT_REQUEST_ROOM_MEMBER = 60;
        public static final int EVENT_REQUEST_ROOM_INFO = 61;
        public static final int EVENT_REQUEST_ROOM_MSG = 62;
        public static final int EVENT_REQUEST_ROOM_REBUILD = 63;

        public static final int EVENT_LOGOUT = 99;

        public static final String LOCAL_HOST = "localhost";

        // リクエスト情報
        public static final String CODE = "code";
        /**
         * MEMBER and MEMBER_LIST below both hold the text member, so they name the same request
         * field. JsonParam.MEMBER_LIST is memberlist, a different field.
         */
        public static final String REASON = "reason";
        public static final String MEMBER = "member";
        public static final String SESSION_ID = "session";

        // ユーザ情報
        public static final String USER_ID = "id";
        /**
         * The HTTP user ID key is id, while the JSON one in JsonParam.USR_ID is userid.
         */
        public static final String USER_NAME = "username";

        // リスト
        public static final String NAME = "name";
        public static final String PRS_VER = "prs_ver";
        public static final String APP_VER = "appver";

        // ライブオンＰＡＳＳコンパネ接続情報
        public static final String AUTH_KEY = "auth_key";
        public static final String JSON = "json_data";

        // メンバーリスト要求
        public static final String MEMBER_LIST = "member";
        public static final String DELETE = "delete";

        // Token
        public static final String TOKEN = "token";

        // リクエスト情報
        public static final String REQUEST = "request";
        public static final String REQ = "req";

        // イベント情報
        public static final String EVENT = "event";

        public static final String CHAT_ROOM = "chatroom";

        public static final String ROOM_INFO = "roominfo";

        public static final String REBUILD = "rebuild";

        // メッセージ情報
        public static final String MESSAGE = "message";

        // アプリケーション情報
        public static final String APP = "app";
        public static final String APP_MVC = "mvc";
        public static final String APP_WCS = "wcs";
        public static final String APP_3SWEB = "3sweb";
        public static final String APP_LIVEON = "liveon";

        public static final String OS = "os";
        /**
         * OS values are 0 and 1. A zero from an unset int field therefore cannot be told apart
         * from OS_IOS.
         */
        public static final int OS_IOS = 0;
        public static final int OS_ANDROID = 1;

        /**
         * 更新状態
         */
        // 通知メッセージ　更新OK
        public static final String UPDATE_LIST = "update_list";
        public static final String UPDATE_REQUEST = "req_user";
        public static final String UPDATE_MSG = "update_msg";
        /**
         * Names and text differ here: UPDATE_REQUEST is req_user and UPDATE_DELETE is del_user. In
         * the flags that follow, 1 means no update and 0 means updated, so do not read them as
         * booleans where nonzero means true.
         */
        public static final String UPDATE_DELETE = "del_user";

        // 更新なし
        public static final int NO_UPDATE = 1;

        // 更新決定
        public static final int UPDATED = 0;

        /**
         * お知らせ
         */
        public static final String NOTICE_NO = "no";
    }

    /**
     * UserStatus
     */
    public static final int P_STATUS_OFFLINE = 0;
    /**
     * Status values rise from 0 (offline) through 1 (away) and 2 (occupied) to 3 (online). They
     * are plain ints, so a value such as 4 is not rejected by any type.
     */
    public static final int P_STATUS_AWAY = 1;
    public static final int P_STATUS_OCCUPIED = 2;
    public static final int P_STATUS_ONLINE = 3;

    /**
     * ユーザID長
     */
    public static final int USER_ID_LEN_BYTE = 47;
    /**
     * User ID limits are 47 for both characters and bytes. Group name, comment and message limits
     * differ: their byte limit is three times their character limit.
     */
    public static final int USER_ID_LEN = 47;

    /**
     * ユーザ名長
     */
    public static final int USER_NAME_LEN_BYTE = 47;
    /**
     * P_USER_NAME_LEN and P_USER_ID_LEN below repeat the same 47 as independent constants.
     * Changing one of these does not change the others.
     */
    public static final int USER_NAME_LEN = 47;

    /**
     * グループ名長
     */
    public static final int GROUP_NAME_LEN = 30;
    /**
     * In UTF-8, each hiragana, katakana or common kanji character takes three bytes, so 30 such
     * characters fill the 90-byte limit exactly.
     */
    public static final int GROUP_NAME_LEN_BYTE = 90;

    // グループ種別
    public static final int GROUP_DEFAULT = 1;
    public static final int GROUP_NORMAL = 0;

    /**
     * ルーム名長
     */
    public static final int ROOM_NAME_LEN_BYTE = 90;

    /**
     * コメント長(MAX30文字 = MAX90byte)
     */
    public static final int COMMENT_LEN = 30;
    /**
     * COMMENT_LEN_BYTE is the literal 90, not COMMENT_LEN * 3, so editing COMMENT_LEN leaves it
     * unchanged. MESSAGE_LEN_BYTE, by contrast, is derived.
     */
    public static final int COMMENT_LEN_BYTE = 90;

    /**
     * ステータス(SYSTEM)
     */
    public static final int P_COMMENT_LEN = 30;

    /**
     * Bold, italic, strike-out, underline and colour all default to 0. Size, charset and pitch
     * default to 9, 128 and 50 respectively.
     */
    public static final int DEFAULT_BOLD = 0;
    public static final int DEFAULT_CHARSET = 128;
    public static final int DEFAULT_ITALIC = 0;
    public static final int DEFAULT_SIZE = 9;
    public static final int DEFAULT_PITCH = 50;
    public static final int DEFAULT_STRIKE_OUT = 0;
    public static final int DEFAULT_UNDER_LINE = 0;
    public static final int DEFAULT_RGB = 0;
    /**
     * DEFAULT_FONT contains + characters. URLEncoder.encode would turn each + into %2B and
     * URLDecoder.decode would turn each into a space, so encoding or decoding changes the text.
     */
    public static final String DEFAULT_FONT = "MS+UI+Gothic";


    /**
     * ステータス(SYSTEM )
     */
    public static final int P_MESSAGE_LEN = 500;

    /**
     * ROOM
     */
    public static final int MESSAGE_LEN = 500;
    /**
     * MESSAGE_LEN_BYTE works out as 500 * 3 = 1500 and follows any change to MESSAGE_LEN.
     * P_MESSAGE_LEN above is a separate 500 that does not follow it.
     */
    public static final int MESSAGE_LEN_BYTE = MESSAGE_LEN * 3;
    public static final int MESSAGE_ID_LEN = 256;
    public static final int P_MESSAGE_ID_LEN = 256;
    public static final int REQUEST_LEN = 8190;
    /**
     * ステータス(SYSTEM )
     *
     */
    public static final int P_USER_NAME_LEN = 47;

    /**
     * ステータス(SYSTEM)
     */
    public static final int P_USER_ID_LEN = 47;

    /**
     * パスワード長
     */
    public static final int P_PASSWORD_LEN = 16;
    /**
     * PASSWORD_LEN_BYTE is 30, not 16 * 3 = 48, so it does not follow the
     * three-bytes-per-character ratio. Check the character and byte lengths separately.
     */
    public static final int PASSWORD_LEN = 16;
    public static final int PASSWORD_LEN_BYTE = 30;

    /*
     *  禁止設定
     */
    public static final int PROHIBIT_ON = 1;
    public static final int PROHIBIT_OFF = 0;

    /*
     * バージョン情報
     */
    public static final int VERSION_DIGIT_SERVER = 2;

    /**
     * 秘密設定
     */
    public static final int ROOM_ENCRYPT_NONE = 0;   // 秘密なし
    /**
     * Encryption levels rise from 0 (none) to 3 (high). A comparison such as level >=
     * ROOM_ENCRYPT_MIDDLE relies on this ascending order.
     */
    public static final int ROOM_ENCRYPT_LOW = 1;   // 低
    public static final int ROOM_ENCRYPT_MIDDLE = 2;   // 中
    public static final int ROOM_ENCRYPT_HIGH = 3;   // 高


    //プロトコル 番号
    public static final int PRS_MSGID_LOGIN_REQ = 0x3000;
    /**
     * Message IDs start at 0x3000. In the first two pairs, the request has an even ID and its
     * response the next odd one; login, for example, is 0x3000 and 0x3001. From 0x3004 on, each ID
     * is a single REP, and the sequence continues with 0x300C and 0x300D, which are declared after
     * the room arrays.
     */
    public static final int PRS_MSGID_LOGIN_RES = 0x3001;
    public static final int PRS_MSGID_USER_LIST_REQ = 0x3002;
    public static final int PRS_MSGID_USER_LIST_RES = 0x3003;
    public static final int PRS_MSGID_CHANGE_USER_LIST_REP = 0x3004;
    public static final int PRS_MSGID_ADD_USER_REP = 0x3005;
    public static final int PRS_MSGID_DEL_USER_REP = 0x3006;
    public static final int PRS_MSGID_PROHIBIT_USER_REP = 0x3007;
    public static final int PRS_MSGID_STATUS_INFO_REP = 0x3008;
    public static final int PRS_MSGID_MSG_REP = 0x3009;
    public static final int PRS_MSGID_FILE_REP = 0x300A;
    public static final int PRS_MSGID_LIVEON_REP = 0x300B;

    /**
     * Five values, at indices 0 to 4. Index 5 or higher throws ArrayIndexOutOfBoundsException.
     */
    public static final int ROOM_SAMPLING[] = {8, 11, 16, 22, 32};

    public static final int ROOM_TYPE_NORMAL = 0;
    public static final int ROOM_TYPE_SEMINAR = 1;
    public static final int ROOM_TYPE_MANY = 2;
    /**
     * Seven entries, at indices 0 to 6, rising by 2 up to 10 and then by 5. Index 4 gives 10 and
     * index 6 gives 20.
     */
    public static final int ROOM_TYPE_NORMAL_MAX[] = {2, 4, 6, 8, 10, 15, 20};
    public static final int ROOM_TYPE_SEMINAR_MAX = 1000;
    /**
     * Thirteen entries from 30 to 150, so index i gives 30 + 10 * i; index 7, for example, gives
     * 100. Even the smallest entry is above the largest normal maximum of 20.
     */
    public static final int ROOM_TYPE_MANY_MAX[] = {30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};
    public static final int PRS_MSGID_PUSHDOWN_REP = 0x300C;
    public static final int PRS_MSGID_ALIVECHECK_REP = 0x300D;
    // PRS共通No.(response)
    public static final int PRS_REP_NORMAL = 0;

    // PRS共通No.(login)
    public static final int PRS_RES_LGI_MAXOVER = 1;
    /**
     * Login results run from 1 to 9 and reuse numbers from other groups. A value of 1 is also
     * PRS_RES_MSG_NOEXIST and PRS_RES_NG, so its meaning depends on the message that carried it,
     * while 0 means success in both PRS_REP_NORMAL and PRS_RES_OK.
     */
    public static final int PRS_RES_LGI_NOEXIST = 2;
    public static final int PRS_RES_LGI_INVALID_PASSWORD = 3;
    public static final int PRS_RES_LGI_SERVICE_STATE = 4;
    public static final int PRS_RES_LGI_PUSHDOWN = 5;
    public static final int PRS_RES_LGI_DBERR = 6;
    public static final int PRS_RES_LGI_INVALID_VERSION = 7;
    public static final int PRS_RES_LGI_SYSTEM_STATE = 8;
    public static final int PRS_RES_LGI_OPTIONS_ERROR = 9;

    // その他
    public static final int PRS_RES_MSG_NOEXIST = 1;

    // PRS共通No.(add accept/reject)
    public static final int PRS_RES_OK = 0;
    public static final int PRS_RES_NG = 1;

    /**
     * These enums set no explicit values, so ordinal() and compareTo follow declaration order.
     * Inserting or reordering a constant shifts the ordinal of every constant after it.
     */
    public static enum PRS_MESSAGE_TYPE {
        MSG_TYPE_MESSAGE,
        MSG_TYPE_OUT;
    }

    public static enum PRS_USER_TYPE {
        ADD_USER_TYPE_REQ,
        ADD_USER_TYPE_ACCEPT,
        ADD_USER_TYPE_REJECT;
    }

    public static enum PRS_FILE_TYPE {
        FILE_TYPE_REQ,
        FILE_TYPE_ACCEPT,
        FILE_TYPE_REJECT,
        FILE_TYPE_DATA,
        FILE_TYPE_DATA_ACK,
        FILE_TYPE_SEND_CANCEL,
        FILE_TYPE_RECV_CANCEL,
        FILE_TYPE_RECV_ERROR;
    }

    public static enum PRS_LIVEON_TYPE {
        LIVEON_TYPE_START,
        LIVEON_TYPE_STOP;
    }

    /**
     * Some keys here share their text with keys in other classes: mode equals Info.P_MODE, and id
     * equals Info.P_ROOM_ID and HttpParam.USER_ID.
     */
    public class CollaboApp {
        /**
         * 連携用パラメータ
         */
        public static final String INTENT_LAUNCH_MODE = "intent_launch_mode";
        /**
         * An int read with a default of 0 yields the return mode when the value is absent.
         */
        public static final int INTENT_LAUNCH_MODE_COLLABO = 1;
        public static final int INTENT_LAUNCH_MODE_RETURN = 0;

        /**
         * 連携用 Intent Modeパラメータ
         */
        public static final String INTENT_MODE_START = "start";
        public static final String INTENT_MODE_ENTER = "enter";
        public static final String INTENT_MODE_LEAVE = "leave";
        public static final String INTENT_MODE_LOGIN = "login";
        public static final String INTENT_MODE_SCHEDULE = "schedule";
        public static final String INTENT_MODE_SHUTDOWN = "shutdown";

        /**
         * 連携用 Intent Resultパラメータ
         */
        public static final String INTENT_RES_NORMAL = "normal";
        public static final String INTENT_RES_ERROR_ENTER = "error_enter";
        public static final String INTENT_RES_ERROR_OTHER = "error_other";
        public static final String INTENT_RES_ERROR_PARAM = "error_param";

        /**
         * 連携用 Intent Scheme
         */
        public static final String INTENT_KEY_SCHEME = "scheme";
        public static final String INTENT_KEY_MODE = "mode";
        public static final String INTENT_KEY_RES = "res";
        public static final String INTENT_KEY_RID = "r";
        public static final String INTENT_KEY_TID = "t";
        public static final String INTENT_KEY_NAME = "nm";
        public static final String INTENT_KEY_ID = "id";
        public static final String INTENT_KEY_PASS = "pw";
        public static final String INTENT_KEY_URL = "url";
    }

    /**
     * FCM パラメータ定義
     */
    public class FcmParam {
        /**
         * イベント種別
         */
        public static final int EVENT_FCM_ID_ROBBED = 30;

        /**
         * 各種キー値
         */
        public static final String KEY_SUCCESS = "success";
        public static final String KEY_FAILURE = "failure";
        public static final String KEY_CANONICAL_ID = "canonical_ids";
        public static final String KEY_MULTI_CAST = "multicast_id";
        public static final String KEY_RESULT = "results";
        public static final String KEY_ERROR = "error";
        public static final String KEY_MESSAGE_ID = "message_id";
        public static final String KEY_MESSAGE = "message";
        /**
         * KEY_DATA_EVENT is event, the same text as HttpParam.EVENT. The event numbers in this
         * class, 30 to 38, do not overlap any HttpParam event number.
         */
        public static final String KEY_DATA = "data";
        public static final String KEY_DATA_EVENT = "event";
        public static final String KEY_DATA_MSG = "msg";
        public static final String KEY_NOTIFICATION = "notification";
        public static final String KEY_TITLE = "title";
        public static final String KEY_BODY = "body";
        public static final String KEY_BODY_LOC = "body_loc";
        public static final String KEY_TITLE_LOC = "title_loc";
        public static final String KEY_MY_TOKEN = "my_token";
        public static final String KEY_DELETE_ID = "dst_user_id";
        public static final String KEY_SESSION = "session";
        public static final String KEY_BADGE = "badge";
        public static final String KEY_TEST_CODE = "test_code";

        /**
         * Message用キー値
         */
        public static final String KEY_CHANEL_MESSAGE = "channel_message";
        public static final String KEY_CHANEL_LOGOUT = "channel_logout";
        public static final String KEY_CHANEL_WEB_CONF = "channel_web_conf";

        public static final String KEY_TAG = "tag";
        public static final String TAG_MESSAGE = "notify_message";
        public static final String TAG_LOGOFF = "notify_logoff";
        public static final String TAG_ID_ROBBERY = "notify_id_robbery";
        public static final String TAG_TIMEOUT = "notify_timeout";
        public static final String TAG_CONF_START = "notify_conf_start";
        public static final String TAG_CONF_STOP = "notify_conf_stop";

        public static final String ACTION_TALK = "OPEN_TALK";
        public static final String ACTION_LOGOUT = "OPEN_LOGOUT";

        public static final String KEY_ICON = "icon";
        public static final String KEY_SOUND = "default";
        public static final String KEY_COLOR = "color";
        public static final String KEY_CLICK_ACTION = "click_action";

        /**
         * EVENT_FCM_LOGOFF (35) is declared before EVENT_FCM_MEMBER_DELETE (34), so reading the
         * list in order does not give numeric order. Together with EVENT_FCM_ID_ROBBED at the top
         * of the class, these events cover 30 to 38 without a gap.
         */
        public static final int EVENT_FCM_MEMBER_ADD = 31;
        public static final int EVENT_FCM_MEMBER_STATUS = 32;
        public static final int EVENT_FCM_LOGIN_TIMEOUT = 33;
        public static final int EVENT_FCM_LOGOFF = 35;
        public static final int EVENT_FCM_MEMBER_DELETE = 34;
        public static final int EVENT_FCM_ROOM_MEMBER = 36;
        public static final int EVENT_FCM_ROOM_INFO = 37;
        public static final int EVENT_FCM_ROOM_REBUILD = 38;
    }

}
