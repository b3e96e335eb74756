/*
 * Runs the settings screen of one talk room, which is either a direct message or a chat room. It
 * has two display modes, the settings list and the room-name editor, and the current mode is kept
 * in m_dispMode and saved across state. User and room info come from the argument bundle, and
 * MessageListInfoMonitor events refresh the room info or close the screen when the room is gone.
 * Renaming checks the input and then calls the activity presenter. Sharing writes the room's
 * messages to a text file, sends it with ACTION_SEND, and on return with request code 1 clears the
 * file directory. Leaving deletes a direct message room or withdraws from a chat room, depending
 * on the room type.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.bases.BaseFragmentPresenter;
import jp.ne.melriro.messenger.presentation.monitor.MessageListInfoMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RoomSettingPresenter extends BaseFragmentPresenter<RoomSettingPresenter.ViewOperator, MainActivityPresenter> {
    private static final String TAG = RoomSettingPresenter.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * Values of m_dispMode; the current one is saved under "mode" and passed to the view's
     * switchDispMode.
     */
    public static final int MODE_ROOM_SETTING = 0;
    public static final int MODE_EDIT_NAME = 1;


    public RoomSettingPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
        Map<String, String> relatedLoginMap = repositoryManager.loadRelatedLoginData();
        boolean isSaveDisable = false;
        boolean isChatRoomDisable = false;
        if(relatedLoginMap != null) {
            // The two flags treat a missing key differently. Saving is disabled only by exactly
            // "Y", while chat rooms are disabled by anything but exactly "N". For example, a map
            // with PRESENCE_IM_SAVE_DISABLE="N" and no chatroom key gives
            // setCellLayout(isChatRoom, true, false). With a null map both flags stay false, so
            // everything is enabled.
            isSaveDisable = "Y".equals(relatedLoginMap.get("PRESENCE_IM_SAVE_DISABLE")) ? true : false;
            isChatRoomDisable = "N".equals(relatedLoginMap.get("PRESENCE_CHATROOM_DISABLE")) ? false : true;
        }

        // A fresh screen always starts in settings mode. On restore, getInt returns 0
        // (MODE_ROOM_SETTING) if "mode" is absent. The cell layout is only rebuilt when the
        // restored mode is the settings list, because edit mode shows the name field instead.
        if (savedInstanceState == null) {
            m_dispMode = MODE_ROOM_SETTING;
            m_viewOperator.setCellLayout(
                    m_talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM ? true : false,
                    !isSaveDisable,
                    !isChatRoomDisable
            );
        } else {
            m_dispMode = savedInstanceState.getInt("mode");
            switchDispMode(m_dispMode);

            // 状態復元時の処理
            if (m_dispMode == MODE_ROOM_SETTING) {
                m_viewOperator.setCellLayout(
                        m_talkRoomInfo.getType() == TalkRoomInfo.CHAT_ROOM ? true : false,
                        !isSaveDisable,
                        !isChatRoomDisable
                );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // EventBus登録
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // EventBus登録解除
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match loadBundleData, so restoring the bundle restores both the user info and
        // the room info.
        outState.putInt("mode", m_dispMode);
        outState.putSerializable("user_info", m_userInfo);
        outState.putSerializable("message_info", m_talkRoomInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadBundleData(Bundle bundle) {
        m_userInfo = (UserInfo) bundle.getSerializable("user_info");
        m_talkRoomInfo = (TalkRoomInfo) bundle.getSerializable("message_info");
    }

    public void onTappedBackBtn(View view) {
        // From the settings list, back returns to the room's chat screen. From edit mode, back
        // only hides the keyboard and returns to the settings list, and the typed name is dropped.
        if (m_dispMode == MODE_ROOM_SETTING) {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_setting_back_btn_tapped), false);
            // メッセージ画面に戻る
            m_activityPresenter.showMessageContent(
                    "message_chat",
                    m_talkRoomInfo.getId(),
                    m_talkRoomInfo.getReqKey(),
                    m_talkRoomInfo.getMember(),
                    false,
                    m_talkRoomInfo.getType()
            );
        } else {
            LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_chat_room_name_back_btn_tapped), false);
            // 入力欄を非表示にする
            m_activityPresenter.hideKeyboard(null);

            // 通常表示に戻す
            switchDispMode(MODE_ROOM_SETTING);
        }
    }

    public void onTappedEditRoomName(View view) {
        // 入力欄を表示する
        switchDispMode(MODE_EDIT_NAME);
    }

    /**
     * Checks run in order: empty, the PresenceUtils length check with limit 90, then emoji. The
     * first failure shows its error under the field and returns before any request is made, so
     * progress and button state are untouched.
     */
    public void onTappedOkBtn(final View view, EditText editText) {
        Logger.d(TAG, "onTappedOkBtn");

        // エラーの非表示
        m_viewOperator.hideChatRoomNameError();

        // キーボードの非表示
        m_activityPresenter.hideKeyboard(view);

        final String chatRoomName = editText.getText().toString();

        // 未入力の場合は、エラーを表示する
        if (TextUtils.isEmpty(chatRoomName)) {
            m_viewOperator.showChatRoomNameError(AppModule.getStr(R.string.error_empty_room_name));
            return;
        }

        // サイズのチェック
        if (PresenceUtils.isOverWordCountByte(
                chatRoomName, 90)) {
            m_viewOperator.showChatRoomNameError(AppModule.getStr(R.string.error_room_name_count_over));
            return;
        }

        if (PresenceUtils.isEmoji(chatRoomName)) {
            m_viewOperator.showChatRoomNameError(AppModule.getStr(R.string.error_room_name_unsupported));
            return;
        }

        // 名前を更新する
        m_activityPresenter.showProgressBar();
        // The OK button stays disabled until updateChatRoomInfo answers, which blocks a second
        // rename request.
        view.setEnabled(false);
        LogUtil.writeLog(
                Constants.LOG_LEVEL.INF,
                AppModule.getStr(R.string.log_chat_room_name_ok_btn_tapped, chatRoomName),
                false
        );

        m_activityPresenter.updateChatRoomInfo(m_talkRoomInfo.getId(), chatRoomName, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String responseXml) {
                // Only a successful update leaves edit mode; on error the editor stays open with
                // the typed name so the user can retry.
                m_activityPresenter.hideProgressBar(true);
                // 通常表示に戻す
                switchDispMode(MODE_ROOM_SETTING);
                view.setEnabled(true);
            }

            @Override
            public void onError(String responseXml, int statusCode) {
                m_activityPresenter.hideProgressBar(false);
                m_activityPresenter.showBasicAlert(
                        AppModule.getStr(R.string.error_update_room_name, statusCode));
                view.setEnabled(true);
            }
        });
    }

    /**
     * The confirmation dialog has no cancel listener (null), so dismissing it does nothing.
     */
    public void onTappedMessageShare(final View view) {
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_selected_share_message), false);

        // 他アプリへの連携前に確認の表示する
        m_activityPresenter.showDialog(
                null,
                AppModule.getStr(R.string.alert_share_message),
                // OKタップ時
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The share cell stays unclickable until saving reports success or
                        // failure.
                        view.setClickable(false);

                        // ファイル名を作成する
                        String fileName = m_userInfo.getId()+"_"+m_talkRoomInfo.getTitle()+".txt";
                        // テキストデータ作成
                        StringBuilder stringBuilder = new StringBuilder();
                        // Each message other than join and withdrawal notices becomes its owner
                        // name in brackets, a newline, the text and a blank line. For example,
                        // owner A with text "hi" gives "[A]\nhi\n\n".
                        for (MessageInfo messageInfo : m_talkRoomInfo.getMessages()) {
                            if (messageInfo.getType() == MessageInfo.TYPE_INFO_JOIN ||
                                    messageInfo.getType() == MessageInfo.TYPE_INFO_WITHDRAWAL) {
                                // 種別4・9のメッセージは出力しない
                                continue;
                            }
                            // タイトル
                            stringBuilder.append("[");
                            stringBuilder.append(messageInfo.getOwnerName());
                            stringBuilder.append("]");
                            // 改行
                            stringBuilder.append("\n");
                            // テキスト
                            stringBuilder.append(messageInfo.getMessage());
                            // 改行
                            stringBuilder.append("\n\n");
                        }

                        // The file is written to the app's external Documents directory, the same
                        // directory onActivityResult clears after request code 1.
                        RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
                        // テキストデータの保存
                        repositoryManager.saveTextData(
                                fileName,
                                AppModule.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath(),
                                stringBuilder.toString(),
                                new RepositoryManager.SaveRepositoryCallBack() {
                                    @Override
                                    public void onSuccess(Uri fileUri, String mimeType) {
                                        // The saved file is sent as an EXTRA_STREAM with the MIME
                                        // type reported by the save, and the grant flags let the
                                        // receiving app open the URI.
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.setType(mimeType);
                                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


                                        // 選択したアプリに遷移させる
                                        try {
                                            // Request code 1 makes onActivityResult clear the
                                            // export directory on return. If no app can handle the
                                            // intent, the failure is only logged, and the cell is
                                            // re-enabled either way.
                                            m_viewOperator.startActivityForResult(
                                                    intent,
                                                    1
                                            );
                                        } catch (ActivityNotFoundException e) {
                                            LogUtil.writeLog(
                                                    Constants.LOG_LEVEL.ERR,
                                                    AppModule.getStr(R.string.log_err_start_message_share_app),
                                                    false
                                            );
                                        }
                                        view.setClickable(true);
                                    }

                                    @Override
                                    public void onError() {
                                        m_activityPresenter.showBasicAlert(AppModule.getStr(R.string.error_share_message));
                                        view.setClickable(true);
                                    }
                                }
                        );
                    }
                },
                null
        );
    }

    /**
     * Any result for request code 1 clears the directory, whatever the result code; other request
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
            repositoryManager.clearDirectory(AppModule.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath());
        }
    }

    public void onTappedLeave(View view) {
        Logger.d(TAG, "onTappedLeave");

        // Direct messages and chat rooms use different confirmation texts.
        int msgId = m_talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG ?
                R.string.info_leave_talk_room : R.string.alert_withdrawal_chat_room;
        m_activityPresenter.showDialog(
                null,
                AppModule.getStr(msgId),
                // OKタップ時
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        m_activityPresenter.showProgressBar();

                        // A direct message room is deleted and the chat screen is closed. A chat
                        // room is withdrawn using both its id and request key, and this settings
                        // screen is closed.
                        if (m_talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
                            // トークルームから退室
                            m_activityPresenter.deleteTalkRoom(m_talkRoomInfo.getId(), new LoginUseCase.SendCallback() {
                                @Override
                                public void onSuccess(String responseXml) {
                                    Logger.d(TAG, "leaveMessage onSuccess");

                                    m_activityPresenter.hideProgressBar(true);
                                    // メッセージ画面を閉じる
                                    m_activityPresenter.closeScreen("message_chat");
                                }

                                @Override
                                public void onError(String responseXml, int statusCode) {
                                    Logger.d(TAG, "leaveMessage onError code = " + statusCode);

                                    // On failure only the progress bar is hidden and an alert with
                                    // the status code is shown; the screen stays open.
                                    m_activityPresenter.hideProgressBar(false);

                                    m_activityPresenter.showBasicAlert(
                                            AppModule.getStr(R.string.error_leave_talk_room, statusCode));
                                }
                            });
                        } else {
                            // チャットルームから退室
                            m_activityPresenter.withdrawalChatRoom(
                                    m_talkRoomInfo.getId(), m_talkRoomInfo.getReqKey(), new LoginUseCase.SendCallback() {
                                        @Override
                                        public void onSuccess(String responseXml) {
                                            Logger.d(TAG, "withdrawalChatRoom onSuccess");

                                            m_activityPresenter.hideProgressBar(true);
                                            // ルーム設定画面を閉じる
                                            m_activityPresenter.closeScreen("room_setting");
                                        }

                                        @Override
                                        public void onError(String responseXml, int statusCode) {
                                            Logger.d(TAG, "withdrawalChatRoom onError code = " + statusCode);

                                            m_activityPresenter.hideProgressBar(false);

                                            m_activityPresenter.showBasicAlert(
                                                    AppModule.getStr(R.string.error_withdrawal_chat_room, statusCode));
                                        }
                                    });
                        }
                    }

                },
                // 「いいえ」タップ時
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 処理なし
                    }
                }
        );
    }

    //	@Subscribeアノテーションをつけると、イベントを受け取れる
    @Subscribe
    public void onEvent(MessageListInfoMonitor messageListInfoMonitor) {
        Logger.d(TAG, "onEvent talkRoomInfoMonitor");

        // The room is looked up by its id first. For a direct message room that is not found, the
        // screen closes. A chat room gets a second lookup by request key, and the screen closes
        // only if that also fails. Otherwise m_talkRoomInfo is replaced, so later renames, shares
        // and leaves use the newest room data.
        TalkRoomInfo talkRoomInfo = messageListInfoMonitor.messageListInfo.
                getTalkRoomInfo(m_talkRoomInfo.getId());
        if (talkRoomInfo == null) {
            if (m_talkRoomInfo.getType() == TalkRoomInfo.DIRECT_MSG) {
                // メッセージ一覧に情報が無い場合は、ルーム設定画面を閉じる
                m_activityPresenter.closeScreen("room_setting");
                return;
            } else {
                talkRoomInfo = messageListInfoMonitor.messageListInfo.getChatRoomFromReqKey(m_talkRoomInfo.getReqKey());
                if (talkRoomInfo == null) {
                    // メッセージ一覧に情報が無い場合は、ルーム設定画面を閉じる
                    m_activityPresenter.closeScreen("room_setting");
                    return;
                }
            }
        }
        m_talkRoomInfo = talkRoomInfo;
    }


    // *************************************************************************
    // * private function
    // *************************************************************************
    /**
     * 表示モードの切り替え
     *
     * @param dispMode 表示モード
     *                 {@link #MODE_ROOM_SETTING}: ルーム設定表示
     *                 {@link #MODE_EDIT_NAME}: ルーム名編集表示
     */
    private void switchDispMode(int dispMode) {
        // The mode is stored before the view is told, so a state save right after sees the new
        // mode. Edit mode pre-fills the room's current name, while the settings list passes an
        // empty string.
        m_dispMode = dispMode;

        // 表示モードを切り替える
        m_viewOperator.switchDispMode(
                m_dispMode,
                m_dispMode == MODE_ROOM_SETTING ? "" : m_talkRoomInfo.getName()
        );
    }


    // *************************************************************************
    // * private member
    // *************************************************************************
    private int m_dispMode; // 表示モード

    private TalkRoomInfo m_talkRoomInfo;   // ルーム情報
    private UserInfo m_userInfo;    // ユーザー情報


    // *************************************************************************
    // * Interface
    // *************************************************************************
    public interface ViewOperator extends BaseFragmentPresenter.ViewOperator {
        /**
         * roomName is the current name in edit mode and an empty string in settings mode.
         */
        void switchDispMode(int dispMode, String roomName);

        /**
         * チャットルーム名に対するエラーを表示する
         * @param errorMessage  エラーメッセージ
         */
        void showChatRoomNameError(String errorMessage);

        /**
         * チャットルーム名に対するエラーを非表示にする
         */
        void hideChatRoomNameError();

        /**
         * リクエストを行う
         *
         * @param intent      遷移先のintent情報
         * @param requestCode リクエストコード
         */
        void startActivityForResult(Intent intent, int requestCode);

        /**
         * isChatEnabled and isChatRoomEnabled are the negated save-disable and chat-room-disable
         * flags from the related-login data.
         */
        void setCellLayout(boolean isChatRoom, boolean isChatEnabled, boolean isChatRoomEnabled);
    }
}
