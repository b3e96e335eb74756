package jp.ne.quademex.MessageView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;

/**
 * Message View
 */
public class MessageView extends ListView {

    /**
     * Each constructor fetches the inflater, so the field is set whichever constructor the layout
     * system or code uses.
     */
    LayoutInflater inflater;

    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     */
    public MessageView(Context context) {
        super(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     * @param attr アトリビュート
     */
    public MessageView(Context context, AttributeSet attr) {
        super(context, attr);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     * @param attr アトリビュート
     * @param defStyle デフォルトスタイル
     */
    public MessageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
