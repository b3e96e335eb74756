/*
 * Runs the main messenger screen. On start it reads the launch intent to pick the first screen:
 * the member list, the message list or one talk room. It then maps screen tags to fragments in
 * three view slots (main, sub and right) and passes user actions on to a LoginUseCase. Callbacks
 * from that use case return as notifications, EventBus posts, tab badges or a jump to
 * StartActivity on logout and errors. The slot tags and the open talk room are shared by the
 * navigation methods and survive recreation through the saved-state bundle. Most methods use
 * m_loginUseCase without a null check, so onCreate, onNewIntent or onResume must have created it
 * first.
 */
package jp.ne.melriro.messenger.presentation.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baoyz.actionsheet.ActionSheet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;
import jp.ne.melriro.messenger.R;
import jp.ne.melriro.messenger.data.entities.Constants;
import jp.ne.melriro.messenger.data.entities.Protocol;
import jp.ne.melriro.messenger.data.network.NetworkReceiver;
import jp.ne.melriro.messenger.data.notification.UpdateReceiver;
import jp.ne.melriro.messenger.data.repository.RepositoryManager;
import jp.ne.melriro.messenger.domain.entities.GroupListInfo;
import jp.ne.melriro.messenger.domain.entities.LoginInfo;
import jp.ne.melriro.messenger.domain.entities.MemberInfo;
import jp.ne.melriro.messenger.domain.entities.MemberListInfo;
import jp.ne.melriro.messenger.domain.entities.MessageInfo;
import jp.ne.melriro.messenger.domain.entities.MessageListInfo;
import jp.ne.melriro.messenger.domain.entities.RequestInfo;
import jp.ne.melriro.messenger.domain.entities.SettingInfo;
import jp.ne.melriro.messenger.domain.entities.TalkRoomInfo;
import jp.ne.melriro.messenger.domain.entities.UserInfo;
import jp.ne.melriro.messenger.domain.usecases.LoginStateMonitor;
import jp.ne.melriro.messenger.domain.usecases.LoginUseCase;
import jp.ne.melriro.messenger.domain.utils.IntentUtils;
import jp.ne.melriro.messenger.domain.utils.LogUtil;
import jp.ne.melriro.messenger.domain.utils.PresenceUtils;
import jp.ne.melriro.messenger.presentation.activities.MainActivity;
import jp.ne.melriro.messenger.presentation.activities.StartActivity;
import jp.ne.melriro.messenger.presentation.bases.BaseActivity;
import jp.ne.melriro.messenger.presentation.bases.BaseActivityPresenter;
import jp.ne.melriro.messenger.presentation.fragments.AddGroupFragment;
import jp.ne.melriro.messenger.presentation.fragments.AddMemberFragment;
import jp.ne.melriro.messenger.presentation.fragments.CreateChatRoomFragment;
import jp.ne.melriro.messenger.presentation.fragments.CreateMessageFragment;
import jp.ne.melriro.messenger.presentation.fragments.CreateWebConfFragment;
import jp.ne.melriro.messenger.presentation.fragments.EditGroupFragment;
import jp.ne.melriro.messenger.presentation.fragments.HelpFragment;
import jp.ne.melriro.messenger.presentation.fragments.LogListFragment;
import jp.ne.melriro.messenger.presentation.fragments.MemberListFragment;
import jp.ne.melriro.messenger.presentation.fragments.MemberMenuFragment;
import jp.ne.melriro.messenger.presentation.fragments.MessageListFragment;
import jp.ne.melriro.messenger.presentation.fragments.OtherFragment;
import jp.ne.melriro.messenger.presentation.fragments.RoomSettingFragment;
import jp.ne.melriro.messenger.presentation.fragments.SettingFragment;
import jp.ne.melriro.messenger.presentation.fragments.TalkFragment;
import jp.ne.melriro.messenger.presentation.fragments.TalkInvitationFragment;
import jp.ne.melriro.messenger.presentation.fragments.TalkMemberFragment;
import jp.ne.melriro.messenger.presentation.fragments.UserInfoFragment;
import jp.ne.melriro.messenger.presentation.monitor.LoginInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MemberListInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.MessageListInfoMonitor;
import jp.ne.melriro.messenger.presentation.monitor.SettingInfoMonitor;

import org.greenrobot.eventbus.EventBus;

/**
 * メイン画面表示用のプレゼンタクラス
 */
