/*
 * Drives the settings screen: it fills the switches, the font size label and the log figures from
 * a SettingInfo and a LoginInfo restored from the bundle, then turns each tap into a change on
 * SettingInfo or on LogUtil's logging state. Setting changes are written to m_settingInfo and
 * pushed to the activity presenter through updateSettings, while logging changes go straight to
 * LogUtil and are echoed back to the view through updateSettingInfo. While resumed it listens on
 * EventBus for newer SettingInfo and LoginInfo objects, replacing its copies and refreshing the
 * mode landmark. Font size and log file count are picked through list dialogs shown by the
 * activity presenter.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LogSettingInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.utils.LayoutUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.LoginInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.SettingInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Bound to a ViewOperator for screen updates and to MainActivityPresenter, reached through
 * m_activityPresenter, for navigation, dialogs and saving settings.
 */
public class SettingPresenter extends BaseFragmentPresenter<SettingPresenter.ViewOperator,MainActivityPresenter> {
    private static final String TAG = "SettingPresenter";
    private static final boolean LOG = true;

    /**
     * Callbacks the presenter uses to push log figures and the landmark state into the fragment's
     * views.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        //ログデータをUIに設定する
        void updateSettingInfo(boolean isLogEnable,int maxLogFileCount,int logFileCount,double logFileTotalSize);
        //ランドマークモードの設定をする
        void setLandmark(boolean isLandmark);
    }
    //ログイン情報 (ログインモード保持の為に必要)
    private LoginInfo m_loginInfo;
    //設定情報
    private SettingInfo m_settingInfo;
    /**
     * Kept from onViewCreated so the font dialog's listener can rewrite the label after a choice.
     */
    private TextView m_tvFontSize;

