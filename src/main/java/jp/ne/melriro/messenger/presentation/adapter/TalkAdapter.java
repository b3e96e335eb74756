/*
 * Renders a conversation by sorting each MessageInfo into a sent, received or information view
 * type. The base chat adapter then hands the row views to createMessage or createInformation to
 * fill. Name, bubble, information and button text sizes all follow one shared scale step, so
 * setTextSizeScale redraws every row at the new size. The user id given at construction decides
 * which conference notices offer an end button.
 */
package jp.ne.melriro.messenger.presentation.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daasuu.bl.BubbleLayout;

import java.util.List;

import jp.ne.quademex.MessageView.ChatViewAdapter;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;

/**
 * 会話画面アダプター.
 */
public class TalkAdapter extends ChatViewAdapter<MessageInfo> {
    private static final String TAG = "TalkAdapter";
    private static final boolean LOG = true;
    /**
     * Compared with each notice's owner id to decide whether the end button appears.
     */
    private String myUserId;
    /**
     * Scale step 0, 1 or 2 for small, medium or large. The size helpers treat any other value as
     * medium.
     */
    private int textSizeScale;

    /**
     * コンストラクタ.
     *
     * @param inflater  Layout Inflater
     * @param list      表示データ
     * @param myUserId  自ユーザーID
     * @param scale     文字サイズ倍率
     */
    public TalkAdapter(LayoutInflater inflater, List<MessageInfo> list, String myUserId, int scale) {
        super(inflater, list);
        this.myUserId = myUserId;
        this.textSizeScale = scale;
    }

    /**
     * 文字サイズ倍率を変更します.<BR>
     * 文字サイズ倍率を変更後、Viewの更新を行います.
     *
     * @param scale 文字サイズ倍率(0～2)
     */
    public void setTextSizeScale(int scale) {
        textSizeScale = scale;
        // A redraw is needed because sizes are only read while rows are being filled.
        notifyDataSetChanged();
    }

    @Override
    protected int getMessageType(MessageInfo entity) {
        int type = entity.getType();
        // This initial value is always overwritten, since every switch branch assigns viewType.
        int viewType = 1;
        // Types 0 and 1 map to themselves, and any other type, for example 5, becomes view type 2.
        switch (type) {
            case 0:     // 送信メッセージ
                viewType = 0;
                break;
            case 1:     // 受信メッセージ
                viewType = 1;
                break;
            default:    // インフォメーション
                viewType = 2;
                break;
        }

        return viewType;
    }

    /**
     * Fills a sent or received bubble row with the sender name, message text, colors and, where
     * the layout has them, the send-error views.
     */
    @Override
    protected void createMessage(int pos, int type, MessageInfo entity,
            TextView nameView, BubbleLayout bubbleLayout, TextView messageView,
            TextView failMsg, ImageButton failBtn) {
        // メッセージ送信者名
        nameView.setText(entity.getOwnerName());
        // Sizes are applied in pixels because the dimension values are passed with
        // COMPLEX_UNIT_PX.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getNameTextSize());

        // メッセージ
        messageView.setText(entity.getMessage());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getBalloonTextSize());
        messageView.setLinkTextColor(AppModule.getColorCode(R.color.message_bubble_text_link));

        if (entity.getType() == MessageInfo.TYPE_MESSAGE_OWN) { // 送信メッセージ
            // Error codes -6003 and -6002 are drawn in the same colors as a sent message. Every
            // other unsent state uses the sending colors.
            if ((entity.getStatus() == MessageInfo.STATUS_SENT) ||
                (entity.getErrorCode() == -6003) ||
                (entity.getErrorCode() == -6002)) {
                messageView.setTextColor(AppModule.getColorCode(R.color.message_bubble_text));
                bubbleLayout.setBubbleColor(AppModule.getColorCode(R.color.message_bubble_own));
            } else {
                messageView.setTextColor(AppModule.getColorCode(R.color.message_bubble_text_sending));
                bubbleLayout.setBubbleColor(AppModule.getColorCode(R.color.message_bubble_own_sending));
            }
            // 送信者名は表示しない
            if ((pos != 0) && (list.get(pos - 1).getType() != MessageInfo.TYPE_MESSAGE_OWN)) {
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
            }
        } else {    // 受信メッセージ
            // 文字色
            messageView.setTextColor(AppModule.getColorCode(R.color.message_bubble_text));
        }

