/*
 * Drives the login fragment: it sets the input filters, clears old field errors and hands id,
 * password, name and the save flag to the activity presenter's login. It then maps the callback's
 * error codes back onto one of the three fields, or onto an alert. While resumed it is registered
 * on the default EventBus, so a change of connection URL reloads the saved input for that URL.
 * Tool buttons only forward a screen tag to the activity presenter's switchScreen.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.fragments.LoginFragment;
import jp.ne.melriro.messenger.presentation.monitor.UrlEventMonitor;
import jp.ne.melriro.messenger.presentation.widget.NoEmojiFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * ログイン画面を委譲するPresenter.
 */
public class LoginPresenter extends BaseFragmentPresenter<LoginPresenter.ViewOperator, StartActivityPresenter> {

    /**
     * Calls back into the fragment; the resId values used below are the view ids R.id.login_id,
     * login_pass and login_name.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void showInputError(int resId, String str);
        void hideInputError(int resId);
        void setLoginInputInfo();
        void startActivityForResult(Intent intent, int requestCode, LoginFragment.ActivityCallBack callBack);
    }

    private static final boolean LOG = true;
    private static final String TAG = "LoginPresenter";

    public LoginPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The @Subscribe method is not sticky, so URL events reach onEvent only between this
        // register and the unregister in onPause; events posted while paused are not delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before the base pause runs, so each register has one matching unregister;
        // EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * This screen reads no arguments.
     */
    @Override
    public void loadBundleData(Bundle bundle) {}

    /**
     * 47文字まで、絵文字なし
     */
    public void setEditor(EditText editText) {
        // setFilters replaces any filters the EditText already had, such as a maxLength from the
        // layout, with exactly these two. A 48th character is cut by LengthFilter(47), and an
        // insertion that PresenceUtils.isEmoji flags is dropped whole by NoEmojiFilter.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(47);
        filters[1] = new NoEmojiFilter();

        editText.setFilters(filters);
    }

    /**
     * ログインボタンがタップされた時の処理
     */
    public void onLoginButtonTapped(View view, String id, String pass, String name, boolean isSave) {
        // Errors from a previous attempt are cleared first, so afterwards only the field named by
        // the new error code, if any, is marked.
        m_viewOperator.hideInputError(R.id.login_id);
        m_viewOperator.hideInputError(R.id.login_pass);
        m_viewOperator.hideInputError(R.id.login_name);
        m_activityPresenter.hideKeyboard(view);

        // The activity presenter runs the login and reports through this callback; with
        // StartPresenter as the activity presenter, success moves to MainActivity there and this
        // onLoginSuccess is not called.
        m_activityPresenter.login(new LoginInputInfo(id, pass, name, isSave), new LoginUseCase.LoginCallback() {
            @Override
            public void onInputError(int errCode) {
                Logger.d(TAG, "login onInputError code = " + errCode);
                // Each field gets three consecutive codes in the order empty, too long,
                // unsupported, so -5005 is the password's second case. Codes outside -5001 to
                // -5009 fall to default and mark nothing.
                switch (errCode) {
                    case -5001:     // ID未入力
                        m_viewOperator.showInputError(R.id.login_id, AppModule.getStr(R.string.error_input_empty));
                        break;
                    case -5002:     // ID文字数超過
                        m_viewOperator.showInputError(R.id.login_id, AppModule.getStr(R.string.error_input_count_over));
                        break;
                    case -5003:     // ID使用不可文字
                        m_viewOperator.showInputError(R.id.login_id, AppModule.getStr(R.string.error_input_unsupported));
                        break;
                    case -5004:     // パスワード未入力
                        m_viewOperator.showInputError(R.id.login_pass, AppModule.getStr(R.string.error_input_empty));
                        break;
                    case -5005:     // パスワード文字数超過
                        m_viewOperator.showInputError(R.id.login_pass, AppModule.getStr(R.string.error_input_count_over));
                        break;
                    case -5006:     // パスワード使用不可文字
                        m_viewOperator.showInputError(R.id.login_pass, AppModule.getStr(R.string.error_input_unsupported));
                        break;
                    case -5007:     // 名前未入力
                        m_viewOperator.showInputError(R.id.login_name, AppModule.getStr(R.string.error_input_empty));
                        break;
                    case -5008:     // 名前文字数超過
                        m_viewOperator.showInputError(R.id.login_name, AppModule.getStr(R.string.error_input_count_over));
                        break;
                    case -5009:     // 名前使用不可文字
                        m_viewOperator.showInputError(R.id.login_name, AppModule.getStr(R.string.error_input_unsupported));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoginError(int errCode) {
                Logger.d(TAG, "login onLoginError code = " + errCode);
                // The code is a format argument of R.string.error_login, so it appears in the
                // alert text.
                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_login, errCode));
            }

            @Override
            public void onLoginSuccess(LoginInfo loginInfo) {
                Logger.d(TAG, "login onLoginSuccess");
            }
        });
    }

    /**
     * 接続先設定・ヘルプ・ログボタンが押された時の処理
     */
    public void onToolButtonPressed(View view) {
        // The tags must equal case labels in the activity presenter's switchScreen; view ids not
        // listed here do nothing.
        switch (view.getId()) {
            case R.id.login_setting_button:
                m_activityPresenter.switchScreen("login_setting");
                break;
            case R.id.online_help_button:
                m_activityPresenter.switchScreen("help");
                break;
            case R.id.log_button:
                m_activityPresenter.switchScreen("log_setting");
                break;
            default:
                break;
        }
    }

    /**
     * 接続先が変わったら、その接続先の保存済み入力情報を表示する
     */
    @Subscribe
    public void onEvent(UrlEventMonitor monitor) {
        if (LOG) Logger.d(TAG, "onEvent url = " + monitor.getUrl());
        // The event's URL is only logged; the fragment reloads the saved input itself.
        m_viewOperator.setLoginInputInfo();
    }
}
