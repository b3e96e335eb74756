/*
 * Lists log files through a LogListAdapter and lets the user open one, select several to delete or
 * share, or share or copy the one being viewed. There are three states: viewing (m_showInfo
 * non-null), select mode (held by the adapter) and normal mode. The back button leaves them in
 * that order and finally switches to m_screenTag. The adapter is built in loadBundleData when a
 * saved selection exists, and otherwise in setLogListAdapter; onViewCreated and
 * onSaveInstanceState both need it to exist already. Every action re-reads LogUtil.getLogFileList
 * and matches cells to files by file name, not by list position.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.baoyz.actionsheet.ActionSheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ne.quademex.LogListView.CellItem;
import jp.ne.quademex.LogListView.LogListAdapter;
import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LogInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;

/**
 * ログファイルの一覧を委譲するPresenter.
 */
public class LogListPresenter extends BaseFragmentPresenter<LogListPresenter.ViewOperator, BaseFragmentPresenter.ActivityPresenter> implements LogListAdapter.OnCellClickListener {
    /** ログ出力 */
    private static final boolean LOG = true;
    /** TAG */
    private static final String TAG = "LogListPresenter";

    /** LogListAdapter */
    private LogListAdapter m_adapter;
    /** 表示中のログ */
    private LogInfo m_showInfo;
    /** 戻り時の画面Tag */
    private String m_screenTag;

    /**
     * コンストラクタ
     * @param viewOperator LogListPresenter.ViewOperator
     */
    public LogListPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    public void loadBundleData(Bundle argument) {
        // 復帰時の画面
        m_screenTag = argument.getString("back_screen");
        // restoreDataのチェック
        Serializable restoreData = argument.getSerializable("select_info");
        // Only a saved selection builds the adapter here; otherwise m_adapter stays null until
        // setLogListAdapter creates it.
        if (restoreData != null) {
            ArrayList<CellItem> selectItemList = new ArrayList<>();
            ArrayList<LogInfo> selectInfoList = (ArrayList<LogInfo>)restoreData;
            int maxCount = selectInfoList.size();
            for (int i = 0; i < maxCount; i++) {
                // Restored selections become checked cells, while the full list below is built
                // from the files present now, unchecked.
                selectItemList.add(createCellItem(selectInfoList.get(i), true));
            }
            List<CellItem> itemList = new ArrayList<>();
            for (LogInfo info : LogUtil.getLogFileList()) {
                itemList.add(createCellItem(info, false));
            }
            // LogListAdapterの生成
            m_adapter = new LogListAdapter(AppModule.getContext(), itemList, selectItemList);
        }
    }