        // 送信エラーメッセージ設定
        if ((failMsg != null) && (failBtn != null)) {
            if (entity.getStatus() == MessageInfo.STATUS_FAILURE) {
                failMsg.setVisibility(View.VISIBLE);
                failMsg.setText(LayoutUtils.getMessageAlert(entity.getErrorCode()));
                failMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getInfoTextSize());
                failMsg.setTextColor(AppModule.getColorCode(R.color.alert_text_normal));

                // エラーコード-6003/-6002の場合は非表示
                if ((entity.getErrorCode() == -6003) ||
                    (entity.getErrorCode() == -6002)) {
                    failBtn.setVisibility(View.GONE);
                } else {
                    failBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // Both views are hidden explicitly because a recycled row may still show them from
                // an earlier failed message.
                failMsg.setVisibility(View.GONE);
                failBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills an information row. The name label is always hidden, and colors, text and buttons
     * depend on whether the entry is a conference start or end notice.
     */
    @Override
    protected void createInformation(int pos, MessageInfo entity,
            TextView nameView, ImageButton processingView, TextView messageView, Button enterView, Button endView) {
        // 名前は非表示
        nameView.setVisibility(View.GONE);

        // 会話インフォメーションメッセージ
        messageView.setText(entity.getMessage());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getInfoTextSize());
        // 色設定
        if ((entity.getType() == MessageInfo.TYPE_WEB_CONF_START) ||
            (entity.getType() == MessageInfo.TYPE_WEB_CONF_END)) {
            // Error code 0 keeps the normal notice color, and any nonzero code switches to the
            // alert color.
            if (entity.getErrorCode() == 0) {
                // Web会議ステータス通知(正常)
                nameView.setTextColor(AppModule.getColorCode(R.color.message_info_web_text));
                messageView.setTextColor(AppModule.getColorCode(R.color.message_info_web_text));
            } else {
                // Web会議ステータス通知(異常)
                nameView.setTextColor(AppModule.getColorCode(R.color.alert_text_normal));
                messageView.setTextColor(AppModule.getColorCode(R.color.alert_text_normal));
                // Only a start notice has its text replaced, with the error string formatted with
                // the code. An end notice keeps its own message text.
                if (entity.getType() == MessageInfo.TYPE_WEB_CONF_START) {
                    messageView.setText(AppModule.getStr(R.string.error_create_web_conf,
                            entity.getErrorCode()));
                }
            }
        } else {
            // 通常インフォメーション
            nameView.setTextColor(AppModule.getColorCode(R.color.message_info_text));
            messageView.setTextColor(AppModule.getColorCode(R.color.message_info_text));
        }

        // Web会議入場ボタン表示
        if ((entity.getType() == MessageInfo.TYPE_WEB_CONF_START) &&
            (entity.getStatus() != MessageInfo.STATUS_FAILURE)) {
            // The enter and end buttons can appear only for a conference start notice that has not
            // failed. End notices, other information and failed starts hide both.
            enterView.setVisibility(View.VISIBLE);
            enterView.setText(AppModule.getStr(R.string.button_enter));
            enterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getToolBtnTextSize());
            enterView.setBackgroundColor(Color.TRANSPARENT);
            // A disabled start notice is first set up and then hidden, so it ends up with no enter
            // button.
            if (entity.getStatus() == MessageInfo.STATUS_DISABLED) {
                enterView.setVisibility(View.GONE);
            } else {
                enterView.setTextColor(AppModule.getColorCode(R.color.message_info_tool_text));
                enterView.setEnabled(true);
            }
            // Web会議終了ボタン表示(メッセージ所有者のみ)
            if (entity.getOwnerId().equals(myUserId)) {
                endView.setVisibility(View.VISIBLE);
                endView.setText(AppModule.getStr(R.string.button_end));
                endView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getToolBtnTextSize());
                endView.setBackgroundColor(Color.TRANSPARENT);
                if (entity.getStatus() == MessageInfo.STATUS_DISABLED) {
                    endView.setVisibility(View.GONE);
                } else {
                    endView.setTextColor(AppModule.getColorCode(R.color.message_info_tool_text));
                    endView.setEnabled(true);
                }
            } else {
                endView.setVisibility(View.GONE);
            }
        } else {
            // インフォメーション(ステータス通知)
            enterView.setVisibility(View.GONE);
            endView.setVisibility(View.GONE);
        }

