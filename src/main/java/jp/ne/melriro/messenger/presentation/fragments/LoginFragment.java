/*
 * Drives the login input screen: three TextInputLayout fields (ID, password, name) and a save
 * checkbox whose edit texts are registered with the presenter, plus login, settings, help and log
 * buttons whose taps are logged and forwarded. Input text and any visible error messages survive a
 * temporary teardown. They are written to the Bundle under fixed keys in onSaveInstanceState and
 * read back in onCreateView. setLoginInputInfo then overwrites the fields with stored input for
 * the current connection URL when such input exists. The presenter toggles errors through
 * showInputError and hideInputError, keyed on edit-text resource ids, and startActivityForResult
 * keeps a one-shot callback that onActivityResult runs and then clears.
 */
package jp.ne.melriro.messenger.presentation.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.presentation.bases.BaseFragment;
import jp.ne.melriro.messenger.presentation.presenter.LoginPresenter;
import jp.ne.melriro.messenger.presentation.presenter.StartPresenter;

/**
 * LoginFragmentクラス,ログイン情報入力の画面用Fragmentを生成するクラス(log in 画面)
 */
public class LoginFragment extends BaseFragment<LoginPresenter, StartPresenter> implements LoginPresenter.ViewOperator {

    // ログ出力フラグ
    private static final boolean LOG                = true;
    // ログ用TAG
    private static final String  TAG                = "LoginFragment";

    /**
     * Holds the callback for the pending activity result; it is set in startActivityForResult and
     * reset to null after one delivery, so only the latest request's callback is kept.
     */
    private ActivityCallBack m_activityCallBack = null;

    /**
     * These layouts are cached in onCreateView and used by the save, restore and error methods, so
     * those methods need the view to exist first.
     */
    private TextInputLayout m_tlId;
    private TextInputLayout m_tlPass;
    private TextInputLayout m_tlName;
    private CheckBox        m_cbSave;

    /**
     * Contract for receiving the result of an activity started through
     * startActivityForResult(Intent, int, ActivityCallBack).
     */
    public interface ActivityCallBack{
        public void onActivityResult( int requestCode, int resultCode, Intent data );
    }

    // LoginPresenterを返却する
    @Override
    protected LoginPresenter createPresenter() {
        return new LoginPresenter(this);
    }

    /**
     * This screen has its own layout without the shared action bar setup, so nothing is done here.
     */
    @Override
    public void setTitleBar(String title, int titleGravity, boolean imagePast, int tool_img, int tool_btn, boolean back_visible) {
        // ログインでは使用しない
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // LoginFragmentを画面に表示
        View view = inflater.inflate(R.layout.fragment_login, null );

        // 初期フォーカスをロゴに設定する
        View view_logo = view.findViewById(R.id.logo);
        // Focus goes to the logo so that none of the input fields holds focus when the screen
        // opens.
        view_logo.requestFocus();

        m_tlId = view.findViewById(R.id.login_id_text_input);
        // The presenter receives each inner edit text, found by id inside its TextInputLayout.
        m_presenter.setEditor(m_tlId.findViewById(R.id.login_id));

        m_tlPass = view.findViewById(R.id.login_pass_text_input);
        m_presenter.setEditor(m_tlPass.findViewById(R.id.login_pass));

        m_tlName = view.findViewById(R.id.login_name_text_input);
        m_presenter.setEditor(m_tlName.findViewById(R.id.login_name));

        m_cbSave = view.findViewById(R.id.login_saved_check);
        // Starts unchecked; restored state or stored input below may check it.
        m_cbSave.setChecked(false);

        // 入力情報の保存可否チェックボックスタップ
        m_cbSave.setOnClickListener((View v) -> {
            // ログ出力
            if(LOG){
                // The click listener runs after CompoundButton has toggled the state, so isChecked
                // here gives the new state that gets logged.
                String strOnOff = getString(R.string.log_value_off);
                if(((CheckBox)v).isChecked()) {
                    strOnOff = getString(R.string.log_value_on);
                }
                String strLog = getString(R.string.log_check_login_info_save, strOnOff);
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, strLog, false);
            }
        });

