/*
 * Runs the "other" menu screen: it shows or hides the schedule cell from stored related-login data
 * and routes each cell tap to the conference room list, the schedule app, settings, help or
 * logout. The login info in m_loginInfo comes from the argument bundle, is written back on state
 * save, and is replaced by each LoginInfoMonitor event received between onResume and onPause. Help
 * in non-beta builds is a chain of callbacks. The user first picks a save location with a
 * create-document picker. The online help PDF is then downloaded to that location and opened in an
 * external viewer.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.usecases.FileDownloadUseCase;
import jp.ne.melriro.messenger.domain.usecases.LiveOnLinkageUseCase;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.RequestUtils;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.fragments.OtherFragment;
import jp.ne.melriro.messenger.presentation.monitor.LoginInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OtherPresenter extends BaseFragmentPresenter<OtherPresenter.ViewOperator, MainActivityPresenter> {
    private static final String TAG = OtherPresenter.class.getSimpleName();
    private static final boolean LOG = true;

    public OtherPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        // A null map, or any SCHEDULEMODE value other than exactly "Y" (including a missing key),
        // hides the schedule cell with GONE, so the cell takes no space in the list.
        RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
        Map<String, String> relatedLoginMap = repositoryManager.loadRelatedLoginData();
        if (relatedLoginMap != null && "Y".equals(relatedLoginMap.get("SCHEDULEMODE"))) {
            // スケジュールアプリを利用する場合
            view.findViewById(R.id.other_cell_schedule).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.other_cell_schedule).setVisibility(View.GONE);
        }

        // The schedule cell's visibility is settled before the base class handles the created
        // view.
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps EventBus registration to the visible
        // period; EventBus throws if the same subscriber registers twice without unregistering, so
        // the two calls must stay paired.
        super.onResume();

        // EventBus登録
        EventBus.getDefault().register(this);
    }

    /**
     * Writes under "login_info", the key loadBundleData reads, so a restored bundle brings back
     * the same login info.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // データ保持
        outState.putSerializable("login_info", m_loginInfo);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // EventBus登録解除
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    /**
     * If the bundle has no "login_info", m_loginInfo becomes null; the help path then shows an
     * error alert instead of downloading.
     */
    @Override
    public void loadBundleData(Bundle bundle) {
        // 引数の取得
        m_loginInfo = (LoginInfo) bundle.getSerializable("login_info");
    }

    /**
     * Dispatches on the tapped cell's view id, and ids not listed are ignored. Cells that start an
     * asynchronous request are made unclickable until their callback runs, so repeated taps cannot
     * start a second request.
     */
    public void onCellClick(View view) {
        int id = view.getId();

        // Created on every tap, though only the conference room and schedule cases use it.
        LiveOnLinkageUseCase loluc = new LiveOnLinkageUseCase();

        switch (id) {
            // 会議室
            case R.id.other_cell_conference_list: {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_membership), false);
                view.setClickable(false);

                // 会議室リストを表示する
                loluc.showConfRoomList(m_loginInfo, new LiveOnLinkageUseCase.AccessResponse() {
                    @Override
                    public void onSuccess(Uri url) {
                        Logger.d(TAG, "showConfRoomList onSuccess");
                        view.setClickable(true);
                    }

                    @Override
                    public void onError(int statusCode) {
                        Logger.d(TAG, "showConfRoomList onError code = " + statusCode);
                        // Any failure to reach the collaboration app shows the same alert naming
                        // that app; the status code is only logged.
                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_no_collabo_app, AppModule.getStr(R.string.collabo_app_name)));
                        view.setClickable(true);
                    }
                });
                break;
            }

            // スケジュール
            case R.id.other_cell_schedule: {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_schedule), false);
                // Stays unclickable until showSchedule reports success or failure.
                view.setClickable(false);

                // スケジュールアプリを起動する
                loluc.showSchedule(m_loginInfo, new LiveOnLinkageUseCase.AccessResponse() {
                    @Override
                    public void onSuccess(Uri url) {
                        Logger.d(TAG, "showConfRoomList onSuccess");
                        view.setClickable(true);
                    }

                    @Override
                    public void onError(int statusCode) {
                        Logger.d(TAG, "shoSchedule onError code = " + statusCode);
                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_no_collabo_app, AppModule.getStr(R.string.collabo_app_name)));
                        view.setClickable(true);
                    }
                });
                break;
            }

            // 設定
            case R.id.other_cell_settings: {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_setting), false);
                m_activityPresenter.switchScreen("setting");
                break;
            }

            // ヘルプ
            case R.id.other_cell_help: {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_help), false);

                // Beta builds switch to the in-app help screen; other builds download the help PDF
                // and open it in a viewer.
                if (AppModule.isBeta()) {
                    // ベータ版ではヘルプ画面に切り替える
                    m_activityPresenter.switchScreen("help");
                } else {
                    onTappedHelp(view);
                }
                break;
            }

            // ログアウト
            case R.id.other_cell_logout: {
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_logout), false);
                // The logout cell is re-enabled only if the user cancels or logout fails; after a
                // successful logout it stays unclickable.
                view.setClickable(false);

                // ログアウトの確認
                m_activityPresenter.showDialog(
                        null,
                        AppModule.getStr(R.string.alert_logout_message),
                        // 「はい」タップ時
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The progress bar stays up on success and is hidden only in
                                // onError.
                                m_activityPresenter.showProgressBar();

                                m_activityPresenter.logout(new LoginUseCase.SendCallback() {
                                    @Override
                                    public void onSuccess(String responseXml) {
                                        Logger.d(TAG, "logout onSuccess");
                                    }

                                    @Override
                                    public void onError(String responseXml, int statusCode) {

                                        Logger.d(TAG, "logout onError code = " + statusCode);

                                        view.setClickable(true);
                                        m_activityPresenter.hideProgressBar(false);
                                    }
                                });
                            }
                        },
                        // 「いいえ」タップ時
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                view.setClickable(true);
                            }
                        }
                );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Closes the screen registered as "others" so the main screen shows again.
     */
    public void onBackBtnTapped(View view) {
        // メイン画面を表示させる
        m_activityPresenter.closeScreen("others");
    }


    //	@Subscribeアノテーションをつけると、イベントを受け取れる
    @Subscribe
    public void onEvent(LoginInfoMonitor loginInfoMonitor) {
        // Replaces the held login info with the one carried by the event, so later taps use the
        // newest login data; events arrive only while registered.
        m_loginInfo = loginInfoMonitor.loginInfo;
    }


    // *************************************************************************
    // ヘルプ表示
    // *************************************************************************
    private void onTappedHelp(View view) {
        // Without login info no help URL can be built, so an alert is shown and nothing is
        // downloaded.
        if (m_loginInfo == null) {
            // ログイン情報が見つからない場合エラーを表示する
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_web_load, -4001));
            return;
        }

        // This path uses setEnabled rather than setClickable, and every exit of the picker and
        // download callbacks re-enables the view.
        view.setEnabled(false);		// 連続タップの無効化
        downloadPdfFile(view);
    }

    /**
     * pdfファイルのダウンロード処理
     *
     * @param view タップされたビュー
     */
    private void downloadPdfFile(View view) {
        // The help URL is built from the login info now, before the picker opens, so a later
        // login-info event does not change this download.
        final String url = RequestUtils.makeOnlineHelpRequest(m_loginInfo.getUrl());
        final FileDownloadUseCase fileDownloadUseCase = new FileDownloadUseCase();

        // The user chooses where to save the PDF. CATEGORY_OPENABLE asks for a URI that can be
        // opened as a stream, and EXTRA_TITLE suggests the file name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(
                Intent.EXTRA_TITLE,
                AppModule.getStr(R.string.file_online_help)
        );

        // コールバックを受け取れるようアクティビティ間通信を行う
        m_viewOperator.startActivityForResult(
                intent,
                0,
                new OtherFragment.ActivityCallBack() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
                        // A cancelled picker returns no data; each early return re-enables the
                        // help cell so it can be tapped again.
                        if (resultData == null) {
                            view.setEnabled(true);
                            return;
                        }

                        //ダウンロード場所のURI
                        Uri fileUri = resultData.getData();

                        if (fileUri == null) {
                            view.setEnabled(true);
                            return;
                        }

                        // Only an OK result for request code 0, the code passed above, goes on to
                        // download.
                        if (resultCode != Activity.RESULT_OK || requestCode != 0) {
                            view.setEnabled(true);
                            return;
                        }

                        // 処理中の表示
                        m_activityPresenter.showProgressBar();

                        // ダウンロードを行う
                        fileDownloadUseCase.downloadFile(
                                url,
                                fileUri,
                                new FileDownloadUseCase.FileDownloadCallBack() {
                                    @Override
                                    public void onSuccess(Uri fileUri) {
                                        m_activityPresenter.hideProgressBar(false);
                                        // The progress bar is hidden before the viewer starts, and
                                        // the cell is re-enabled only after the viewer is
                                        // launched.
                                        showPDFViewer(fileUri);         // pdfViewerの表示処理
                                        view.setEnabled(true);
                                    }

                                    @Override
                                    public void onError(int statusCode) {
                                        LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_req_help, statusCode), false);
                                        m_activityPresenter.hideProgressBar(false);
                                        showLoadHelpError(statusCode);
                                        view.setEnabled(true);
                                    }
                                });
                    }
                }
        );
    }

    /**
     * pdfViewerの表示処理
     * @param fileUri   表示するファイルのURI
     */
    private void showPDFViewer(Uri fileUri) {
        // The MIME type is read from the content resolver for the saved document, not assumed to
        // be PDF.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                fileUri,
                AppModule.getContext().getContentResolver().getType(fileUri)
        );
        // NEW_TASK starts the viewer in its own task; the grant flags give the viewer access to
        // the document URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // A false return from AppModule.activate is treated as no viewer being available; the
        // error is logged and an alert is shown.
        if (!AppModule.activate(intent)) {
            LogUtil.writeLog(Constants.LOG_LEVEL.ERR, AppModule.getStr(R.string.log_err_start_pdf_app), false);
            m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_pdf_app));
        }
    }

    /**
     * Shows the web load error alert with the download status code.
     */
    private void showLoadHelpError(int statusCode) {
        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_web_load, statusCode));
    }

    // *************************************************************************
    // * private member
    // *************************************************************************
    private LoginInfo m_loginInfo;		// ログイン情報


    // *************************************************************************
    // * Interface
    // *************************************************************************
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        /**
         * アクティビティ間通信を行う
         * @param intent            遷移先のintent情報
         * @param requestCode       リクエスト
         * @param activityCallBack  コールバック
         */
        void startActivityForResult(Intent intent, int requestCode, OtherFragment.ActivityCallBack activityCallBack);
    }
}
