/*
 * Holds the data for one row of the swipeable list that MessageListAdapter draws: texts, image
 * resource ids, option button labels, unread count, visibility and a paging flag. The shorter
 * constructors chain into the full one with defaults that hide the sub image, sub text, buttons
 * and badge, and leave the row shown and swipeable.
 */
package jp.ne.quademex.MessageListView;

/**
 * CellItem<br>
 * リストに表示するセルのデータ保持用クラス
 */
public class CellItem {
    /**
     * Sent as the buttonLayoutId argument of onOptionButtonClick to tell which option button was
     * tapped.
     */
    public static final int BUTTON_LEFT  = 0;
    public static final int BUTTON_RIGHT = 1;

    /**
     * 画像を表示しない場合に使用します。
     */
    public static final int NO_IMAGE = -1;

    /** ID */
    private String id;

    /** サブID */
    private String subId;

    /** セルタイプ */
    private int type;

    /** タイトル名 */
    private String title;

    /** アイコン等のリソースID */
    private int resId;

    /** サブ画像のリソースID */
    private int subResId;

    /** サブタイトル名 */
    private String message;

    /** 左ボタンのテキスト */
    private String leftButton;

    /** 右ボタンのテキスト */
    private String rightButton;

    /** 未読のバッジ表示（0の場合は非表示） */
    private int notifyCount;

    /**
     * Passed straight to setVisibility on the row's pager, so it takes View.VISIBLE, INVISIBLE or
     * GONE; the shorter constructors give 0, which is View.VISIBLE.
     */
    private int visibility;

    /**
     * Passed to ListCellView.setPagingEnable; false keeps the row from swiping to its option
     * buttons.
     */
    private boolean isEnable;

    /**
     * リストのセルを作成します。<br>
     * @param id ID
     * @param type セルタイプ
     * @param title タイトル名
     * @param resId リソースID
     */
    public CellItem(String id, int type, String title, int resId) {
        // An empty sub ID and message and NO_IMAGE for the sub image leave only the main image and
        // title shown.
        this(id, "", type, title, resId, NO_IMAGE, "");
    }

    public CellItem(String id, String subId, int type, String title, int resId, int subResId, String message) {
        this(id, subId, type, title, resId, subResId, message, "", "", 0, 0, true);
    }

    public CellItem(String id, String subId, int type, String title, int resId, int subResId, String message,
                    String leftButton, String rightButton, int notifyCount, int visibility, boolean isEnable) {
        this.id = id;
        this.subId = subId;
        this.type = type;
        this.title = title;
        this.resId = resId;
        this.subResId = subResId;
        this.message = message;

        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.notifyCount = notifyCount;
        this.visibility = visibility;
        this.isEnable = isEnable;
    }

    /**
     * IDを取得します。<br>
     * @return ID文字列
     */
    public String getId() {
        return id;
    }

    public String getSubId() {
        return subId;
    }

    /**
     * セルタイプを取得します
     * @return セルタイプ
     */
    public int getType() {
        return type;
    }

    /**
     * タイトル文字列を取得します。<br>
     * @return タイトル文字列
     */
    public String getTitle() {
        return title;
    }

    /**
     * タイトル文字列を設定します。<br>
     * @param title タイトル文字列
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * サムネイルのリソースIDを取得します。<br>
     * @return リソースID
      */
    public int getResourceId() {
        // NO_IMAGE makes the adapter hide the main image instead of loading a resource.
        return resId;
    }

    /**
     * サムネイルのリソースIDを設定します。<br>
     * @param resId リソースID
     */
    public void setResourceId(int resId) {
        this.resId = resId;
    }

    public int getSubResourceId() {
        return subResId;
    }

    /**
     * サムネイルメッセージ文字列を取得します。<br>
     * @return メッセージ文字列
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * サムネイルのメッセージを設定します。
     * @param message メッセージ文字列
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 左のオプションボタンの文字列を取得します。<br>
     * @return 左オプションボタン文字列
     */
    public String getLeftButton() {
        // An empty label hides that button; when both labels are empty the row has no second page.
        return leftButton;
    }

    /**
     * 右のオプションボタンの文字列を取得します。<br>
     * @return 右オプションボタン文字列
     */
    public String getRightButton() {
        return rightButton;
    }

    /**
     * バッジに表示する配信通知の数を取得します。<br>
     * @return 0:非表示
     */
    public int getNotificationCount() {
        return notifyCount;
    }

    /**
     * バッジに表示する配信通知の数を設定します。<br>
     * @param cnt 個数
     */
    public void setNotifyCount(int cnt) {
        // The adapter reads the count only while building the row's first page, so a new value
        // shows once the row is redrawn.
        this.notifyCount = cnt;
    }

    public int getVisibility() {
        return visibility;
    }

    public boolean isEnable() {
        return isEnable;
    }
}
