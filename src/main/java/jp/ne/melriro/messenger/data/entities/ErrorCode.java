/*
 * Collects the integer result codes shared across the app. Zero means success, and every failure
 * is negative, grouped by thousands according to where it arises. Each value is distinct, so one
 * code identifies one condition.
 */
package jp.ne.melriro.messenger.data.entities;

/**
 * 共通エラーコードをまとめて管理します。
 *
 * 0		：	正常
 * -1000系： 主にリクエストで発生するエラー
 * -1003    :  通信不可など
 * -1999	:	想定外エラー
 * -3000系:	アカウント情報取得処理で発生したエラーコード
 * -4000系:	ログイン系で発生したエラーコード
 * -5000系:	入力画面系のエラーコード
 * -6000系:	チャット系メッセージエラー
 * -7000系：	ファイル保存系のエラー
 * -9000系:	再ログイン時のエラー
 *
 */
public final class ErrorCode {

    // 正常系
    public static final int NO_ERROR = 0;

    // 基本エラー
    public static final int AUTH_FAILURE = -1001;    // 認証エラー
    /**
     * Request-level failures use -1000 to -1004, with -1000 itself taken by the network timeout.
     */
    public static final int NOT_PARSE_SERVER_RES = -1002;
    public static final int NO_CONNECTION = -1003; // 通信不可
    public static final int SSL_AUTHENTICATION = -1004;
    public static final int NETWORK_TIMEOUT = -1000; // ネットワークタイムアウト
    /**
     * -1999 marks an unexpected failure and lies well apart from the -1000 to -1004 request codes.
     */
    public static final int UNEXPECTED = -1999;       // 想定外エラー

    // ログイン系エラー
    public static final int INVALID_DATA = -4001;             // データが無い、データ不正
    /**
     * Login codes run from -4001 to -4018 without gaps, so the next free login code is -4019.
     */
    public static final int JSON_CONVERSION_FAILED = -4002;   // JSON変換失敗
    public static final int JSON_PARSE_FAILED = -4003;        // JSONパースに失敗
    public static final int URL_DECODING_FAILED = -4004;      // URL復号失敗
    public static final int URL_CREATE_FAILED = -4005;    // リクエスト用のURL作成失敗
    public static final int ALREADY_LOGOUT = -4006;   // 既にログアウトしている
    public static final int SESSION_TIME_OUT = -4007; // セッションタイムアウト
    public static final int SESSION_ID_ROBBED = -4008;
    public static final int SESSION_ERROR = -4009;
    public static final int SERVER_UPDATED = -4010;
    public static final int ADMIN_UPDATED = -4011;
    public static final int SYSTEM_EXPIRED = -4012;           // システム有効期限切れ
    public static final int SERVICE_EXPIRED = -4013;           // サービスID有効期限切れ
    public static final int USER_ID_EXPIRED = -4014;           // ユーザーID有効期限切れ
    public static final int DELETE_USER_ID = -4015; // ユーザーID削除エラー
    public static final int ACCESS_RESTRICTED = -4016;
    public static final int SERVER_FORCE_LOGOUT = -4017;        // サーバー側の強制ログアウト
    public static final int APPLICATION_UPDATED = -4018;        // アプリケーション更新フラグ

    //アカウント情報取得処理系エラー
    public static final int ACQUIRE_INFO_FAILED = -3001;    // アカウント情報取得失敗
    /**
     * Account-information codes occupy -3001 to -3010. The block is listed after the login block
     * but is numerically above it.
     */
    public static final int ACQUIRE_INFO_INVALID_USER_ID = -3002; // 無効なユーザーID
    public static final int ACQUIRE_INFO_INVALID_PASSWORD = -3003; // 無効なパスワード
    public static final int ACQUIRE_INFO_SERVICE_OUTAGE = -3004;    // サービスID無期限滞りエラ-
    public static final int ACQUIRE_INFO_INVALID_USER = -3005;    // 無効なユーザーID
    public static final int ACQUIRE_INFO_ACCESS_DENIED = -3006;   // アクセス権のないユーザー
    public static final int ACQUIRE_INFO_USER_EXCEED = -3007;   // ユーザー数超過
    public static final int ACQUIRE_INFO_NO_ROOM = -3008;       // グループが無い
    public static final int INFO_PRESENCE_DISABLED = -3009;       // プレゼンス機能利用不可
    public static final int INFO_PRESENCE_MOBILE_DISABLED = -3010; // 携帯版プレゼンス利用不可

    /**
     *  入力画面系エラーコード
     */
    public static final int INPUT_USER_ID_EMPTY = -5001;     // ユーザーIDが入力されていない
    /**
     * Input codes -5001 to -5014 come in field triples (empty, too long, unsupported characters)
     * for user ID, password and name. -5011 to -5013 are the generic versions of those checks,
     * -5010 covers a duplicate value and -5014 covers entering one's own ID.
     */
    public static final int INPUT_USER_ID_OVER_COUNT = -5002; // ユーザーIDが最大文字数を超えている
    public static final int INPUT_USER_ID_UNSUPPORTED = -5003;    // ユーザーIDに使用出来ない文字が入力されている
    public static final int INPUT_PASSWORD_EMPTY = -5004; // パスワードが入力されていない
    public static final int INPUT_PASSWORD_OVER_COUNT = -5005;    // パスワードが最大文字数を超えている
    public static final int INPUT_PASSWORD_UNSUPPORTED = -5006;   // パスワードに使用出来ない文字が入力されている
    public static final int INPUT_NAME_EMPTY = -5007;           // 名前が入力されていない
    public static final int INPUT_NAME_OVER_COUNT = -5008;  // 名前が最大文字数を超えている
    public static final int INPUT_NAME_UNSUPPORTED = -5009; // 名前に使用出来ない文字が含まれている
    public static final int INPUT_ALREADY_EXISTS = -5010;   // 既に存在する値
    public static final int INPUT_VALUE_EMPTY = -5011;        // 未入力
    public static final int INPUT_OVER_WORD_COUNT = -5012;  // 文字数超過
    public static final int INPUT_UNSUPPORTED_CHARACTERS = -5013;   // 使用出来ない文字
    public static final int INPUT_SAME_AS_MY_ID = -5014;     // 自身のユーザーIDを入力した時

    // メッセージサービス通信エラー
    public static final int MSG_NO_MEMBER = -6002;    // メンバーが存在しない
    /**
     * Messaging codes -6002 to -6004 share the -6000 range with the URL-sharing codes -6001 and
     * -6005, so the thousands digit alone does not separate the two groups.
     */
    public static final int MSG_OFFLINE_PARTNER = -6003;    // 相手がログアウト
    public static final int CONF_ALREADY_EXISTS = -6004;    // Web会議が既に存在する

    // URL共有時の通信エラー
    public static final int URL_KEYWORD_FAILED = -6001;  // URL文字列が不正である
    public static final int APP_NOT_FOUND = -6005;      // 連携アプリが見つからなかった時のエラーコード
    /**
     * File codes are declared out of numeric order. All of -7001 to -7004 are taken, with download
     * failure at -7003.
     */
    public static final int DOWNLOAD_FAILED = -7003;  // ダウンロードに失敗
    public static final int PERMISSION_REJECT   = -7001; // ストレージのパーミッションエラー
    public static final int STORAGE_CAPACITY    = -7002; // 空き容量不足
    public static final int WRITING_FAILED      = -7004; // ファイル書き込み失敗

    /**
     * 再ログイン時エラーコード
     */
    public static final int LOGIN_DATA_LOST = -9001;    // ログインに必要なデータが不足
}
