package jp.ne.quademex.MessageView;

/**
 * アラートメッセージを管理するクラス<br>
 * Alertのコード値に対してメッセージを対応させる。
 */
public abstract class MessageViewAlert {
    /** アラートなし */
    public static final int ALERT_NONE = 0;

    /**
     * コンストラクタ
     */
    public MessageViewAlert() {}

    /**
     * アラートコードを文字列に変換します。
     * 変換結果が<code>null</code>の場合は例外を送出します。
     * @param alertCode アラートコード
     * @return 変換結果（<code>null</code>以外）
     */
    String getAlert(int alertCode) {
        // Subclasses map codes to text. getAlert is package-private, so only this package calls
        // it.
        String msg = createAlertMessage(alertCode);
        if (msg == null) {
            throw new RuntimeException("Alert code can not be converted.");
        }

        return msg;
    }

    /**
     * アラートコードを文字列に変換します。
     * @param alertCode アラートコード
     * @return 変換後の文字列
     */
    protected abstract String createAlertMessage(int alertCode);
}
