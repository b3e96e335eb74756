/*
 * Handles the add-member screen. It lowercases a typed user ID, checks its size and emoji locally,
 * and sends it with a group key to MainActivityPresenter.addMember. Error codes are mapped to
 * inline alerts or dialogs. It also fills a group spinner from the MemberListInfo in
 * m_memberListInfo. That field is read from RepositoryManager in loadBundleData, written back in
 * onSaveInstanceState, and replaced by MemberListInfoMonitor events while resumed. setGroupAdapter
 * needs one of these to have set it first.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.adapter.CustomSpinnerAdapter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.widget.NoEmojiFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AddMemberPresenter extends BaseFragmentPresenter<AddMemberPresenter.ViewOperator, MainActivityPresenter> {

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void showInputAlert(String errMsg);
        void hideInputAlert();

    }

    private static final boolean LOG = true;
    private static final String TAG = AddMemberPresenter.class.getSimpleName();
    /**
     * Null until loadBundleData or onEvent assigns it; setGroupAdapter and onSaveInstanceState
     * both read it.
     */
    private MemberListInfo m_memberListInfo;

    public AddMemberPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }


    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Events are not sticky subscriptions here, so member list updates posted while paused
        // never reach m_memberListInfo.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the current list with saveMemberData; loadBundleData reads through loadMemberData
        // rather than from the Bundle.
        RepositoryManager rm = new RepositoryManager(AppModule.getContext(), null);
        rm.saveMemberData(m_memberListInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroyView() {
        m_activityPresenter.hideKeyboard(null);
        super.onDestroyView();
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        RepositoryManager rm = new RepositoryManager(AppModule.getContext(), null);
        m_memberListInfo = rm.loadMemberData();
    }

    public void onBackBtnTapped(View view){
        m_activityPresenter.closeScreen("add_member");
    }

    public void onClickEnter(View view, final EditText etName, String groupKey) {
        // Lowercased before any check, so "Bob" is validated and sent as "bob"; the same string
        // fills both UserInfo arguments.
        String userId = etName.getText().toString().toLowerCase();
        m_viewOperator.hideInputAlert();
        m_activityPresenter.hideKeyboard(etName);

        final MemberInfo info = new MemberInfo(groupKey, new UserInfo(userId, userId));

        // 入力されたIDが90バイトを超える場合の処理
        if(PresenceUtils.isOverWordCountByte(userId, 90)){
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name, -5012), false);
            m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_member_count_over));
            return;
        }else if(PresenceUtils.isEmoji(userId)){
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_add_member_name, -5013), false);
            m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_member_unsupported));
            return;
        }

        m_activityPresenter.showProgressBar();
        // Stays disabled until a callback runs, so one ID cannot be sent twice at once.
        view.setEnabled(false);
        m_activityPresenter.addMember(info, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.d(TAG, "addMember onSuccess");
                m_activityPresenter.hideProgressBar(true);
                // Cleared only on success; on error the typed ID stays for editing.
                etName.setText("");
                view.setEnabled(true);
            }

            @Override
            public void onError(String error, int errorCode) {
                Logger.d(TAG, "addMember onError code = " + errorCode);

                m_activityPresenter.hideProgressBar(false);

                switch (errorCode) {

                    // -4006 shows no message; only the progress bar and the button state are
                    // restored.
                    case -4006:
                        break;

                    // アプリ側の入力不備に関わるエラー
                    case -5011:					// メンバーページで入力されていない場合
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_member_not_entered));
                        break;

                    case -5010:					// メンバーページですでに追加ずみのIDを入力された場合の処理
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_id_already_added));
                        break;

                    // Unlike the inline input alerts, a member that is not found is reported in a
                    // basic dialog.
                    case -3002:						// メンバーが見つからない場合
                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_member_not_found));
                        break;

                    case -5014:				// メンバーページで自分を登録した場合
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_my_user_id));
                        break;

                    case -5013:					// メンバーページで絵文字等サポート外の文字を入力された場合の処理
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_member_unsupported));
                        break;

                    case -5012:				// メンバーページで入力値を一定数以上入力された場合
                        m_viewOperator.showInputAlert(AppModule.getStr(R.string.error_member_count_over));
                        break;

                    // For example, -9999 shows a dialog built from error_add_member formatted with
                    // that code.
                    default:
                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_add_member, errorCode));
                        break;
                }

                view.setEnabled(true);
            }
        });
    }

    public void setGroupAdapter(Spinner spinner){
        // Read once: the adapter and the listener share this list, so groupNames.get(i) names the
        // row at position i. A later onEvent does not rebuild the spinner.
        final List<String> groupNames = m_memberListInfo.getGroupNameList();
        spinner.setAdapter(new CustomSpinnerAdapter(AppModule.getContext(), R.layout.item_simple_spinner, groupNames));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                Logger.d(TAG, "Spinner item select i = " + String.valueOf(i));
                // Only logs the choice; onClickEnter takes the group key from its caller, not from
                // here.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_select_add_group, groupNames.get(i)), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.d(TAG, "Spinner Nothing selected");
            }
        });
    }

    public void setEditor(EditText etName){
        InputFilter[] filters = new InputFilter[2];
        // LengthFilter caps typing at 47 characters and NoEmojiFilter is added alongside;
        // setFilters replaces earlier filters.
        filters[0] = new InputFilter.LengthFilter(47);
        filters[1] = new NoEmojiFilter();

        etName.setFilters(filters);
    }

    @Subscribe
    public void onEvent(MemberListInfoMonitor memberListInfoMonitor) {
        // Replaces the cached list, so the next onSaveInstanceState saves this one.
        m_memberListInfo = memberListInfoMonitor.memberListInfo;
    }
}
