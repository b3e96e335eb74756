/*
 * Loads an online help page into a WebView, using a URL built from the login info, and shows an
 * error view instead when the app is in beta mode or no login info is held. Login info first comes
 * from the fragment's bundle. It is replaced, and the page reloaded, whenever a LoginInfoMonitor
 * event arrives while the screen is resumed. The WebView stored by initializeWebView must be set
 * before any load gets past both checks in loadOnlineHelp.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import jp.ne.melriro.messenger.presentation.bases.BaseActivityPresenter;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.LoginInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * オンラインヘルプページの表示処理を委譲するPresenter.
 */
public class HelpPresenter extends BaseFragmentPresenter<HelpPresenter.ViewOperator, BaseActivityPresenter> {
    /** ログ出力 */
    private static final boolean LOG = true;
    /** TAG */
    private static final String TAG = "HelpPresenter";
    /** ログイン情報 */
    private LoginInfo m_loginInfo;
    /**
     * Set by initializeWebView; loadOnlineHelp calls loadUrl on it only after the beta and login
     * checks pass.
     */
    private WebView m_webView;

    /**
     * コンストラクタ
     * @param viewOperator ViewOperator
     */
    public HelpPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    /**
     * Registration is tied to resume, so LoginInfoMonitor events reach this presenter only while
     * the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // EventBusに登録
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters before calling super, mirroring onResume, so each register has a matching
     * unregister.
     */
    @Override
    protected void onPause() {
        // EventBus登録を外す
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroyView() {
        // プログレスバーを非表示
        m_activityPresenter.hideProgressBar(false);
        super.onDestroyView();
    }

    /**
     * getSerializable gives null when the key is absent, which loadOnlineHelp then reports as an
     * error instead of loading.
     */
    @Override
    public void loadBundleData(Bundle bundle) {
        // ログイン情報の取得
        m_loginInfo = (LoginInfo) bundle.getSerializable("login_info");
    }

    /**
     * WebViewの初期化を実行します.
     * @param webView WebView
     */
    public void initializeWebView(WebView webView) {
        m_webView = webView;
        // Loads at once, so the page (or an error) appears as soon as the WebView is attached.
        loadOnlineHelp();
    }

    /**
     * リトライボタンがタップされた時の設定
     * @param view 押されたView
     */
    public void onRetryTapped(View view) {
        // Retry reruns the same checks, so while login info is still null the same error simply
        // shows again.
        loadOnlineHelp();
    }

    /**
     * 戻るボタンがタップされた時の処理
     * @param view 押されたView
     */
    public void onBackBtnTapped(View view) {
        m_activityPresenter.closeScreen("help");
    }

    /**
     * LoginInfoMonitorをEventBusで取得します.
     * @param monitor LoginInfoMonitor
     */
    @Subscribe
    public void onEvent(LoginInfoMonitor monitor) {
        // A login info that arrives while the screen is open replaces the held one and reloads, so
        // an earlier error is cleared by a successful load.
        m_loginInfo = monitor.loginInfo;
        loadOnlineHelp();
    }

    // Privateメソッド.

    /**
     * オンラインヘルプを表示します.
     */
    private void loadOnlineHelp() {
        // 現在準備中かどうかチェック.
        if (AppModule.isBeta()) {
            // 準備中とする.
            m_viewOperator.showError("ヘルプは現在準備中です...");
            // The beta check comes first, so in beta mode even valid login info never loads a
            // page.
            return;
        }

        // ログイン情報をチェック.
        if (m_loginInfo == null) {
            // Formats the error_web_load string with the code -4001.
            m_viewOperator.showError(AppModule.getStr(R.string.error_web_load, -4001));
            return;
        }
        // Hides any earlier error before loading so it does not stay over the page.
        m_viewOperator.hideError();
        String url = RequestUtils.makeOnlineHelpRequest(m_loginInfo.getUrl());
        m_webView.loadUrl(url);
    }

    /**
     * HelpPresenterのために通信中のFragmentが実装するメソッドの委譲を提示します.
     */
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        /**
         * エラー画面を表示する.
         * @param message 表示するエラーメッセージ
         */
        void showError(String message);
        /**
         * エラー画面を非表示にします.
         */
        void hideError();
    }
}