        // ステータスボタン表示
        if (entity.getStatus() == MessageInfo.STATUS_FAILURE) {
            // The processing button is shown only for failed information rows and is hidden
            // otherwise, which also clears it on recycled rows.
            processingView.setVisibility(View.VISIBLE);
        } else {
            processingView.setVisibility(View.GONE);
        }
    }

    /**
     * 吹き出し文字サイズを取得します.
     *
     * @return  文字サイズ(px)
     */
    private float getBalloonTextSize() {
        float textSize;
        // Each size helper maps the scale step to an s, m or l dimension. For example, scale 2
        // gives message_text_l, and scale 7 falls to message_text_m.
        switch (textSizeScale) {
            case 0:
                textSize = AppModule.getDimension(R.dimen.message_text_s);
                break;
            case 1:
                textSize = AppModule.getDimension(R.dimen.message_text_m);
                break;
            case 2:
                textSize = AppModule.getDimension(R.dimen.message_text_l);
                break;
            default:
                textSize = AppModule.getDimension(R.dimen.message_text_m);
                break;
        }
        return textSize;
    }

    /**
     * メッセージ名文字サイズを取得します.
     *
     * @return  文字サイズ(px)
     */
    private float getNameTextSize() {
        float textSize;
        // Same mapping as the bubble size, applied to the sender name dimensions.
        switch (textSizeScale) {
            case 0:
                textSize = AppModule.getDimension(R.dimen.message_name_text_s);
                break;
            case 1:
                textSize = AppModule.getDimension(R.dimen.message_name_text_m);
                break;
            case 2:
                textSize = AppModule.getDimension(R.dimen.message_name_text_l);
                break;
            default:
                textSize = AppModule.getDimension(R.dimen.message_name_text_m);
                break;
        }
        return textSize;
    }

    /**
     * インフォメーション文字サイズを取得します.
     *
     * @return  文字サイズ(px)
     */
    private float getInfoTextSize() {
        float textSize;
        // Same mapping, used for information lines and the send-error notice.
        switch (textSizeScale) {
            case 0:
                textSize = AppModule.getDimension(R.dimen.message_info_text_s);
                break;
            case 1:
                textSize = AppModule.getDimension(R.dimen.message_info_text_m);
                break;
            case 2:
                textSize = AppModule.getDimension(R.dimen.message_info_text_l);
                break;
            default:
                textSize = AppModule.getDimension(R.dimen.message_info_text_m);
                break;
        }
        return textSize;
    }

    /**
     * メッセージツールボタン文字サイズを取得します.
     *
     * @return  文字サイズ(px)
     */
    private float getToolBtnTextSize() {
        float textSize;
        // Same mapping, used for the enter and end button labels.
        switch (textSizeScale) {
            case 0:
                textSize = AppModule.getDimension(R.dimen.message_tool_text_s);
                break;
            case 1:
                textSize = AppModule.getDimension(R.dimen.message_tool_text_m);
                break;
            case 2:
                textSize = AppModule.getDimension(R.dimen.message_tool_text_l);
                break;
            default:
                textSize = AppModule.getDimension(R.dimen.message_tool_text_m);
                break;
        }
        return textSize;
    }
}
