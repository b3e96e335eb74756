package jp.ne.quademex.MessageView;

/**
 * メッセージリストアイテムのデータ
 */
public class MessageViewItem {
    /** メッセージ表示タイプ：送信側(右側に表示) */
    public static final int TYPE_RIGHT = 0;

    /** メッセージ表示タイプ：受信側(左側に表示) */
    public static final int TYPE_LEFT = 1;

    /** メッセージ表示タイプ：中に挿入されるタイプ */
    public static final int TYPE_INSERT = 2;

    /**
     * Insert-type value for a plain inserted row.
     */
    public static final int INSERT_NORMAL = 0;

    /**
     * Holds TYPE_RIGHT, TYPE_LEFT or TYPE_INSERT, whose values match ChatViewAdapter's types.
     */
    private int viewType;

    /** ユーザー名 */
    private String name;

    /** アラートメッセージコード(0:無し) */
    private int alertCode;

    /** メッセージ */
    private String message;

    private int insertType;

    /**
     * コンストラクタ
     * @param userName 名前
     * @param message メッセージ
     * @param type メッセージ表示タイプ
     */
    public MessageViewItem(String userName, String message, int type) {
        // The short form sets alert code 0, meaning none, and insert type -1, which differs from
        // INSERT_NORMAL (0) and so marks the item as not an insert.
        this(userName, message, 0, type, -1);
    }

    /**
     * コンストラクタ
     * @param userName 名前
     * @param message メッセージ
     * @param alert アラートコード(0:無し)
     * @param type メッセージ表示タイプ
     * @param insType 挿入タイプ
     */
    public MessageViewItem(String userName, String message, int alert, int type, int insType) {
        name = userName;
        this.message = message;
        // 0 is ALERT_NONE in MessageViewAlert.
        alertCode = alert;
        viewType = type;
        insertType = insType;
    }

    /**
     * 名前を取得します
     * @return 名前
     */
    public String getName() {
        return name;
    }

    /**
     * メッセージを取得します
     * @return メッセージ
     */
    public String getMessage() {
        return message;
    }

    /**
     * アラートコードを取得します。
     * @return アラートコード
     */
    public int getAlertCode() {
        return alertCode;
    }

    /**
     * アラートコードを設定します。
     * @param code アラートコード
     */
    public void setAlertCode(int code) {
        alertCode = code;
    }

    /**
     * 表示タイプを取得します。
     * @return 表示タイプ
     */
    public int getViewType() {
        return viewType;
    }

    /**
     * 挿入タイプを取得します。<br>
     * @return 挿入タイプ
     */
    public int getInsertType() {
        return insertType;
    }

}
