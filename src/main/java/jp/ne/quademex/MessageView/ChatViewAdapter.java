package jp.ne.quademex.MessageView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daasuu.bl.BubbleLayout;

import java.util.List;

import jp.ne.quademex.R;

/**
 * メッセージ表示用のアダプタの抽象クラス<br>
 * @param <I> アイテムデータクラス
 */
public abstract class ChatViewAdapter<I> extends BaseAdapter {
    /**
     * Type values 0, 1 and 2 equal MessageViewItem's TYPE_RIGHT, TYPE_LEFT and TYPE_INSERT, so
     * getMessageType can return those directly.
     */
    private static final String TAG = ChatViewAdapter.class.getSimpleName();

    /** メッセージタイプ：自分(右表示) */
    public static final int TYPE_RIGHT = 0;

    /** メッセージタイプ：自分以外(左表示) */
    public static final int TYPE_LEFT = 1;

    /** メッセージタイプ：インフォメーション (間に挿入される) */
    public static final int TYPE_INFO = 2;

    /**
     * Read on each bind without copying, so the caller's changes appear after
     * notifyDataSetChanged.
     */
    protected List<I> list;
    private OnToolClickListener<I> onToolClickListener;
    private LayoutInflater inflater;

    /**
     * コンストラクタ
     * @param inflater インフレーター
     * @param list 表示するアイテムのリスト
     */
    public ChatViewAdapter(LayoutInflater inflater, List<I> list) {
        this.inflater = inflater;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable or clickable as a whole. Interaction happens only through the
        // buttons wired in each row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView);
    }

    /**
     * メッセージタイプを返却します
     * @param item アイテムデータ
     * @return メッセージタイプ
     */
    protected abstract int getMessageType(I item);

    /**
     * メッセージタイプに応じた行のViewを作成します
     * @param position リストポジション
     * @param convertView 再利用View（タイプ不明時はそのまま返却）
     */
    private View createView(int position, View convertView) {
        View view = convertView;
        // getMessageType decides the layout. Any value outside the three types returns convertView
        // unchanged, which may be null.
        final I item = list.get(position);
        int type = getMessageType(item);
        switch(type) {
            case TYPE_RIGHT:
                // 送信側表示（右表示）
                view = inflater.inflate(R.layout.mv_message_balloon_right, null);
                createMessageItem(position, type, item, view);
                break;
            case TYPE_LEFT:
                // 受信側表示（左表示）
                view = inflater.inflate(R.layout.mv_message_balloon_left, null);
                createMessageItem(position, type, item, view);
                break;
            case TYPE_INFO:
                // 間に表示される日時やエラーのインフォメーション領域
                view = inflater.inflate(R.layout.mv_insert_message, null);
                createInsertItem(position, item, view);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * メッセージの表示項目を定義します
     * @param position リストポジション
     * @param type メッセージタイプ
     * @param item アイテムデータ
     * @param parent 親View
     */
    private void createMessageItem(final int position, int type, final I item, View parent) {
        TextView name = (TextView)parent.findViewById(R.id.mv_user_name);
        TextView msg = (TextView)parent.findViewById(R.id.mv_message);
        BubbleLayout balloon = (BubbleLayout)parent.findViewById(R.id.mv_bubble);
        TextView alert = (TextView)parent.findViewById(R.id.mv_alert);
        ImageButton retryBtn = (ImageButton)parent.findViewById(R.id.mv_retry_btn);

        // Listeners capture position and item at bind time. A null listener makes taps do nothing.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onToolClickListener != null) {
                    onToolClickListener.onClickRetryBtn(position, item, v);
                }
            }
        });

        // Subclasses fill the views after the retry listener is set, so they may hide the button
        // but should not replace its click handler.
        createMessage(position, type, item, name, balloon, msg, alert, retryBtn);
    }

    /**
     * インフォメーションの表示項目を定義します
     * @param position リストポジション
     * @param item アイテムデータ
     * @param parent 親View
     */
    private void createInsertItem(final int position, final I item, View parent) {
        TextView date = (TextView)parent.findViewById(R.id.mv_insert_date);
        TextView msg = (TextView)parent.findViewById(R.id.mv_insert_text);
        ImageButton retryBtn = (ImageButton)parent.findViewById(R.id.mv_retry_btn);

        // Info rows get their own retry, left and right handlers. All three check for a null
        // listener when tapped.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onToolClickListener != null) {
                    onToolClickListener.onClickRetryBtn(position, item, v);
                }
            }
        });

        Button leftBtn = (Button)parent.findViewById(R.id.mv_insert_tool_btn_left);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onToolClickListener != null) {
                    onToolClickListener.onClickLeftTool(position, item, v);
                }
            }
        });

        Button rightBtn = (Button)parent.findViewById(R.id.mv_insert_tool_btn_right);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onToolClickListener != null) {
                    onToolClickListener.onClickRightTool(position, item, v);
                }
            }
        });

        // Called last, so the subclass sees views with listeners already attached.
        createInformation(position, item, date, retryBtn, msg, leftBtn, rightBtn);
    }

    /**
     * ツールボタンタッチリスナー
     * @param listener リスナー
     */
    public void setOnToolClickListener(OnToolClickListener listener) {
        onToolClickListener = listener;
    }

    /**
     * メッセージの表示を作成します。<br>
     * <br>
     * @param position 選択されたリストのポジション
     * @param type メッセージタイプ
     * @param item リストに表示するアイテムのデータ
     * @param name 名前表示（TextView）
     * @param bubble 吹き出し本体
     * @param body メッセージ内容
     * @param alert アラートメッセージ
     * @param retryBtn リトライボタン
     */
    protected abstract void createMessage(int position, int type, I item, TextView name, BubbleLayout bubble, TextView body, TextView alert, ImageButton retryBtn);

    /**
     * インフォメーションのメッセージを作成します。<br>
     * <br>
     * @param position 選択されたリストのポジション
     * @param item リストに表示するアイテムのデータ
     * @param date 日付のテキスト
     * @param retryBtn リトライボタン
     * @param msg インフォメーションのメッセージ
     * @param leftButton 左ボタン
     * @param rightButton 右ボタン
     */
    protected abstract void createInformation(int position, I item, TextView date, ImageButton retryBtn, TextView msg, Button leftButton, Button rightButton);

    /**
     * ツールボタンのタッチイベントのリスナーです。<br>
     * @param <I> アイテムのデータクラス
     */
    public interface OnToolClickListener<I> {
        /**
         * 左のツールボタンをクリックした時
         * @param position リストのポジション
         * @param item アイテムデータ
         * @param v View
         */
        void onClickLeftTool(int position, I item, View v);

        /**
         * 右のツールボタンをクリックした時
         * @param position リストのポジション
         * @param item アイテムデータ
         * @param v View
         */
        void onClickRightTool(int position, I item, View v);

        /**
         * リトライのツールボタンをクリックした時
         * @param position リストのポジション
         * @param item アイテムデータ
         * @param v View
         */
        void onClickRetryBtn(int position, I item, View v);
    }

}