        // ログインボタンタップ
        View vLoginBtn = view.findViewById(R.id.login_button);
        // Text of all three fields and the checkbox state are read at tap time, not cached, and
        // passed with the root view to the presenter.
        vLoginBtn.setOnClickListener((View v) ->
            m_presenter.onLoginButtonTapped(view, m_tlId.getEditText().getText().toString(),
                                            m_tlPass.getEditText().getText().toString(),
                                            m_tlName.getEditText().getText().toString(),
                                            m_cbSave.isChecked())
        );


        // ログイン画面の設定ボタン押下
        View vLoginSettingBtn = view.findViewById(R.id.login_setting_button);
        vLoginSettingBtn.setOnClickListener((View v) -> {
            // ログ出力
            if(LOG){
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_login_setting_btn_tapped), false);
            }
            // The settings, help and log buttons all call this same presenter method with the
            // tapped view, so the presenter must tell them apart by that view.
            m_presenter.onToolButtonPressed(v);
        });

        // オンラインヘルプボタン押下
        View vOnlineHelpBtn = view.findViewById(R.id.online_help_button);
        vOnlineHelpBtn.setOnClickListener((View v) -> {
            // ログ出力
            if(LOG){
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_help_btn_tapped), false);
            }
            m_presenter.onToolButtonPressed(v);
        });

        // ログボタン押下
        View vLogBtn = view.findViewById(R.id.log_button);
        vLogBtn.setOnClickListener((View v) -> {
            // ログ出力
            if(LOG){
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, getString(R.string.log_log_btn_tapped), false);
            }
            m_presenter.onToolButtonPressed(v);
        });

        // 下部にバージョン情報を表示
        TextView tv_version = view.findViewById(R.id.version_text);
        tv_version.setText(AppModule.getVersionName());

        // 各EditTiextにデータを復旧
        if (savedInstanceState != null) {

            // ID
            String id = savedInstanceState.getString("inputId");
            // TextUtils.isEmpty treats null and "" alike, so a missing key leaves the field as
            // inflated.
            if (!TextUtils.isEmpty(id)) {
                m_tlId.getEditText().setText(id);
            }
            String id_err = savedInstanceState.getString("inputIdErr");
            if (!TextUtils.isEmpty(id_err)) {
                // Restored through the same method the presenter uses, so the error display is
                // enabled again along with the message.
                showInputError(R.id.login_id, id_err);
            }

            // パスワード
            String pass = savedInstanceState.getString("inputPass");
            if (!TextUtils.isEmpty(pass)) {
                m_tlPass.getEditText().setText(pass);
            }
            String pass_err = savedInstanceState.getString("inputPassErr");
            if (!TextUtils.isEmpty(pass_err)) {
                showInputError(R.id.login_pass, pass_err);
            }

            // 名前
            String name = savedInstanceState.getString("inputName");
            if (!TextUtils.isEmpty(name)) {
                m_tlName.getEditText().setText(name);
            }
            String name_err = savedInstanceState.getString("inputNameErr");
            if (!TextUtils.isEmpty(name_err)) {
                showInputError(R.id.login_name, name_err);
            }

            // 保存チェック
            String check_save = savedInstanceState.getString("checkSave");
            if (!TextUtils.isEmpty(check_save)) {
                // Saved as the text of a boolean; Boolean.valueOf returns true only for "true",
                // ignoring case, and false for anything else.
                m_cbSave.setChecked(Boolean.valueOf(check_save));
            }
        }

        // This runs after restoring, so when stored input exists for the current URL it replaces
        // the restored text and clears the restored errors.
        setLoginInputInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is dropped from all three fields each time the screen resumes, not only on first
        // display.
        m_tlId.clearFocus();
        m_tlName.clearFocus();
        m_tlPass.clearFocus();
    }


    /**
     * 画面回転時など、一時的に画面が破棄される場合に各EditText情報を保存
     * @param outState ログイン情報等
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // ログインID情報
        outState.putString("inputId", m_tlId.getEditText().getText()
                                            .toString());
        // ログインIDエラー情報
        if (m_tlId.isErrorEnabled() && m_tlId.getError() != null) {
            // The message is kept only while error display is enabled; hideInputError disables
            // display but leaves the message set, so without the isErrorEnabled check a hidden
            // error would come back on restore.
            outState.putString("inputIdErr", m_tlId.getError()
                                                   .toString());
        } else {
            // A null entry makes the restore step's isEmpty check skip this error.
            outState.putString("inputIdErr", null);
        }

        // ログインパスワード情報
        outState.putString("inputPass", m_tlPass.getEditText().getText()
                                                .toString());
        // ログインパスワードエラー情報
        if (m_tlPass.isErrorEnabled() && m_tlPass.getError() != null) {
            outState.putString("inputPassErr", m_tlPass.getError()
                                                       .toString());
        } else {
            outState.putString("inputPassErr", null);
        }

        // ログイン名前情報
        outState.putString("inputName", m_tlName.getEditText().getText()
                                                .toString());
        // ログイン名前エラー情報
        if (m_tlName.isErrorEnabled() && m_tlName.getError() != null) {
            outState.putString("inputNameErr", m_tlName.getError()
                                                       .toString());
        } else {
            outState.putString("inputNameErr", null);
        }

        // 保存チェック状態
        outState.putString("checkSave", String.valueOf(m_cbSave.isChecked()));

        super.onSaveInstanceState(outState);
    }


    /**
     * 入力エラーを表示
     *
     * @param resId 対象のEditTextのリソースID
     * @param str 表示するエラー文字列
     */
    @Override
    public void showInputError(int resId, String str) {
        // A resource id other than the three field ids is ignored.
        if (resId == R.id.login_id) {
            // ログインID情報の場合
            m_tlId.setErrorEnabled(true);
            m_tlId.setError(str);
        } else if (resId == R.id.login_pass) {
            // ログインパスワード情報の場合
            m_tlPass.setErrorEnabled(true);
            m_tlPass.setError(str);
        } else if (resId == R.id.login_name) {
            // ログイン名前情報の場合
            m_tlName.setErrorEnabled(true);
            m_tlName.setError(str);
        }
    }

    /**
     * 入力エラーをクリア
     *
     * @param resId 対象のEditTextのリソースID
     */
    @Override
    public void hideInputError(int resId) {
        // Only the error display is turned off; the message text stays set on the layout.
        if (resId == R.id.login_id) {
            // ログインID情報の場合
            m_tlId.setErrorEnabled(false);
        } else if (resId == R.id.login_pass) {
            // ログインパスワード情報の場合
            m_tlPass.setErrorEnabled(false);
        } else if (resId == R.id.login_name) {
            // ログイン名前情報の場合
            m_tlName.setErrorEnabled(false);
        }
    }


    /**
     * 保存済みのログイン入力情報をEditTextに設定
     */
    @Override
    public void setLoginInputInfo() {
        // 現在選択されている接続先の情報を読み込む
        RepositoryManager rpManager = new RepositoryManager(AppModule.getContext(), null);
        // The URL of the currently selected connection is the key into the stored input map.
        String url = rpManager.loadLoginData()
                              .getUrl();

        // 接続先が無ければ何もしない
        if (TextUtils.isEmpty(url)) {
            // With no connection selected, the fields keep whatever text they already have.
            return;
        }

        // 保存されている入力情報を読み込む
        Map<String, LoginInputInfo> input_info_map = rpManager.loadLoginInputInfo();

        // 入力情報がある場合の処理
        if(input_info_map != null) {
            // 現在選択されている接続先の入力情報を取得する
            LoginInputInfo input_info = input_info_map.get(url);

            // 入力情報がある場合の処理
            if (input_info != null) {
                // Errors are cleared first so old messages do not sit beside the stored values.
                hideInputError(R.id.login_id);
                hideInputError(R.id.login_pass);
                hideInputError(R.id.login_name);

                m_tlId.getEditText()
                      .setText(input_info.getId());
                m_tlPass.getEditText()
                        .setText(input_info.getPassword());
                m_tlName.getEditText()
                        .setText(input_info.getName());
                // The saved flag restores the checkbox along with the text.
                m_cbSave.setChecked(input_info.isSaved());

                m_tlId.clearFocus();
                m_tlPass.clearFocus();
                m_tlName.clearFocus();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent cIntent, int iRequestCode, ActivityCallBack callBack){
        // The callback is stored before starting; a second call before a result arrives replaces
        // the first callback.
        m_activityCallBack = callBack;
        // This two-argument call resolves to Fragment's own startActivityForResult, not to this
        // three-argument overload, so it does not recurse.
        this.startActivityForResult(cIntent, iRequestCode);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ){
        // A result that arrives with no callback pending is dropped, and super is not called.
        if( m_activityCallBack != null ){
            m_activityCallBack.onActivityResult(requestCode, resultCode, data);
            m_activityCallBack = null;
        }
    }
}
