/*
 * Handles the add-group screen. It validates a typed group name, sends it through
 * MainActivityPresenter.addGroup, and turns the reply into either a cleared field or an alert.
 * onClickEnter rejects empty names, names over a limit of 90 checked by
 * PresenceUtils.isOverWordCountByte, and emoji. Each rejection shows an inline alert and logs
 * -5011, -5012 or -5013, the same codes onError maps to the same messages. While a request runs,
 * the button is disabled and a progress bar is shown; both callbacks undo this.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.widget.NoEmojiFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AddGroupPresenter extends BaseFragmentPresenter<AddGroupPresenter.ViewOperator, MainActivityPresenter> {

    private static final boolean LOG = true;
    private static final String TAG = AddGroupPresenter.class.getSimpleName();

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void showInputAlert(String errMsg);
        void hideInputAlert();
        void changeEnterState(boolean enable);
    }

    public AddGroupPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause; EventBus throws if one subscriber registers twice, so
        // registration is tied to the resumed state only.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroyView() {
        m_activityPresenter.hideKeyboard(null);
        super.onDestroyView();
    }

    @Override
    public void loadBundleData(Bundle bundle) {

    }

    public void onBackBtnTapped(View view){
        m_activityPresenter.closeScreen("add_group");
    }

    public void onClickEnter(View view, final EditText etName) {
        String groupName = etName.getText().toString();
        // Clears the alert from an earlier attempt before validating, so only the current result
        // can show.
        m_viewOperator.hideInputAlert();
        m_activityPresenter.hideKeyboard(etName);
        // Checks run in the order empty, size, emoji, and the first failure returns. For example,
        // an empty name never reaches the size check.
        if(TextUtils.isEmpty(groupName)){
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_group_name, -5011), false);
            m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_not_entered));
            return;
        }else if (PresenceUtils.isOverWordCountByte(groupName, 90)) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_group_name, -5012), false);
            m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_count_over));
            return;
        }else if(PresenceUtils.isEmoji(groupName)){
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_group_name, -5013), false);
            m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_unsupported));
            return;
        }

        m_activityPresenter.showProgressBar();
        // Stays disabled until either callback runs, so the same name cannot be sent twice at
        // once.
        view.setEnabled(false);
        m_activityPresenter.addGroup(groupName, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.d(TAG, "Add Group onSuccess");
                // hideProgressBar gets true here and false on error. The field is cleared only on
                // success, so a rejected name stays for editing.
                m_activityPresenter.hideProgressBar(true);
                etName.setText("");
                view.setEnabled(true);
            }

            @Override
            public void onError(String error, int errorCode) {
                Logger.d(TAG, "Add Group onError code = " + errorCode);
                m_activityPresenter.hideProgressBar(false);

                switch (errorCode) {
                    // -4006 shows no message; the progress bar is already hidden and the button is
                    // re-enabled after the switch.
                    case -4006:
                        break;

                    case -5011:					// グループページで入力されていない場合
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_not_entered));
                        break;

                    case -5010:					// グループページですでに追加ずみの場合
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_already_added));
                        break;

                    case -5013:					// グループページで絵文字等サポート外の文字を入力された場合の処理
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_unsupported));
                        break;

                    case -5012:				// グループページで入力値を一定数以上入力された場合
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_group_count_over));
                        break;

                    // Any other code, such as -9999, becomes a basic dialog built from
                    // error_add_group formatted with that code.
                    default:
                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_add_group, errorCode));
                        break;
                }
                // Runs after every case, including -4006 and default, so the button is usable
                // again after any error.
                view.setEnabled(true);
            }
        });
    }

    public void setEditor(EditText etName){
        // LengthFilter caps typing at 30 characters, separate from the 90 limit checked on enter,
        // and NoEmojiFilter is added alongside it. setFilters replaces any filters the field had
        // before.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(30);
        filters[1] = new NoEmojiFilter();

        etName.setFilters(filters);
    }

    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListInfoMonitor) {

    }
}
