/*
 * Shows and edits log settings, namely the enable flag and the maximum number of log files, all
 * stored and read through LogUtil. After a row tap or a count choice, it re-reads four values from
 * LogUtil (enabled, max count, current count, total size) and pushes them to updateSettingInfo.
 * The screen therefore shows what LogUtil reports after the write. Count choices are listed from
 * LogSettingInfo.FILE_COUNT.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.View;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LogSettingInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;

/**
 * ログ設定画面を委譲するPresenter.
 */
public class LogSettingPresenter extends BaseFragmentPresenter<LogSettingPresenter.ViewOperator, StartActivityPresenter> {
    /** ログ出力 */
    private static final boolean LOG = true;
    /** TAG */
    private static final String TAG = "LogSettingPresenter";

    /**
     * コンストラクタ
     * @param viewOperator LogSettingPresenter.ViewOperator
     */
    public LogSettingPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // Fills the screen once from LogUtil when the view is created.
        m_viewOperator.updateSettingInfo(LogUtil.isLogEnable(),
                                         LogUtil.getLogFileCountMax(),
                                         LogUtil.getLogFileCount(),
                                         LogUtil.getLogFileTotalSize());
    }

    /**
     * ログ一覧の行がタップされた時の処理.
     */
    public void onLogListTapped() {
        m_activityPresenter.switchScreen("log_list");
    }

    /**
     * ログON／OFFボタンがタップされた時の設定.
     */
    public void onSwitchBtnTapped(boolean isChecked) {
        // Writes the flag without calling updateSettingInfo, unlike onSaveLogCellTapped.
        LogUtil.setLogEnable(isChecked);
    }

    /**
     * ログ保存行がタップされた時の処理.
     */
    public void onSaveLogCellTapped() {
        // Toggles the stored value (read from LogUtil, not from the view) and then refreshes the
        // screen.
        LogUtil.setLogEnable(!LogUtil.isLogEnable());
        m_viewOperator.updateSettingInfo(LogUtil.isLogEnable(),
                                         LogUtil.getLogFileCountMax(),
                                         LogUtil.getLogFileCount(),
                                         LogUtil.getLogFileTotalSize());
    }

    /**
     * ログ保存個数の行がタップされた時の処理.
     */
    public void onSaveLogCountCellTapped() {
        // 文字列のLog保存個数を格納する配列を生成.
        int i, checkedItem = 0;
        // Labels run parallel to FILE_COUNT, so a dialog index picks the same position in both.
        String[] fileCountArray = new String[LogSettingInfo.FILE_COUNT.length];
        for (i = 0; i < LogSettingInfo.FILE_COUNT.length; i++) {
            fileCountArray[i] = String.valueOf(LogSettingInfo.FILE_COUNT[i]);
            // チェックが入っているかどうか.
            if (LogSettingInfo.FILE_COUNT[i] == LogUtil.getLogFileCountMax()) {
                // checkedItem stays 0 when no option equals the stored maximum, so the first
                // option is preselected; if the stored maximum equals FILE_COUNT[2], option 2 is
                // preselected.
                checkedItem = i;
            }
        }
        // アラートダイアログ表示.
        m_activityPresenter.showDialog(AppModule.getStr(R.string.text_log_file_num), fileCountArray, checkedItem, true, (dialogInterface, i1) -> {
            // Hands the tapped row index i1 to setLogFileCountMax, then refreshes from LogUtil and
            // closes the dialog.
            LogUtil.setLogFileCountMax(i1);
            // 設定情報の変更.
            m_viewOperator.updateSettingInfo(LogUtil.isLogEnable(),
                                             LogUtil.getLogFileCountMax(),
                                             LogUtil.getLogFileCount(),
                                             LogUtil.getLogFileTotalSize());
            dialogInterface.dismiss();
        });
    }

    /**
     * 戻るボタンがタップされた時の処理.
     */
    public void onBackBtnTapped() {
        // Closes this screen by its tag "log_setting".
        m_activityPresenter.closeScreen("log_setting");
    }

    /**
     * Takes no arguments from the bundle.
     */
    @Override
    public void loadBundleData(Bundle argument) {}

    /**
     * LogSettingPresenterのために通信中のFragmentが実装するメソッドの委譲を提示します.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        /**
         * ログ設定情報を表示する.
         * @param isLogEnable      bool
         * @param logFileCountMax  int
         * @param logFileCount     int
         * @param logFileTotalSize double
         */
        void updateSettingInfo(boolean isLogEnable, int logFileCountMax, int logFileCount, double logFileTotalSize);
    }
}
