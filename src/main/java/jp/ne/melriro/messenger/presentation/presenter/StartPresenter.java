/*
 * Runs the start activity: onCreate either resumes a saved session straight into MainActivity, or
 * shows the login fragment and any logout reason carried by the launching intent. As
 * StartActivityPresenter it is the channel fragment presenters use for login, URL change, dialogs,
 * keyboard and screen switching, mostly forwarding to the ViewOperator. m_subScreenTag records the
 * last sub screen opened through switchScreen, and m_permissionCallBack holds one pending
 * permission request until its result arrives. m_loginUseCase is created in onCreate, so every
 * method that uses it needs onCreate to have run.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baoyz.actionsheet.ActionSheet;

import java.util.ArrayList;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInputInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.IntentUtils;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.bases.BaseActivity;
import jp.ne.melriro.messenger.presentation.bases.BaseActivityPresenter;
import jp.ne.melriro.messenger.presentation.fragments.HelpFragment;
import jp.ne.melriro.messenger.presentation.fragments.LogListFragment;
import jp.ne.melriro.messenger.presentation.fragments.LogSettingFragment;
import jp.ne.melriro.messenger.presentation.fragments.LoginFragment;
import jp.ne.melriro.messenger.presentation.fragments.LoginSettingFragment;

/**
 * 起動画面表示用のプレゼンタクラス
 */
public class StartPresenter extends BaseActivityPresenter<StartPresenter.ViewOperator> implements StartActivityPresenter {

    public interface ViewOperator extends BaseActivityPresenter.ViewOperator {
        void switchActivity(String activityName, Intent intent);
        void switchSplash(boolean isShow);
        void switchMainContent(Fragment fragment, String tag);
        void switchSubContent(Fragment fragment, String tag);
        void closeSubContent(String callerTag);
        void showDialog(String title, String[] items, int selectedItemIndex, boolean cancelable, DialogInterface.OnClickListener callback);
    }

    private static final String TAG = "StartPresenter";
    private static final boolean LOG = true;

    /**
     * サブ画面のTag (log_list の戻り先)
     */
    private String m_subScreenTag = null;

    private LoginUseCase m_loginUseCase;
    /**
     * Only the latest request's callback is kept; onRequestPermissionsResult calls it and then
     * drops it.
     */
    private BaseActivity.PermissionCallBack m_permissionCallBack;

    public StartPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onCreate(Intent intent, Bundle savedInstanceState) {
        super.onCreate(intent, savedInstanceState);
        // Created before the restore check, so it exists even when the activity is recreated and
        // returns early below.
        m_loginUseCase = new LoginUseCase(AppModule.getContext().getApplicationContext(), null);

        // 再生成時は画面が復元される
        if (savedInstanceState != null) {
            return;
        }

        // 保存されたセッションがあれば同期してメイン画面へ
        if (m_loginUseCase.isLogin()) {
            if (LOG) Logger.d(TAG, "onCreate 保存セッションで再開");
            switchMainActivity(1);
            return;
        }

        // Reached only with no saved state and no saved session: the login fragment is shown, then
        // any logout reason from the launching intent.
        m_viewOperator.switchSplash(false);
        switchScreen("login");
        showLogoutReason(intent);
    }