    public SettingPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    /**
     * Reads m_settingInfo and m_loginInfo without null checks, so both must already be set, as
     * loadBundleData does from the saved bundle.
     */
    @Override
    protected void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view,bundle);

        ((SwitchCompat)view.findViewById(R.id.disp_notify_switch)).setChecked(m_settingInfo.isNotification());
        ((SwitchCompat)view.findViewById(R.id.sound_notify_switch)).setChecked(m_settingInfo.isAlarm());
        ((SwitchCompat)view.findViewById(R.id.vibe_notify_switch)).setChecked(m_settingInfo.isVibration());

        // Used only to read the login-related data map for the permission flag below.
        RepositoryManager rPosetoryManager = new RepositoryManager(AppModule.getContext(),null);

        // The literal-first equals makes a missing key count as not permitted and hides the whole
        // authorization section; only the value "Y" shows it and loads its switch.
        if("Y".equals(rPosetoryManager.loadRelatedLoginData().get(
                        "PRESENCE_SHOW_OPTION_PERMIT_OTHER_GROUP"))){

            view.findViewById(R.id.setting_section_authorization).setVisibility(View.VISIBLE);
            view.findViewById(R.id.setting_notes_authorization).setVisibility(View.VISIBLE);
            view.findViewById(R.id.setting_authorization).setVisibility(View.VISIBLE);
            ((SwitchCompat)view.findViewById(R.id.authorization_switch)).setChecked(
                    m_settingInfo.isAcceptOutsider());
        } else {
            view.findViewById(R.id.setting_section_authorization).setVisibility(View.GONE);
            view.findViewById(R.id.setting_notes_authorization).setVisibility(View.GONE);
            view.findViewById(R.id.setting_authorization).setVisibility(View.GONE);
        }

        m_tvFontSize = view.findViewById(R.id.font_size_value);
        // The font size is stored as an index into small, medium and large, and LayoutUtils turns
        // that index into the label text.
        m_tvFontSize.setText(LayoutUtils.getFontValue(m_settingInfo.getFontSize()));

        //モードに対応するランドマークの表示切替
        setModeLandmark();

        //ログ現在情報の設定
        m_viewOperator.updateSettingInfo(LogUtil.isLogEnable(),LogUtil.getLogFileCountMax(),
                LogUtil.getLogFileCount(),LogUtil.getLogFileTotalSize());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps monitor events arriving only while
        // the screen is resumed; the two calls must stay paired, since EventBus throws when an
        // already registered subscriber registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Keys must match those read back in loadBundleData; both entities are stored as
        // Serializable.
        bundle.putSerializable("login_info",m_loginInfo);
        bundle.putSerializable("setting_info",m_settingInfo);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        // The casts assume the bundle was written by onSaveInstanceState or with the same keys and
        // types; an absent key leaves the field null, which onViewCreated would then dereference.
        m_loginInfo = (LoginInfo)bundle.getSerializable("login_info");
        m_settingInfo = (SettingInfo) bundle.getSerializable("setting_info");
    }

    public void onBackBtnTapped(View view) {
        //スクリーンを閉じる通知
        m_activityPresenter.closeScreen("setting");
    }


    //イベントの処理
    public void onCellTapped(View view) {
        //受講依頼有無
        //アプリ内通知有無
        //アラーム有無
        //バイブ有無
        //表示サイズ
        switch (view.getId()) {
            //セルがタップされた場合
            case R.id.cell_log_list:
                // Logs the choice before asking the activity presenter to switch to the "log_list"
                // screen.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_log_list), false);
                m_activityPresenter.switchScreen("log_list");
                break;

            case R.id.cell_log_file_count:
                onSaveLogCountCellTapped();
                break;

            case R.id.cell_save_log:
                //ログOFFを保存する場合逐次保存が出来ないので、OFFはセルのタイミングでOFF変更までにOFFログ保存を行う
                //過去情報を設定
                if(LogUtil.isLogEnable()) {
                    // When turning logging off, the OFF entry is written while logging is still
                    // enabled, since after the flip below it could no longer be saved. Example:
                    // enabled, so OFF is logged, then logging is disabled and the ON branch skips.
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_Switched_logging, AppModule.getStr(R.string.log_value_off)) + " cell", false);
                }

                // Flips LogUtil's global flag; the cell holds no state of its own.
                LogUtil.setLogEnable(!LogUtil.isLogEnable());
                //新規情報を保存
                if(LogUtil.isLogEnable()) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_Switched_logging, AppModule.getStr(R.string.log_value_on)) + " cell", false);
                }

                //各種ログ設定のUIを設定する
                m_viewOperator.updateSettingInfo(LogUtil.isLogEnable(),
                        LogUtil.getLogFileCountMax(),
                        LogUtil.getLogFileCount(),
                        LogUtil.getLogFileTotalSize());

                break;
            // Cell ids land here; each branch reads its switch's current, not yet changed state,
            // logs and stores the opposite, then replaces view with the switch. The cases fall
            // through so every branch reaches the shared toggle and updateSettings; once view is
            // the switch, its id no longer matches a cell id, so the later if guards skip.
            // Example: a sound cell tap with the switch on logs OFF, sets alarm false, skips the
            // vibration guard, then unchecks the switch.
            case R.id.setting_authorization:
            case R.id.setting_disp_notify:
            case R.id.setting_sound_notify:
            case R.id.setting_vibe_notify:
            case R.id.setting_font_size:
                SwitchCompat target = null;
                switch(view.getId()){
                    case R.id.setting_authorization:
                        target = (SwitchCompat)view.findViewById(R.id.authorization_switch);
                        // The ternary names the state after the flip, so a checked switch logs
                        // OFF.
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_request,(target.isChecked()) ? AppModule.getStr(R.string.log_value_off) : AppModule.getStr(R.string.log_value_on)), false);
                        m_settingInfo.setAcceptOutsider(!target.isChecked());
                        view = target;
                    case R.id.setting_disp_notify:
                        if(view.getId()== R.id.setting_disp_notify) {
                            target = (SwitchCompat)view.findViewById(R.id.disp_notify_switch);
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_in_app_notification,(target.isChecked()) ? AppModule.getStr(R.string.log_value_off) : AppModule.getStr(R.string.log_value_on)), false);
                            m_settingInfo.setNotification(!target.isChecked());
                            view = target;
                        }

                    case R.id.setting_sound_notify:
                        if(view.getId()== R.id.setting_sound_notify){
                            target = (SwitchCompat)view.findViewById(R.id.sound_notify_switch);
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_ringtones,(target.isChecked()) ? AppModule.getStr(R.string.log_value_off) : AppModule.getStr(R.string.log_value_on)), false);
                            m_settingInfo.setAlarm(!target.isChecked());
                            view = target;
                        }
                    case R.id.setting_vibe_notify:
                        if(view.getId()== R.id.setting_vibe_notify){
                            target = (SwitchCompat)view.findViewById(R.id.vibe_notify_switch);
                            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_vibration,(target.isChecked()) ? AppModule.getStr(R.string.log_value_off) : AppModule.getStr(R.string.log_value_on)), false);
                            m_settingInfo.setVibration(!target.isChecked());
                            view = target;
                        }
                        // True only when a branch above swapped view for its switch; the switch is
                        // toggled by hand here because tapping the cell does not change it.
                        if (view instanceof SwitchCompat) {
                            target = (SwitchCompat) view;
                            target.setChecked(!target.isChecked());
                        }
                        // Hands the whole updated SettingInfo to the activity presenter.
                        m_activityPresenter.updateSettings(m_settingInfo);
                        break;
                    case R.id.setting_font_size:
                        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_font_size),false);
                        onTappedFontCell(view);
                        break;
                }
                break;
            // A tap on the switch itself has already toggled it, so isChecked is the new value and
            // is stored as is, unlike the cell branches, which invert it.
            case R.id.vibe_notify_switch:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_vibration,(((SwitchCompat)view).isChecked()) ? AppModule.getStr(R.string.log_value_on) : AppModule.getStr(R.string.log_value_off)), false);
                m_settingInfo.setVibration(((SwitchCompat)view).isChecked());

                m_activityPresenter.updateSettings(m_settingInfo);
                //更新送信

                break;

            case R.id.sound_notify_switch:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_ringtones,(((SwitchCompat)view).isChecked()) ? AppModule.getStr(R.string.log_value_on) : AppModule.getStr(R.string.log_value_off)), false);
                m_settingInfo.setAlarm(((SwitchCompat)view).isChecked());

                m_activityPresenter.updateSettings(m_settingInfo);
                //更新送信

                break;

            case R.id.disp_notify_switch:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_in_app_notification,(((SwitchCompat)view).isChecked()) ? AppModule.getStr(R.string.log_value_on) : AppModule.getStr(R.string.log_value_off)), false);
                m_settingInfo.setNotification(((SwitchCompat)view).isChecked());

                m_activityPresenter.updateSettings(m_settingInfo);
                //更新送信

                break;

            // Same order as the log cell: OFF is written while logging is still on, and ON only
            // after enabling; the switch's new state drives both. Unlike the cell, this path does
            // not refresh the log figures.
            case R.id.save_log_switch:
                //ログOFFを保存する場合逐次保存が出来ないので、OFFはセルのタイミングでOFF変更までにOFFログ保存を行う
                //過去情報を設定
                if(!((SwitchCompat)view).isChecked()) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_Switched_logging, AppModule.getStr(R.string.log_value_off)) + " check", false);
                }

                LogUtil.setLogEnable(((SwitchCompat)view).isChecked());

                //新規情報を保存
                if(((SwitchCompat)view).isChecked()) {
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_Switched_logging, AppModule.getStr(R.string.log_value_on)) + " check", false);
                }
                break;

            case R.id.authorization_switch:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_switched_request,(((SwitchCompat)view).isChecked()) ? AppModule.getStr(R.string.log_value_on) : AppModule.getStr(R.string.log_value_off)), false);
                m_settingInfo.setAcceptOutsider(((SwitchCompat)view).isChecked());

                m_activityPresenter.updateSettings(m_settingInfo);
                //更新送信
                break;
        }
    }

    @Subscribe
    public void onEvent(SettingInfoMonitor msg){
        // Replaces the local copy with the monitor's, so later toggles edit and send that object.
        m_settingInfo = msg.settingInfo;
    }

    @Subscribe
    public void onEvent(LoginInfoMonitor msg){
        // A new login mode can change whether the landmark shows, so it is re-evaluated at once.
        m_loginInfo = msg.loginInfo;
        //モードに対応するランドマークの表示切替
        setModeLandmark();
    }

    //フォントサイズのタップ(選択ダイアログを表示)
    private void onTappedFontCell(final View anchor){
        // The anchor cell is disabled while the dialog is requested and enabled again right after
        // showDialog returns.
        anchor.setEnabled(false);
        // Preselects the current size; the index lines up with the three item strings below.
        int selectedIndex = m_settingInfo.getFontSize();


            // which is the picked item index, stored directly as the new font size (for example 2
            // for large), then saved and shown on the label.
            DialogInterface.OnClickListener listener1 = (DialogInterface dialog, int which) -> {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_changed_font_size, LogUtil.getFontSizeLogMsg(which)), false);
                m_settingInfo.setFontSize(which);
                m_activityPresenter.updateSettings(m_settingInfo);
                m_tvFontSize.setText(LayoutUtils.getFontValue(m_settingInfo.getFontSize()));
                dialog.dismiss();
            };

            m_activityPresenter.showDialog(
                null ,
                new String[] {
                    AppModule.getStr(R.string.font_size_small),
                        AppModule.getStr(R.string.font_size_medium),
                        AppModule.getStr(R.string.font_size_large)
                },
                selectedIndex,
                false,
                listener1);
        anchor.setEnabled(true);
    }

    //ログファイル保存件数
    public void onSaveLogCountCellTapped(){

        // Builds the dialog labels from the FILE_COUNT values and finds the current maximum among
        // them; if none matches, the first item stays preselected.
        String [] strItems = new String[LogSettingInfo.FILE_COUNT.length];
        int selectedIndex = 0;

        for(int i=0;i < LogSettingInfo.FILE_COUNT.length;i++){
            strItems[i] = String.valueOf(LogSettingInfo.FILE_COUNT[i]);
            if(LogSettingInfo.FILE_COUNT[i] == LogUtil.getLogFileCountMax()) selectedIndex = i;
        }

        //保存件数リスナー
        DialogInterface.OnClickListener listener1 = (dialog, which) -> {
            // The log message uses the count value at which, while LogUtil receives the index
            // which itself; the log figures are then refreshed in the view.
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_changed_max_save_file_count, LogSettingInfo.FILE_COUNT[which]), false);
            LogUtil.setLogFileCountMax(which);

            m_viewOperator.updateSettingInfo(LogUtil.isLogEnable(),
                    LogUtil.getLogFileCountMax(),
                    LogUtil.getLogFileCount(),
                    LogUtil.getLogFileTotalSize());
            dialog.dismiss();
        };

        // Unlike the font dialog, this one has a title and passes true for isCancelable.
        m_activityPresenter.showDialog(AppModule.getStr(R.string.text_log_file_num),
                strItems,
                selectedIndex,
                true,
                listener1);
    }

    //ログインモードが1の場合にランドマークを表示する
    private void setModeLandmark(){
        // Mode 1 is the only login mode that shows the landmark; m_loginInfo must be set before
        // this runs.
        m_viewOperator.setLandmark(m_loginInfo.getLoginMode() == 1);
    }
}
