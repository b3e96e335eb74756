/*
 * Keeps a per-launch text log under the app's external Documents folder and prunes old files
 * there. init loads the saved settings into the static logSettingInfo and sets dirPath. When
 * logging is enabled, it also creates a timestamp-named file whose name is kept in fileName.
 * writeLog then appends formatted lines to that file and trims the folder by file count and total
 * size. Because every method reads these shared static fields, init must run before any other
 * call. The remaining public helpers turn setting codes and key/value maps into short strings for
 * use in log messages.
 */
package jp.ne.melriro.messenger.domain.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LogInfo;
import jp.ne.melriro.messenger.domain.entities.LogSettingInfo;

/**
 * {@summary ログ処理クラス}<br>
 * {@detail ログ出力、参照、ログファイル削除、ログ設定変更処理を扱う}
 */
public class LogUtil {
    /**
     * Only static members are used, and the private constructor blocks instances.
     */
    private LogUtil() {
    }
    
    // クラス定義
    private static final String TAG = LogUtil.class.getSimpleName();
    /** デバッグログ出力設定 */
    private static final boolean LOG = true;
    
    // ログファイル関連
    /** ファイル名接頭辞 */
    private static final String FILE_PREFIX = "log_";
    /** 拡張子 */
    private static final String EXTENSION_TXT = ".txt";
    /** フォルダパス */
    private static String dirPath;
    /** ファイル名 */
    private static String fileName;
    
    // ログ関連
    /** ログ設定情報 */
    private static LogSettingInfo logSettingInfo;
    /** 言語ID(日本語) */
    private static final String LANG_ID_J = "Aj";
    /** 言語ID(中国語) */
    private static final String LANG_ID_C = "Ac";
    
