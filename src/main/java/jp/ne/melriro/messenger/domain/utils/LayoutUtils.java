/*
 * Turns raw values into display text and drawables: presence status codes to icon and label
 * resources, log types to quoted join, leave and conference lines, error codes to alert text, and
 * conference settings to option lists. Strings come from AppModule.getStr with format arguments,
 * and unknown values fall back to an empty string, a generic error text or the offline resources.
 * All members are static.
 */
package jp.ne.melriro.messenger.domain.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;

/**
 * 表示系ユーティリティ
 */
public class LayoutUtils {

    private static final String TAG = LayoutUtils.class.getSimpleName();

    private static final boolean LOG = true;

    private LayoutUtils() {

    }

    /**
     * ステータスからリソースIDを取得（プレゼンやリスト表示用）
     * @param status ステータス
     * @return リソースID
     */
    public static int getStatusResource(int status) {
        // Delegates with isProhibit false, so only the plain icon variants come back.
        return getStatusResource(status, false);
    }

    /**
     * メッセージ区切りセリフの生成
     * @param memberList : メンバーリスト
     * @param logType : ログタイプ
     * @return メッセージ区切りセリフ
     */
    public static String getMessageCliche(List<MemberInfo> memberList, int logType) {
        // Names are quoted and joined with comma and space, e.g. members A and B give "A", "B";
        // the result starts with a quote, so the overload below leaves it as is. An empty list
        // gives an empty string, which that overload then wraps as two quotes.
        String name = "";
        for (int i = 0; i < memberList.size(); i++) {
            name += "\"" + memberList.get(i).getUserInfo().getName() + "\"";
            if (i != memberList.size() - 1) name += ", ";
        }
        return getMessageCliche(name, logType);
    }

    public static String getMessageCliche(String name, int logType) {
        // A name not yet quoted is wrapped once, so both overloads put the same quoted form into
        // the resource text.
        if(!name.startsWith("\"")) name = "\"" + name + "\"";
        // Any log type outside the four cases gives an empty string.
        switch (logType) {
            case MessageInfo.TYPE_INFO_JOIN:                // 参加
                return AppModule.getStr(R.string.message_info_join, name);
            case MessageInfo.TYPE_INFO_WITHDRAWAL:                // 退室
                return AppModule.getStr(R.string.message_info_withdrawal, name);
            case MessageInfo.TYPE_WEB_CONF_START:                // 会議開始
                return AppModule.getStr(R.string.message_web_conf_start, name);
            case MessageInfo.TYPE_WEB_CONF_END:                // 会議終了
                return AppModule.getStr(R.string.message_web_conf_end, name);
            default:
                return "";
        }
    }

    /**
     * エラーコードから表示内容の判別
     *
     * @param errorCode : エラーコード
     * @return : エラーメッセージ
     */
    public static String getMessageAlert(int errorCode) {
        String s = "";
        // -6003 and -6002 have their own messages; every other code, including 0, goes into the
        // generic send-error text as its format argument.
        switch (errorCode) {
            case -6003:
            // 相手先がオフラインの場合
                s = AppModule.getStr(R.string.error_recipient_offline);
                break;
            case -6002:
            // 送信対象がいない場合
                s = AppModule.getStr(R.string.error_no_talk_members);
                break;
            default:
                s = AppModule.getStr(R.string.error_message_send, errorCode);
        }
        return s;
    }

    /**
     * エラーコードから表示内容の判別(Web会議用)
     * @param errorCode : エラーコード
     * @return : エラーメッセージ
     */
    public static String getCreateConfAlert(int errorCode) {
        String s = "";
        // Same two special codes as getMessageAlert; only the fallback text differs, naming
        // conference creation.
        switch (errorCode) {
            case -6003:
                // 相手先がオフラインの場合
                s = AppModule.getStr(R.string.error_recipient_offline);
                break;
            case -6002:
                // 送信対象がいない場合
                s = AppModule.getStr(R.string.error_no_talk_members);
                break;
            default:
                s = AppModule.getStr(R.string.error_create_web_conf, errorCode);
        }
        return s;
    }

    /**
     * 日付の区切り文字列を生成
     * @param date : date
     * @return 区切り文字列
     */
    public static String getInsertMessageDate(String date) {
        return "[ " + date + " ]";
    }

