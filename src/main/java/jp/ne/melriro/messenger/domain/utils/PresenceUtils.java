/*
 * Static helpers that translate between the messenger's integer data-type codes and the Protocol
 * enums, build time-based message ids and request keys, parse the line-based key=value replies of
 * the presence server, and check or clean up user text. The methods are independent of each other
 * and read no shared mutable state. The paired converters
 * (getMessageDataType/getMessageProtocolType, getLiveOnDataType/getLiveOnProtocolType) map codes
 * in opposite directions, but the reverse maps are not one-to-one. Reply parsing expects a
 * "RESULT=n" line ended by a newline before any data lines.
 */
package jp.ne.melriro.messenger.domain.utils;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;

public class PresenceUtils {

    private static final String TAG = "PresenceUtils";

    private static final boolean LOG = false;

    /** 下限サロゲートペアの最小値 */
    public final static char MIN_LOW_SURROGATE = '\uDC00';
    /** 下限サロゲートペアの最大値 */
    public final static char MAX_LOW_SURROGATE = '\uDFFF';
    /** 上限サロゲートペアの最小値 */
    public final static char MIN_HIGH_SURROGATE = '\uD800';
    /** 上限サロゲートペアの最大値 */
    public final static char MAX_HIGH_SURROGATE = '\uDBFF';

    /**
     * Private constructor, so the class cannot be instantiated outside itself and is used only
     * through its static methods.
     */
    private PresenceUtils() {}

