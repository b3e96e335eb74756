/*
 * Reads launch details from an Intent: a numeric launch mode chosen from the action and extras, a
 * message id cut out of the tag extra and URL-decoded, and an error code and timestamp that
 * default to 0. All members are static and the private constructor blocks instantiation.
 */
package jp.ne.melriro.messenger.domain.utils;

import android.content.Intent;

/**
 * インテントのデータから各種チェックを行うクラス
 */
public class IntentUtils {

    private static final String TAG = IntentUtils.class.getSimpleName();

    private static final boolean LOG = true;

    private IntentUtils() {
    }

    /**
     * 起動モード確認
     * @param intent : インテント
     * @return : 起動モード
     */
    public static int checkLaunchMode(Intent intent) {
        // -1 means no mode matched; it is also the result for a null action.
        int launchMode = -1;
        String action = intent.getAction();
        if (action != null) {
            // Checks run in order and the first match wins: OPEN_TALK gives 5; OPEN_LOGOUT gives
            // 6, 7 or 8 by its tag extra and stays -1 for any other tag; otherwise any
            // intent_launch_mode extra other than -1 gives 4 before ACTION_VIEW is tested, so a
            // view intent carrying that extra yields 4.
            if (action.equals("OPEN_TALK")) {
                launchMode = 5;
            } else if (action.equals("OPEN_LOGOUT")) {
                String tag = intent.getStringExtra("tag");
                if ("notify_id_robbery".equals(tag)) {
                    launchMode = 6;
                } else if ("notify_timeout".equals(tag)) {
                    launchMode = 7;
                } else if ("notify_logoff".equals(tag)) {
                    launchMode = 8;
                }
            } else if (intent.getIntExtra("intent_launch_mode", -1) != -1){
                launchMode = 4;
            } else if (action.equals(Intent.ACTION_VIEW)) {
                // リンクからの起動
                launchMode = intent.getIntExtra("launch_mode", -1);
            }
        }
        return launchMode;
    }

    /**
     * Intentからメッセージの種類を判断
     * @param intent : インテント
     * @return : メッセージ種類
     */
    public static String checkLaunchMessageId(Intent intent) {
        // Stays null when the tag extra is missing or contains none of the three prefixes;
        // notify_message is tested first.
        String messageMode = null;
        String tag = intent.getStringExtra("tag");
        if (tag != null) {
            // タグ名と区切り文字を除いた部分を取り出す
            if (tag.contains("notify_message")) {
                // Each offset is the prefix length plus one separator character: 14+1, 17+1 and
                // 16+1. The offset counts from index 0, so the prefix is expected at the start of
                // the tag; a tag no longer than the prefix makes substring throw
                // StringIndexOutOfBoundsException.
                messageMode = LiveOnUtils.urlDecode(tag.substring(15));
            } else if (tag.contains("notify_conf_start")) {
                messageMode = LiveOnUtils.urlDecode(tag.substring(18));
            } else if (tag.contains("notify_conf_stop")) {
                messageMode = LiveOnUtils.urlDecode(tag.substring(17));
            }
        }
        return messageMode;
    }

    /**
     * Intentからエラーコードを取得
     * @param intent : インテント
     * @return : ErrorCode
     */
    public static int checkErrorCode(Intent intent) {
        // 0 is returned when the extra is absent, so a stored 0 cannot be told apart from a
        // missing code.
        return intent.getIntExtra("error_code",0);
    }

    /**
     * Intentから時間を取得
     * @param intent : インテント
     * @return : 時間
     */
    public static long checkTimeStamp(Intent intent) {
        return intent.getLongExtra("time_stamp", 0);
    }

}