    /**
     * グループ設定 会議タイプリスト
     * @param confSetting : 会議設定
     * @return 会議タイプリスト
     */
    public static List<String> getConfTypeList(Map<String, String> confSetting) {
        List<String> typeList = new ArrayList<>();
        // One entry per value of Protocol.ROOM_TYPE_NORMAL_MAX in iteration order, each formatted
        // into the normal-type text; the seminar entry is appended last and only when SEMINARMODE
        // is exactly "Y", so a missing key or "y" leaves it out.
        for (int confType : Protocol.ROOM_TYPE_NORMAL_MAX) {
            typeList.add(AppModule.getStr(R.string.conf_type_normal, confType));
        }
        if ("Y".equals(confSetting.get("SEMINARMODE")))
            typeList.add(AppModule.getStr(R.string.conf_type_seminar));
        return typeList;
    }

    /**
     * グループ設定 映像サンプリングリスト
     * @param confSetting : 会議設定
     * @return  映像サンプリングリスト
     */
    public static List<String> getConfSamplingList(Map<String, String> confSetting) {
        List<String> samplingList = new ArrayList<>();
        // confSetting is not read; the list follows Protocol.ROOM_SAMPLING alone.
        for (int sampling : Protocol.ROOM_SAMPLING) {
            samplingList.add(AppModule.getStr(R.string.conf_sampling_unit, sampling));
        }
        return samplingList;
    }

    /**
     * グループ設定 暗号化通信リスト
     * @param confSetting : 会議設定
     * @return 暗号化通信リスト
     */
    public static List<String> getConfEncryptList(Map<String, String> confSetting) {
        List<String> encryptList = new ArrayList<>();
        // Four fixed entries from none to high in that order; confSetting is not read, so the list
        // does not vary with settings.
        encryptList.add(AppModule.getStr(R.string.conf_encrypt_none));
        encryptList.add(AppModule.getStr(R.string.conf_encrypt_low));
        encryptList.add(AppModule.getStr(R.string.conf_encrypt_middle));
        encryptList.add(AppModule.getStr(R.string.conf_encrypt_high));
        return encryptList;
    }

    /**
     * フォントサイズ表示DB値からの表示内容
     * @param font : フォントサイズ表示DB値
     * @return 表示内容
     */
    public static String getFontValue(int font) {
        String value = "";
        // Only 0, 1 and 2 map to text; any other stored value gives an empty string.
        switch (font) {
            case 0:
                value = AppModule.getStr(R.string.font_size_small);
                break;
            case 1:
                value = AppModule.getStr(R.string.font_size_medium);
                break;
            case 2:
                value = AppModule.getStr(R.string.font_size_large);
                break;
        }
        return value;
    }

    /**
     * メッセージアイコンの取得
     * @param notificationType : 通知種類
     * @return   ResourceID
     */
    public static int getMessageIconResource(int notificationType) {
        // Only type 0 gets the direct-message icon; every other value gets the chat room icon.
        return (notificationType == 0) ? R.drawable.ic_direct_msg : R.drawable.ic_chat_room;
    }

    /**
     * ステータスからリソースIDを取得（プレゼンやリスト表示用）
     * @param status ステータス
     * @param isProhibit 発言許可フラグ
     * @return リソースID
     */
    public static int getStatusResource(int status, boolean isProhibit) {
        // Status 12 maps to the online icons and 11 to busy; any other value falls to offline.
        // isProhibit only picks the prohibit variant of the same icon.
        if (status == 12) {                 // 在席
            return isProhibit ? R.drawable.ic_status_online_prohibit : R.drawable.ic_status_online;
        } else if (status == 11) {            // 取り込み中
            return isProhibit ? R.drawable.ic_status_busy_prohibit : R.drawable.ic_status_busy;
        } else {
            return isProhibit ? R.drawable.ic_status_offline_prohibit : R.drawable.ic_status_offline;
        }
    }

    /**
     * ステータス文字列取得用
     * @param status : ステータス
     */
    public static int getStatusTextResource(int status) {
        // Same mapping as getStatusResource without the prohibit flag: 11 busy, 12 online,
        // anything else offline.
        if(status == 11){
            return R.string.status_occupied;
        }else if(status == 12){
            return R.string.status_online;
        }else{
            return R.string.status_offline;
        }
    }

}