    /**
     * Reads m_adapter directly, so loadBundleData or setLogListAdapter must have created it before
     * the view is created.
     */
    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // 選択モードかどうかチェック
        if (m_adapter.isSelectMode()) {
            m_viewOperator.changeSelectMode();
            // With every cell selected, the button offers release; otherwise it offers select all.
            int releaseResId = m_adapter.isSelectAll() ? R.string.button_release : R.string.button_all_select;
            m_viewOperator.changeToolBtn(releaseResId);
        } else {
            m_viewOperator.changeNormalMode(LogUtil.logFileExists());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // back_screen is always saved, but select_info only in select mode, so the restore branch
        // in loadBundleData runs only after a selection was active.
        outState.putString("back_screen", m_screenTag);
        // 選択中かどうかチェック
        if (m_adapter.isSelectMode()) {
            ArrayList<LogInfo> selectInfoList = new ArrayList<>();
            // Saves the current LogInfo entries whose names match a selected cell, so a file
            // deleted meanwhile is dropped from the saved selection.
            for (LogInfo info : LogUtil.getLogFileList()) {
                for (CellItem item : m_adapter.getSelectItemList()) {
                    if (info.matchFileName(item.getFileName())) {
                        selectInfoList.add(info);
                    }
                }
            }
            outState.putSerializable("select_info", selectInfoList);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * LogListAdapterの設定を実施する.
     * @param listView ListView
     */
    public void setLogListAdapter(ListView listView) {
        // LogListAdapterの生成
        if (m_adapter == null) {
            // 重大な不整合なのでエラー表示..
            if (LogUtil.logFileExists() && LogUtil.getLogFileList().size() == 0) {
                // When logFileExists reports files but the list is empty, an alert is shown and an
                // empty adapter is kept; the return skips setting the click listener and the
                // ListView adapter.
                m_activityPresenter.showAlertDialog("", AppModule.getStr(R.string.error_read_log_list), (DialogInterface.OnClickListener)null, null);
                m_adapter = new LogListAdapter(AppModule.getContext(), new ArrayList<CellItem>());
                return;
            }
            List<CellItem> itemList = new ArrayList<>();
            for (LogInfo info : LogUtil.getLogFileList()) {
                itemList.add(createCellItem(info, false));
            }
            // An adapter restored in loadBundleData is kept as is; in both paths the presenter
            // becomes the click listener before the ListView receives the adapter.
            m_adapter = new LogListAdapter(AppModule.getContext(), itemList);
        }
        // OnCellClickListenerの設定
        m_adapter.setOnCellClickListener(this);
        // AdapterをListViewに渡す
        listView.setAdapter(m_adapter);
    }

    /**
     * ツールアイコンがタップされた時の処理.
     */
    public void onToolIconTapped(ActionSheet.ActionSheetListener listener) {
        String[] items = null;
        // The menu has one item (select) when no log is open and two (share, copy) while one is
        // shown; onActionSeatTaped maps the tapped index back to this order.
        if (m_showInfo == null) {
            items = new String[] {AppModule.getStr(R.string.menu_select)};
        } else {
            items = new String[] {AppModule.getStr(R.string.menu_share),AppModule.getStr(R.string.menu_copy)};
        }
        m_activityPresenter.showActionSheet("log_list", items, listener);
    }

    /**
     * アクションシートの項目がタップされた時の処理
     */
    public void onActionSeatTaped(int which) {
        // 閲覧中かどうかチェック
        if (m_showInfo == null) {
            // 選択モードに変更
            m_adapter.changeMode(1);
            // With no log open, any item enters select mode (mode 1), and the tool button starts
            // as select all.
            m_viewOperator.changeSelectMode();
            m_viewOperator.changeToolBtn(R.string.button_all_select);
        } else {
            // Index 0 is share and any other index is copy, matching the order built in
            // onToolIconTapped.
            if (which == 0) {
                // ログ情報を共有(送信)する.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Attaches the open log's URI as the stream and adds read/write grant flags so the
                // receiving app can open it.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(m_showInfo.getUri()));
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                m_viewOperator.startActivityForResult(intent, 2);
            } else {
                // Copy reads the whole file as text and stores it on the clipboard under the label
                // "log".
                String text = LogUtil.readLogFile(m_showInfo.getFullFileName());
                m_activityPresenter.saveClipboard("log", text);
                m_activityPresenter.showBasicToast(AppModule.getStr(R.string.text_clipboard));
            }
        }
    }

    /**
     * 全選択ボタンがタップされた時の処理
     * @param text 表示するテキスト
     */
    public void onToolBtnTapped(String text) {
        // Decides by the button's current text: only the exact select-all string selects all, and
        // any other text releases the selection.
        if (AppModule.getStr(R.string.button_all_select).equals(text)) {
            // 全選択する
            m_adapter.selectAll();
            m_viewOperator.changeToolBtn(R.string.button_release);
        } else {
            // 選択を解除する
            m_adapter.releaseAll();
            m_viewOperator.changeToolBtn(R.string.button_all_select);
        }
    }

    /**
     * 削除ボタンがタップされた時の処理
     */
    public void onDeleteBtnTapped() {
        // 選択無しかどうかチェック
        if (m_adapter.getSelectItemList().size() == 0) {
            // With nothing selected, no confirmation dialog is shown.
            return;
        }
        // 選択したログの削除処理
        m_activityPresenter.showAlertDialog("", AppModule.getStr(R.string.alert_delete_log), (dialogInterface, i) -> {
            // Starts true and is ANDed with each cell's result; e.g. with 3 selected cells, if one
            // file is missing or fails to delete, the other two are still deleted but the error
            // alert appears.
            boolean isDelete = true;
            for (CellItem item : m_adapter.getSelectItemList()) {
                boolean itemDeleted = false;
                // CellItemに紐づくファイルを抽出
                for (LogInfo info : LogUtil.getLogFileList()) {
                    if (info.matchFileName(item.getFileName())) {
                        // ファイル削除
                        itemDeleted = LogUtil.deleteLog(info.getFullFileName());
                        // Stops at the first matching file, so each cell deletes at most one file;
                        // a cell with no match leaves itemDeleted false.
                        break;
                    }
                }
                isDelete &= itemDeleted;
            }
            if (!isDelete) {
                // 重大な不整合なのでエラー表示..
                m_activityPresenter.showAlertDialog("", AppModule.getStr(R.string.error_delete_log), (DialogInterface.OnClickListener)null, null);
            }
            // LogListAdapterを更新
            ArrayList<CellItem> itemList = new ArrayList<>();
            // The list is rebuilt from disk whether or not deletion failed, with every cell
            // unchecked.
            for (LogInfo info : LogUtil.getLogFileList()) {
                itemList.add(createCellItem(info, false));
            }
            m_adapter.update(itemList);
            // 念の為, ファイル有無をチェック
            if (!LogUtil.logFileExists()) {
                // Returns to normal mode only when no log files remain; otherwise select mode
                // stays on.
                m_adapter.changeMode(0);
                m_viewOperator.changeNormalMode(false);
            }
        }, null);
    }

    /**
     * 共有／アップロードボタンがタップされた時の処理
     */
    public void onShareBtnTapped() {
        // 選択無しかどうかチェック
        if (m_adapter.getSelectItemList().size() == 0) {
            // With nothing selected, no share intent is started.
            return;
        }
        // URI配列生成
        ArrayList<Uri> uriList = new ArrayList<>();
        // URIs follow the order of the file list, not the order of selection.
        for (LogInfo info : LogUtil.getLogFileList()) {
            for (CellItem item : m_adapter.getSelectItemList()) {
                if (info.matchFileName(item.getFileName())) {
                    uriList.add(Uri.parse(info.getUri()));
                }
            }
        }
        Intent intent = new Intent();
        // Sends every selected file as one multiple-stream share with the same grant flags and
        // request code 2 as the single share.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        m_viewOperator.startActivityForResult(intent, 2);
    }

    /**
     * Backボタンがタップされた時の処理.
     */
    public void onBackBtnTapped() {
        // ログを閲覧中かどうかをチェック.
        if (m_showInfo != null) {
            // 画面を戻る.
            m_viewOperator.hideLogData();
            // Clearing m_showInfo makes the tool menu offer select again.
            m_showInfo = null;

        } else {
            // 選択モードかどうか.
            if (m_adapter.isSelectMode()) {
                // Back leaves select mode first, and switches to the stored back screen only from
                // normal mode.
                m_adapter.changeMode(0);
                m_viewOperator.changeNormalMode(LogUtil.logFileExists());
            } else {
                // 画面を戻る
                m_activityPresenter.switchScreen(m_screenTag);
            }
        }
    }

    // LogListAdapter.OnCellClickListener のメソッド.
    @Override
    public void onCellClick(View view, CellItem item, int position, boolean isSelectAll) {
        // ログ表示かどうかをチェック.
        if (position == 0) {
            // A position of 0 opens the log; any other value only refreshes the tool button label.
            // The first file whose name matches the cell becomes the shown log.
            for (LogInfo info : LogUtil.getLogFileList()) {
                if (info.matchFileName(item.getFileName())) {
                    m_showInfo = info;
                    break;
                }
            }
            // 重大な不整合なのでエラー表示..
            if (m_showInfo == null) {
                // m_showInfo stays null when no file matches, so the alert shows and no view
                // opens.
                m_activityPresenter.showAlertDialog("", AppModule.getStr(R.string.error_read_log), (DialogInterface.OnClickListener)null, null);
                return;
            }
            String text = LogUtil.readLogFile(m_showInfo.getFullFileName());
            // The file name serves as the title above the full file text.
            m_viewOperator.showLogData(m_showInfo.getFileName(), text);
        } else {
            int resId = isSelectAll ? R.string.button_release : R.string.button_all_select;
            m_viewOperator.changeToolBtn(resId);
        }
    }

    @Override
    public void onCellLongClick(View view, CellItem item, boolean isChange, boolean isSelectAll) {
        // 選択モードに変更するか
        if (isChange) {
            // isChange true means the long click entered select mode; the tool button label is
            // refreshed in both cases.
            m_viewOperator.changeSelectMode();
        }
        int resId = isSelectAll ? R.string.button_release : R.string.button_all_select;
        m_viewOperator.changeToolBtn(resId);
    }

    @Override
    public void onOptionButtonClick(View view, int position, CellItem cellItem) {
        // 選択したログの削除処理
        m_activityPresenter.showAlertDialog("", AppModule.getStr(R.string.alert_delete_log), (dialogInterface, i) -> {
            // Starts false, so a cell whose file is no longer listed counts as a failed delete.
            boolean isDelete = false;
            // ログファイルのチェック.
            for (LogInfo info : LogUtil.getLogFileList()) {
                if (info.matchFileName(cellItem.getFileName())) {
                    isDelete = LogUtil.deleteLog(info.getFullFileName());
                    break;
                }
            }
            // 削除したかどうか.
            if (!isDelete) {
                // 重大な不整合なのでエラー表示..
                m_activityPresenter.showAlertDialog("", AppModule.getStr(R.string.error_delete_log), (DialogInterface.OnClickListener)null, null);
            }
            // LogListAdapterを更新.
            ArrayList<CellItem> itemList = new ArrayList<>();
            for (LogInfo info : LogUtil.getLogFileList()) {
                itemList.add(createCellItem(info, false));
            }
            m_adapter.update(itemList);
            // 念の為, ファイル有無をチェック.
            if (!LogUtil.logFileExists()) {
                // Only the view is switched to normal mode here; the adapter's mode is not
                // changed.
                m_viewOperator.changeNormalMode(false);
            }
        }, null);
    }


    /**
     * CellItemを生成する.
     * @param info LogInfo
     * @param isCheck bool
     * @return CellItem
     */
    private CellItem createCellItem(LogInfo info, boolean isCheck) {
        // The size text formats log_file_size with the file's kilobyte size, and every cell
        // carries the delete label for its option button.
        return new CellItem(info.getFileName(),
                            AppModule.getStr(R.string.log_file_size, info.getKiloByteSize()),
                            isCheck,
                            AppModule.getStr(R.string.button_delete));
    }

    /**
     * LogListPresenterのために通信中のActivityが実装するメソッドの委譲を提示します.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        /**
         * 通常モードに変更します.
         * @param hasItem ログファイルがある場合はtrue, そうでない場合はfalse.
         */
        void changeNormalMode(boolean hasItem);
        /**
         * 選択モードに変更します.
         */
        void changeSelectMode();
        /**
         * ツールボタンの表示を変更します.
         */
        void changeToolBtn(int resId);
        /**
         * ログを表示する.
         * @param title  Text
         * @param text   Text
         */
        void showLogData(String title, String text);
        /**
         * ログ表示を終了する.
         */
        void hideLogData();
        /**
         * Intentに遷移します.
         * @param intent Intent
         * @param requestCode int
         */
        void startActivityForResult(Intent intent, int requestCode);
    }
}
