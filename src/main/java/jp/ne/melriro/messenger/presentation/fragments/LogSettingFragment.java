/*
 * Builds the log settings screen: it inflates its layout, sets up the shared action bar with a
 * title and a back button, and hands each tap on the log list cell, the save-log switch, the
 * save-log cell and the log-count cell to the presenter made by createPresenter. The presenter
 * sends current values back through updateSettingInfo, which rewrites the switch and two labels in
 * the view that already exists. updateSettingInfo reads getView(), so it must only run after
 * onCreateView has returned the view.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.LogSettingPresenter;
import jp.ne.melriro.messenger.presentation.presenter.StartActivityPresenter;

/**
 * LogSettingFragmentクラス,ログ設定用のFragmentを生成するためのクラス（ログ情報画面）
 *
 */
public class LogSettingFragment extends BaseFragment<LogSettingPresenter, StartActivityPresenter> implements LogSettingPresenter.ViewOperator {

    // ログ出力フラグ
    private static final boolean LOG = true;
    //ログ用TAG
    private static final String TAG = "LogSettingFragment";

    // LogSettingPresenterを返却する
    @Override
    protected LogSettingPresenter createPresenter() {
        // The fragment passes itself as the presenter's ViewOperator, which is how the presenter
        // reaches updateSettingInfo.
        return new LogSettingPresenter(this);
    }

    /**
     * This screen sets up its action bar directly in onCreateView, so this title-bar callback has
     * nothing to do.
     */
    @Override
    public void setTitleBar(String title, int titleGravity, boolean imagePast, int tool_img, int tool_btn, boolean back_visible){}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the root element's layout parameters are not resolved against a
        // container, and the container argument goes unused.
        View view = inflater.inflate(R.layout.fragment_log_setting, null);

        View actionBar = view.findViewById(R.id.action_bar);
        // タイトル設定
        TextView tvTitle = actionBar.findViewById(R.id.action_bar_title);
        tvTitle.setText(R.string.title_log);
        // 戻るボタン
        View vBack = actionBar.findViewById(R.id.action_bar_back);
        vBack.setVisibility(View.VISIBLE);
        vBack.setOnClickListener((View v) -> {
            m_presenter.onBackBtnTapped();
        });
        // Image and tool button of the shared action bar are hidden, leaving only the title and
        // the back button.
        actionBar.findViewById(R.id.action_bar_image).setVisibility(View.GONE);
        actionBar.findViewById(R.id.action_bar_tool_btn).setVisibility(View.GONE);

        // ログ一覧のセルをタップ
        View vCellLogList = view.findViewById(R.id.cell_log_list);
        vCellLogList.setOnClickListener((View v) -> {
            m_presenter.onLogListTapped();
        });

        // ログ保存切り替えスイッチ
        SwitchCompat switchSaveLog = view.findViewById(R.id.save_log_switch);
        // CompoundButton fires this listener whenever the checked state actually changes,
        // including the programmatic setChecked in updateSettingInfo, so refreshing the display
        // can also reach onSwitchBtnTapped.
        switchSaveLog.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            m_presenter.onSwitchBtnTapped(isChecked);
        });

        // ログ保存のセルをタップ
        View vCellSaveLog = view.findViewById(R.id.cell_save_log);
        vCellSaveLog.setOnClickListener((View v) -> {
            m_presenter.onSaveLogCellTapped();
        });

        // 保存ログ件数のセルをタップ
        View vCellSaveLogCount = view.findViewById(R.id.cell_log_file_count);
        vCellSaveLogCount.setOnClickListener((View v) -> {
            m_presenter.onSaveLogCountCellTapped();
        });

        return view;
    }

    @Override
    public void updateSettingInfo(boolean isSaveLog, int maxFiles, int countFiles, double totalSizeInMB)
    {
        // 再表示用に、ログ・ファイル保存設定を更新
        View view = getView();
        SwitchCompat switchSaveLog = view.findViewById(R.id.save_log_switch);
        switchSaveLog.setChecked(isSaveLog);

        // 再表示用に、保存ログ件数を更新
        TextView tvlogFileCount = view.findViewById(R.id.log_file_count);
        // Format arguments go in the order (countFiles, maxFiles); for example 3 stored files out
        // of a maximum of 10 passes (3, 10).
        tvlogFileCount.setText(getResources().getString(R.string.log_file_num, countFiles, maxFiles));

        // 再表示用に、ログ容量を更新
        TextView tvlogFileTotalSize = view.findViewById(R.id.log_file_size);
        // The size is passed as a double, followed by the constant 10 as the second format
        // argument.
        tvlogFileTotalSize.setText(getResources().getString(R.string.log_file_total_size, totalSizeInMB, 10));
    }


}
