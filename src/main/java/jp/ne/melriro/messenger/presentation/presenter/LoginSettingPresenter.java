/*
 * Backs the connection-target screen. initialize marks the saved URL's cell and watches the URL
 * field, a cell tap moves the mark, and Done sends the chosen URL to the activity presenter's
 * changeAccessUrl. The selection lives only in m_checkId, and the URL field is read only when the
 * intranet cell is chosen. initialize must run before Done or Back, which both use m_etUrl.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;

/**
 * 接続先設定画面を委譲するPresenter.
 */
public class LoginSettingPresenter extends BaseFragmentPresenter<LoginSettingPresenter.ViewOperator, StartActivityPresenter> {

    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        void showCheckMark(int id);
        void changeEnterState(boolean bEnable);
    }

    private static final boolean LOG = true;
    private static final String TAG = "LoginSettingPresenter";

    /** 選択中の接続先のチェックマークID */
    private int m_checkId;
    /**
     * Set by initialize. Done reads the typed URL from it, and both Done and Back hide the
     * keyboard with it.
     */
    private EditText m_etUrl;

    public LoginSettingPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    /**
     * This screen reads no arguments.
     */
    @Override
    public void loadBundleData(Bundle bundle) {}

    /**
     * 現在の接続先にチェックを入れ、URL入力欄を監視する
     */
    public void initialize(EditText etUrl) {
        m_etUrl = etUrl;
        String url = new RepositoryManager(AppModule.getContext(), null).loadLoginData().getUrl();
        // Matching is by exact string. The entry URL is recognised only when R.bool.ENTRY is true;
        // otherwise that URL falls to the intranet case and is shown in the text field. Only the
        // intranet case prefills the field.
        if (url.equals(AppModule.getStr(R.string.default_url))) {
            m_checkId = R.id.asp_check;
        } else if (AppModule.getBool(R.bool.ENTRY) && url.equals(AppModule.getStr(R.string.entry_url))) {
            m_checkId = R.id.entry_check;
        } else {
            m_checkId = R.id.intra_check;
            etUrl.setText(url);
        }
        m_viewOperator.showCheckMark(m_checkId);

        // Any text change, even one that restores the original URL, enables Done. The setText
        // above runs before this watcher is added, so prefilling does not enable it.
        etUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                m_viewOperator.changeEnterState(true);
            }
        });
    }

    /**
     * 接続先のセルがタップされた時の処理
     */
    public void onCellChanged(View view) {
        switch (view.getId()) {
            case R.id.service_cell_asp:
                m_checkId = R.id.asp_check;
                break;
            case R.id.service_cell_entry:
                m_checkId = R.id.entry_check;
                break;
            case R.id.service_cell_intra:
                m_checkId = R.id.intra_check;
                break;
            default:
                // Ids of other views return before showCheckMark, leaving the mark and the Done
                // state unchanged.
                return;
        }
        m_viewOperator.showCheckMark(m_checkId);
        m_viewOperator.changeEnterState(true);
    }

    /**
     * 完了ボタンがタップされた時の処理
     */
    public void onClickDone(View view) {
        String url;
        if (m_checkId == R.id.asp_check) {
            url = AppModule.getStr(R.string.default_url);
        } else if (m_checkId == R.id.entry_check) {
            url = AppModule.getStr(R.string.entry_url);
        } else {
            // The text is used as typed, with no trimming or checks here.
            url = m_etUrl.getText().toString();
        }

        m_activityPresenter.hideKeyboard(m_etUrl);
        m_activityPresenter.showProgressBar();
        // The button stays disabled until the request ends; onError enables it again, while
        // onSuccess closes the screen instead.
        view.setEnabled(false);
        m_activityPresenter.changeAccessUrl(url, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String tag) {
                Logger.d(TAG, "changeAccessUrl onSuccess url = " + url);
                m_activityPresenter.hideProgressBar(false);
                m_activityPresenter.closeScreen("login_setting");
            }

            @Override
            public void onError(String tag, int errorCode) {
                Logger.d(TAG, "changeAccessUrl onError code = " + errorCode);
                m_activityPresenter.hideProgressBar(false);
                view.setEnabled(true);
                m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_access_url, errorCode));
            }
        });
    }

    /**
     * 戻るボタンがタップされた時の処理
     */
    public void onBackBtnTapped(View view) {
        m_activityPresenter.hideKeyboard(m_etUrl);
        m_activityPresenter.closeScreen("login_setting");
    }
}