public class MainPresenter
        extends BaseActivityPresenter<MainPresenter.ViewOperator>
        implements MainActivityPresenter, LoginStateMonitor, NetworkReceiver.NetworkChangeListener {

    /**
     * Every screen switch, dialog, notification, permission request and receiver registration made
     * by the presenter goes through these calls. The presenter builds fragments and intents itself
     * but always hands them to the view to show.
     */
    public interface ViewOperator extends BaseActivityPresenter.ViewOperator {
        /**
         * Called with a navigation item id and a count from notifyUpdate: the number of member
         * requests for the member tab, or getAllConfirmedCount for the message tab.
         */
        void setMainMenuBadge(int menuId, int count);
        void switchLoginActivity(Intent intent, Bundle bundle);
        void deleteNotification(String notificationTag);
        void deleteAllNotification();
        void showNetworkError();
        void hideNetworkError();
        void clearAllFragment();
        /**
         * Each switch call takes the fragment together with the tag the presenter later uses to
         * close that slot, or to save it in onSaveInstanceState.
         */
        void switchMainContent(Fragment fragment, String contentTag);
        void switchSubContent(Fragment fragment, String contentTag);
        void closeSubContent(String contentTag);
        /**
         * Every call made by this presenter passes true for needPopBackStack.
         */
        void switchRightContent(Fragment fragment, String contentTag, boolean needPopBackStack);
        void closeRightContent(String contentTag);
        void switchMainNavigation(String contentTag);
        /**
         * This fragment form is used for the member menu popup; the View overload below is reached
         * through showPopupInfo(String, View).
         */
        void showPopupInfo(String contentTag, Fragment fragment);
        void hidePopupInfo(String contentTag);
        void startSystemService(Intent intent);
        void setReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter);
        void unsetReceiver(BroadcastReceiver broadcastReceiver);
        /**
         * Used only by onReceiveMessage, which also puts the notify tag into the tap intent as its
         * "tag" extra.
         */
        void showNotification(String channelId, String channelName, String notifyTag, String title,
                              String message, Intent intent, SettingInfo settingInfo);
        void startOtherApp(String appName, Intent intent);
        void showDialog(String dialogTag, String[] items, int selectedPosition,
                        boolean hasNegativeButton, DialogInterface.OnClickListener listener);
        @Override
        void showActionSheet(String tag, String[] items, ActionSheet.ActionSheetListener listener);
        void showPopupInfo(String contentTag, View view);
        /**
         * Shown at the start of onCreate and hidden by each launch path that stays on this screen.
         */
        void switchSplash(boolean isShow);
    }

    /**
     * Gates only some debug lines; many Logger.d calls in this class run without it.
     */
    private static final String TAG = "MainPresenter";
    private static final boolean LOG = true;

    /**
     * True while the first status or sync request from onCreate is still pending. This stops the
     * onResume that follows onCreate from starting a second syncServer. Both callbacks of that
     * request set it back to false.
     */
    private boolean m_isSyncServerSkip = false;

    /**
     * Tag of the fragment now in the main slot. Only changeMainScreen sets it, and only for a tag
     * it knows.
     */
    private String m_mainScreenTag = null;
    /**
     * Talk room screens are recorded here on a single-pane layout and in m_rightScreenTag on a
     * two-pane layout; showMessageContent decides which from AppModule.hasTwoPanes.
     */
    private String m_subScreenTag = null;
    private String m_rightScreenTag = null;
    /**
     * Talk room id taken from an onNewIntent in launch mode 5; onResume opens that room and then
     * sets this back to null.
     */
    private String m_showMessageId = null;

    /**
     * Created in onCreate, or lazily by onNewIntent or onResume while still null, and closed in
     * onDestroy.
     */
    private LoginUseCase m_loginUseCase;
    private UpdateReceiver m_updateReceiver;
    /**
     * Pending permission callback, kept from requestPermission until onRequestPermissionsResult
     * delivers the results once.
     */
    private BaseActivity.PermissionCallBack m_permissionCallBack;
    /**
     * Both receivers are created lazily in changeReceiverRegister and reused across resume and
     * pause.
     */
    private NetworkReceiver m_networkReceiver;

    /**
     * Talk room now on screen. It is saved under "message_info", replaced by onUpdateChatRoom when
     * the reqKey matches, and cleared in onCloseContent when its slot closes.
     */
    private TalkRoomInfo m_talkRoomInfo = null;

    public MainPresenter(ViewOperator viewOperator) {
        super(viewOperator);
    }

    @Override
    protected void onCreate(Intent intent, Bundle saveInstanceState) {
        super.onCreate(intent, saveInstanceState);
        // A null intent returns before m_loginUseCase exists, leaving its creation to onResume,
        // and it also skips the final EventBus posts.
        if (intent == null) {
            return;
        }
        m_loginUseCase = new LoginUseCase(AppModule.getContext().getApplicationContext(), this);

        int launchMode = IntentUtils.checkLaunchMode(intent);
        // The splash stays up until a branch below hides it: at once, in a request callback, or
        // not at all when processLogout leaves for StartActivity.
        m_viewOperator.switchSplash(true);

        if (saveInstanceState == null) {
            switch (launchMode) {
                // Mode 0, right after login: the status notice and the token check start here, and
                // the member list opens only from the status callback.
                case 0:     // ログイン
                    if (LOG) Logger.d(TAG, "onCreate launch mode : ログイン");
                    // Holds off the syncServer call in onResume while sendStatusInfo runs.
                    m_isSyncServerSkip = true;

                    // Success and error both open the member list, so a failed status notice still
                    // lets the user into the app.
                    m_loginUseCase.sendStatusInfo(new LoginUseCase.SendCallback() {
                        @Override
                        public void onSuccess(String userData) {
                            Logger.d(TAG, "状態変更通知 成功");
                            m_isSyncServerSkip = false;

                            changeMainScreen("member_list");
                            m_viewOperator.switchSplash(false);
                        }

                        @Override
                        public void onError(String errData, int errorCode) {
                            Logger.d(TAG, "状態変更通知失敗  errCode:" + errorCode);
                            m_isSyncServerSkip = false;
                            changeMainScreen("member_list");
                            m_viewOperator.switchSplash(false);
                        }
                    });
                    m_loginUseCase.checkNotificationToken(false);

                    Map<String, String> loginItem = m_loginUseCase.getRelatedLoginData();
                    // The chat room list is fetched only when the login data holds
                    // PRESENCE_CHATROOM_DISABLE equal to "N". Null login data, a missing key or
                    // any other value skips the fetch.
                    if (loginItem != null) {
                        if (loginItem.get("PRESENCE_CHATROOM_DISABLE") != null &&
                                "N".equals(loginItem.get("PRESENCE_CHATROOM_DISABLE"))) {
                            m_loginUseCase.requestChatRoomList(null);
                        }
                    }
                    break;

                // Mode 1: a full server sync runs and the member list opens from its callback; the
                // FCM test send is started right after, without waiting.
                case 1:     // 同期
                    m_isSyncServerSkip = true;
                    if (LOG) Logger.d(TAG, "onCreate launch mode : 同期");
                    // On error the user gets a toast, and then the member list opens just as it
                    // does on success.
                    m_loginUseCase.syncServer(true, new LoginUseCase.SendCallback() {
                        @Override
                        public void onSuccess(String userData) {
                            if (LOG) Logger.d(TAG, "requestMemberList 同期成功");
                            m_isSyncServerSkip = false;
                            changeMainScreen("member_list");
                            m_viewOperator.switchSplash(false);
                        }

                        @Override
                        public void onError(String errData, int errorCode) {
                            if (LOG) Logger.d(TAG, "requestMemberList 同期エラー");
                            m_viewOperator.showToast(AppModule.getStr(R.string.error_refreshed), Toast.LENGTH_SHORT);
                            m_isSyncServerSkip = false;
                            changeMainScreen("member_list");
                            m_viewOperator.switchSplash(false);
                        }
                    });
                    m_loginUseCase.sendFcmTest(true);
                    break;

                case 5:     // トーク開く
                    if (LOG) Logger.d(TAG, "onCreate launch mode : トーク開く");
                    // Opening a talk needs a logged-in user; otherwise StartActivity opens with
                    // launch mode 2 and the splash is left to that transition.
                    if (!m_loginUseCase.isLogin()) {
                        processLogout(2, 0);
                        break;
                    }

                    String messageId = IntentUtils.checkLaunchMessageId(intent);
                    if (messageId != null) {
                        //通知からトーク開く
                        MessageListInfo messageListInfo = m_loginUseCase.getMessageListInfo();
                        TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(messageId);
                        if (talkRoomInfo == null) {
                            Logger.d(TAG, "トークが存在しないのでrequestMessage");
                            // The message list is shown at once behind the splash, so the user
                            // lands there if the fetch fails or the room is still not found.
                            changeMainScreen("message_list");
                            //トークが存在しないなら、requestMessageして画面上生成してから画面遷移
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    m_loginUseCase.requestMessage(false, new LoginUseCase.SendCallback() {
                                        @Override
                                        public void onSuccess(String strData) {
                                            MessageListInfo messageListInfo = m_loginUseCase.getMessageListInfo();
                                            TalkRoomInfo talkRoomInfo = messageListInfo.getTalkRoomInfo(messageId);
                                            // If the room is still absent after the refresh, only
                                            // the splash is hidden and the message list stays.
                                            if (talkRoomInfo != null) {
                                                showMessageContent("message_chat", messageId, talkRoomInfo.getReqKey(), null, true, talkRoomInfo.getType());
                                            }
                                            m_viewOperator.switchSplash(false);
                                        }

                                        @Override
                                        public void onError(String errData, int errorCode) {
                                            m_viewOperator.switchSplash(false);
                                        }
                                    }, false, false);
                                }
                            });
                            thread.start();
                        } else {
                            Logger.d(TAG, "トークが存在するのでトーク画面表示");
                            //トークが存在するなら、トーク画面表示のみ
                            showMessageContent("message_chat", messageId, talkRoomInfo.getReqKey(), null, true, talkRoomInfo.getType());
                            m_viewOperator.switchSplash(false);
                        }
                    } else {
                        Logger.d(TAG, "MessageIDとれなかったのでメッセージ一覧表示");
                        changeMainScreen("message_list");
                        m_viewOperator.switchSplash(false);
                    }
                    break;

                // Any other mode, 4 included, logs the launch, requires login and opens the member
                // list without any server request.
                default:
                    // Records the full intent URI in the app log before the login check.
                    LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                     AppModule.getStr(R.string.log_launched_scheme, intent.toUri(Intent.URI_INTENT_SCHEME)), false);

                    if (!m_loginUseCase.isLogin()) {
                        processLogout(2, 0);
                        break;
                    }

                    changeMainScreen("member_list");
                    m_viewOperator.switchSplash(false);
                    break;
            }
        } else {
            Logger.d(TAG, "saveInstanceState != null");
            // When a main tag was saved, no main fragment is switched here; only an empty or
            // missing tag rebuilds the member list.
            m_mainScreenTag     = saveInstanceState.getString("main_content");
            m_talkRoomInfo      = (TalkRoomInfo) saveInstanceState.getSerializable("message_info");
            if (TextUtils.isEmpty(m_mainScreenTag)) {
                changeMainScreen("member_list");
            }

            if (m_talkRoomInfo != null) {
                String subScreenTag = saveInstanceState.getString("sub_content");
                if (!TextUtils.isEmpty(subScreenTag)) {
                    // On a two-pane layout, a talk screen found in the sub tag is shown again
                    // through showMessageContent, which records it as the right tag. Example:
                    // sub_content "message_chat" with hasTwoPanes true recreates TalkFragment and
                    // sets m_rightScreenTag to "message_chat".
                    if (AppModule.hasTwoPanes() &&
                            (subScreenTag.equals("message_chat") ||
                            subScreenTag.equals("message_member") ||
                            subScreenTag.equals("message_invite") ||
                            subScreenTag.equals("web_meeting"))) {
                        // 2ペインでsub_contentに入れられてしまった場合両方表示
                        showMessageContent(subScreenTag,
                                m_talkRoomInfo.getId(),
                                m_talkRoomInfo.getReqKey(),
                                m_talkRoomInfo.getMember(),
                                false, m_talkRoomInfo.getType());
                    } else {
                        m_subScreenTag = saveInstanceState.getString("sub_content");
                    }
                }

                String rightScreenTag = saveInstanceState.getString("right_content");
                if (!TextUtils.isEmpty(rightScreenTag)) {
                    // A saved right tag is shown again only on a single-pane layout with no saved
                    // sub tag; showMessageContent then records it as the sub tag. In every other
                    // case m_rightScreenTag is set to null.
                    if (TextUtils.isEmpty(subScreenTag) && !AppModule.hasTwoPanes()) {
                        showMessageContent(rightScreenTag,
                                           m_talkRoomInfo.getId(),
                                           m_talkRoomInfo.getReqKey(),
                                           m_talkRoomInfo.getMember(),
                                           false, m_talkRoomInfo.getType());

                    } else {
                        m_rightScreenTag = null;
                    }
                }
            } else {
                // Without a saved talk room, both tags are kept as saved and no fragment is
                // switched.
                m_subScreenTag = saveInstanceState.getString("sub_content");
                m_rightScreenTag = saveInstanceState.getString("right_content");
            }

            m_viewOperator.switchSplash(false);
        }

        // These posts run for every path that reaches this point, including paths that just called
        // processLogout.
        notifyUpdate(m_loginUseCase.getMemberListInfo());
        notifyUpdate(m_loginUseCase.getMessageListInfo());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (LOG) Logger.d(TAG, "onNewIntent launch mode = " + IntentUtils.checkLaunchMode(intent));

        switch (IntentUtils.checkLaunchMode(intent)) {
            case 5:     // トーク開く
                if (LOG) Logger.d(TAG, "onNewIntent トーク開く");
                m_showMessageId = IntentUtils.checkLaunchMessageId(intent);
                break;

            case 4:
                // Unlike onCreate, this log text carries the launch mode number rather than the
                // intent URI.
                LogUtil.writeLog(Constants.LOG_LEVEL.INF,
                                 AppModule.getStr(R.string.log_launched_scheme, IntentUtils.checkLaunchMode(intent)),
                                 false);

                // m_loginUseCase can still be null here, for example after onCreate received a
                // null intent.
                if (m_loginUseCase == null) {
                    m_loginUseCase = new LoginUseCase(AppModule.getContext(), this);
                }

                // A logged-out user is sent to StartActivity with mode 2; a logged-in user gets no
                // screen change from this intent.
                if (!m_loginUseCase.isLogin()) {
                    processLogout(2, 0);
                    break;
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        saveInstanceState.putString("main_content", m_mainScreenTag);
        saveInstanceState.putString("sub_content",  m_subScreenTag);
        saveInstanceState.putString("right_content",  m_rightScreenTag);
        saveInstanceState.putSerializable("message_info", m_talkRoomInfo);

        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (m_loginUseCase == null) {
            m_loginUseCase = new LoginUseCase(AppModule.getContext(), this);
        }

        if (m_loginUseCase.isLogin()) {
            // Skipped while the first request from onCreate is still pending, so the server is not
            // synced twice.
            if (!m_isSyncServerSkip) {
                m_loginUseCase.syncServer(true, null);
                m_loginUseCase.sendFcmTest(true);
            }
            changeReceiverRegister(true);
            m_viewOperator.deleteAllNotification();
        }

        // showMessageContent looks the room up by this id and returns without any change when it
        // is unknown. An id for a room not yet in the cached list therefore opens nothing, but is
        // still cleared. The type argument falls back to 0 in that case.
        if (m_showMessageId != null) {
            TalkRoomInfo talkRoomInfo = m_loginUseCase.getMessageListInfo().getTalkRoomInfo(m_showMessageId);
            showMessageContent("message_chat",
                               m_showMessageId, null, null, true,
                               talkRoomInfo == null? 0 : talkRoomInfo.getType());
            m_showMessageId = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        changeReceiverRegister(false);
        if (m_loginUseCase != null) {
            m_loginUseCase.stopAutoUpdate();
        }
        m_viewOperator.deleteAllNotification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (m_loginUseCase != null) {
            m_loginUseCase.close();
        }
    }

    /**
     * メインメニュー押下時
     *
     * @param itemId 押下されたアイテムID
     */
    public boolean onMainMenuItemSelected(int itemId) {
        // Maps each bottom-navigation item to a main screen and logs the tap. Unknown ids do
        // nothing, and true is returned for every id.
        switch (itemId) {
            case R.id.navigation_member:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_member_icon_tapped), false);
                changeMainScreen("member_list");
                break;

            case R.id.navigation_message:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_message_icon_tapped), false);
                changeMainScreen("message_list");
                break;

            case R.id.navigation_other:
                LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_tool_icon_tapped), false);
                changeMainScreen("others");
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Fragmentが閉じられたときに呼び出される
     *
     * @param screenTag 対象のTag名
     * @param contentType コンテンツの種類
     */
    public void onCloseContent(String screenTag, int contentType) {
        switch (screenTag) {
            case "user_info":           // ユーザ情報設定画面
            case "create_message":      // メッセージ作成画面
            case "setting":             // 設定画面
            case "help":                // 使い方画面
            case "add_member":          // メンバー追加画面
            case "edit_group":          // グループ編集画面
            case "add_group":           // グループ追加画面
            case "create_chat_room":    // チャットルーム作成画面
                m_subScreenTag = null;      // 左側コンテンツ
                break;

            case "message_list":  // チャットルーム一覧画面
                if (contentType == 2) {
                    m_rightScreenTag = null;    // 右側コンテンツ

                    if (AppModule.hasTwoPanes()) {
                        m_talkRoomInfo = null;
                    }
                } else if (contentType == 1) {
                    m_subScreenTag = null;      // 左側コンテンツ

                    if (!AppModule.hasTwoPanes()) {
                        m_talkRoomInfo = null;
                    }
                }
                break;

            case "message_chat":        // チャットルーム画面
            case "message_invite":      // チャットルーム招待画面
            case "web_meeting":         // Live On会議の作成画面
            case "room_setting":        // チャットルーム設定画面
                // Example: on a single-pane layout, closing message_chat with contentType 1 clears
                // m_subScreenTag and m_talkRoomInfo, while contentType 2 clears only
                // m_rightScreenTag. Tags with no case, such as message_member or log_list, leave
                // all state unchanged.
                if (contentType == 2) {
                    m_rightScreenTag = null;    // 右側コンテンツ

                    if (AppModule.hasTwoPanes()) {
                        m_talkRoomInfo = null;
                    }
                } else if (contentType == 1) {
                    m_subScreenTag = null;      // 左側コンテンツ

                    if (!AppModule.hasTwoPanes()) {
                        m_talkRoomInfo = null;
                    }
                }
                break;

            default:
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results arrive only while a callback is pending. Each permission is reported once, and a
        // grantResults value of 0 (PackageManager.PERMISSION_GRANTED) counts as approved. The two
        // arrays are read by the same index, so they must have equal length. The callback is then
        // dropped, so later results without a new request are ignored.
        if (m_permissionCallBack != null) {
            for (int index = 0; index < permissions.length; index++) {
                m_permissionCallBack.onChangeApproved(requestCode, permissions[index], grantResults[index] == 0);
            }
            m_permissionCallBack = null;
        }
    }

    @Override
    public void showBasicAlert(String title) {
        m_viewOperator.showAlertDialog(null, title, AppModule.getStr(R.string.button_ok), null, null, null, false, false);
    }

    @Override
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        m_viewOperator.showAlertDialog(title, message, AppModule.getStr(R.string.button_ok), positiveButtonListener, AppModule.getStr(R.string.button_cancel), negativeButtonListener, true, true);
    }

    @Override
    public void showBasicToast(String message) {
        m_viewOperator.showToast(message, Toast.LENGTH_SHORT);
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
    public void switchScreen(String screenTag) {
        switch (screenTag) {
            case "member_list":     // メンバーリスト画面
            case "message_list":    // チャットルーム一覧画面
            case "others":          // その他画面
                changeMainScreen(screenTag);
                break;

            case "user_info":           // ユーザ情報設定画面
            case "create_message":      // メッセージ作成画面
            case "setting":             // 設定画面
            case "help":                // 使い方画面
            case "add_member":          // メンバー追加画面
            case "edit_group":          // グループ編集画面
            case "add_group":           // グループ追加画面
            case "create_chat_room":    // チャットルーム作成画面
            case "log_list":            // ログ一覧画面
                changeSubScreen(screenTag);
                break;

            default:
                break;
        }
    }

    @Override
    public void closeScreen(String contentTag) {
        // Talk room screens always sit in the view's right content, even on a single pane where
        // their tag is recorded in m_subScreenTag, so they are closed there. Every other tag is
        // closed as sub content.
        if ("message_chat".equals(contentTag)           // チャットルーム画面
                || "message_invite".equals(contentTag)  // チャットルーム招待画面
                || "message_member".equals(contentTag)  // チャットルームメンバー画面
                || "web_meeting".equals(contentTag)     // Live On会議の作成画面
                || "room_setting".equals(contentTag)) { // チャットルーム設定画面
            m_viewOperator.closeRightContent(contentTag);
        } else {
            m_viewOperator.closeSubContent(contentTag);
        }
    }

    @Override
    public void showMessageContent(String screenTag, String talkRoomId, String talkRoomReqKey, List<MemberInfo> memberList, boolean changeMessageList, int type) {
        MessageListInfo messageListInfo =  m_loginUseCase.getMessageListInfo();
        TalkRoomInfo talkRoomInfo = null;

        if (talkRoomId == null) {
            // New direct message: memberList must be non-null here. Each member is copied into a
            // fresh MemberInfo and UserInfo holding id, name, status and comment, so the room gets
            // new objects rather than the caller's.
            if (type == 0) {
                List<MemberInfo> newMemberList = new ArrayList<>();
                for(MemberInfo memberInfo : memberList) {
                    newMemberList.add(new MemberInfo(memberInfo.getGroup(), new UserInfo(
                            memberInfo.getUserInfo().getId(), memberInfo.getUserInfo().getName(),
                            memberInfo.getUserInfo().getStatus(), memberInfo.getUserInfo().getComment()
                    )));
                }

                talkRoomInfo = messageListInfo.createDirectMessage(m_loginUseCase.getUserInfo().getId(),
                                                                   m_loginUseCase.getUserInfo().getName(),
                                                                   PresenceUtils.createMessageId(m_loginUseCase.getUserInfo().getId()),
                                                                   newMemberList);

                // Announces the new room to its members with a message-type send that carries null
                // text and no callback.
                m_loginUseCase.sendMessage(Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE, talkRoomInfo.getId(), newMemberList, null, null);
            } else {
                talkRoomInfo = m_loginUseCase.getMessageListInfo().getChatRoomFromReqKey(talkRoomReqKey);
            }
        } else {
            talkRoomInfo = m_loginUseCase.getMessageListInfo().getTalkRoomInfo(talkRoomId);
        }

        if (talkRoomInfo == null) {
            return;
        }

        m_talkRoomInfo = talkRoomInfo;
        // Writes the list back, which also stores a direct message created above.
        m_loginUseCase.updateMessageListInfo(messageListInfo);

        // This only asks the view to select the message list tab; this line does not set
        // m_mainScreenTag.
        if (changeMessageList && !"message_list".equals(m_mainScreenTag)) {
            m_viewOperator.switchMainNavigation("message_list");
        }

        Bundle bundle = new Bundle();
        switch (screenTag) {
            case "message_chat":
                TalkFragment talkFragment = new TalkFragment();

                // The member list is written through RepositoryManager before the talk screen
                // opens; the bundle itself carries only the room and the settings.
                RepositoryManager manager = new RepositoryManager(AppModule.getContext(), null);
                manager.saveMemberData(m_loginUseCase.getMemberListInfo());

                bundle.putSerializable("message_info", talkRoomInfo);
                bundle.putSerializable("setting_info", m_loginUseCase.getSettingInfo());

                talkFragment.setArguments(bundle);
                m_viewOperator.switchRightContent(talkFragment, "message_chat", true);
                break;

            case "message_member":
                TalkMemberFragment memberFragment = new TalkMemberFragment();
                bundle.putSerializable("message_info", talkRoomInfo);

                memberFragment.setArguments(bundle);
                m_viewOperator.switchRightContent(memberFragment, "message_member", true);
                break;

            case "message_invite":
                TalkInvitationFragment invitationFragment = new TalkInvitationFragment();

                RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
                repositoryManager.saveMemberData(m_loginUseCase.getMemberListInfo());

                bundle.putSerializable("message_info", talkRoomInfo);

                invitationFragment.setArguments(bundle);
                m_viewOperator.switchRightContent(invitationFragment, "message_invite", true);
                break;

            case "web_meeting":
                CreateWebConfFragment confFragment = new CreateWebConfFragment();

                RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
                repository.saveMemberData(m_loginUseCase.getMemberListInfo());

                bundle.putSerializable("message_info", talkRoomInfo);
                // The cast needs getRelatedLoginData to return an actual HashMap, or it throws
                // ClassCastException; a null result passes through as null.
                bundle.putSerializable("login_data", (HashMap<String, String>) m_loginUseCase.getRelatedLoginData());

                confFragment.setArguments(bundle);
                m_viewOperator.switchRightContent(confFragment, "web_meeting", true);
                break;

            case "room_setting":
                RoomSettingFragment roomSettingFragment = new RoomSettingFragment();
                bundle.putSerializable("user_info", m_loginUseCase.getUserInfo());
                bundle.putSerializable("message_info", talkRoomInfo);

                roomSettingFragment.setArguments(bundle);
                m_viewOperator.switchRightContent(roomSettingFragment, "room_setting", true);
                break;

            // An unknown tag switches no fragment, but the tag is still recorded below.
            default:
                break;
        }

        // Example: opening "message_chat" sets m_rightScreenTag on two panes and m_subScreenTag on
        // one pane. onCloseContent and onSaveInstanceState both depend on this split.
        if (AppModule.hasTwoPanes()) {
            m_rightScreenTag = screenTag;
        } else {
            m_subScreenTag = screenTag;
        }
    }

    @Override
    public void showMemberMenu(MemberInfo memberInfo) {
        MemberMenuFragment memberMenuFragment = new MemberMenuFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("member_info", memberInfo);
        memberMenuFragment.setArguments(bundle);

        m_viewOperator.showPopupInfo("member_list", memberMenuFragment);
    }

    @Override
    public void showProgressBar() {
        m_viewOperator.showProgressBar();
    }

    @Override
    public void hideProgressBar(boolean isSync) {
        m_viewOperator.hideProgressBar(isSync);
    }

    @Override
    public void showDialog(String title, String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        m_viewOperator.showAlertDialog(title, message, AppModule.getStr(R.string.button_ok), positiveButtonListener, AppModule.getStr(R.string.button_cancel), negativeButtonListener, true, true);
    }


    @Override
    public void showDialog(String dialogTag, String[] items, int selectedPosition, boolean hasNegativeButton, DialogInterface.OnClickListener listener) {
        m_viewOperator.showDialog(dialogTag, items, selectedPosition, hasNegativeButton, listener);
    }


    @Override
    public void showPopupInfo(String contentTag, View view) {
        m_viewOperator.showPopupInfo(contentTag, view);
    }

    @Override
    public void hidePopupInfo(String contentTag) {
        m_viewOperator.hidePopupInfo(contentTag);
    }

    @Override
    public void showActionSheet(String tag, String[] items, ActionSheet.ActionSheetListener listener) {
        m_viewOperator.showActionSheet(tag, items, listener);
    }

    @Override
    public void switchCreateChatRoomScreen(List<MemberInfo> defaultList) {
        CreateChatRoomFragment chatRoomFragment = new CreateChatRoomFragment();

        RepositoryManager manager = new RepositoryManager(AppModule.getContext(), null);
        manager.saveMemberData(m_loginUseCase.getMemberListInfo());

        Bundle bundle = new Bundle();
        bundle.putSerializable("default_member_info", new ArrayList<>(defaultList));
        bundle.putSerializable("user_info", m_loginUseCase.getUserInfo());

        chatRoomFragment.setArguments(bundle);
        m_viewOperator.switchSubContent(chatRoomFragment, "create_chat_room");
        // Recorded here directly because changeSubScreen, which otherwise sets the sub tag, is not
        // used.
        m_subScreenTag = "create_chat_room";
    }

    @Override
    public void onConfirmedMessage(TalkRoomInfo talkRoomInfo) {
        m_loginUseCase.onConfirmedMessage(talkRoomInfo);
    }

    @Override
    public void updateUserInfo(UserInfo userInfo) {
        m_loginUseCase.updateUserInfo(userInfo);
    }

    @Override
    public void addMember(MemberInfo memberInfo, LoginUseCase.SendCallback callback) {
        m_loginUseCase.addMemberReq(memberInfo, callback);
    }

    @Override
    public void addGroup(String userName, LoginUseCase.SendCallback callback) {
        m_loginUseCase.addGroup(userName, callback);
    }

    @Override
    public void prohibitMember(String userId, LoginUseCase.SendCallback callback) {
        m_loginUseCase.prohibitMember(userId, callback);
    }

    @Override
    public void deleteMember(String userId, LoginUseCase.SendCallback callback) {
        m_loginUseCase.deleteMember(userId, callback);
    }

    @Override
    public void updateRequest(String requestId, RequestInfo status, LoginUseCase.SendCallback callback) {
        m_loginUseCase.addMemberRes(requestId, status, callback);
    }

    @Override
    public void updateGroup(List<GroupListInfo> groupList, LoginUseCase.SendCallback callback, boolean updateInfo) {
        m_loginUseCase.updateMemberList(groupList, callback, updateInfo);
    }

    @Override
    public void updateMemberListInfo(MemberListInfo memberListInfo) {
        m_loginUseCase.updateMemberListInfo(memberListInfo);
    }

    @Override
    public void deleteGroup(String groupUid, LoginUseCase.SendCallback callback) {
        m_loginUseCase.deleteGroup(groupUid, callback);
    }

    @Override
    public void sendMessage(TalkRoomInfo talkRoomInfo, String message, LoginUseCase.SendCallback callback) {
        m_loginUseCase.sendMessage(Protocol.PRS_MESSAGE_TYPE.MSG_TYPE_MESSAGE,
                                   talkRoomInfo.getId(),
                                   talkRoomInfo.getMember(),
                                   message,
                                   callback);
    }

    @Override
    public void changeMessageState(boolean isSend, TalkRoomInfo talkRoomInfo, int sendPosition, LoginUseCase.SendCallback callback) {
        if (isSend) {
            m_loginUseCase.retrySend(talkRoomInfo, sendPosition, callback);
        } else {
            m_loginUseCase.deleteMessage(talkRoomInfo, sendPosition);
        }
    }

    @Override
    public void deleteTalkRoom(String talkRoomId, LoginUseCase.SendCallback callback) {
        m_loginUseCase.deleteTalkRoom(talkRoomId, callback);
    }

    @Override
    public void createWebConf(TalkRoomInfo talkRoomInfo, int isMute, int isVideo, int isCreator, LoginUseCase.SendCallback callback) {
        m_loginUseCase.startWebConf(talkRoomInfo, isMute, isVideo, isCreator, callback);
    }

    @Override
    public void enterWebConf(TalkRoomInfo talkRoomInfo, int callType) {
        m_loginUseCase.enterWebConf(talkRoomInfo, callType, new LoginUseCase.LiveOnCallback() {
            @Override
            public void onSuccess(Uri intentParam) {
                Logger.d(TAG, "enterWebConf onSuccess uri = " + intentParam);
                processStartLiveOn(intentParam);
            }

            @Override
            public void onError(int errCode) {
                Logger.d(TAG, "enterWebConf onError " + errCode);

                switch (errCode) {
                    case -3008:     // 会議が存在しない
                        showBasicAlert(AppModule.getStr(R.string.error_conf_not_exist));
                        break;

                    case -3007:     // 参加人数オーバー
                        showBasicAlert(AppModule.getStr(R.string.error_enter_max_over));
                        break;

                    default:
                        showBasicAlert(AppModule.getStr(R.string.error_enter_web_conf, errCode));
                        break;
                }
            }
        });
    }

    @Override
    public void endWebConf(TalkRoomInfo talkRoomInfo, LoginUseCase.SendCallback callback) {
        m_loginUseCase.endWebConf(talkRoomInfo, callback);
    }

    @Override
    public void updateSettings(SettingInfo settingInfo) {
        m_loginUseCase.updateSettingInfo(settingInfo);
    }

    @Override
    public void requestMemberList(LoginUseCase.SendCallback callback) {
        m_loginUseCase.requestMemberList(true, callback, true);
    }

    @Override
    public void requestMessage(LoginUseCase.SendCallback callback) {
        m_loginUseCase.requestMessage(true, callback, true, false);
    }


    @Override
    public void logout(final LoginUseCase.SendCallback sendCallback) {
        m_loginUseCase.logout(true, new LoginUseCase.SendCallback() {
            @Override
            public void onSuccess(String userData) {
                processLogout(2, 0);

                Logger.d(TAG, "logout onSuccess");
                if (sendCallback != null) {
                    sendCallback.onSuccess(userData);
                }
            }

            @Override
            public void onError(String errData, int errorCode) {
                Logger.d(TAG, "logout onError code = " + errorCode);
                showBasicAlert(AppModule.getStr(R.string.error_logout, errorCode));

                if (sendCallback != null) {
                    sendCallback.onError(errData, errorCode);
                }
            }
        });
    }

    @Override
    public void createChatRoom(String roomName, String comment, List<MemberInfo> memberList, LoginUseCase.SendCallback callback) {
        m_loginUseCase.createChatRoom(roomName, comment, memberList, callback);
    }

    @Override
    public void inviteChatRoomMember(TalkRoomInfo talkRoomInfo, String meetingId, List<MemberInfo> attendanceMemberList, LoginUseCase.SendCallback callback) {
        m_loginUseCase.addChatRoomMember(talkRoomInfo, meetingId, attendanceMemberList, callback);
    }

    @Override
    public void updateChatRoomInfo(String reqKey, String roomName, LoginUseCase.SendCallback callback) {
        m_loginUseCase.updateChatRoomInfo(reqKey, roomName, callback);
    }

    @Override
    public void withdrawalChatRoom(String reqKey, String userId, LoginUseCase.SendCallback callback) {
        m_loginUseCase.withdrawalChatRoom(reqKey, userId, callback);
    }

    @Override
    public void requestChatRoomMessage(LoginUseCase.SendCallback callback) {
        m_loginUseCase.requestChatRoomMessage(true, callback, true, false);
    }

    @Override
    public void requestPermission(ArrayList<String> permission, int requestCode, BaseActivity.PermissionCallBack callback) {
        m_permissionCallBack = callback;
        m_viewOperator.requestPermission(permission, requestCode, callback);
    }

    @Override
    public void saveClipboard(String label, String value) {
        m_viewOperator.saveClipboard(label, value);
    }

    @Override
    public void onStateChanged(String userId, String name, int status) {
        Logger.d(TAG, "onStateChanged() tag = " + userId + " status = " + status);
    }

    @Override
    public void onMemberUpdate(MemberListInfo memberListInfo) {
        Logger.d(TAG, "onMemberUpdate() m_memberListInfo = " + memberListInfo);
        notifyUpdate(memberListInfo);
    }

    @Override
    public void onReceiveMessage(String reqKey, MessageInfo newMessageInfo, SettingInfo settingInfo, boolean isVisual) {
        Logger.d(TAG, "onReceiveMessage() messageId = " + reqKey + " isNotification=" + isVisual);
        if (isVisual && AppModule.isMainActivityVisible()) {

            if (m_talkRoomInfo != null && m_talkRoomInfo.getId().equals(reqKey)) {
                Map<String, String> loginData = m_loginUseCase.getRelatedLoginData();
                if (loginData == null || !"Y".equals(loginData.get("PRESENCE_MOBILE_MSG_RINGTONE"))) {
                    return;
                }
            }

            // Tapping the notification opens MainActivity with the OPEN_TALK action and a tag
            // extra equal to the notification tag.
            Intent intent = new Intent(AppModule.getContext(), MainActivity.class);
            intent.setAction("OPEN_TALK");

            // There is one tag per room and kind. For reqKey "R1", an opponent message uses
            // "notify_message_R1" on channel_message, while conference start and end use
            // "notify_conf_start_R1" and "notify_conf_stop_R1" on channel_web_conf. Other message
            // types show nothing.
            if (newMessageInfo.getType() == MessageInfo.TYPE_MESSAGE_OPPONENT) {
                intent.putExtra("tag", "notify_message_" + reqKey);
                m_viewOperator.showNotification("channel_message",
                                                AppModule.getStr(R.string.fcm_notification_chanel_message),
                                                "notify_message_" + reqKey,
                                                newMessageInfo.getOwnerName(),
                                                newMessageInfo.getMessage(),
                                                intent,
                                                settingInfo);
            } else if (newMessageInfo.getType() == MessageInfo.TYPE_WEB_CONF_START) {
                intent.putExtra("tag", "notify_conf_start_" + reqKey);
                m_viewOperator.showNotification("channel_web_conf",
                                                AppModule.getStr(R.string.fcm_notification_chanel_conf),
                                                "notify_conf_start_" + reqKey,
                                                newMessageInfo.getOwnerName(),
                                                AppModule.getStr(R.string.fcm_notification_web_conference_start),
                                                intent,
                                                settingInfo);
            } else if (newMessageInfo.getType() == MessageInfo.TYPE_WEB_CONF_END) {
                intent.putExtra("tag", "notify_conf_stop_" + reqKey);
                m_viewOperator.showNotification("channel_web_conf",
                                                AppModule.getStr(R.string.fcm_notification_chanel_conf),
                                                "notify_conf_stop_" + reqKey,
                                                newMessageInfo.getOwnerName(),
                                                AppModule.getStr(R.string.fcm_notification_web_conference_stop),
                                                intent,
                                                settingInfo);
            }
        }
    }

    @Override
    public void onMessageUpdate(MessageListInfo messageListInfo) {
        Logger.d(TAG, "onMessageUpdate() messageListInfo = " + messageListInfo);
        if (messageListInfo != null) {
            notifyUpdate(messageListInfo);
        }
    }

    @Override
    public void onSettingsUpdate(SettingInfo settingInfo) {
        Logger.d(TAG, "onSettingUpdate");
        if (settingInfo != null) {
            notifyUpdate(settingInfo);
        }
    }

    @Override
    public void onChangeLoginInfo(LoginInfo loginInfo) {
        Logger.d(TAG, "onChangeLoginInfo() loginInfo = " + loginInfo);
        notifyUpdate(loginInfo);
    }

    @Override
    public void onChangeLoginMode(int loginMode) {
        Logger.d(TAG, "onChangeLoginMode mode = " + String.valueOf(loginMode));
    }

    @Override
    public void onSessionError(int errorCode) {
        Logger.d(TAG, "onSessionError errorCode = " + String.valueOf(errorCode));

        switch (errorCode) {
            case -4017:
            case -4015:
            case -4013:
            case -4011:
                processLogout(8, errorCode);
                break;

            case -4008:
                processLogout(6, errorCode);
                break;

            case -4007:
                processLogout(7, errorCode);
                break;

            default:
                processLogout(3, errorCode);
                break;
        }
    }

    @Override
    public void onSystemError(int errorCode) {
        Logger.d(TAG, "onSystemError errorCode = " + String.valueOf(errorCode));
        showBasicAlert("システムエラー (" + String.valueOf(errorCode) + ")");

        switch (errorCode) {
            case -4018:
                processLogout(3, errorCode);
                break;

            default:
                processLogout(3, errorCode);
                break;
        }
    }

    @Override
    public void onSuccessChatRoomCreate(TalkRoomInfo createdRoomInfo) {
        showMessageContent("message_chat",
                           createdRoomInfo.getId(),
                           createdRoomInfo.getReqKey(),
                           createdRoomInfo.getMember(),
                           false, createdRoomInfo.getType());
    }

    @Override
    public void onUpdateChatRoom(TalkRoomInfo talkRoomInfo, boolean isUpdateInfo) {
        if (m_talkRoomInfo != null &&
                m_talkRoomInfo.equalReqKey(talkRoomInfo.getReqKey())) {
            m_talkRoomInfo = talkRoomInfo;
        }
    }

    @Override
    public void onCreateChatRoomError(List<Integer> errCodeList) {
        for(int errCode : errCodeList) {
            switch (errCode) {
                case -4:    // トークルーム参加数オーバー
                    showBasicAlert(AppModule.getStr(R.string.error_chat_room_join_over));
                    break;

                case -5:    // トークルーム作成可能人数オーバー
                    showBasicAlert(AppModule.getStr(R.string.error_chat_room_member_over));
                    break;

                default:
                    showBasicAlert(AppModule.getStr(R.string.error_create_chat_room, errCode));
                    break;
            }
        }
    }

    @Override
    public void onInviteChatRoomMemberError(List<Integer> errCodeList) {
        for(int errCode : errCodeList) {
            switch (errCode) {
                case -5:    // トークルーム作成可能人数オーバー
                    showBasicAlert(AppModule.getStr(R.string.error_chat_room_member_over));
                    break;

                default:
                    showBasicAlert(AppModule.getStr(R.string.error_failed_invite, errCode));
                    break;
            }
        }
    }

    @Override
    public void onConnect() {
        Logger.d(TAG, "onConnect >>> ネット繋がった！");
        m_viewOperator.hideNetworkError();
    }

    @Override
    public void onDisconnect() {
        Logger.d(TAG, "onDisconnect >>> ネット切れた！");
        m_viewOperator.showNetworkError();
    }

    /**
     * ログアウト処理
     */
    private void processLogout(int mode, int errorCode) {
        clearAllFragment();
        switchStartActivity(mode, errorCode);
    }

    /**
     * ログインアクティビティ へ遷移
     */
    private void switchStartActivity(int mode, int errorCode) {
        Intent startIntent = new Intent(AppModule.getContext(), StartActivity.class);
        startIntent.setAction(Intent.ACTION_VIEW);
        startIntent.putExtra("time_stamp", System.currentTimeMillis());
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        switch (mode) {
            case 2:
                startIntent.putExtra("launch_mode", 2);
                break;

            case 6:
                startIntent.putExtra("launch_mode", 6);
                startIntent.putExtra("error_code", errorCode);
                break;

            case 7:
                startIntent.putExtra("launch_mode", 7);
                startIntent.putExtra("error_code", errorCode);
                break;

            default:
                startIntent.putExtra("launch_mode", mode);
                startIntent.putExtra("error_code", errorCode);
                break;
        }

        m_viewOperator.switchLoginActivity(startIntent, null);
    }

    /**
     * Logs the conference entry, then asks the view to open the Uri with ACTION_VIEW, passing the
     * app name from a string resource.
     */
    private void processStartLiveOn(Uri intentParam){
        LogUtil.writeLog(Constants.LOG_LEVEL.INF, AppModule.getStr(R.string.log_enter_conference), false);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(intentParam);

        m_viewOperator.startOtherApp(AppModule.getStr(R.string.collabo_app_name), intent);
    }

    /**
     * メイン画面出し分け
     *
     * @param screenTag メイン画面のTag
     */
    private void changeMainScreen(String screenTag) {
        Bundle bundle = new Bundle();
        switch (screenTag) {
            case "member_list":     // メンバーリスト
                MemberListFragment memberListFragment = new MemberListFragment();

                RepositoryManager manager = new RepositoryManager(AppModule.getContext(), null);
                manager.saveMemberData(m_loginUseCase.getMemberListInfo());

                // Uses the same HashMap cast as showMessageContent, with the same need for a real
                // HashMap.
                bundle.putSerializable("login_data", (HashMap<String, String>) m_loginUseCase.getRelatedLoginData());
                memberListFragment.setArguments(bundle);
                m_viewOperator.switchMainContent(memberListFragment, "member_list");
                break;

            case "others":      // その他
                OtherFragment otherFragment = new OtherFragment();
                bundle.putSerializable("login_info", m_loginUseCase.getLoginInfo());

                otherFragment.setArguments(bundle);
                m_viewOperator.switchMainContent(otherFragment, "others");
                break;

            case "message_list":    // チャットルーム
                MessageListFragment messageListFragment = new MessageListFragment();
                RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
                repositoryManager.saveMemberData(m_loginUseCase.getMemberListInfo());

                // The message list fragment receives the current MessageListInfo in its bundle.
                bundle.putSerializable("message_list_info", m_loginUseCase.getMessageListInfo());

                messageListFragment.setArguments(bundle);
                m_viewOperator.switchMainContent(messageListFragment, "message_list");
                break;

            default:
                return;
        }

        m_mainScreenTag = screenTag;
    }

    /**
     * サブ画面出し分け
     *
     * @param screenTag サブ画面のTag
     */
    private void changeSubScreen(String screenTag) {
        Bundle bundle = new Bundle();
        switch (screenTag) {
            case "user_info":   // ユーザ情報設定画面
                UserInfoFragment userInfoFragment = new UserInfoFragment();
                bundle.putSerializable("user_info", m_loginUseCase.getUserInfo());

                userInfoFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(userInfoFragment, screenTag);
                break;

            case "create_message":      // メッセージ作成画面
                CreateMessageFragment messageFragment = new CreateMessageFragment();

                RepositoryManager manager = new RepositoryManager(AppModule.getContext(), null);
                manager.saveMemberData(m_loginUseCase.getMemberListInfo());

                messageFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(messageFragment, screenTag);
                break;

            case "setting":             // 設定画面
                SettingFragment userSettingFragment = new SettingFragment();
                bundle.putSerializable("login_info", m_loginUseCase.getLoginInfo());
                bundle.putSerializable("setting_info", m_loginUseCase.getSettingInfo());

                userSettingFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(userSettingFragment, screenTag);
                break;

            case "help":                // 使い方画面
                HelpFragment helpFragment = new HelpFragment();
                bundle.putSerializable("login_info", m_loginUseCase.getLoginInfo());

                helpFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(helpFragment, screenTag);
                break;

            case "add_member":          // メンバー追加画面
                AddMemberFragment addMemberFragment = new AddMemberFragment();

                RepositoryManager RepoManager = new RepositoryManager(AppModule.getContext(), null);
                RepoManager.saveMemberData(m_loginUseCase.getMemberListInfo());

                addMemberFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(addMemberFragment, screenTag);
                break;

            case "add_group":           // グループ追加画面
                AddGroupFragment addGroupFragment = new AddGroupFragment();

                RepositoryManager repository = new RepositoryManager(AppModule.getContext(), null);
                repository.saveMemberData(m_loginUseCase.getMemberListInfo());

                addGroupFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(addGroupFragment, screenTag);
                break;

            case "edit_group":          // グループ編集画面
                EditGroupFragment editGroupFragment = new EditGroupFragment();

                RepositoryManager groupRepo = new RepositoryManager(AppModule.getContext(), null);
                groupRepo.saveMemberData(m_loginUseCase.getMemberListInfo());

                editGroupFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(editGroupFragment, screenTag);
                break;

            case "create_chat_room":    // チャットルーム作成画面
                CreateChatRoomFragment chatRoomFragment = new CreateChatRoomFragment();

                RepositoryManager repositoryManager = new RepositoryManager(AppModule.getContext(), null);
                repositoryManager.saveMemberData(m_loginUseCase.getMemberListInfo());

                bundle.putSerializable("user_info", m_loginUseCase.getUserInfo());
                chatRoomFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(chatRoomFragment, screenTag);
                break;

            case "log_list":
                LogListFragment logListFragment = new LogListFragment();
                // Example: with "setting" open, opening the log list sends back_screen "setting",
                // and m_subScreenTag stays "setting".
                bundle.putString("back_screen", m_subScreenTag);
                logListFragment.setArguments(bundle);
                m_viewOperator.switchSubContent(logListFragment, screenTag);
                // 戻り先として現在のサブ画面Tagを保持したままにする
                return;

            default:
                return;
        }

        m_subScreenTag = screenTag;
    }

    /**
     * 全Fragmentクリア
     *
     */
    private void clearAllFragment() {
        m_viewOperator.clearAllFragment();
    }

    /**
     * EventBusを使用しログイン状態の通知
     */
    private void notifyUpdate(LoginInfo loginInfo) {
        // The log line is written even when the value is null and nothing is posted.
        Logger.d(TAG, "EventBus ログイン情報更新通知出したよ");
        if (loginInfo != null) {
            EventBus.getDefault().post(new LoginInfoMonitor(loginInfo));
        }
    }

    /**
     * EventBusを使用しメンバーリスト変更の通知
     */
    private void notifyUpdate(MemberListInfo memberListInfo) {
        // Posts the list and sets the member tab badge to the number of pending requests; for
        // example, three requests show a badge of 3.
        Logger.d(TAG, "EventBus メンバーリスト更新通知出したよ");
        if (memberListInfo != null) {
            EventBus.getDefault().post(new MemberListInfoMonitor(memberListInfo));
            m_viewOperator.setMainMenuBadge(R.id.navigation_member,
                                            memberListInfo.getRequestList().size());
        }
    }

    /**
     * EventBusを使用しメッセージリスト変更の通知
     */
    private void notifyUpdate(MessageListInfo messageListInfo) {
        // The message tab badge takes getAllConfirmedCount from the same list that is posted.
        Logger.d(TAG, "EventBus メッセージリスト更新通知出したよ");
        if (messageListInfo != null) {
            EventBus.getDefault().post(new MessageListInfoMonitor(messageListInfo));
            m_viewOperator.setMainMenuBadge(R.id.navigation_message,
                                            messageListInfo.getAllConfirmedCount());
        }
    }

    /**
     * EventBusを使用し設定情報変更の通知
     */
    private void notifyUpdate(SettingInfo settingInfo) {
        // No badge depends on settings, so only the post is made.
        Logger.d(TAG, "EventBus 設定情報更新通知出したよ");
        if (settingInfo != null) {
            EventBus.getDefault().post(new SettingInfoMonitor(settingInfo));
        }
    }

    /**
     * レシーバの設定・通知処理の変更
     *
     * @param isRegister 設定する場合はTrue 解除する場合はFalse
     */
    private void changeReceiverRegister(boolean isRegister) {
        if (isRegister) {
            if (m_updateReceiver == null) {
                m_updateReceiver = new UpdateReceiver();
            }
            Intent intent = new Intent(AppModule.getContext(), UpdateReceiver.class);
            m_viewOperator.startSystemService(intent);
            IntentFilter intentFilter = new IntentFilter("UPDATE_ACTION");

            m_viewOperator.setReceiver(m_updateReceiver, intentFilter);
            m_updateReceiver.registerHandler(new NotificationHandler(AppModule.getContext(), new NotificationHandler.NotificationListener(){
                @Override
                public void receiveNotification(Bundle messageData) {
                    Logger.d(TAG, "receiveNotification");
                    m_loginUseCase.receiveNotification(messageData);
                }
            }, Looper.getMainLooper()));

            if (m_networkReceiver == null) {
                m_networkReceiver = new NetworkReceiver(this);
            }

            // NetworkReceiver reports to this presenter through onConnect and onDisconnect.
            IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            m_viewOperator.setReceiver(m_networkReceiver, networkFilter);
        } else {
            m_viewOperator.unsetReceiver(m_updateReceiver);
            m_viewOperator.unsetReceiver(m_networkReceiver);
        }
    }

    /**
     * As a static nested class it has no implicit outer-instance field; its only links out are the
     * weak context and the listener.
     */
    private static class NotificationHandler extends Handler {
        /**
         * コンテキストへの弱参照
         */
        private final WeakReference<Context> context;
        private final NotificationListener listener;

        public interface NotificationListener {
            void receiveNotification(Bundle messageData);
        }

        /**
         * NotificationHandler クラス
         *
         * @param context  コンテキスト
         * @param listener 通知
         * @param looper   ループ
         */
        NotificationHandler(Context context, NotificationListener listener, Looper looper) {
            super(looper);
            this.context = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "handleMessage message = " + msg);
            if (context.get() == null) {
                Logger.d(TAG, "handleMessage 解放されているためreturn");
                return;
            }

            Bundle messageData = msg.getData();
            if (messageData == null) {
                return;
            }

            if (this.listener != null) {
                listener.receiveNotification(messageData);
            }
        }
    }
}