    /**
     * {@summary 初期化}<br>
     * {@detail アプリ起動時の必須初期化実行<br>
     * ログ設定情報の読み込みとログファイルの作成をする}
     */
    public static void init() {
        
        // すでに初期化済みなら中断
        if (!TextUtils.isEmpty(fileName)) {
            // A non-empty fileName means a log file was already created in this process, so a
            // second call, including the one from setLogEnable(true), keeps writing to the same
            // file.
            return;
        }
        
        // ログファイル保存先格納
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // Settings are loaded before the enable check, so isLogEnable and the setters have an
        // object to work on even when logging is off.
        logSettingInfo = repositoryManager.loadLogSettingData();
        // The folder is set even when logging is disabled, so existing files can still be listed,
        // read and deleted. The trailing slash is needed because callers append a bare file name.
        dirPath =
                AppModule.getContext().getExternalFilesDir(
                        Environment.DIRECTORY_DOCUMENTS).getPath()
                        + "/log/";
        
        // ログ設定が無効の場合は中断
        if (!logSettingInfo.isEnable()) {
            // With logging disabled no file is created and fileName stays empty, which later makes
            // writeLog return without writing.
            return;
        }
        
        // ログファイル生成
        fileName = createFileName();
        // On success the new file is already in the folder when pruning runs, and as the newest it
        // sits at index 0, which the pruning loop never deletes.
        if (repositoryManager.createLogFile(dirPath, fileName)) {
            // ログ出力開始の際、ログファイルの総数の確認を行い、最大数を超えた分を削除する。
            checkLogFileCount();
            
            // - 開始ログ
            writeLog(Constants.LOG_LEVEL.INF,
                    AppModule.getStr(R.string.log_device_app_info,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            "1.3.0"),
                    false);
            
            // - 冗長ログ
            writeLog(Constants.LOG_LEVEL.INF,
                    AppModule.getStr(R.string.log_token_issued), false);
            
            // NotificationManager.areNotificationsEnabled exists only from API 24 (N), so the
            // notification line is written only on those versions.
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                NotificationManager manager =
                        (NotificationManager) AppModule.getContext()
                                .getSystemService(
                                        Context.NOTIFICATION_SERVICE);
                writeLog(Constants.LOG_LEVEL.INF,
                        AppModule.getStr(R.string.log_push_notification_enable,
                                AppModule.getStr(manager.areNotificationsEnabled()
                                                ? R.string.log_value_on
                                                : R.string.log_value_off)),
                        false);
            }
        }
        else {
            // ログファイル作成に失敗したらファイルパスを削除 (書き込み処理でファイルなしと判定)
            dirPath = null;
            // Clearing both values makes writeLog see an empty fileName and skip. It also lets a
            // later init call try again, because the early return no longer fires.
            fileName = null;
        }
    }
    
    /**
     * {@summary 書き込み}<br>
     * {@detail ログファイルへのテキスト書き込み処理をする<br>
     * ログレベルを指定、書き込む文字列を指定、フォーマットは自動で行う
     * {@note initが実行されない状態では何もしない}
     *
     * @param level {@summary
     *            実行したロジックで出力したレベルを入力}
     * @param message {@summary
     *            書き込む文字列を入力<br>{@detail TAGや端末情報等は不要で内容(メッセージ)の内容を記述する}}
     * @param isJson {@summary trueの場合はフォーマットせずにそのまま書き込む}<br>
     */
    public static void writeLog(Constants.LOG_LEVEL level, String message, boolean isJson) {
        // ログ設定が無効の場合は中断
        if (!logSettingInfo.isEnable()) {
            // logSettingInfo is assigned only in init, so init must have run before any write.
            return;
        }
        
        // ファイルがない場合は中断 initを実行していない
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        
        // レベルセット レベルが「DBG」の場合、無視する
        if (level == Constants.LOG_LEVEL.DBG) {
            // DBG entries are dropped here, so they reach neither the file nor the console.
            return;
        }
        
        // 書き込み
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // JSON text is written exactly as passed, with no timestamp, level or line separator
        // added.
        String logMsg =
                isJson ? message : format(level, message);
        int ret = repositoryManager.writeLogFile(dirPath + fileName, logMsg);
        // Which checks run depends on the code returned by writeLogFile: 1 runs both, -2 only the
        // file-count check, 0 only the total-size check, and any other value neither.
        if (ret == 1 || ret == -2) {
            // ファイルの総数を超えるか確認 ファイルの総数を超える場合は、最も古いファイルを削除
            checkLogFileCount();
        }
        if (ret == 1 || ret == 0) {
            // ファイルサイズの最大値を超えるか確認
            // ファイルサイズの最大値を超える場合は、最も古いファイルを削除
            checkLogFileTotalSize();
        }
        
        // The console gets the same string as the file, so formatted entries carry their timestamp
        // and trailing line separator there too.
        writeConsole(level, logMsg);
    }
    
    /**
     * {@summary ファイル一覧取得}<br>
     * {@detail LogのList一覧を取得する<br>
     * 一覧情報は新しい順にソートされている}
     *
     * @return List<LogInfo> {@summary Log一覧情報}<br>
     *         {@detail Logファイル一覧に関する情報<br>
     *         LogInfo{@link LogInfo}を参照}
     */
    public static List<LogInfo> getLogFileList() {
        // ログファイル取得
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // Only names of the exact shape createFileName produces are listed: log_, eight digits, an
        // underscore, six digits and .txt. Any other file in the folder is ignored.
        FilenameFilter filter = (dir, fileName) -> fileName.matches(
                FILE_PREFIX + "[0-9]{8}_[0-9]{6}\\.(txt)");
        List<LogInfo> infoList =
                repositoryManager.loadLogData(dirPath, filter);
        // 新しい順にソート
        Collections.sort(infoList, new LogComparator());
        return infoList;
    }
    
    /**
     * {@summary ログファイル読込}<br>
     * {@detail ログファイルを読み込んで文字列として出力する}
     *
     * @param fullFileName {@summary
     *            フルファイル名を指定}
     * @return String {@summary ログファイル文字列}
     */
    public static String readLogFile(String fullFileName) {
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // The name is resolved against dirPath, so it must be a bare file name like the
        // LogInfo.getFullFileName values the pruning loops pass in.
        return repositoryManager.readLogFile(dirPath + fullFileName);
    }
    
    /**
     * {@summary ログファイル削除}<br>
     * {@detail 端末のストレージ領域にあるログファイルを指定したファイル名から削除する}
     *
     * @param fullFileName {@summary
     *            フルファイル名を指定}
     * @return boolean {@summary ログファイル削除結果}
     */
    public static boolean deleteLog(String fullFileName) {
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // Takes the same bare file name as readLogFile and returns the repository's deletion
        // result.
        return repositoryManager.deleteLogFile(dirPath + fullFileName);
    }
    
    /**
     * {@summary ログON/OFF}<br>
     * {@detail ログのON,OFF切り替え
     * ONにする場合は初期化を行う}
     *
     * @param enable {@summary 切り替え状態}<br>
     */
    public static void setLogEnable(boolean enable) {
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // ログ設定更新
        logSettingInfo.setEnable(enable);
        // The setting is saved before init, so the chosen state persists even if file creation
        // then fails.
        repositoryManager.saveLogSettingData(logSettingInfo);
        
        // Disabling only stops writes and leaves fileName set, so re-enabling in the same process
        // resumes the same file rather than creating a new one.
        if (enable) {
            init();
        }
    }
    
    /**
     * {@summary LOG出力設定状態を取得}<br>
     *
     * @return boolean {@summary LOG出力設定状態}<br>
     *         {@detail 有効状態の場合true/無効状態の場合false}
     */
    public static boolean isLogEnable() {
        return logSettingInfo.isEnable();
    }
    
    /**
     * {@summary ログファイル件数設定}<br>
     * {@detail ログファイル最大件数を設定する}
     *
     * @param countMax {@summary 件数}<br>
     *            {@detail 最大管理するログファイル数}
     */
    public static void setLogFileCountMax(int countMax) {
        RepositoryManager repositoryManager =
                new RepositoryManager(AppModule.getContext(), null);
        // Only the stored maximum changes here. Existing files are trimmed on the next write or
        // init that triggers checkLogFileCount.
        logSettingInfo.setFileCount(countMax);
        repositoryManager.saveLogSettingData(logSettingInfo);
    }
    
    /**
     * {@summary ログファイルの最大件数}<br>
     *
     * @return int {@summary ログファイル最大件数}
     */
    public static int getLogFileCountMax() {
        return logSettingInfo.getFileCount();
    }
    
    /**
     * {@summary ログファイルの総数}<br>
     *
     * @return int {@summary ログファイルの総数}
     */
    public static int getLogFileCount() {
        // Each call rescans and re-sorts the folder, so the count reflects files added or deleted
        // since the previous call.
        return getLogFileList().size();
    }
    
    /**
     * {@summary ログファイルの有無を取得}<br>
     *
     * @return boolean {@summary ログファイル有無}<br>
     *         {@detail 1件もない場合はfalseが戻る}
     */
    public static boolean logFileExists() {
        return getLogFileCount() != 0;
    }
    
    /**
     * {@summary 文字列をログファイルフォーマットで成形}<br>
     *
     * @param level {@summary 出力レベル}<br>
     * @param message {@summary 入力文字列}<br>
     * @return String {@summary 成形済みログ文字列}
     */
    private static String format(Constants.LOG_LEVEL level, String message) {
        // Produces one line such as [yyyy-MM-dd HH:mm:ss], INF, Aj, message followed by the
        // platform line separator. The language field is always LANG_ID_J.
        return String.format(
                "[%s], %s, %s, %s%n",
                // 現在の時刻(Log用表記)
                DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance()),
                convertLogLevelStr(level),
                LANG_ID_J,
                message);
    }
    
    /**
     * {@summary ログレベル文字列変換}<br>
     *
     * @param level {@summary ログレベル}<br>
     * @return String {@summary ログレベル文字列}
     */
    private static String convertLogLevelStr(Constants.LOG_LEVEL level) {
        // A level with no case maps to an empty string, which leaves an empty field in the
        // formatted line.
        switch (level) {
            case WNG:
                return "WNG";
            case ERR:
                return "ERR";
            case INF:
                return "INF";
            case DBG:
                return "DBG";
            case ALL:
                return "ALL";
            default:
                return "";
        }
    }
    
    /**
     * {@summary ログファイル名作成}<br>
     *
     * @return String {@summary ファイル名}<br>
     */
    private static String createFileName() {
        // "log_yyyyMMdd_HHmmss.txt"
        return FILE_PREFIX
                + DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance())
                + EXTENSION_TXT;
    }
    
    /**
     * {@summary つまっているログファイルの総数を確認}<br>
     * {@detail 設定した最大値を超える場合、最も古いファイルを削除する}<br>
     */
    private static void checkLogFileCount() {
        //ログファイル削除
        for (int i = getLogFileCount() - 1;
                i > 0 && getLogFileCountMax() < getLogFileCount(); i--) {
            // The list is re-read after each delete, so index i tracks the current oldest file.
            // With five files and a maximum of three, i=4 removes the oldest, leaving four; then
            // i=3 removes the new oldest, leaving three, and the loop ends. Because i stops at 1,
            // the newest file always remains, even with a maximum of zero.
            deleteLog(getLogFileList().get(i).getFullFileName());
        }
    }
    
    /**
     * {@summary つまっているログファイルの総ファイルサイズを確認}<br>
     * {@detail 設定した最大値を超える場合、最も古いファイルを削除する}
     */
    private static void checkLogFileTotalSize() {
        //ログファイル削除
        for (int i = getLogFileCount() - 1; i > 0 && 10 < getLogFileTotalSize(); i--) {
            // Removes files oldest first while the total exceeds 10 MB, using the same
            // shrinking-list indexing as the count check. The newest file always remains, so one
            // file alone can stay above the limit.
            deleteLog(getLogFileList().get(i).getFullFileName());
        }
    }
    
    /**
     * {@summary ログファイルの総ファイルサイズ(MB)を取得}<br>
     */
    public static double getLogFileTotalSize() {
        // Sums the megabyte size of every listed log file; an empty folder gives 0.
        double total = 0.000000;
        List<LogInfo> logInfoList = getLogFileList();
        for (LogInfo logInfo : logInfoList){
            total += logInfo.getMegaByteSize();
        }
        return total;
    }
    
    /**
     * {@summary ログFileの比較用クラス}<br>
     * {@detail ログFile一覧を新しい順に並び替えるための比較クラス}
     */
    static class LogComparator implements Comparator<LogInfo>
    {
        @Override
        public int compare(LogInfo o1, LogInfo o2) {
            // Swapping the arguments gives descending order. Since the timestamp digits are
            // fixed-width, name order equals creation order, so the newest file comes first.
            return o2.getFullFileName().compareTo(o1.getFullFileName());
        }
    }
    
    /**
     * {@summary コンソール返し}<br>
     * {@detail 引数内容を元にログを出力する}<br>
     *
     * @param level {@summary ログレベル}<br>
     */
    private static void writeConsole(Constants.LOG_LEVEL level, String message) {
        // ALL and any level without a case print nothing to the console.
        switch (level) {
            // ログ出力
            case WNG:
                Logger.w(message);
                break;
            case ERR:
                Logger.e(message);
                break;
            case INF:
                Logger.i(message);
                break;
            case DBG:
                Logger.d(message);
                break;
            
            case ALL:
            
            default:
                break;
        }
    }
    
    /**
     * ダイアログに表示するルーム種別のログ用文字列を返却する。
     *
     * @param roomType 種別
     */
    public static String getRoomTypeLogMsg(int roomType) {
        // Codes 0 to 6 share one format string and differ only in the number passed to it. Code 7
        // has its own string, and any other code yields an empty string.
        switch (roomType) {
            // 会議室
            case 0:
                return AppModule.getStr(R.string.log_value_normal, 2);
            case 1:
                return AppModule.getStr(R.string.log_value_normal, 4);
            case 2:
                return AppModule.getStr(R.string.log_value_normal, 6);
            case 3:
                return AppModule.getStr(R.string.log_value_normal, 8);
            case 4:
                return AppModule.getStr(R.string.log_value_normal, 10);
            case 5:
                return AppModule.getStr(R.string.log_value_normal, 15);
            case 6:
                return AppModule.getStr(R.string.log_value_normal, 20);
            // セミナールーム
            case 7:
                return AppModule.getStr(R.string.log_value_seminar);
            default:
                return "";
        }
    }
    
    /**
     * 暗号化レベル状態を取得
     *
     * @param level 設定値
     * @return 暗号化状態
     */
    public static String getEncryptionLevelLogMsg(int level) {
        // Codes 3 down to 0 map to high, middle, low and none; any other value returns an empty
        // string.
        switch (level) {
            // 高
            case 3:
                return AppModule.getStr(R.string.log_value_high);
                // 中
            case 2:
                return AppModule.getStr(R.string.log_value_middle);
                // 低
            case 1:
                return AppModule.getStr(R.string.log_value_low);
            // 無
            case 0:
                return AppModule.getStr(R.string.log_value_none);
            default:
                return "";
        }
    }
    
    /**
     * ログメッセージに利用する文字サイズ文字列を取得する。
     *
     * @param fontSize 文字サイズ
     * @return 文字列
     */
    public static String getFontSizeLogMsg(int fontSize) {
        // Codes 2, 1 and 0 map to large, middle and small, reusing the same middle string as the
        // encryption text. Any other value returns an empty string.
        switch (fontSize) {
            case 2:
                return AppModule.getStr(R.string.log_value_large);
                
            case 1:
                return AppModule.getStr(R.string.log_value_middle);
                
            case 0:
                return AppModule.getStr(R.string.log_value_small);
                
            default:
                return "";
        }
    }
    
    /**
     * Keeps only the listed keys and formats each as KEY(value), joined by a comma and space. For
     * example, {PRESENCE=1, OTHER=x} gives PRESENCE(1). The order follows HashMap iteration and is
     * not fixed, and a null value prints as null.
     */
    public static String makeCommonLogMsg(HashMap<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "PRESENCE":
                case "SCHEDULEMODE":
                case "PRESENCE_MOBILE":
                case "PRESENCE_MOBILE_MSG_RINGTONE":
                case "PRESENCE_DISABLE_WEBCONF":
                case "PRESENCE_IM_SAVE_DISABLE":
                case "PRESENCE_CHATROOM_DISABLE":
                case "member_list_change_disable":
                case "PRESENCE_SHOW_OPTION_PERMIT_OTHER_GROUP":
                    sb.append(String.format("%s(%s), ", entry.getKey(), entry.getValue()));
                    break;
                
                default:
                    // nothing
            }
        }
        // 末尾の区切り文字 ", " を削除
        if (sb.length() >= 2) {
            // Removes the separator after the last entry. When no key matched, the builder is
            // empty and this step is skipped.
            sb.replace(sb.length() - 2, sb.length(), "");
        }
        return sb.toString();
    }
    
}