    /**
     * Fragmentが閉じられたときに呼び出される
     *
     * @param screenTag 対象のTag名
     */
    public void onCloseContent(String screenTag) {
        if (LOG) Logger.d(TAG, "onCloseContent tag = " + screenTag);
        // Only the tag recorded by switchScreen is cleared. After log_setting then log_list,
        // closing log_list keeps log_setting as the sub screen, and closing log_setting sets it
        // back to null. screenTag must not be null.
        if (screenTag.equals(m_subScreenTag)) {
            m_subScreenTag = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (m_permissionCallBack != null) {
            // Each permission is reported separately, and a result of 0 is
            // PackageManager.PERMISSION_GRANTED, so any other value reports false. Both arrays are
            // read at the same index and must have equal length.
            for (int index = 0; index < permissions.length; index++) {
                m_permissionCallBack.onChangeApproved(requestCode, permissions[index], grantResults[index] == 0);
            }
            // Cleared after use, so a later result with no pending request is ignored.
            m_permissionCallBack = null;
        }
    }

    @Override
    public void login(LoginInputInfo loginInputInfo, LoginUseCase.LoginCallback callback) {
        // Every outcome below hides this progress bar before anything else happens.
        m_viewOperator.showProgressBar();
        m_loginUseCase.login(loginInputInfo.getId(), loginInputInfo.getPassword(), loginInputInfo.getName(),
                             loginInputInfo.isSaved(), new LoginUseCase.LoginCallback() {
            @Override
            public void onInputError(int errCode) {
                m_viewOperator.hideProgressBar(false);
                callback.onInputError(errCode);
            }

            @Override
            public void onLoginError(int errCode) {
                m_viewOperator.hideProgressBar(false);
                callback.onLoginError(errCode);
            }

            @Override
            public void onLoginSuccess(LoginInfo loginInfo) {
                Logger.d(TAG, "login onLoginSuccess");
                m_viewOperator.hideProgressBar(false);
                // Success is not forwarded to callback; the screen leaves for MainActivity with
                // launch mode 0 instead.
                switchMainActivity(0);
            }
        });
    }

    @Override
    public void changeAccessUrl(String url, LoginUseCase.SendCallback callback) {
        m_loginUseCase.changeAccessUrl(url, callback);
    }

    @Override
    public void showDialog(String title, String[] strItems, int selectedIndex, boolean isCancelable, DialogInterface.OnClickListener clickListener) {
        m_viewOperator.showDialog(title, strItems, selectedIndex, isCancelable, clickListener);
    }

    @Override
    public void showKeyboard(View view) {
        m_viewOperator.showKeyboard(view);
    }

    @Override
    public void hideKeyboard(View view) {
        m_viewOperator.hideKeyboard(view);
    }

    @Override
    public void showBasicToast(String message) {
        m_viewOperator.showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showBasicAlert(String message) {
        // An alert with only an OK button and no listeners; both trailing flags are false, where
        // showAlertDialog below passes true.
        m_viewOperator.showAlertDialog(null, message, AppModule.getStr(R.string.button_ok), null, null, null, false, false);
    }

    @Override
    public void saveClipboard(String label, String value) {
        m_viewOperator.saveClipboard(label, value);
    }

    @Override
    public void switchScreen(String screenTag) {
        Bundle bundle = new Bundle();
        // Cases that break record screenTag as the current sub screen at the end. "login" replaces
        // the main content, and "log_list" keeps the previous sub screen as its back target, so
        // both return without touching m_subScreenTag. Unknown tags do nothing.
        switch (screenTag) {
            case "login":           // ログイン画面
                m_viewOperator.switchMainContent(new LoginFragment(), screenTag);
                return;

            case "login_setting":   // 接続先設定画面
                m_viewOperator.switchSubContent(new LoginSettingFragment(), screenTag);
                break;

            case "log_setting":     // ログ設定画面
                m_viewOperator.switchSubContent(new LogSettingFragment(), screenTag);
                break;

            case "log_list":        // ログ一覧画面
                LogListFragment logListFragment = new LogListFragment();
                // 戻り先として現在のサブ画面Tagを保持したままにする
                bundle.putString("back_screen", m_subScreenTag);
                logListFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(logListFragment, screenTag);
                return;

            case "help":            // 使い方画面
                HelpFragment helpFragment = new HelpFragment();
                // The help screen gets the use case's login info, serialised into its arguments.
                bundle.putSerializable("login_info", m_loginUseCase.getLoginInfo());
                helpFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(helpFragment, screenTag);
                break;

            default:
                return;
        }

        m_subScreenTag = screenTag;
    }

    @Override
    public void closeScreen(String closingTag) {
        m_viewOperator.closeSubContent(closingTag);
    }

    @Override
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        m_viewOperator.showAlertDialog(title, message, AppModule.getStr(R.string.button_ok), positiveListener, AppModule.getStr(R.string.button_cancel), negativeListener, true, true);
    }

    @Override
    public void showActionSheet(String title, String[] items, ActionSheet.ActionSheetListener listener) {
        m_viewOperator.showActionSheet(title, items, listener);
    }

    @Override
    public void showProgressBar() {
        m_viewOperator.showProgressBar();
    }

    @Override
    public void hideProgressBar(boolean shouldCallFinish) {
        m_viewOperator.hideProgressBar(shouldCallFinish);
    }

    @Override
    public void requestPermission(ArrayList<String> permissions, int requestCode, BaseActivity.PermissionCallBack callBack) {
        // Stored before the request is made, so the result arriving later can find it.
        m_permissionCallBack = callBack;
        m_viewOperator.requestPermission(permissions, requestCode, callBack);
    }

    /**
     * メインアクティビティへ遷移 (0: ログイン, 1: 同期)
     */
    private void switchMainActivity(int launchMode) {
        Intent intent = new Intent(AppModule.getContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("launch_mode", launchMode);
        m_viewOperator.switchActivity("main", intent);
    }

    /**
     * セッション終了で戻された理由を表示 (同じ通知は一度だけ)
     */
    private void showLogoutReason(Intent intent) {
        long timeStamp = IntentUtils.checkTimeStamp(intent);
        // The timestamp identifies the intent: one whose timestamp equals the last value stored in
        // AppModule shows nothing again. It is stored before the launch mode is checked, so
        // intents without a reason are marked as handled too.
        if (timeStamp == AppModule.getIntentTimeStamp()) {
            return;
        }
        AppModule.setIntentTimeStamp(timeStamp);

        int errorCode = IntentUtils.checkErrorCode(intent);
        // Modes 3 and 8 put the intent's error code into the message, 6 and 7 use fixed text, and
        // any other mode shows nothing.
        switch (IntentUtils.checkLaunchMode(intent)) {
            case 3:     // エラー
                showBasicAlert(AppModule.getStr(R.string.error_session, errorCode));
                break;

            case 6:     // ID重複ログイン
                showBasicAlert(AppModule.getStr(R.string.error_id_robbed));
                break;

            case 7:     // タイムアウト
                showBasicAlert(AppModule.getStr(R.string.error_session_timeout));
                break;

            case 8:     // 強制ログオフ
                showBasicAlert(AppModule.getStr(R.string.error_logoff, errorCode));
                break;

            default:
                break;
        }
    }
}