    /**
     * Maps a protocol message type to the stored data-type code. MSG_TYPE_MESSAGE becomes 0 when
     * private and 1 otherwise, and MSG_TYPE_OUT becomes 6. Any other enum value throws
     * IllegalArgumentException, and a null type throws NullPointerException at the switch.
     */
    public static int getMessageDataType(final boolean isPrivate, final Protocol.PRS_MESSAGE_TYPE type) {
        final int messageType;
        switch (type) {
            case MSG_TYPE_MESSAGE:
                messageType = isPrivate ? 0 : 1;
                break;
            case MSG_TYPE_OUT:
                messageType = 6;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return messageType;
    }

    /**
     * Reverse direction: only code 6 maps to MSG_TYPE_OUT. Every other value, including both 0 and
     * 1 and any unknown code, falls back to MSG_TYPE_MESSAGE, so the private/non-private flag
     * cannot be recovered from the code here.
     */
    public static Protocol.PRS_MESSAGE_TYPE getMessageProtocolType(int type) {
        final Protocol.PRS_MESSAGE_TYPE messageType;
        switch (type) {
            case 6:
                messageType = Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_OUT;
                break;
            default:
                messageType = Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE;
                break;
        }
        return messageType;
    }

    /**
     * トーク項目の種類からメッセージのデータ種別を返す
     */
    public static int getMessageDataType(final int type) {
        // Talk item type 0 yields 1 and type 1 yields 6. These are the same codes the boolean
        // overload gives for a non-private message and for MSG_TYPE_OUT. Any other input throws.
        final int messageType;
        switch (type) {
            case 0:
                messageType = 1;
                break;
            case 1:
                messageType = 6;
                break;
            default:
                throw new IllegalArgumentException("typeがちがうよ");
        }
        return messageType;
    }

    /**
     * データ格納サーバへのリクエスト用にデータの種類を変換する
     * 
     * @param type 自分で定義したType
     * @return サーバー側で定義したType
     */
    public static int getLiveOnDataType(final int type) {
        // Only local codes 0 and 1 are accepted, becoming server codes 2 and 3. Anything else
        // throws, so callers must check the value before converting.
        final int liveOnDataType;
        switch (type) {
            case 0:
                liveOnDataType = 2;
                break;
            case 1:
                liveOnDataType = 3;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return liveOnDataType;
    }

    /**
     * Server code 2, which getLiveOnDataType produces for 0, gives LIVEON_TYPE_START. Every other
     * value, including 3 and unknown codes, gives LIVEON_TYPE_STOP.
     */
    public static Protocol.PRS_LIVEON_TYPE getLiveOnProtocolType(final int type) {
        final Protocol.PRS_LIVEON_TYPE liveOnType;
        switch (type) {
            case 2:
                liveOnType = Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_START;
                break;
            default:
                liveOnType = Protocol.PRS_LIVEON_TYPE.LIVEON_TYPE_STOP;
                break;
        }
        return liveOnType;
    }

    /**
     * The seven notification types listed first all collapse into data type 8, while
     * FILE_TYPE_SEND_CANCEL alone gets 7. Enum values not listed throw IllegalArgumentException.
     */
    public static int getFileDataType(final Protocol.PRS_FILE_TYPE type) {
        final int fileType;
        switch (type) {
            // 通知プロトコルのタイプ
            case FILE_TYPE_REQ: // 相手方からのファイル送信リクエスト
            case FILE_TYPE_ACCEPT: // 自分方からの受信許可通知
            case FILE_TYPE_REJECT: // 自分方からの受信拒否通知
            case FILE_TYPE_DATA: // 相手方からのファイルデータの送信通知
            case FILE_TYPE_DATA_ACK: // 自分方からの受信完了通知
            case FILE_TYPE_RECV_CANCEL: // ファイル受信キャンセル
            case FILE_TYPE_RECV_ERROR: // 受信エラー
                fileType = 8;
                break;
            case FILE_TYPE_SEND_CANCEL: // ファイル送信キャンセル
                fileType = 7;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return fileType;
    }

    public static String createMessageId(final String userId) {
        // A null userId becomes an empty prefix. The date and time fields are appended as decimals
        // with no separators, each padded to a fixed width so that distinct times give distinct ids.
        final Calendar now = Calendar.getInstance();
        // Two calls for the same user within the same millisecond return identical ids, so
        // uniqueness rests entirely on the clock.
        return new StringBuilder(userId != null ? userId : "")
                                         .append(now.get(Calendar.YEAR))
                                         .append(String.format(Locale.ENGLISH, "%02d", now.get(Calendar.MONTH)))
                                         .append(String.format(Locale.ENGLISH, "%02d", now.get(Calendar.DAY_OF_MONTH)))
                                         .append(String.format(Locale.ENGLISH, "%02d", now.get(Calendar.HOUR_OF_DAY)))
                                         .append(String.format(Locale.ENGLISH, "%02d", now.get(Calendar.MINUTE)))
                                         .append(String.format(Locale.ENGLISH, "%02d", now.get(Calendar.SECOND)))
                                         .append(String.format(Locale.ENGLISH, "%03d", now.get(Calendar.MILLISECOND)))
                                         .toString();
    }

    public static String createRequestKey(final String userName) {
        // Joins the name, an underscore and the current Unix time in whole seconds. For example,
        // "bob" at 1700000000999 ms gives "bob_1700000000". Calls within the same second give the
        // same key, and a null name gives a key that starts with "_".
        return ((userName != null) ? userName : "") + "_" + System.currentTimeMillis() / 1000L;
    }

    /**
     * Tests three tag markers in the order shown, and the first marker found anywhere in the tag
     * wins. Every occurrence of that marker plus "_" is removed and the rest is passed to
     * LiveOnUtils.urlDecode, so "notify_conf_stop_abc" yields the decoded "abc". A tag with no
     * marker returns null, and a null tag throws NullPointerException.
     */
    public static String convertRoomIdFromTag(final String tag) {
        String match = "notify_message";
        if (tag.contains(match)) {
            final String match2 = match + "_";
            return LiveOnUtils.urlDecode(tag.replace(match2, ""));
        }
        match = "notify_conf_start";
        if (tag.contains(match)) {
            final String match2 = match + "_";
            return LiveOnUtils.urlDecode(tag.replace(match2, ""));
        }
        match = "notify_conf_stop";
        if (tag.contains(match)) {
            final String match2 = match + "_";
            return LiveOnUtils.urlDecode(tag.replace(match2, ""));
        }
        return null;
    }

    /**
     * Status 1 gives ADD_USER_TYPE_ACCEPT and status 2 gives ADD_USER_TYPE_REJECT. Any other
     * status returns null, which callers must check before use.
     */
    public static Protocol.PRS_USER_TYPE getUserType(final int status) {
        final Protocol.PRS_USER_TYPE userType;
        switch (status) {
            case 2:
                userType = Protocol.PRS_USER_TYPE.ADD_USER_TYPE_REJECT;
                break;
            case 1:
                userType = Protocol.PRS_USER_TYPE.ADD_USER_TYPE_ACCEPT;
                break;
            default:
                userType = null;
                break;
        }
        return userType;
    }

    /**
     * Reads the number after "RESULT=" and returns 1 unchanged on success. For other values the
     * meaning depends on mode: check_login maps 2 to 6 onto -3002 to -3006, check_user maps 2 to
     * -3002, and enter_room maps 2 and 3 to -3007 and -3008. Create, unknown modes and unlisted
     * values give -3001. Example: mode "enter_room" with reply "RESULT=3\n" returns -3008.
     */
    public static int analyzeAcquireInfoResult(final String mode, final String result) {
        if (result != null) {
            final String response = "RESULT=";
            final int index = result.indexOf(response);
            // A reply without the RESULT= marker is reported as the generic failure -3001, the
            // same as a null reply.
            if (index == -1) {
                return -3001;
            }
            
            final String data = result.substring(index + response.length()); 
            // The number runs up to the first newline after the marker. With no newline, substring
            // throws StringIndexOutOfBoundsException, and non-numeric text throws
            // NumberFormatException; neither is caught here.
            final int returnType = Integer.parseInt(data.substring(0, data.indexOf("\n")));

            if (returnType != 1) {
                if (mode.equals("check_login")) {
                    if (returnType == 2) {
                        return -3002;
                    } else if (returnType == 3) {
                        return -3003;
                    } else if (returnType == 4) {
                        return -3004;
                    } else if (returnType == 5) {
                        return -3005;
                    } else if (returnType == 6) {
                        return -3006;
                    }
                } else if (mode.equals("check_user")) {
                    if (returnType == 2) {
                        return -3002;
                    }
                } else if (mode.equals("create")) {
                } else if (mode.equals("enter_room")) {
                    if (returnType == 2) {
                        return -3007;
                    } else if (returnType == 3) {
                        return -3008;
                    }
                }
                return -3001;
            }

            return returnType;
        }
        return -3001;
    }

    /**
     * 渡された文字列をkey,valueに分けMapに格納して結果を返す
     * 
     * @param result 結果の入った文字列
     * @return データの入ったMap
     */
    public static HashMap<String, String> convertInfoToMap(final String result) {

        final HashMap<String, String> dataMap = new HashMap<String, String>();

        // Data lines are read only after a successful "RESULT=1" line ending in a newline;
        // otherwise the empty map is returned. A null result throws NullPointerException at
        // indexOf.
        final String result_ok = "RESULT=1" + "\n";
        // 正常処理
        final int idx = result.indexOf(result_ok);
        if (idx == -1) {
            return dataMap;
        }
        String data = result.substring(idx + result_ok.length(), result.length());

        // 解析できない行に達した時点でそれまでの結果を返す
        try {
            while (true) {
                // Each pass consumes one newline-terminated line, so trailing text without a final
                // newline is never parsed. Example: "RESULT=1\nA=x\nB=\nC" gives {A=x}, because B
                // has an empty value and C has no newline.
                final int break_idx = data.indexOf("\n");
                if (break_idx == -1) {
                    break;
                }
                final String line = data.substring(0, break_idx);
                // Splits at the first '=', so values may themselves contain '='. A line with no
                // '=' throws at substring(0, -1). A duplicate key keeps its last value.
                final String key = line.substring(0, line.indexOf("="));
                final String value = line.substring(line.indexOf("=") + 1, line.length());
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    dataMap.put(key, value);
                }
                data = data.substring(line.length() + 1);
            }
        } catch (Exception e) {
            return dataMap;
        }
        return dataMap;
    }

    /**
     * バージョン情報を比較して成功か失敗かを返す
     * 
     * @param segment 区切り数(VERSION X. X. Xであれば3になる)
     * @param old 古い方のVersion
     * @param request サーバーからもってきたVersion
     * @return Serverのもってくるversionが新しければtrue、それ以外はfalse
     * @throws NumberFormatException 数字じゃないときは発生
     */
    public static boolean isUpdateVersion(final int segment, final String old, final String request) {
        // Compares the first segment dot-separated numbers from left to right and returns at the
        // first difference; equal versions give false. Example with segment 3: "1.2.9" against
        // "1.3.0" ties at index 0, then 2 < 3 at index 1 gives true. Null or empty input gives
        // false. Fewer fields than segment throws ArrayIndexOutOfBoundsException. The -1 split
        // limit keeps empty fields, as in "1..2", which then fail parseInt.
        if (!TextUtils.isEmpty(old) && !TextUtils.isEmpty(request)) {
            final String[] oldVer = old.split("\\.", -1);
            final String[] requestVer = request.split("\\.", -1);

            for (int i = 0; i < segment; i++) {
                if (Integer.parseInt(oldVer[i]) < Integer.parseInt(requestVer[i])) {
                    return true;
                }
                if (Integer.parseInt(oldVer[i]) > Integer.parseInt(requestVer[i])) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * ルーム種別から会議の最大人数を返す
     * 
     * @param type ルーム種別
     * @return 最大人数
     */
    public static int getPrsConfMax(final int type) {
        // Entry 6 is read on every call, so the table needs at least seven entries. A type inside
        // the table uses its own entry, a type exactly one past the end gets 1000, and larger
        // types keep entry 6. A negative type passes the first test and throws
        // ArrayIndexOutOfBoundsException.
        int max = Protocol.ROOM_TYPE_NORMAL_MAX[6];
        if (type < Protocol.ROOM_TYPE_NORMAL_MAX.length) {
            max = Protocol.ROOM_TYPE_NORMAL_MAX[type];
        } else if (type == Protocol.ROOM_TYPE_NORMAL_MAX.length) {
            max = 1000;
        }
        return max;
    }

    /**
     * ルーム種別からsamplingを返す
     * 
     * @param type ルーム種別
     * @return sampling
     */
    public static int getConfSampling(final int type) {
        // Entry 5 is read on every call as the fallback, so the table needs at least six entries.
        // Types past the end get that fallback, while a negative type throws
        // ArrayIndexOutOfBoundsException.
        final int sampling = Protocol.ROOM_SAMPLING[5];
        return type < Protocol.ROOM_SAMPLING.length ? Protocol.ROOM_SAMPLING[type] : sampling;
    }

    /**
     * Returns 0 when the room can be used, otherwise an error code. Finding the current user's id
     * from the member list among the room's members is enough to return 0.
     */
    public static int checkTalkMemberExists(final TalkRoomInfo talkRoomInfo, final MemberListInfo memListInfo) {
        // 自分が対象のメンバーに含まれる時は正常
        if (talkRoomInfo.hasMember(memListInfo.getUserInfo().getId()))
            return 0;

        if (talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM) {
            // グループのメンバーに含まれない場合
            return -6002;
        } else {
            // 相手ユーザーが存在し、ステータスが10でないことをチェック
            final MemberInfo target = memListInfo.getMemberInfo(talkRoomInfo.getMember().get(0).getUserInfo().getId());
            // The peer is the room's first member, so a non-chat room needs at least one member.
            // An unknown peer (null lookup) or one in STATUS_OFFLINE falls through to -6003.
            if (target != null && target.getUserInfo().getStatus() != Constants.Status.STATUS_OFFLINE) {
                return 0;
            }
        }
        // 相手ユーザーが存在しない場合
        return -6003;
    }

    /**
     * 文字列がバイト数よりも多い場合trueを返す
     * 
     * @param text
     * @param maxByte UTF-8でこのバイト数を超える場合trueが返ります.
     * @return
     */
    public static boolean isOverWordCountByte(final String text, int maxByte) {
        // Counts encoded UTF-8 bytes, not chars. For example, "ああ" is 2 chars but 6 bytes, which
        // is over a maxByte of 5. Text exactly at maxByte is not over.
        final int checkByte = text.getBytes(Charset.forName("UTF-8")).length;
        return checkByte > maxByte;
    }

    /**
     * 文字列に絵文字が入っているかどうか
     * @param text
     * @return
     */
    public static boolean isEmoji(String text) {
        // Scans char by char and returns on the first hit. Any surrogate half counts, which covers
        // every character outside the Basic Multilingual Plane, as do the listed BMP ranges and
        // single code points. An empty string gives false, and null throws NullPointerException.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch)) {
                return true;
            }
            if (MIN_HIGH_SURROGATE <= ch && ch <= MAX_HIGH_SURROGATE || 
                    MIN_LOW_SURROGATE <= ch && ch <= MAX_LOW_SURROGATE ||
                    0x2100 <= ch && ch <= 0x21AA ||
                    0x231A <= ch && ch <= 0x27BF ||
                    0x2934 <= ch && ch <= 0x2935 ||
                    0x2B05 <= ch && ch <= 0x2B55 ||
                    0x1F300 <= ch && ch <= 0x1F5FF ||
                    0x1F900 <= ch && ch <= 0x1F9FF ||
                    0x1F600 <= ch && ch <= 0x1F64F ||
                    0x1F680 <= ch && ch <= 0x1F6FF
                ) {
                return true;
            }
            if (ch == 0x00A9 || ch == 0x00AE || ch == 0x203C || ch == 0x2049 || ch == 0x20E3 || ch == 0x3030
                    || ch == 0x303D || ch == 0x3297 || ch == 0x3299) {
                return true;
            }
        }
        return false;
    }

    /**
     * サロゲートペアの上位かどうか判定
     * 
     * @param c 文字
     * @return サロゲートペアの上位文字の場合true、それ以外の場合false
     */
    private boolean isHighSurrogate(final char c) {
        return MIN_HIGH_SURROGATE <= c && MAX_HIGH_SURROGATE >= c;
    }

    /**
     * サロゲートペアの下位かどうか判定
     * 
     * @param c 文字
     * @return サロゲートペアの下位文字の場合true、それ以外の場合false
     */
    private boolean isLowSurrogate(final char c) {
        return MIN_LOW_SURROGATE <= c && MAX_LOW_SURROGATE >= c;
    }


     /**
     * 文字のTrimを行う
     * 
     * @param value
     * @return 処理結果
     */
    public static String trimText(final String value) {
        // Works like String.trim but also strips the no-break space and the full-width space. Null
        // and empty input are returned unchanged.
        if (value == null || value.length() == 0) {
            return value;
        }
        int len = value.length();
        int begin = 0;
        char val[] = value.toCharArray();

        while ((begin < len)
                && (val[begin] <= ' ' || /* スペース(半角) */
                    val[begin] == '\u00A0' || /* ノーブレークスペース */
                    val[begin] == '\u3000' /* スペース(全角) */)) {
            begin++;
        }
 
        while ((begin < len)
                && (val[len - 1] <= ' ' ||
                    val[len - 1] == '\u00A0' ||
                    val[len - 1] == '\u3000')) {
            len--;
        }
 
        // When nothing was stripped, the original instance is returned rather than a new string.
        return ((begin > 0) || (len < value.length())) ? value.substring(begin, len) : value;
    }

        /**
     * Confの暗号化値
     */
    public static int getConfEncrypt(final int bit) {
        // Passes 0, 1 and 2 through unchanged and clamps every other value, negatives included, to
        // 3.
        final int confBit;
        switch (bit) {
            case 0:
                confBit = 0;
                break;
            case 1:
                confBit = 1;
                break;
            case 2:
                confBit = 2;
                break;
            default:
                confBit = 3;
                break;
        }
        return confBit;
    }
}
